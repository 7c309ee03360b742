/*
 * Lets the operator view and change the label printer name held in Settings. onCreate fills the
 * field from Settings. OK stores the trimmed text and rewrites the settings file before closing,
 * and back closes without saving. The P1 and P4 keys press those two buttons.
 */
package com.valbetor.ht_ydt;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Settings;

/**
 * Shows the label printer in use; OK saves the one typed to Settings.csv, and every print message
 * names it from then on.
 */
public class PrinterSetting_Activity extends AppCompatActivity implements View.OnClickListener {

    EditText edt_printer;
    Button btn_ok;
    ImageButton imb_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting);

        imb_back = findViewById(R.id.imb_back);
        btn_ok = findViewById(R.id.btn_ok);
        edt_printer = findViewById(R.id.edt_printer);
        edt_printer.setText(Settings.getPrinter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Trimmed, so spaces typed around the name are not saved; an empty field stores an
                // empty name.
                Settings.setPrinter(edt_printer.getText().toString().trim());
                // The whole setting list is written, so the printer change is kept beside every
                // other setting.
                Settings.updateSettingsFile(Settings.getSettingList(), getFilesDir().getAbsolutePath());
                finish();
                break;
            case R.id.imb_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // fromId returns null for any key outside P1..P4, and a switch on a null enum throws
        // NullPointerException, so the range test must come first; it relies on F1 to F4 having
        // consecutive codes.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    imb_back.performClick();
                    break;
                case P4:
                    btn_ok.performClick();
                    break;
                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
