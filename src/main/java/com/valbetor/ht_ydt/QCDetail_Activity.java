/*
 * Drives a quality-check step for one schedule on a handheld scanner: schedule fields arrive as
 * intent extras, the user scans part labels and an optional location code, and Confirm posts the
 * results to the web API. Each four-part label scan is first checked against the schedule's part
 * number, then verified by a LABEL/DETAIL request; if its status and order number fit, it is
 * stored in map_label, and the issue stock quantities of all stored labels are summed into the
 * actual-quantity text. Confirm runs a chain of calls in a fixed order: Check_Move_Location sends
 * inbound and outbound records for labels that must move, Check_Act_Qty derives the schedule total
 * and status, and Update_QC_Schedule saves them and closes the screen. The b_confirm flag is set
 * by Block_button and cleared by Unblock_button on any failure, and it keeps Clear and a second
 * Confirm out while that chain runs. Hardware keys P1, P3 and P4 map to Back, Clear and Confirm.
 */
package com.valbetor.ht_ydt;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.ListData.LabelItem_list;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner is the superclass whose processData hook this class overrides to receive scanned text.
 */
public class QCDetail_Activity extends Scanner implements View.OnClickListener {
    TextView txt_user,txt_device,txt_part_no,txt_part_name,txt_lot_no,txt_act_qty,txt_plan_qty,txt_location;
    Button btn_clear,btn_confirm;
    ImageButton imb_back;

    Bundle bundle;
    /**
     * True from Block_button until Unblock_button or Clear_layout resets it; while it is true,
     * Clear and Confirm presses are ignored in onClick.
     */
    boolean b_confirm;

    /**
     * The str_ fields hold the schedule values read from the intent in onCreate, except
     * str_lot_no, which holds the lot of the latest label the server accepted; s_location is the
     * last location code scanned.
     */
    String str_sch_id,str_ref_id,str_product_no,str_part_no,str_part_name,str_lot_no,str_act_qty,str_plan_qty,str_unit_qty,str_last_location,str_dest_location,str_order,s_location,s_list_item;
    /**
     * Fields parsed from the latest label scan; key_label is the whole trimmed scan text and
     * becomes the map_label key, so the same text scanned twice is caught as a duplicate.
     */
    String l_part_no,l_lot_no,l_serial,l_label_id,key_label;

    /**
     * Accepted labels keyed by their scan text; the linked map keeps scan order, so the move
     * records built in Check_Move_Location follow the order in which labels were scanned.
     */
    Map<String, LabelItem_list> map_label;

    /**
     * Binds the views, shows the login user and device number, and copies the schedule fields from
     * the intent extras into the str_ fields used by every later request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcdetail);
        // default_view is inherited, not declared here; processData passes it to hideKeyboardFrom
        // after each scan.
        default_view = (EditText)findViewById(R.id.txt_label_issue_tmp);
        b_confirm = false;
        map_label = new LinkedHashMap<>();

        txt_user = (TextView) findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = (TextView) findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        txt_part_no = (TextView) findViewById(R.id.txt_part_no);
        txt_part_name = (TextView) findViewById(R.id.txt_part_name);
        txt_lot_no = (TextView)findViewById(R.id.txt_lot_no);
        txt_act_qty = (TextView)findViewById(R.id.txt_act_qty);
        txt_plan_qty = (TextView)findViewById(R.id.txt_plan_qty);
        txt_location = (TextView)findViewById(R.id.txt_location);

        imb_back = (ImageButton) findViewById(R.id.imb_back);
        btn_clear = (Button)findViewById(R.id.btn_clear);
        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        // Confirm starts gray and disabled; Summary_data_scan enables it once a label has been
        // accepted.
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_confirm.setEnabled(false);

        // getString returns null for a missing key; plan_qty and act_qty must hold numeric text
        // because Check_Act_Qty parses both with Double.parseDouble.
        bundle = getIntent().getExtras();
        str_sch_id = bundle.getString("schedule_id");
        str_ref_id = bundle.getString("ref_id");
        str_product_no = bundle.getString("product_no");
        str_order = bundle.getString("order_no");
        str_part_no = bundle.getString("part_no");
        str_part_name = bundle.getString("part_name");
        str_dest_location = bundle.getString("dest_location_id");
        str_plan_qty = bundle.getString("plan_qty");
        str_act_qty = bundle.getString("act_qty");
        str_unit_qty = bundle.getString("unit_qty");

        txt_part_no.setText(str_part_no);
        txt_part_name.setText(str_part_name);
        // The location starts as the schedule's destination; a valid location scan replaces it and
        // Clear_layout restores it.
        txt_location.setText(str_dest_location);
        // For plan_qty "100" and unit_qty "PCS" this shows "/ 100  PCS".
        txt_plan_qty.setText("/ " + str_plan_qty + "  " + str_unit_qty);
    }

    /**
     * Handles Back, Clear and Confirm; onKeyUp reaches the same cases through performClick, so
     * hardware keys obey the same guards.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_clear:
                // Clear waits for a running confirm chain, whose later steps read what it empties.
                if(!b_confirm){
                    Clear_layout();
                }
                break;
            case R.id.btn_confirm:
                // Confirm does nothing until at least one label is stored and the location text is
                // not empty.
                if((map_label.size() == 0) || txt_location.getText().toString().equals("")){
                }else{
                    if(!b_confirm) {
                        // Blocking before the first request means a second press, or the P4 key,
                        // cannot start another chain while the first is still waiting for server
                        // replies.
                        Block_button();
                        Check_Move_Location();
                    }
                }
                break;
        }
    }

    /**
     * Marks a confirm chain as running and grays out Confirm.
     */
    private void Block_button(){
        b_confirm = true;
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
    }

