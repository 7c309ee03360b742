/*
 * Outbound menu screen that shows the user and device. Each menu button stores the menu type and
 * the OUTBOUND action type in Settings, and the two schedule buttons also store a command path.
 * The matching activity is then started. Hardware key P1 acts as the back button.
 */
package com.valbetor.ht_ydt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valbetor.ht_ydt.lib.ActionType;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Settings;

public class OutboundMenu_Activity extends AppCompatActivity implements View.OnClickListener{

    ImageButton imb_back;
    TextView txt_user, txt_device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound_menu);

        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : "+ Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : "+ Settings.getDeviceNo());

        // Kept as a field so that onKeyUp can trigger the back button's click.
        imb_back = findViewById(R.id.imb_back);
    }

    @Override
    public void onClick(View v) {

        Intent i;
        switch (v.getId()){

            case R.id.btn_delivery_outbound :
                // The Settings values are written before startActivity, so they are already in
                // place when the next screen is created.
                Settings.setMENU(String.valueOf(ActionType.Menu.DELIVERY_OUTBOUND)); // SET OUTBOUND TYPE
                Settings.setActionType(String.valueOf(ActionType.Action_Type.OUTBOUND));
                // Delivery and work outbound open the same Schedule_Activity and differ only in
                // the MENU and CMD values stored here.
                Settings.setCMD("OUTBOUND/SCHEDULE/DELIVERY");
                i = new Intent(OutboundMenu_Activity.this, Schedule_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_outbound_work:
                Settings.setMENU(String.valueOf(ActionType.Menu.WORK_OUTBOUND)); // SET OUTBOUND TYPE
                Settings.setActionType(String.valueOf(ActionType.Action_Type.OUTBOUND));
                Settings.setCMD("OUTBOUND/SCHEDULE/WORK");
                i = new Intent(OutboundMenu_Activity.this, Schedule_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_ng_in_process :
                // No CMD is set on this path or the manual path, so Settings keeps whatever CMD
                // value it already had.
                Settings.setMENU(String.valueOf(ActionType.Menu.NG_IN_PROCESS));
                Settings.setActionType(String.valueOf(ActionType.Action_Type.OUTBOUND));
                i = new Intent(OutboundMenu_Activity.this, NGInProcess_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_outbound_manual :
                Settings.setMENU(String.valueOf(ActionType.Menu.OUTBOUND_MANUAL));
                Settings.setActionType(String.valueOf(ActionType.Action_Type.OUTBOUND));
                i = new Intent(OutboundMenu_Activity.this, OutboundManual_Activity.class);
                startActivity(i);
                break;

            case R.id.imb_back :
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only key codes between the P1 and P4 ids reach fromId, and of those only P1 triggers an
        // action.
        if(keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()){

            KeyMapping keyMapping = KeyMapping.fromId(keyCode);

            switch (keyMapping) {
                case P1:

                    // performClick fires imb_back's click, the same path as tapping the back
                    // button, which finishes this screen.
                    imb_back.performClick();

                    break;

                default:

                    break;
            }
        }
        // Every key-up event is passed on to the superclass, including P1 after the back click.
        return super.onKeyUp(keyCode, event);
    }
}
