/*
 * Moves a label in two stages on top of the Scanner base. A scanned code with four delimited
 * fields triggers a LABEL/DETAIL request. Only a reply whose first row has status "2" fills label
 * and enables Confirm. Confirm builds a matched inbound and outbound record for that label and
 * posts both in one QC/CHANGE_LOCATION/UPDATE request. label and b_confirm are the shared state,
 * and Clear_layout resets both to the state the screen starts in.
 */
package com.valbetor.ht_ydt;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.ListData.LabelItem_list;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves one label in stock to another location: scan the label, its current location shows,
 * choose the new location and confirm. The move is sent as QC detail sends it, an outbound record
 * from the old location and an inbound record to the new one.
 */
public class ChangeLocation_Activity extends Scanner implements View.OnClickListener {

    TextView txt_user, txt_device, txt_part_no, txt_lot_no, txt_old_location;
    Spinner spinner_new_location;
    Button btn_confirm, btn_clear;
    ImageButton imb_back;

    /**
     * Holds the last scanned label that passed the status check. It is null until then and set
     * back to null by Clear_layout, and Confirm does nothing while it is null.
     */
    LabelItem_list label;
    /**
     * Set from the moment Confirm is pressed until the move fails or Clear_layout runs.
     * processData ignores scans while it is true, so the label cannot be swapped during a move.
     */
    boolean b_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_location);
        // default_view is inherited from the Scanner base, and processData hides the keyboard from
        // it after each scan.
        default_view = findViewById(R.id.txt_label_issue_tmp);

        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        txt_part_no = findViewById(R.id.txt_part_no);
        txt_lot_no = findViewById(R.id.txt_lot_no);
        txt_old_location = findViewById(R.id.txt_old_location);
        imb_back = findViewById(R.id.imb_back);
        btn_clear = findViewById(R.id.btn_clear);
        btn_confirm = findViewById(R.id.btn_confirm);

        spinner_new_location = findViewById(R.id.spinner_new_location);
        // The spinner shows Settings.getList_location(). Move_Location uses the chosen text both
        // as the new location id and as the key into Settings.getMap_location(), so both settings
        // must use the same ids.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_list, Settings.getList_location());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_new_location.setAdapter(adapter);

        // The screen starts with no label and Confirm disabled, so the first step must be a scan.
        Clear_layout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_clear:
                Clear_layout();
                break;
            case R.id.btn_confirm:
                // Block_button sets b_confirm before the request is sent, so a second press finds
                // it set and is ignored.
                if (label != null && !b_confirm) {
                    Block_button();
                    Move_Location();
                }
                break;
        }
    }

    private void Block_button() {
        b_confirm = true;
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
    }

    private void Unblock_button() {
        b_confirm = false;
        btn_confirm.setEnabled(true);
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
    }

    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        // Blank reads are dropped, and so is every scan while a move is pending.
        if (data.trim().equals("") || b_confirm) return;
        Log.d(getString(R.string.tag), "data read:" + data);
        // The -1 limit keeps trailing empty fields, so a code of part, lot and serial followed by
        // one trailing delimiter still splits into four fields, the last one empty.
        String[] fields = data.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
        if (fields.length == 4) {
            // The code holds part, lot, serial and label id in that order. The fourth field goes
            // first because Check_Label takes the id first.
            Check_Label(fields[3].trim(), fields[0].trim(), fields[1].trim(), fields[2].trim());
        } else {
            showWarning("Invalid QR code!");
        }
        Utils.hideKeyboardFrom(getApplicationContext(), default_view);
    }

    /**
     * Asks the server for the scanned label; only a label in stock (status "2") can be moved.
     */
    private void Check_Label(String label_id, String part_no, String lot_no, String serial_no) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "LABEL/DETAIL");
            request.put("id", label_id);
            request.put("parts_no", part_no);
            request.put("lot_no", lot_no);
            request.put("serial_no", serial_no);

            // The request runs asynchronously and onFinished handles the reply. Until the reply
            // arrives, label keeps its earlier value.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", request.toString()) {
                @Override
                protected void onFinished(String result, int code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        // The reply's value field holds the rows as a JSON array in string form,
                        // so it is parsed a second time. A missing field or a non-JSON reply ends
                        // in the JSONException branch.
                        JSONArray rows = new JSONArray(new JSONObject(result).getString("value"));
                        if (rows.length() == 0) {
                            showWarning("Label not found!");
                            return;
                        }
                        // Only the first returned row is used.
                        JSONObject row = rows.getJSONObject(0);
                        String status = row.getString("status").trim();
                        // Any trimmed status other than "2" rejects the scan and leaves the
                        // earlier label and button state as they were.
                        if (!status.equals("2")) {
                            showWarning("Invalid Label Status! : " + status);
                            return;
                        }
                        // Empty strings fill the row number and the two slots this screen leaves
                        // unset. Supplier and last-location fields pass through nullToEmpty.
                        label = new LabelItem_list("", row.getString("id"), row.getString("lot_no"), row.getString("serial_no"),
                                status, row.getString("issue_qty"), row.getString("issue_stock_qty"),
                                row.getString("act_stock_qty"), row.getString("control_unit"),
                                nullToEmpty(row.getString("lbl_supplier_id")), nullToEmpty(row.getString("lbl_supplier")),
                                row.getString("lbl_part_no"), row.getString("lbl_part_name"), row.getString("lbl_unit"),
                                row.getString("lbl_ng"), nullToEmpty(row.getString("last_location_id")),
                                nullToEmpty(row.getString("last_location_name")), "", "", row.getString("lbl_order_no"));
                        txt_part_no.setText(label.getLbl_part_no());
                        txt_lot_no.setText(label.getLot_no());
                        // The old location shows the last location id, the same value later sent
                        // as the outbound location_id.
                        txt_old_location.setText(label.getLast_location_id());
                        // Enabling Confirm here is the only path from a scan to a move.
                        Unblock_button();
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Trims the value and maps the literal text "null" to an empty string, e.g. " null " gives ""
     * and " A01 " gives "A01".
     */
    private static String nullToEmpty(String value) {
        return value.trim().equals("null") ? "" : value.trim();
    }

    private void Move_Location() {
        String location_id = spinner_new_location.getSelectedItem().toString();
        try {
            // The inbound record puts the label's whole actual stock at the new location with
            // status "1" and slip_divide "3".
            JSONObject inbound = new JSONObject();
            inbound.put("ref_sch_id", "");
            inbound.put("item_id", label.getLbl_part_no());
            inbound.put("item_name", label.getLbl_part_name());
            inbound.put("supplier_id", label.getLbl_supplier_id());
            inbound.put("supplier_name", label.getLbl_supplier());
            inbound.put("package_id", label.getLbl_unit());
            inbound.put("unit_qty", label.getControl_unit());
            inbound.put("package_qty", label.getIssue_qty());
            inbound.put("lot_no", label.getLot_no());
            inbound.put("qty", label.getAct_stock_qty());
            inbound.put("location_id", location_id);
            // The selected id must be a key in the location map for its name to be found.
            inbound.put("location_name", Settings.getMap_location().get(location_id).getName());
            inbound.put("label_id", label.getLabel_id());
            inbound.put("inspection_flg", "0");
            inbound.put("status", "1");
            inbound.put("slip_divide", "3");
            inbound.put("create_user_id", Settings.getLoginUser().getId());

            // The outbound record takes the same quantity from the label's last location with
            // status "2" and slip_divide "4". The label's supplier is sent in the customer fields.
            JSONObject outbound = new JSONObject();
            outbound.put("item_id", label.getLbl_part_no());
            outbound.put("item_name", label.getLbl_part_name());
            outbound.put("customer_id", label.getLbl_supplier_id());
            outbound.put("customer_name", label.getLbl_supplier());
            outbound.put("package_id", label.getLbl_unit());
            outbound.put("unit_qty", label.getControl_unit());
            outbound.put("package_qty", label.getIssue_qty());
            outbound.put("lot_no", label.getLot_no());
            outbound.put("qty", label.getAct_stock_qty());
            outbound.put("location_id", label.getLast_location_id());
            outbound.put("location_name", label.getLast_location_name());
            outbound.put("label_id", label.getLabel_id());
            outbound.put("status", "2");
            outbound.put("slip_divide", "4");
            outbound.put("create_user_id", Settings.getLoginUser().getId());

            JSONObject request = new JSONObject();
            request.put("cmd", "QC/CHANGE_LOCATION/UPDATE");
            // Each record is sent as a one-element array under its own key, inside a single
            // request.
            request.put("inbound_data", new JSONArray().put(inbound));
            request.put("outbound_data", new JSONArray().put(outbound));

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", request.toString()) {
                @Override
                protected void onFinished(String result, int code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject reply = new JSONObject(result);
                        // Success needs both the "success" status and exactly two affected rows,
                        // one per record. For example, "success" with 1 affected row is treated as
                        // a failure.
                        if (reply.getString("status").equals("success") && reply.getInt("affected_rows") == 2) {
                            showSuccess("Location changed!!");
                            // After a success the screen is cleared, so the next move needs a new
                            // scan.
                            Clear_layout();
                        } else {
                            // On failure the label stays loaded and Confirm is enabled again, so
                            // the same move can be retried.
                            Unblock_button();
                            showError("Change location failed[" + reply.getString("error") + "]!!");
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException e) {
            // Building the JSON failed before any request was sent, so the button is released at
            // once.
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Returns to the start state: no label, empty fields and Confirm disabled, with b_confirm
     * false so scans are accepted again.
     */
    private void Clear_layout() {
        label = null;
        txt_part_no.setText("");
        txt_lot_no.setText("");
        txt_old_location.setText("");
        b_confirm = false;
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The range check limits fromId to key codes from P1 to P4. P2 falls to the default case
        // and does nothing.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    imb_back.performClick();
                    break;
                case P3:
                    btn_clear.performClick();
                    break;
                case P4:
                    // P4 goes through performClick, so it passes the same label and b_confirm
                    // checks as a tap.
                    btn_confirm.performClick();
                    break;
                default:
                    break;
            }
        }
        // The event is always passed on to the base class, whether or not a P key acted.
        return super.onKeyUp(keyCode, event);
    }
}
