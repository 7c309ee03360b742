/*
 * Runs a manual outbound screen on a handheld scanner: scanned label codes are checked with the
 * web API, listed, and then shipped out in one confirm chain. Each scan is checked on the server,
 * then stored in map_label_scan, and Summary_data redraws the list and total from that map.
 * Tapping a row opens an edit panel where a smaller pick quantity can be set, which marks the
 * label for repacking in repack_label. Confirm runs a fixed async chain: prepare repack labels,
 * choose and print them over TCP, confirm them, post the outbound, post the inbound of the new
 * labels, then post the outbound of the repack labels. b_confirm and the Confirm button stay
 * blocked from the first step until the chain ends in success, error or cancel.
 */
package com.valbetor.ht_ydt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.Adapter.OutboundManual_Adapter;
import com.valbetor.ht_ydt.ListData.LabelItem_Outbound_list;
import com.valbetor.ht_ydt.ListData.Payload_list;
import com.valbetor.ht_ydt.lib.AlertProgress;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.AsyncTcpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner delivers decoded codes to processData, and the list adapter calls back into
 * Item_Outbound_Manual when a row is tapped.
 */
public class OutboundManual_Activity extends Scanner implements View.OnClickListener, ClickItem_OutboundManual {
    ImageButton imb_back;
    TextView txt_message, txt_part_no, txt_part_name, txt_device, txt_date, txt_total, txtc_unit, txt_user;
    EditText edtc_qty;
    LinearLayout layout_edit;
    Button btn_confirm, btn_clear;
    Bundle bundle;

    RecyclerView view_data;
    OutboundManual_Adapter label_adapter;
    /**
     * Rows shown by the adapter. Summary_data rebuilds it from map_label_scan every time, so it is
     * never edited directly.
     */
    List<LabelItem_Outbound_list> list_label;
    /**
     * Filled by the repack prepare step: payload_label holds every new label returned,
     * payload_repack only the first of each response, and payload_print is the copy the user chose
     * to print and confirm.
     */
    List<Payload_list> payload_repack, payload_label, payload_print;

    /**
     * Scanned labels keyed by the server label id. Insertion order sets the row numbers and the
     * order of entries sent to the server.
     */
    Map<String, LabelItem_Outbound_list> map_label_scan;
    /**
     * map_payload holds every new label id from the prepare step and drives SendInbound;
     * map_payload_repack holds only the "LABEL-RE" entries and drives SendOutbound_repack.
     */
    Map<String, Payload_list> map_payload, map_payload_repack;
    /**
     * Used as a set of label ids whose pick quantity was changed. The values are always null; only
     * the keys are read.
     */
    Map<String, JSONObject> repack_label;

    /**
     * The l_ fields hold the four parts of the last scanned code and are read later by Check_label
     * and by the duplicate dialog.
     */
    String l_part_no, l_lot_no, l_serial, l_label_id, str_menu, str_part_no, str_part_name, str_today, dt_to_server, update_label_id;

    /**
     * True while a confirm chain runs. Block_button sets it and Unblock_button clears it, and both
     * Confirm and Clear check it.
     */
    boolean b_confirm;
    /**
     * label_act_qty is the stock quantity of the row opened for editing and is the upper bound for
     * the typed pick quantity.
     */
    Double sum_total = 0.0, label_act_qty = 0.0, label_remain = 0.0;

