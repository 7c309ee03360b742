/*
 * Shows a stock menu screen that labels the signed-in user's name and the device number. Each
 * button opens the stock check, change location or stocktaking screen, and back closes this
 * screen. The hardware P1 key is mapped to the back button.
 */
package com.valbetor.ht_ydt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Settings;

public class StockMenu_Activity extends AppCompatActivity implements View.OnClickListener{
    TextView    txt_user, txt_device;
    ImageButton imb_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_menu);

        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        imb_back = findViewById(R.id.imb_back);

    }

    /**
     * Each menu button starts its screen on top of this one, so finishing that screen returns
     * here; back finishes this one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_stock_check:
                startActivity(new Intent(this, StockCheck_Activity.class));
                break;
            case R.id.btn_change_location:
                startActivity(new Intent(this, ChangeLocation_Activity.class));
                break;
            case R.id.btn_stocktaking:
                startActivity(new Intent(this, Stocktaking_Activity.class));
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Codes inside the P1..P4 id range are turned into a KeyMapping. Only P1 acts here, by
        // clicking back, and every key still goes on to the default handling.
        if(keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()){
            switch (KeyMapping.fromId(keyCode)){
                case P1:
                    imb_back.performClick();
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
