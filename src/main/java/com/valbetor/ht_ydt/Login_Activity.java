/*
 * Runs the login screen: a scan fills the user ID field, and the login button checks both fields
 * before posting them as JSON to the configured web API. The JSON array that comes back decides
 * the outcome: empty means rejected; otherwise the user is stored in Settings, the scanner is
 * released and MainActivity starts. The button stays disabled while a request is pending and is
 * enabled again on each failure path. Seven taps on the title open the settings screen, and Back
 * ends the whole process.
 */
package com.valbetor.ht_ydt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.User;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_Activity extends Scanner implements View.OnClickListener {
    Button btn_login;
    EditText edt_password;
    EditText edt_userid;

    /**
     * Static, so the tap count survives across instances of this screen in the process; it is
     * reset only when it reaches 7.
     */
    private static int title_click = 0;
    private TextView lbl_main_title;
    String Password;
    String Username;
    User users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edt_userid = findViewById(R.id.edt_userid);
        edt_password = findViewById(R.id.edt_password);
        btn_login = findViewById(R.id.btn_login);
        lbl_main_title = findViewById(R.id.lbl_main_title);
        // Settings must be initialised here before Check_user reads the web_api entry from
        // getMgmtList.
        Settings.init(this);
    }

    @Override
    public void processData(String data_scaned, DecodeResult.Result status, String codeType) {

        try{
            Log.d(getString(R.string.tag),"data read:" + data_scaned);

            // Each scan replaces the user ID text; a failure here, such as null scan data, is only
            // logged.
            edt_userid.setText(data_scaned.trim());
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e){
            Log.e(getString(R.string.tag),"ERROR: " + e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_login:
                // Disabling and greying the button stops a second request while one is pending.
                btn_login.setEnabled(false);
                btn_login.setBackgroundResource(R.drawable.button_background_gray);
                Username = edt_userid.getText().toString().trim();
                Password = edt_password.getText().toString().trim();
                // Whitespace-only input counts as empty, since both values are already trimmed.
                if (Username.trim().equals("") || Password.trim().equals("")){
                    btn_login.setEnabled(true);
                    btn_login.setBackgroundResource(R.drawable.button_background_blue);
                    showWarning("Please complete the information");
                } else {
                    Check_user();
                }
                break;
            case R.id.lbl_main_title:
                title_click++;
                // Taps 1 to 6 only count up; the seventh resets the count to 0 and opens
                // Setting_Activity.
                if (title_click==7) {
                    title_click=0;
                    Toast.makeText(getApplicationContext(), "Settings mode!", Toast.LENGTH_LONG).show();
                    Log.d(getString(R.string.tag), "start settings activity");
                    Intent login_intent = new Intent(this, Setting_Activity.class);
                    startActivity(login_intent);
                }
                break;
        }
    }

    private void Check_user(){
        try {
            // The body sent is {"cmd":"search","user_id":...,"password":...}.
            JSONObject json_send = new JSONObject();
            json_send.put("cmd","search");
            json_send.put("user_id",Username);
            json_send.put("password",Password);

            // The URL is the web_api setting with "/users.php" appended; onFinished below runs
            // once the reply arrives.
            AsyncHttpClient http_post =new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/users.php", json_send.toString()) {
                @Override
                protected void onFinished(final String data_received, final int httpStatusCode) {
                    // The response carries user passwords, so only its size is logged
                    Log.d(getString(R.string.tag),"response received, length: " + (data_received == null ? 0 : data_received.length()));
                    try {
                        JSONArray json_recv = new JSONArray(data_received);
                        Log.d(getString(R.string.tag),"response json length: " + json_recv.length());
                        // An empty array means no user matched the given ID and password.
                        if (json_recv.length()==0){
                            showWarning("Invalid username or password");
                            btn_login.setEnabled(true);
                            btn_login.setBackgroundResource(R.drawable.button_background_blue);
                        }
                        else{
                            // Each row overwrites users, so when several rows come back the last
                            // one is the one stored.
                            for (int i=0; i<json_recv.length(); i++) {
                                String id = json_recv.getJSONObject(i).getString("id");
                                Log.d(getString(R.string.tag),id);
                                String name = json_recv.getJSONObject(i).getString("name");
                                String dept_id = json_recv.getJSONObject(i).getString("dept_id");
                                String auth_id = json_recv.getJSONObject(i).getString("auth_id");
                                String password = json_recv.getJSONObject(i).getString("password");
                                String status = json_recv.getJSONObject(i).getString("status");
                                // Store user object
                                users = new User(id,name,password,dept_id,auth_id,status);
                            }
                            Settings.setLoginUser(users);
                            // The scan listener is removed and the manager released before
                            // MainActivity starts, so this screen stops receiving scans.
                            mScanManager.removeDataListener(Login_Activity.this);
                            mScanManager.releaseScanManager();
                            Intent login_to_main = new Intent(Login_Activity.this, MainActivity.class);
                            startActivity(login_to_main);
                        }

                    } catch (JSONException e) {
                        // An error page or an empty reply: say so, and let the user try again.
                        showError(e.getMessage());
                        // Parse failure re-enables the button so the user can try again.
                        btn_login.setEnabled(true);
                        btn_login.setBackgroundResource(R.drawable.button_background_blue);
                    }
                }
            };
            // execute only starts the request; the result is handled later in onFinished.
            http_post.execute();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity closes every activity of this task, then System.exit ends the process
        // instead of leaving it in the background.
        this.finishAffinity();
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