    SimpleDateFormat date, date_time_fm;
    DecimalFormat decimalFormat;
    AlertProgress alert;
    Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound_manual);
        // default_view is the field Utils.hideKeyboardFrom uses in processData to hide the
        // keyboard after each scan.
        default_view = findViewById(R.id.txt_label_issue_tmp);

        b_confirm = Boolean.FALSE;
        map_label_scan = new LinkedHashMap<>();
        map_payload = new LinkedHashMap<>();
        map_payload_repack = new LinkedHashMap<>();
        repack_label = new LinkedHashMap<>();
        list_label = new ArrayList<>();
        payload_repack = new ArrayList<>();
        payload_label = new ArrayList<>();
        payload_print = new ArrayList<>();

        decimalFormat = new DecimalFormat("#,##0.00");
        alert = new AlertProgress(OutboundManual_Activity.this);
        calendar = Calendar.getInstance();
        date = new SimpleDateFormat("dd/MM/yyyy");
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is taken once when the screen is created and shown in the header; outbound
        // requests take a fresh timestamp instead.
        str_today = date.format(calendar.getTime());

        bundle = getIntent().getExtras();
        str_menu = Settings.getMENU();
        Log.d(getString(R.string.tag), "Menu: " + str_menu);
        Log.d(getString(R.string.tag), "crusher_ratio: " + Settings.getMgmtList().get("crusher_ratio"));

        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        txt_part_no = findViewById(R.id.txt_part_no);
        txt_part_name = findViewById(R.id.txt_part_name);
        txt_total = findViewById(R.id.txt_total);
        txt_date = findViewById(R.id.txt_date);
        txt_date.setText(str_today);

        view_data = findViewById(R.id.view_data);
        // The list is replaced as a whole by a new adapter on each change, so fixed size only
        // skips layout passes caused by item changes.
        view_data.setHasFixedSize(Boolean.TRUE);
        view_data.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        view_data.setLayoutManager(new LinearLayoutManager(OutboundManual_Activity.this, LinearLayoutManager.VERTICAL, false));
        view_data.addItemDecoration(new DividerItemDecoration(OutboundManual_Activity.this, LinearLayoutManager.VERTICAL));
        view_data.setItemAnimator(new DefaultItemAnimator());

        btn_confirm = findViewById(R.id.btn_confirm);
        btn_clear = findViewById(R.id.btn_clear);
        imb_back = findViewById(R.id.imb_back);

        layout_edit = findViewById(R.id.layout_edit);
        // The edit panel starts hidden and is only shown when a row is tapped.
        layout_edit.setVisibility(View.GONE);
        edtc_qty = findViewById(R.id.edtc_qty);
        txtc_unit = findViewById(R.id.txtc_unit);
        txt_message = findViewById(R.id.txt_message);
    }

    @Override
    public void onClick(View v) {
        // Hardware keys in onKeyUp reach these branches through performClick, so the same
        // b_confirm guards apply to them.
        switch (v.getId()) {
            case R.id.btn_confirm:
                // b_confirm stops a second press, or a repeated P4 key, from starting another
                // chain while one runs.
                if (!b_confirm) {
                    Block_button();
                    Check_LabelRepack();
                }
                break;
            case R.id.btn_clear:
                // Clear waits for a running confirm chain, whose later steps read what it empties.
                if (!b_confirm) {
                    Clear_layout();
                }
                break;
            case R.id.imb_back:
                finish();
                break;
            // OK in the edit panel checks the typed quantity; the panel stays open with a message
            // if Update_data rejects it.
            case R.id.btn_ok:
                hideKeyboard(OutboundManual_Activity.this);
                txt_message.setText("");
                Update_data();
                break;
            case R.id.btn_cancel:
                hideKeyboard(OutboundManual_Activity.this);
                layout_edit.setVisibility(View.GONE);
            default:
                break;
        }
    }

    /**
     * Checks the typed pick quantity for the row stored by Item_Outbound_Manual, writes pick and
     * remainder into that label, and marks the label for repacking.
     */
    private void Update_data() {

        Log.d(getString(R.string.tag),"update_label_id : " + update_label_id);
        Log.d(getString(R.string.tag),"label_act_qty : " + label_act_qty);
        // The field is free text; what does not parse as a number, such as ".", is refused.
        String update_qty = edtc_qty.getText().toString().trim();
        // An empty field becomes "0", so it is rejected later as a zero quantity rather than as
        // invalid text.
        if(update_qty.trim().equals("")){
            update_qty = "0";
        } else {
            update_qty = edtc_qty.getText().toString().trim();
        }
        Double pick_qty;
        try {
            pick_qty = Double.valueOf(update_qty);
        } catch (NumberFormatException e) {
            txt_message.setText("Invalid qty! ");
            return;
        }
        // The pick may equal the stock quantity; only a larger value is refused.
        if(pick_qty > label_act_qty){
            txt_message.setText("Cannot enter the EXCEED qty! ");
        } else if(Utils.CompareDouble(pick_qty, 0.0)){
            txt_message.setText("Cannot enter the ZERO qty! ");
        } else {
            layout_edit.setVisibility(View.GONE);
            // Example: stock 10 and input "4" give label_remain 6.0, stored as "6.0"; the repack
            // step later asks for a new label of 6.0.
            label_remain = label_act_qty - pick_qty;
            Log.d(getString(R.string.tag),"label_remain : " + label_remain);

            LabelItem_Outbound_list map_update = map_label_scan.get(update_label_id);
            // The pick is stored as the trimmed text the user typed, so "4" stays "4" and
            // Summary_data parses it again for the total.
            map_update.setPick_qty(String.valueOf(update_qty));

            map_update.setRemain_qty(String.valueOf(label_remain));
            map_label_scan.put(update_label_id, map_update);

            // Any accepted edit marks the label, even when pick equals stock and the remainder is
            // 0.
            repack_label.put(update_label_id, null);
            Clear_layout_edit();
            Summary_data();
        }
    }

    /**
     * Clearing update_label_id ends the edit session; Update_data must not run again until a row
     * is tapped, since it looks up this id.
     */
    private void Clear_layout_edit() {
        update_label_id = "";
        edtc_qty.setHint("");
        edtc_qty.setText("");
        txtc_unit.setText("");
        txt_message.setText("");
    }

    /**
     * Disables Confirm and greys it out; every failing branch of the confirm chain must call
     * Unblock_button or the screen stays locked until Clear.
     */
    private void Block_button(){
        b_confirm = Boolean.TRUE;
        btn_confirm.setEnabled(Boolean.FALSE);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
    }

    private void Unblock_button(){
        b_confirm = Boolean.FALSE;
        btn_confirm.setEnabled(Boolean.TRUE);
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
    }

    /**
     * Resets the screen after a completed outbound or a Clear press: all scan, repack and payload
     * collections are emptied and the list redraws as empty.
     */
    private void Clear_layout() {
        Unblock_button();
        b_confirm = Boolean.FALSE;
        layout_edit.setVisibility(View.GONE);

        // Emptying map_label_scan also resets the part filter, because Summary_data clears
        // txt_part_no when the map is empty.
        map_label_scan.clear();
        map_payload.clear();
        map_payload_repack.clear();
        repack_label.clear();
        payload_label.clear();
        payload_print.clear();
        payload_repack.clear();
        Summary_data();
    }

    @Override
    public void processData(final String data_scan, final DecodeResult.Result type, final String device_no) {
        if(data_scan.trim().equals("")){
            return;
        }
        try {
            Log.d(getString(R.string.tag), "data read:" + data_scan);
            // The limit -1 keeps trailing empty fields, so a code ending in the delimiter still
            // counts four parts instead of being cut short.
            String[] parts = data_scan.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(parts));
            if (parts.length == 4) {
                l_part_no = parts[0].trim();
                l_lot_no = parts[1].trim();
                l_serial = parts[2].trim();
                l_label_id = parts[3].trim();
                Log.d(getString(R.string.tag),  "l_label_id = " + l_label_id);

                // The first label of a session sets the part number; later scans must match the
                // part number shown on screen.
                if (map_label_scan.size() == 0) {
                    Check_label();
                } else {
                    // Example: after a label of part A is listed, a scan of part B is refused with
                    // a warning and never reaches the server.
                    if (txt_part_no.getText().toString().trim().equals(l_part_no)) {
                        if (map_label_scan.containsKey(l_label_id)) {
                            final SweetAlertDialog alert_check_exists = new SweetAlertDialog(OutboundManual_Activity.this, SweetAlertDialog.WARNING_TYPE);
                            alert_check_exists.setCancelable(false);
                            alert_check_exists.setTitleText("WARNING");
                            alert_check_exists.setContentText("This label has been scanned.");
                            alert_check_exists.setCancelText("Delete");
                            alert_check_exists.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    // Delete removes the label from both the list and the repack
                                    // set, so a removed label is neither shipped nor relabeled.
                                    map_label_scan.remove(l_label_id);
                                    repack_label.remove(l_label_id);
                                    Log.d(getString(R.string.tag), "delete size = " + map_label_scan.size());
                                    Summary_data();
                                }
                            });
                            alert_check_exists.setConfirmText("Continue");
                            alert_check_exists.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                public void onClick(SweetAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                            alert_check_exists.show();
                        } else {
                            Check_label();
                        }
                    } else {
                        showWarning("Part No. not match!!");
                    }
                }
            } else {
                showWarning("Invalid QR code!");
            }
            // Scans may land in a focused text field, so the keyboard is hidden after every
            // processed code.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            Log.e(getString(R.string.tag),"ERROR: " + e.getMessage());
        }
    }

    /**
     * Asks the server for the scanned label's details and adds it to the list only if the label
     * exists and has status 2.
     */
    private void Check_label(){
        try {
            JSONObject obj_check = new JSONObject();
            obj_check.put("cmd", "LABEL/DETAIL");
            obj_check.put("id", l_label_id);
            obj_check.put("parts_no", l_part_no);
            obj_check.put("lot_no", l_lot_no);
            obj_check.put("serial_no", l_serial);

            // The request runs asynchronously; onFinished gets the reply on completion, and no
            // list change happens until then.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", obj_check.toString()) {
                @Override
                protected void onFinished(String result, int flag) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    JSONObject obj;
                    try {
                        obj = new JSONObject(result);
                        String value = obj.getString("value");
                        // The reply's "value" field holds a JSON array encoded as text, so it is
                        // parsed a second time; only its first element is used.
                        JSONArray jsonArr = new JSONArray(value);
                        if(jsonArr.length() == 0){
                            showWarning("Label not found!!");
                        } else {
                            int status = jsonArr.getJSONObject(0).getInt("status");
                            // Labels in any status other than 2 are refused, so only labels in
                            // that state can be issued from this screen.
                            if (status != 2){
                                showWarning("Invalid Label Status!!");
                            } else {
                                str_part_no = jsonArr.getJSONObject(0).getString("lbl_part_no").trim();
                                str_part_name = jsonArr.getJSONObject(0).getString("lbl_part_name").trim();
                                // A new label starts with pick quantity equal to its
                                // act_stock_qty, remainder "0" and status "OK", so by default the
                                // whole label is issued.
                                map_label_scan.put(jsonArr.getJSONObject(0).getString("id"),new LabelItem_Outbound_list(
                                        "", jsonArr.getJSONObject(0).getString("id"), jsonArr.getJSONObject(0).getString("lot_no"), jsonArr.getJSONObject(0).getString("serial_no"), String.valueOf(status),
                                        jsonArr.getJSONObject(0).getString("issue_qty"), jsonArr.getJSONObject(0).getString("issue_stock_qty"), jsonArr.getJSONObject(0).getString("act_stock_qty"), jsonArr.getJSONObject(0).getString("control_unit"),
                                        jsonArr.getJSONObject(0).getString("lbl_supplier_id"), jsonArr.getJSONObject(0).getString("lbl_supplier"), jsonArr.getJSONObject(0).getString("lbl_part_no"), jsonArr.getJSONObject(0).getString("lbl_part_name"), jsonArr.getJSONObject(0).getString("lbl_unit"),
                                        jsonArr.getJSONObject(0).getString("lbl_ng"), jsonArr.getJSONObject(0).getString("last_location_id"), jsonArr.getJSONObject(0).getString("last_location_name"), jsonArr.getJSONObject(0).getString("lbl_order_no"),jsonArr.getJSONObject(0).getString("act_stock_qty"), "0","OK"));
                                Log.d(getString(R.string.tag), "map_label: " + map_label_scan.size());
                                Summary_data();
                            }
                        }

                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the displayed rows and the total from map_label_scan and sets a new adapter, so
     * each call fully replaces what is shown.
     */
    private void Summary_data() {
        list_label.clear();
        sum_total = 0.0;

        LabelItem_Outbound_list map_data;

        Log.d(getString(R.string.tag), "mapItem" + String.valueOf(map_label_scan.size()));
        // With no labels, the part fields are cleared; this also frees the part check in
        // processData for the next first scan.
        if(map_label_scan.size() > 0) {
            for (String key : map_label_scan.keySet()) {
                map_data = map_label_scan.get(key);

                // Row numbers are derived from the list size before adding, giving 1, 2, 3 in scan
                // order.
                list_label.add(new LabelItem_Outbound_list(String.valueOf(list_label.size() + 1), map_data.getLabel_id(), map_data.getLot_no(), map_data.getSerial_no(), map_data.getLabel_status(), map_data.getIssue_qty(), map_data.getIssue_stock_qty(), map_data.getAct_stock_qty(), map_data.getControl_unit(),
                        map_data.getLbl_supplier_id(), map_data.getLbl_supplier(), map_data.getLbl_part_no(), map_data.getLbl_part_name(), map_data.getLbl_unit(), map_data.getLbl_ng(), map_data.getLast_location_id(),map_data.getLocation_name(), map_data.getLbl_order_no(),map_data.getPick_qty(), map_data.getRemain_qty(),map_data.getStatus()));
                // The total adds pick quantities, not stock quantities. Example: picks "4" and
                // "10" give sum_total 14.0.
                sum_total += Double.parseDouble(map_data.getPick_qty());
                Log.d(getString(R.string.tag), "SUM " + sum_total );
            }
            // Example: a total of 14.0 is shown as "14.00".
            txt_total.setText(String.format("%.2f", sum_total));
            txt_part_name.setText(str_part_name);
            txt_part_no.setText(str_part_no);
        } else {
            txt_total.setText("0");
            txt_part_name.setText("");
            txt_part_no.setText("");
        }
        label_adapter = new OutboundManual_Adapter(list_label, OutboundManual_Activity.this, this);
        view_data.setAdapter(label_adapter);

        Log.d(getString(R.string.tag),"set adapter");
    }

    @Override
    public void  Item_Outbound_Manual(String label_id, String pick_q, String act_q, String remain_q, String unit) {
        Log.d(getString(R.string.tag),"update_label_id : " + label_id );
        Log.d(getString(R.string.tag),"label_act_qty : " + act_q );
        layout_edit.setVisibility(View.VISIBLE);
        update_label_id = label_id;
        // The stock quantity becomes the upper limit checked in Update_data.
        label_act_qty = Double.parseDouble(act_q);

        // The hint shows the full stock while the field starts at the current pick quantity.
        edtc_qty.setHint(act_q);
        edtc_qty.setText(pick_q);
        txtc_unit.setText(unit);
    }

    /**
     * First step of the confirm chain: for each label with a changed pick, asks the server to
     * prepare new labels for the remaining quantity, then continues in proceedAfterRequests once
     * every reply is in.
     */
    private void Check_LabelRepack() {
        payload_repack.clear();
        payload_label.clear();
        map_payload.clear();
        map_payload_repack.clear();

        List<JSONObject> obj_loops = new ArrayList<>();

        // A one-element array lets the anonymous callbacks increment a shared counter, since
        // captured locals must be effectively final.
        final int[] completedRequests = {0};

        // With no edited labels there is nothing to relabel, so the chain goes straight to the
        // outbound post and the loop below has no requests to send.
        if(repack_label.size() == 0){
            SendOutbound();
        } else {
            // Request bodies are built first and sent in a second loop, so obj_loops.size() is
            // final before any reply can compare against it.
            for (final String key : repack_label.keySet()) {
                LabelItem_Outbound_list map_update = map_label_scan.get(key);
                String label_id = map_update.getLabel_id();
                String package_id = map_update.getControl_unit();
                // The remainder set in Update_data becomes the new label quantity; the package id
                // comes from the label's control unit.
                Double new_qty = Double.valueOf(map_update.getRemain_qty());
                try {
                    Log.d(getString(R.string.tag), "Issue_RepackLabel: " + label_id + "/" + new_qty);
                    JSONObject obj_repack = new JSONObject();
                    obj_repack.put("cmd", "RELABELING/CONFIRM/PREPARE");
                    obj_repack.put("ref_label_id", label_id);
                    obj_repack.put("new_qty", new_qty);
                    obj_repack.put("package_id", package_id);
                    obj_repack.put("user_id", Settings.getLoginUser().getId());
                    obj_loops.add(obj_repack);
                }catch (Exception e){
                    Log.e(getString(R.string.tag), e.getMessage());
                }
            }
        }


        for (JSONObject obj_loop : obj_loops) {
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", obj_loop.toString()) {
                @Override
                protected void onFinished(String result, int flag) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jobj = new JSONObject(result);
                        String resp = jobj.getString("status");
                        if (resp.equals("success")) {
                            String value = jobj.getString("value");
                            JSONArray jsonArr_repack = new JSONArray(value);
                            for (int i = 0; i < jsonArr_repack.length(); i++) {
                                String id = jsonArr_repack.getJSONObject(i).getString("id");
                                String payload = jsonArr_repack.getJSONObject(i).getString("payload");
                                String issue_qty = jsonArr_repack.getJSONObject(i).getString("issue_qty");
                                String reprint_ref_id = jsonArr_repack.getJSONObject(i).getString("reprint_ref_id");
                                // The first label in each reply is marked "LABEL-RE" and also kept
                                // in the repack collections; all labels go to map_payload and
                                // payload_label.
                                String label_type = (i == 0) ? "LABEL-RE" : "LABEL";
                                map_payload.put(id, new Payload_list(id, label_type,payload, issue_qty , reprint_ref_id));
                                payload_label.add(new Payload_list(id, label_type,payload, issue_qty, reprint_ref_id));
                                if (i == 0) {
                                    payload_repack.add(new Payload_list(id, "LABEL-RE", payload, issue_qty, reprint_ref_id));
                                    map_payload_repack.put(id, new Payload_list(id, "LABEL-RE", payload, issue_qty, reprint_ref_id));
                                }
                            }
                            Log.d(getString(R.string.tag), "payload_repack: " + payload_repack.size());
                        } else {
                            showWarning("Can't prepare the label!!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Handle completion of all requests
                        completedRequests[0]++;
                        // The counter is compared with the number of requests actually built, so a
                        // request whose body failed to build is not waited for.
                        if (completedRequests[0] == obj_loops.size()) {
                            proceedAfterRequests();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Chooses the next step once all prepare replies are in: print when any new label came back,
     * otherwise go straight to the outbound post.
     */
    private void proceedAfterRequests() {
        // This method will be called after all asynchronous requests have finished
        Log.d(getString(R.string.tag), "count map_payload: " + map_payload.size());
        // map_payload stays empty when every prepare reply failed or returned no labels; the chain
        // then ships the scanned labels without relabeling.
        if(map_payload.size() > 0){
            AlertConfirmPrint_Repack();
        } else {
            SendOutbound();
        }
    }

    /**
     * Lets the user choose what to print: "Yes" prints every new label, "No" only the "LABEL-RE"
     * labels. That choice also sets what Confirm_Label confirms.
     */
    private void AlertConfirmPrint_Repack() {
        final SweetAlertDialog alert_Confirm = new SweetAlertDialog(OutboundManual_Activity.this, SweetAlertDialog.WARNING_TYPE);
        alert_Confirm.setCancelable(false);
        alert_Confirm.setTitleText("WARNING");
        alert_Confirm.setContentText("Print all remaining labels?");
        alert_Confirm.setCancelText("No");
        alert_Confirm.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                // A new list is made from payload_repack, so later clears of payload_repack do not
                // empty payload_print.
                payload_print = payload_repack.stream().collect(Collectors.toList());
                // When the setting "skip_print" is "1", no print job is sent and the user goes
                // straight to the printed-or-not question.
                if(Settings.getMgmtList().get("skip_print").trim().equals("1")){
                    AlertConfirmPrint();
                } else {
                    Log.d(getString(R.string.tag), "payload_print No: " + payload_print.size());
                    Print_Label();
                }
            }
        });
        alert_Confirm.setConfirmText("Yes");
        alert_Confirm.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismiss();
                payload_print = payload_label.stream().collect(Collectors.toList());
                if(Settings.getMgmtList().get("skip_print").trim().equals("1")){
                    AlertConfirmPrint();
                } else {
                    Log.d(getString(R.string.tag), "payload_print yes: " + payload_print.size());
                    Print_Label();
                }
            }
        });
        alert_Confirm.show();
    }

    /**
     * Sends all chosen labels to the print server in one TCP message and waits for an "OK" reply
     * before asking whether the labels came out.
     */
    private void Print_Label() {
        alert.setMessage("           Printing label....         ");
        String tmp_label = "";
        alert.show();
        for(int i = 0; i < payload_print.size(); i++){
            // Each label adds a line "PST <printer>-<content label>" followed by its payload and a
            // newline.
            String print_txt = String.format("%s %s-%s%s\n%s","PST" , Settings.getPrinter(), payload_print.get(i).getContent_label()  , "" , payload_print.get(i).getPayload() + "\n");
            tmp_label += print_txt;
            Log.e(getString(R.string.tag),"payload tmp: " + print_txt);
        }
        Log.e(getString(R.string.tag),"payload tmp_label: " + tmp_label);

        try {
            // The print host and port come from the settings map; the port text must parse as an
            // integer. Three newlines end the message.
            AsyncTcpClient tc = new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("lpc_host"), Integer.parseInt(Settings.getMgmtList().get("lpc_port")), tmp_label + "\n\n\n") {
                @Override
                protected void onFinished(String result) {
                    Log.d(getString(R.string.tag), "TCP response: " + result);
                    // Only the exact reply "OK" counts as success; any other reply unblocks
                    // Confirm and stops the chain.
                    if (result.equals("OK")) {
                         alert.dismiss();
                         AlertConfirmPrint();
                    } else {
                        alert.dismiss();
                        Unblock_button();
                        showError("Can't connect to print server");
                    }
                }
            };
            tc.execute();
            throw new JSONException("Server connection failed!\nPlease contact leader.");
        } catch (JSONException e) {
            Log.e(getString(R.string.tag),"ERROR: " + e.getMessage());
        }
    }

    /**
     * Asks the user whether the labels printed. "Yes" confirms them on the server, while "No"
     * stops the chain and re-enables Confirm with nothing posted.
     */
    private void AlertConfirmPrint() {
        try {
            final SweetAlertDialog alert_Confirm = new SweetAlertDialog(OutboundManual_Activity.this, SweetAlertDialog.WARNING_TYPE);
            alert_Confirm.setCancelable(false);
            alert_Confirm.setTitleText("WARNING");
            alert_Confirm.setContentText("Click 'No' if nothing printed out?");
            alert_Confirm.setCancelText("No");
            alert_Confirm.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    Unblock_button();
                }
            });
            alert_Confirm.setConfirmText("Yes");
            alert_Confirm.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                    Confirm_Label();
                }
            });
            alert_Confirm.show();
        } catch (WindowManager.BadTokenException ex) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        } catch (Exception ex) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        }
    }

    /**
     * Confirms the printed labels with the server by their ids and goes on to the outbound post
     * only when at least one row was affected.
     */
    private void Confirm_Label() {
        Log.d(getString(R.string.tag), "payload_print: " + payload_print.size());
        try {
            JSONObject obj_confirm = new JSONObject();
            obj_confirm.put("cmd", "RELABELING/CONFIRM/CONFIRM");

            JSONArray jsonArr = new JSONArray();
            // Only payload_print is confirmed, so after a "No" in the print choice just the
            // "LABEL-RE" labels are confirmed.
            for (int i = 0; i < payload_print.size(); i++) {
                Payload_list mapItemOut = payload_print.get(i);
                Map<String, String> myMap = new HashMap<String, String>();
                myMap.put("label_id", mapItemOut.getId());
                jsonArr.put(new JSONObject(myMap));
            }
            obj_confirm.put("value", jsonArr);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", obj_confirm.toString()) {
                @Override
                protected void onFinished(String result, int flag) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject obj = new JSONObject(result);
                        String resp = obj.getString("status");
                        int affected = obj.getInt("affected_rows");
                        // Both a "success" status and a positive affected_rows are required; a
                        // success with zero rows is treated as a failure and shows the reply's
                        // error.
                        if (resp.trim().equals("success") && affected > 0) {
                            SendOutbound();
                        } else {
                            Unblock_button();
                            String error = obj.getString("error");
                            showError(error);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Posts an outbound entry for every scanned label, then either runs the inbound of the new
     * labels or ends the chain with a success message and a reset.
     */
    private void SendOutbound() {
        Log.d(getString(R.string.tag),"SendOutbound: " + map_label_scan.size());
        calendar = Calendar.getInstance();
        // The timestamp is taken at send time and goes into every entry as create_dt.
        dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : " + dt_to_server);
        try {
            JSONObject json_object = new JSONObject();
            LabelItem_Outbound_list mapItemOut;
            Map<String, String> myMap = new HashMap<String, String>();
            json_object.put("cmd", "OUTBOUND/MANUAL/DETAIL/CONFIRM");
            JSONArray jsonArr = new JSONArray();
            // One map is reused for every label; each pass sets every key, so no value from the
            // previous label remains when its JSONObject is built.
            for (String key_map : map_label_scan.keySet()) {
                mapItemOut = map_label_scan.get(key_map);
                myMap.put("label_id", mapItemOut.getLabel_id());
                myMap.put("item_id", mapItemOut.getLbl_part_no());
                myMap.put("item_name", mapItemOut.getLbl_part_name());
                myMap.put("lot_no", mapItemOut.getLot_no());
                myMap.put("ref_sch_id", "0");
                myMap.put("package_id", mapItemOut.getLbl_unit());
                myMap.put("unit_qty", mapItemOut.getControl_unit());
                // Both quantity fields take the label's full stock quantity, not the pick
                // quantity; the remainder comes back through the repack inbound and outbound.
                myMap.put("package_qty", mapItemOut.getAct_stock_qty());
                myMap.put("qty", mapItemOut.getAct_stock_qty());
                myMap.put("location_id", mapItemOut.getLast_location_id());
                // A JSON null from the server reaches here as the text "null" and is sent as an
                // empty string.
                myMap.put("location_name", (mapItemOut.getLocation_name().trim().equals("null")) ? "" : mapItemOut.getLocation_name());
                myMap.put("order_no", "");
                myMap.put("ng", mapItemOut.getLbl_ng());
                myMap.put("supplier_id", (mapItemOut.getLbl_supplier_id().trim().equals("null")) ? "" : mapItemOut.getLbl_supplier_id().trim());
                myMap.put("supplier_name", (mapItemOut.getLbl_supplier().trim().equals("null")) ? "" : mapItemOut.getLbl_supplier().trim());
                myMap.put("inspection_flg", "0");
                myMap.put("status", "2");
                myMap.put("slip_divide", "4");
                myMap.put("create_user_id", Settings.getLoginUser().getId());
                myMap.put("create_dt", dt_to_server);
                jsonArr.put(new JSONObject(myMap));
            }
            json_object.put("value", jsonArr);
            // With no scanned labels no request is sent; the chain ends here and Confirm is
            // enabled again.
            if(jsonArr.length() == 0){ Unblock_button(); return;}
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", json_object.toString()) {
                @Override
                protected void onFinished(String result, int flag) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    JSONObject obj;
                    try {
                        obj = new JSONObject(result);
                        String resp = obj.getString("status");
                        int affected = obj.getInt("affected_rows");
                        if(resp.equals("success") && affected > 0) {
                            Log.d(getString(R.string.tag), "success: " + result);
                            // Whether the inbound runs depends on map_payload, which holds every
                            // prepared label, not only the ones chosen for printing.
                            if (map_payload.size() > 0) {
                                SendInbound();
                            } else {
                                showSuccess("Outbound Completed");
                                Clear_layout();
                            }
                        } else {
                            Unblock_button();
                            showWarning("Can't Outbound");
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        }catch (Exception ex){
            Unblock_button();
            showError(ex.getMessage());
        }
    }

    /**
     * Posts an inbound entry for each new label from the prepare step, then continues with the
     * repack outbound.
     */
    private void SendInbound() {
        Log.d(getString(R.string.tag),"SendInbound map_payload: " + map_payload.size());
        try {
            JSONObject json_object = new JSONObject();
            Payload_list mapItemOut;
            LabelItem_Outbound_list map_label;
            Map<String, String> myMap = new HashMap<String, String>();
            json_object.put("cmd", "INBOUND/MANUAL/DETAIL/CONFIRM");
            JSONArray jsonArr = new JSONArray();
            // Each entry takes its id and quantity from the new label and every other field from
            // the original label it was prepared from.
            for (String key_map : map_payload.keySet()) {
                mapItemOut = map_payload.get(key_map);
                String reprint_ref_id = mapItemOut.getReprint_ref_id();
                // reprint_ref_id is the id of the original scanned label, used to look up that
                // label in map_label_scan.
                map_label = map_label_scan.get(reprint_ref_id);

                myMap.put("ref_sch_id", "0");
                myMap.put("label_id", mapItemOut.getId());
                myMap.put("package_qty", mapItemOut.getQty());
                myMap.put("qty", mapItemOut.getQty());
                myMap.put("item_id", map_label.getLbl_part_no());
                myMap.put("lot_no", map_label.getLot_no());
                myMap.put("item_name", map_label.getLbl_part_name());
                myMap.put("package_id", map_label.getLbl_unit());
                myMap.put("unit_qty", map_label.getControl_unit());
                myMap.put("location_id", map_label.getLast_location_id());
                myMap.put("location_name", (map_label.getLocation_name().trim().equals("null")) ? "" : map_label.getLocation_name());
                myMap.put("ng", map_label.getLbl_ng());
                myMap.put("supplier_id", (map_label.getLbl_supplier_id().trim().equals("null")) ? "" : map_label.getLbl_supplier_id().trim());
                myMap.put("supplier_name", (map_label.getLbl_supplier().trim().equals("null")) ? "" : map_label.getLbl_supplier().trim());
                myMap.put("inspection_flg", "0");
                // Inbound entries use status "1" and slip_divide "3", unlike the "2" and "4" of
                // the outbound entries.
                myMap.put("status", "1");
                myMap.put("slip_divide", "3");
                myMap.put("create_user_id", Settings.getLoginUser().getId());
                jsonArr.put(new JSONObject(myMap));
            }
            json_object.put("value", jsonArr);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", json_object.toString()) {
                @Override
                protected void onFinished(String result, int flag) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        Log.d(getString(R.string.tag), "response" + result);
                        String resp = obj.getString("status");
                        int affected = obj.getInt("affected_rows");
                        if (resp.trim().equals("success") && affected > 0) {
                            // The repack outbound runs only after the inbound succeeds, so the
                            // repack labels are added before they are issued.
                            SendOutbound_repack();
                        } else {
                            Unblock_button();
                            String error = obj.getString("error");
                            showError(error);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        }catch (Exception ex){
            Unblock_button();
            showError(ex.getMessage());
        }
    }

    /**
     * Last step of the chain: posts an outbound for each "LABEL-RE" label and resets the screen on
     * success.
     */
    private void SendOutbound_repack() {
        calendar = Calendar.getInstance();
        dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : " + dt_to_server);
        try {
            JSONObject json_OutRepack = new JSONObject();
            json_OutRepack.put("cmd", "OUTBOUND/MANUAL/DETAIL/CONFIRM");
            JSONArray jsonArr_OutRepack = new JSONArray();
            Payload_list map_repack;
            LabelItem_Outbound_list map_label;
            Map<String, String> myMap = new HashMap<String, String>();
            // Only the first label of each prepare reply is issued; any further labels from a
            // reply stay in stock after the inbound.
            for (String key_map : map_payload_repack.keySet()) {
                map_repack = map_payload_repack.get(key_map);
                String reprint_ref_id = map_repack.getReprint_ref_id();
                // The original label supplies part, lot, location and supplier fields, matched
                // through reprint_ref_id.
                map_label = map_label_scan.get(reprint_ref_id);
                myMap.put("ref_sch_id", "0");
                myMap.put("label_id", map_repack.getId());
                myMap.put("package_qty", map_repack.getQty());
                myMap.put("qty", map_repack.getQty());
                myMap.put("item_id", map_label.getLbl_part_no());
                myMap.put("item_name", map_label.getLbl_part_name());
                myMap.put("lot_no", map_label.getLot_no());
                myMap.put("package_id", map_label.getLbl_unit());
                myMap.put("unit_qty", map_label.getControl_unit());
                myMap.put("location_id", map_label.getLast_location_id());
                myMap.put("location_name", (map_label.getLocation_name().trim().equals("null")) ? "" : map_label.getLocation_name());
                myMap.put("ng", map_label.getLbl_ng());
                myMap.put("supplier_id", (map_label.getLbl_supplier_id().trim().equals("null")) ? "" : map_label.getLbl_supplier_id().trim());
                myMap.put("supplier_name", (map_label.getLbl_supplier().trim().equals("null")) ? "" : map_label.getLbl_supplier().trim());
                myMap.put("inspection_flg", "0");
                // The same status "2" and slip_divide "4" as in SendOutbound mark these entries as
                // outbound.
                myMap.put("status", "2");
                myMap.put("slip_divide", "4");
                myMap.put("create_user_id", Settings.getLoginUser().getId());
                myMap.put("create_dt", dt_to_server);
                jsonArr_OutRepack.put(new JSONObject(myMap));
            }
            json_OutRepack.put("value", jsonArr_OutRepack);
            // When map_payload_repack is empty, the chain stops here without a success message or
            // a reset, and Confirm is enabled again.
            if(jsonArr_OutRepack.length() == 0){ Unblock_button(); return; }

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", json_OutRepack.toString()) {
                @Override
                protected void onFinished(String result, int flag) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    JSONObject obj_OutRepack;
                    try {
                        obj_OutRepack = new JSONObject(result);
                        String resp = obj_OutRepack.getString("status");
                        int affected = obj_OutRepack.getInt("affected_rows");
                        if (resp.equals("success") && affected > 0) {
                            Log.d(getString(R.string.tag), "success: " + result);
                            // Success here completes the whole chain, and Clear_layout also
                            // unblocks Confirm.
                            showSuccess("Outbound Completed");
                            Clear_layout();
                        } else {
                            Unblock_button();
                            showWarning("Can't Outbound");
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        }catch (Exception ex){
            Unblock_button();
            showError(ex.getMessage());
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view it does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Maps the device's programmable keys to screen buttons: P1 goes back, P3 clears and P4
     * confirms.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key codes between the ids of P1 and P4 are mapped; other keys go on to normal
        // handling.
        if(keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            KeyMapping keyMap = KeyMapping.fromId(keyCode);
            switch (keyMap) {
                case P1:
                    imb_back.performClick();
                    break;
                case P3:
                    btn_clear.performClick();
                    break;
                case P4:
                    btn_confirm.performClick();
                    break;
            }
        }
        // Mapped keys are still passed to the superclass, so default key handling runs as well.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