    /**
     * Ends a confirm chain after a failure so the user can retry; Update_QC_Schedule skips it on
     * success because the screen closes.
     */
    private void Unblock_button(){
        b_confirm = false;
        btn_confirm.setEnabled(true);
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
    }

    @Override
    public void processData(String data,DecodeResult.Result symbol,String decode) {
        if (data.trim().equals("")) return;
        try {
            Log.d(getString(R.string.tag), "data read:" + data);
            String[] list_data_split;
            list_data_split = data.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(list_data_split));
            if(list_data_split.length == 2){
                // A location is taken only once a label is stored, and only if it is a key of the
                // cached location map.
                if(map_label.size() > 0 ){
                    s_location = list_data_split[0].trim();
                    s_list_item = list_data_split[1].trim();
                    if(Settings.getMap_location().containsKey(s_location)) {
                        txt_location.setText(s_location);
                        txt_location.setBackgroundResource(R.drawable.button_background_ok);
                    }else{
                        showWarning("Location not found!");
                    }
                }else{
                    showWarning("Please scan label!");
                }
            }else{
                if(list_data_split.length == 4) {
                    key_label = data.trim();
                    l_part_no = list_data_split[0].trim();
                    l_lot_no = list_data_split[1].trim();
                    l_serial = list_data_split[2].trim();
                    l_label_id = list_data_split[3].trim();

                    // The label's part number must equal the schedule's part number after
                    // trimming, before any server request is made.
                    if(str_part_no.trim().equals(l_part_no)) {
                        // With an empty map no duplicate is possible, so the map check is skipped
                        // and the label goes straight to the server.
                        if(map_label.size() > 0 ){
                            Check_Map_Label();
                        }else {
                            Check_Label();
                        }
                    }else{
                        showWarning("Parts No. not match!");
                    }
                }else {
                    showWarning("Invalid QR code!");
                }
            }
            // Runs after every handled scan, including scans that only showed a warning.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * A label text already in map_label raises a non-cancelable warning with two choices: Delete
     * removes the label and recalculates the total, while Continue keeps it unchanged. A new text
     * is passed on to Check_Label.
     */
    private void Check_Map_Label(){
        Log.d(getString(R.string.tag), "KEY : " + key_label);
        if(map_label.containsKey(key_label)){
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setCancelable(false );
            sweetAlertDialog.setTitleText("WARNING");
            sweetAlertDialog.setContentText("This label has been scanned.");
            sweetAlertDialog.setCancelText("Delete");
            sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    map_label.remove(key_label);
                    Log.d(getString(R.string.tag), "delete size = " + map_label.size());
                    // This recount re-enables Confirm even when the last label was just removed;
                    // the size check in onClick then keeps a press from doing anything.
                    Summary_data_scan();
                }
            });
            sweetAlertDialog.setConfirmText("Continue");
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        }else{
            Check_Label();
        }
    }

    /**
     * Asks the server for the label's details. The label is stored only if the reply has at least
     * one row, the first row's status is "2" and its order number matches this schedule's order,
     * ignoring case. Any other reply shows a warning and leaves map_label unchanged.
     */
    private void Check_Label(){
        Log.d(getString(R.string.tag), "Check_Label : " + key_label + ": "+ l_label_id + " " + l_part_no + " " + l_lot_no + " " + l_serial);
        try {
            JSONObject jsonObject_label = new JSONObject();
            jsonObject_label.put("cmd", "LABEL/DETAIL");
            jsonObject_label.put("id", l_label_id);
            jsonObject_label.put("parts_no", l_part_no);
            jsonObject_label.put("lot_no", l_lot_no);
            jsonObject_label.put("serial_no", l_serial);
            // The reply is stored under the key scanned for this request, even if another label is
            // scanned before it arrives.
            final String key_request = key_label;

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject_label.toString()) {
                @Override
                protected void onFinished(String result,int code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    JSONObject jsonObject_result;
                    try {
                        jsonObject_result = new JSONObject(result);
                        String str_value = jsonObject_result.getString("value");
                        // The "value" field holds the array as JSON text, so it is parsed a second
                        // time here; only its first element is read below.
                        JSONArray jsonArrayPacking = new JSONArray(str_value);
                        if(jsonArrayPacking.length() == 0) {
                            showWarning("Label not found!");
                        }else {
                            String status_label = jsonArrayPacking.getJSONObject(0).getString("status").trim();
                            Log.d(getString(R.string.tag), "status_label: " + status_label);
                            if(status_label.trim().equals("2")){
                                String str_order_no = jsonArrayPacking.getJSONObject(0).getString("lbl_order_no").trim();
                                if(str_order.trim().equalsIgnoreCase(str_order_no)) {
                                    str_lot_no = jsonArrayPacking.getJSONObject(0).getString("lot_no").trim();
                                    // On Android, getString returns the text "null" for a JSON
                                    // null, so the supplier, supplier name and last location
                                    // fields turn that into an empty string. Part number and name
                                    // come from the schedule, not from the reply.
                                    map_label.put(key_request, new LabelItem_list("", jsonArrayPacking.getJSONObject(0).getString("id").trim()
                                            , str_lot_no
                                            , jsonArrayPacking.getJSONObject(0).getString("serial_no").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("status").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("issue_qty").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("issue_stock_qty").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("act_stock_qty").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("control_unit").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("lbl_supplier_id").trim().equals("null") ? "" : jsonArrayPacking.getJSONObject(0).getString("lbl_supplier_id").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("lbl_supplier").trim().equals("null") ? "" : jsonArrayPacking.getJSONObject(0).getString("lbl_supplier").trim()
                                            , str_part_no, str_part_name, jsonArrayPacking.getJSONObject(0).getString("lbl_unit").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("lbl_ng").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("last_location_id").trim().equals("null") ? "" : jsonArrayPacking.getJSONObject(0).getString("last_location_id").trim()
                                            , jsonArrayPacking.getJSONObject(0).getString("last_location_name").trim().equals("null") ? "" : jsonArrayPacking.getJSONObject(0).getString("last_location_name").trim()
                                            , "", "", jsonArrayPacking.getJSONObject(0).getString("lbl_order_no").trim()));

                                    // The lot shown is the one from the most recently accepted
                                    // label.
                                    txt_lot_no.setText(str_lot_no);
                                    Summary_data_scan();
                                }else{
                                    showWarning("Label doesn't match order_no.! : " + str_order);
                                }
                            }else{
                                showWarning("Invalid Label Status! : " + status_label);
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or that lacks a field read above, shows
                        // the error and stores nothing.
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Sums issue_stock_qty over every stored label and shows it with two decimals. For labels of
     * "12.5" and "7.5" it shows "20.00", and an empty map shows "0.00". Locale.US fixes the
     * decimal point so that Check_Act_Qty can parse the text back with Double.parseDouble.
     */
    private void Summary_data_scan(){
        Double _act_qty = 0.0;
        Double act_stock_qty;

        for (String key : map_label.keySet()) {
            act_stock_qty = Double.parseDouble(map_label.get(key).getIssue_stock_qty());
            _act_qty = _act_qty + act_stock_qty;
        }
        txt_act_qty.setText(String.format(Locale.US, "%.2f", _act_qty));
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
        btn_confirm.setEnabled(true);
    }

    /**
     * Builds one request holding two parallel lists for labels whose last location differs from
     * the location shown: an inbound record at the new location with status "1" and slip_divide
     * "3", and an outbound record at the old location with status "2" and slip_divide "4". Labels
     * already at the target add nothing. On a matching success reply, or when nothing needs to
     * move, it goes on to Check_Act_Qty; every failure path unblocks Confirm.
     */
    private void Check_Move_Location(){
        Log.d(getString(R.string.tag), "MoveAllLocation: ");
        try {
            JSONObject jsonObject_all = new JSONObject();
            jsonObject_all.put("cmd", "QC/CHANGE_LOCATION/UPDATE");

            String last_location_id;
            String change_location_id;
            LabelItem_list label;
            JSONArray jsonArray_inbound = new JSONArray();
            // One map is reused for every label; each pass overwrites all of its keys before the
            // JSONObject is built from it.
            Map<String, Object> map_inbound = new HashMap<String, Object>();

            for (String key : map_label.keySet()) {
                label = map_label.get(key);
                last_location_id = label.getLast_location_id();
                change_location_id = txt_location.getText().toString().trim();
                Log.d(getString(R.string.tag), "location: " + last_location_id + "/" + change_location_id);
                // The comparison trims both sides and ignores case, so a last location of "a01 "
                // and a target of "A01" count as the same place and the label is skipped.
                if (!last_location_id.trim().equalsIgnoreCase(change_location_id)) {
                    map_inbound.put("ref_sch_id", "");
                    map_inbound.put("item_id", label.getLbl_part_no());
                    map_inbound.put("item_name", label.getLbl_part_name());
                    map_inbound.put("supplier_id", label.getLbl_supplier_id());
                    map_inbound.put("supplier_name", label.getLbl_supplier());
                    map_inbound.put("package_id", label.getLbl_unit());
                    map_inbound.put("unit_qty", label.getControl_unit());
                    map_inbound.put("package_qty", label.getIssue_qty());
                    map_inbound.put("lot_no", label.getLot_no());
                    map_inbound.put("qty", label.getIssue_stock_qty());
                    map_inbound.put("location_id", change_location_id);
                    // The location name comes from the cached location map. If the target code is
                    // not a key there, this throws and the outer catch shows the error and
                    // re-enables Confirm.
                    map_inbound.put("location_name", Settings.getMap_location().get(change_location_id).getName());
                    map_inbound.put("label_id", label.getLabel_id());
                    map_inbound.put("inspection_flg", "0");
                    map_inbound.put("status", "1");
                    map_inbound.put("slip_divide", "3");
                    map_inbound.put("create_user_id", Settings.getLoginUser().getId());
                    JSONObject jsonObject_inbound = new JSONObject(map_inbound);
                    jsonArray_inbound.put(jsonObject_inbound);
                }
            }
            jsonObject_all.put("inbound_data", jsonArray_inbound);

            JSONArray jsonArray_outbound = new JSONArray();
            Map<String, Object> map_outbound = new HashMap<String, Object>();

            // Uses the same filter and the same map order as the inbound loop, so both arrays have
            // equal length and entry i of each refers to the same label.
            for (String key : map_label.keySet()) {
                label = map_label.get(key);
                last_location_id = label.getLast_location_id().trim();
                if (!last_location_id.trim().equalsIgnoreCase(txt_location.getText().toString().trim())) {
                    map_outbound.put("item_id", label.getLbl_part_no());
                    map_outbound.put("item_name", label.getLbl_part_name());
                    map_outbound.put("customer_id", label.getLbl_supplier_id());
                    map_outbound.put("customer_name", label.getLbl_supplier());
                    map_outbound.put("package_id", label.getLbl_unit());
                    map_outbound.put("unit_qty", label.getControl_unit());
                    map_outbound.put("package_qty", label.getIssue_qty());
                    map_outbound.put("lot_no", label.getLot_no());
                    map_outbound.put("qty", label.getIssue_stock_qty());
                    // The outbound record carries the label's previous location, untrimmed,
                    // together with its stored name.
                    map_outbound.put("location_id", label.getLast_location_id());
                    map_outbound.put("location_name", label.getLast_location_name());
                    map_outbound.put("label_id", label.getLabel_id());
                    map_outbound.put("status", "2");
                    map_outbound.put("slip_divide", "4");
                    map_outbound.put("create_user_id", Settings.getLoginUser().getId());
                    JSONObject jsonObject_outbound = new JSONObject(map_outbound);
                    jsonArray_outbound.put(jsonObject_outbound);
                }
            }
            jsonObject_all.put("outbound_data", jsonArray_outbound);

            final JSONArray jArray_in = jsonArray_inbound;
            final JSONArray jArray_out = jsonArray_outbound;
            // If either list is empty, no move is sent and the schedule is updated at once. That is
            // the case when every label already sits at the target location.
            if ((jArray_out.length() != 0) && (jArray_in.length() != 0)) {
                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject_all.toString()) {
                    @Override
                    protected void onFinished(String result, int code) {
                        Log.d(getString(R.string.tag), "response: " + result);
                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(result);
                            // The move counts as done only if status is "success" and
                            // affected_rows equals the number of records sent; for 3 moved labels
                            // that is 3 inbound plus 3 outbound, so 6 rows.
                            if (jsonObj.getString("status").equals("success") && (jsonObj.getInt("affected_rows") == (jArray_in.length() + jArray_out.length()))) {
                                Log.d(getString(R.string.tag), "new label: " + result);
                                // The schedule update starts only after the move reply has been
                                // checked, which keeps the two requests in order.
                                Check_Act_Qty();
                            } else {
                                Unblock_button();
                                showError("QC Change location failed[" + jsonObj.getString("error") + "]!!");
                            }
                        } catch (JSONException e) {
                            Unblock_button();
                            showError(e.getMessage());
                        }
                    }
                }.execute();
            } else {
                Check_Act_Qty();
            }
        }catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Adds this session's scanned quantity to the quantity already recorded for the schedule and
     * picks the schedule status. With a plan of 100 and a previous 60, a scan of 30 gives 90 and
     * "WORKING", while a scan of 40 gives 100 and "COMPLETED", since reaching the plan exactly
     * counts as complete.
     */
    private void Check_Act_Qty(){
        Double _qty_total = 0.0;
        Double _qty_now = 0.0;
        Double _qty_plan = 0.0;
        Double _qty_old = 0.0;

        String status_schedule;

        _qty_plan = Double.parseDouble(str_plan_qty);
        _qty_old = Double.parseDouble(str_act_qty);

        // The session total is read back from the display text written by Summary_data_scan, not
        // recomputed from map_label.
        _qty_now = Double.parseDouble(txt_act_qty.getText().toString().trim());
        _qty_total = _qty_old + _qty_now;
        Log.d(getString(R.string.tag), "total:" + _qty_total);

        if(_qty_total < _qty_plan){
            status_schedule = "WORKING";
        }else{
            status_schedule = "COMPLETED";
        }
        Update_QC_Schedule(_qty_total,status_schedule);
    }

    /**
     * Sends the new total, the status and the acting user for this schedule id. A "success" status
     * with at least one affected row closes the screen; otherwise the server's "error" text is
     * shown and Confirm is unblocked for a retry.
     */
    private void Update_QC_Schedule(Double total, String status_schedule){
        try {
            JSONObject jsonObject_schedule = new JSONObject();
            jsonObject_schedule.put("cmd", "QC/SCHEDULE/UPDATE");
            jsonObject_schedule.put("action_act_qty", total);
            jsonObject_schedule.put("id", str_sch_id);
            jsonObject_schedule.put("status", status_schedule);
            jsonObject_schedule.put("action_user_id", Settings.getLoginUser().getId());
            jsonObject_schedule.put("action_user_name", Settings.getLoginUser().getName());

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject_schedule.toString()) {
                @Override
                protected void onFinished(String result,int code) {
                    JSONObject jsonObject_result;
                    try {
                        jsonObject_result = new JSONObject(result);
                        Log.d(getString(R.string.tag), "Inbound response" + result);
                        String status = jsonObject_result.getString("status");
                        int affected_rows = jsonObject_result.getInt("affected_rows");
                        if(status.trim().equals("success") && (affected_rows > 0)) {
                            // The screen closes with b_confirm still true, so no further Confirm
                            // or Clear can run in the meantime.
                            finish();
                        } else {
                            Unblock_button();
                            // If the reply has no "error" field, getString throws and the catch
                            // below shows that exception's message instead.
                            String error_message = jsonObject_result.getString("error");
                            showError(error_message);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Resets the session: drops every stored label, empties the lot and total, and puts back the
     * destination location with its default background. Unblock_button clears b_confirm but turns
     * Confirm blue and enabled, so the last two lines gray it out and disable it again until a new
     * label is accepted.
     */
    private void Clear_layout(){
        Unblock_button();
        b_confirm = false;
        map_label.clear();
        txt_lot_no.setText("");
        txt_act_qty.setText("");
        txt_location.setText(str_dest_location);
        txt_location.setBackgroundResource(R.drawable.button_background_menu_);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_confirm.setEnabled(false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key codes from P1's id to P4's id, inclusive, are mapped; all other keys go
        // straight to the default handling.
        if (keyCode < KeyMapping.P1.getId() || keyCode > KeyMapping.P4.getId()) {
            return super.onKeyUp(keyCode, event);
        }
        final KeyMapping key = KeyMapping.fromId(keyCode);
        // P4 acts as Confirm, P1 as Back and P3 as Clear, each through performClick; P2 has no
        // action.
        switch (key) {
            case P4:
                btn_confirm.performClick();
                break;
            case P1:
                imb_back.performClick();
                break;
            case P2:
                break;
            case P3:
                btn_clear.performClick();
                break;
            default:
                break;
        }
        // Mapped keys still reach the default handler after their button click.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
