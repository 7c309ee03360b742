/*
 * Shows the inbound menu. Each button writes shared values into Settings and then starts a screen,
 * and back finishes the activity. The two schedule entries open the same Schedule_Activity and
 * differ only in the MENU, action type and CMD stored before the start.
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

/**
 * Menu screen for the inbound functions. Each entry stores MENU, action type and, for the
 * schedule lists, CMD in Settings before it opens its screen.
 */
public class InboundMenu_Activity extends AppCompatActivity implements View.OnClickListener {

    ImageButton imb_back;
    TextView txt_user, txt_device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_menu);

        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());

        // Kept as a field so the P1 hardware key can trigger it.
        imb_back = findViewById(R.id.imb_back);
    }

    @Override
    public void onClick(View v) {

        Intent i;
        switch (v.getId()) {

            case R.id.btn_inbound_sch:
                Settings.setMENU(String.valueOf(ActionType.Menu.INBOUND_SCHEDULE));
                Settings.setActionType(String.valueOf(ActionType.Action_Type.INBOUND));
                // CMD is set only for the schedule lists. The manual and rework entries leave
                // whatever CMD an earlier choice stored.
                Settings.setCMD("INBOUND/SCHEDULE/LIST");
                i = new Intent(InboundMenu_Activity.this, Schedule_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_qc_sch:
                Settings.setMENU(String.valueOf(ActionType.Menu.QC_SCHEDULE));
                Settings.setActionType(String.valueOf(ActionType.Action_Type.QC));
                Settings.setCMD("QC/SCHEDULE/LIST");
                i = new Intent(InboundMenu_Activity.this, Schedule_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_inbound_manual:
                // The manual entry and both rework entries use action type INBOUND, the same as
                // the inbound schedule.
                Settings.setMENU(String.valueOf(ActionType.Menu.INBOUND_MANUAL));
                Settings.setActionType(String.valueOf(ActionType.Action_Type.INBOUND));
                i = new Intent(InboundMenu_Activity.this, InboundManual_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_inbound_rework:
                Settings.setMENU(String.valueOf(ActionType.Menu.INBOUND_REWORK));
                Settings.setActionType(String.valueOf(ActionType.Action_Type.INBOUND));
                i = new Intent(InboundMenu_Activity.this, InboundRework_Activity.class);
                startActivity(i);
                break;

            // Rework and rework NG open the same activity and differ only in the MENU value
            // stored.
            case R.id.btn_inbound_rework_ng:
                Settings.setMENU(String.valueOf(ActionType.Menu.INBOUND_REWORK_NG));
                Settings.setActionType(String.valueOf(ActionType.Action_Type.INBOUND));
                i = new Intent(InboundMenu_Activity.this, InboundRework_Activity.class);
                startActivity(i);
                break;

            case R.id.imb_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only P1 does anything here; other keys in the range fall to the default case.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    imb_back.performClick();
                    break;
                default:
                    break;
            }
        }
        // The event is always passed on to the base class.
        return super.onKeyUp(keyCode, event);
    }
}
