/*
 * Edits the connection settings held in Settings. onCreate copies the device number, server, user,
 * password, path and mode from Settings into the form. Submit writes them back and rebuilds the
 * configuration, and restore wipes the stored files. Cancel only closes, so nothing typed is kept.
 */
package com.valbetor.ht_ydt;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.valbetor.ht_ydt.lib.Settings;

/**
 * Settings mode, opened by seven taps on the login title. Submit saves Settings.csv and fetches
 * the other config files again from the server; restore default factory removes all three.
 */
public class Setting_Activity extends AppCompatActivity implements View.OnClickListener {

    EditText txt_settings_device_no, txt_server, txt_user, txt_password, txt_path;
    RadioButton rd_ftp, rd_http;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        txt_settings_device_no = findViewById(R.id.txt_settings_device_no);
        txt_server = findViewById(R.id.txt_server);
        txt_user = findViewById(R.id.txt_user);
        txt_password = findViewById(R.id.txt_password);
        txt_path = findViewById(R.id.txt_path);
        rd_ftp = findViewById(R.id.rd_ftp);
        rd_http = findViewById(R.id.rd_http);

        txt_settings_device_no.setText(Settings.getDeviceNo());
        txt_server.setText(Settings.getServer());
        txt_user.setText(Settings.getUser());
        txt_password.setText(Settings.getPassword());
        txt_path.setText(Settings.getPath());
        // Any mode other than "http" in any letter case, including null or empty, selects FTP, so
        // the form always has one mode checked.
        if ("http".equalsIgnoreCase(Settings.getServerMode())) {
            rd_http.setChecked(true);
        } else {
            rd_ftp.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_settings_submit:
                Settings.setDeviceNo(txt_settings_device_no.getText().toString().trim());
                // Stored in lower case whatever the saved value was, so a mode read back as "HTTP"
                // is written as "http".
                Settings.setServerMode(rd_http.isChecked() ? "http" : "ftp");
                Settings.setServer(txt_server.getText().toString().trim());
                Settings.setUser(txt_user.getText().toString().trim());
                Settings.setPassword(txt_password.getText().toString().trim());
                Settings.setPath(txt_path.getText().toString().trim());
                // The order matters. The new Settings.csv is written first so that removing every
                // other file keeps it, and init runs last so it starts from the new settings with
                // the old config files gone.
                Settings.updateSettingsFile(Settings.getSettingList(), getFilesDir().getAbsolutePath());
                Settings.removeAllFileExceptSettings(getFilesDir());
                Settings.init(getApplicationContext());
                finish();
                break;
            case R.id.btn_restore_default_factory:
                // Unlike submit, this also removes Settings.csv, and init is not called.
                Settings.removeAllFile(getFilesDir());
                finish();
                break;
            case R.id.btn_settings_cancel:
                finish();
                break;
        }
    }
}
