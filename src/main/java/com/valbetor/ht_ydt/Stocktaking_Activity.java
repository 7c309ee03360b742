/*
 * Collects stock-count labels for one location from scans and sends them to the server as a single
 * batch. A location code must be scanned first; each later label scan is looked up with a
 * LABEL/DETAIL request, and the returned record is kept in map_label, keyed by label id, in scan
 * order. View_data copies that map into the list shown by the RecyclerView and sets the confirm
 * button state after every change. Confirm posts every held label with STOCKTAKING/ADD, then marks
 * each row OK or NG from the reply. b_confirm is shared by clicks, scans and both replies, and it
 * locks the batch until Clear.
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

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.Adapter.StocktakingLabel_Adapter;
import com.valbetor.ht_ydt.ListData.LabelItem_list;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stocktaking_Activity extends Scanner implements View.OnClickListener {
    TextView txt_user, txt_device, txt_location;
    /**
     * Display copy of map_label, rebuilt with row numbers by View_data; it is not edited directly.
     */
    List<LabelItem_list> list_label;
    /**
     * Held labels keyed by trimmed label id. The linked map keeps first-scan order, so row numbers
     * and upload order follow the scans, and a repeated id never makes a second row.
     */
    Map<String, LabelItem_list> map_label;
    StocktakingLabel_Adapter label_adapter;
    RecyclerView view_data;
    Calendar calendar;
    Button btn_confirm, btn_clear;
    ImageButton imb_back;
    String str_location;
    /**
     * True from a confirm press until Unblock_button; while true, scans are ignored and View_data
     * keeps confirm disabled.
     */
    boolean b_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktaking);

        // default_view is the view handed to Utils.hideKeyboardFrom after each scan.
        default_view = findViewById(R.id.txt_label_issue_tmp);
        b_confirm = false;
        map_label = new LinkedHashMap<>();
        list_label = new ArrayList<>();
        calendar = Calendar.getInstance();

        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());

        txt_location = findViewById(R.id.txt_location);
        btn_clear = findViewById(R.id.btn_clear);
        btn_confirm = findViewById(R.id.btn_confirm);
        imb_back = findViewById(R.id.imb_back);

        view_data = findViewById(R.id.view_data);
        view_data.setHasFixedSize(true);
        view_data.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        LinearLayoutManager layoutManager = new LinearLayoutManager(Stocktaking_Activity.this,
                LinearLayoutManager.VERTICAL, false);
        view_data.setLayoutManager(layoutManager);
        view_data.addItemDecoration(new DividerItemDecoration(Stocktaking_Activity.this, DividerItemDecoration.VERTICAL));
        DefaultItemAnimator mAnimator = new DefaultItemAnimator();
        view_data.setItemAnimator(mAnimator);
    }

    @Override
    public void onClick(View v) {
        // Confirm sets b_confirm before the request starts, so a second press or P4 while it is
        // running does nothing.
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_clear:
                Clear_layout();
                break;
            case R.id.btn_confirm:
                if (!b_confirm) {
                    Block_button();
                    UpdateStocktaking();
                }
                break;
        }
    }

    /**
     * Resets for a new location: releases the confirm lock, drops every label and the location,
     * then redraws. With the map empty, View_data leaves confirm disabled until a label is added
     * again.
     */
    private void Clear_layout() {
        Unblock_button();
        map_label.clear();
        txt_location.setText("");
        str_location = "";
        View_data();
    }

    /**
     * Besides greying confirm, setting b_confirm makes processData drop scans until Unblock_button
     * runs.
     */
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
    public void processData(String identify, DecodeResult.Result decodeResult, String codeType) {
        // Blank or whitespace-only scans are dropped before any parsing.
        if (identify.trim().equals("")) {
            return;
        }
        if (b_confirm) {
            return;
        }

        try {
            Log.d(getString(R.string.tag), "data read:" + identify);
            // The limit of -1 keeps trailing empty fields, so a code ending in the delimiter still
            // counts them. The field count alone picks the branch: three delimiters give four
            // fields and are read as a label, and one delimiter gives two and is read as a
            // location. The delimiter resource is used as a regular expression.
            String[] data = identify.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(data));

            if (data.length  == 4) { // scan label
                // A label needs a location on screen first; the location text, not str_location,
                // is what this check and the upload read.
                if (txt_location.getText().toString().trim().equals("")) {
                    showWarning("Please scan location!!");
                } else {
                    Label_Inquiry(data[0].trim(), data[1].trim(), data[2].trim(), data[3].trim());
                }
            } else if (data.length  == 2) { // scan location
                // The location may be set or replaced only while no location is shown or no labels
                // are held, so every label in one batch shares one location.
                if(txt_location.getText().toString().trim().equals("") || map_label.size() == 0){
                    // str_location takes the code before it is checked against the location map,
                    // so an unknown code is stored here while the screen keeps the old text.
                    str_location = data[0].trim();
                    if(Settings.getMap_location().containsKey(str_location)) {
                        txt_location.setText(str_location);
                    }else{
                        showWarning("Location not found!!");
                    }
                }else{
                    showWarning("Can't change location!!");
                }
            } else {
                showWarning("Invalid QR code!!");
            }
            Utils.hideKeyboardFrom(this.getApplicationContext(), default_view);
        } catch (Exception ex) {
            // Any failure while parsing is only logged; the scan is dropped without a message.
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }
    }

    /**
     * Sends the four scanned fields to the web_api address from Settings and handles the reply on
     * completion. The reply's value field is itself a JSON array in text form, and only its first
     * record is used.
     */
    private void Label_Inquiry(String parts_no, String lot_no, String serial_no, String label_id) {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("cmd", "LABEL/DETAIL");
            jObject.put("parts_no", parts_no);
            jObject.put("lot_no", lot_no);
            jObject.put("serial_no", serial_no);
            jObject.put("id", label_id);

            new AsyncHttpClient(getApplicationContext(),  Settings.getMgmtList().get("web_api")+"/ht_api.php", jObject.toString()) {
                @Override
                protected void onFinished(String result, int status) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jObject = new JSONObject(result);

                        String str_json = jObject.getString("value");
                        JSONArray jArray = new JSONArray(str_json);
                        // An empty array means the server found no label; nothing is added.
                        if (jArray.length() == 0) {
                            showWarning("Label not found!");
                            return;
                        } else {
                            String str_status = jArray.getJSONObject(0).getString("status").trim();
                            String str_last_loc = jArray.getJSONObject(0).getString("last_location_id").trim();
                            String str_label_id = jArray.getJSONObject(0).getString("id").trim();
                            Log.d(getString(R.string.tag), "response: " + str_label_id + " / " + str_last_loc + " / " + str_status);

                            // The key is the id from the server, not the scanned one. Scanning a
                            // held label again offers Delete, which removes it and redraws, or
                            // Continue, which keeps it unchanged.
                            if (map_label.containsKey(str_label_id)) {
                                new SweetAlertDialog(Stocktaking_Activity.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("WARNING")
                                        .setContentText("This Label has been scanned.")
                                        .setCancelText(" Delete")
                                        .showCancelButton(true)
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismiss();
                                                map_label.remove(str_label_id);
                                                Log.d(getString(R.string.tag), "map_label size = " + String.valueOf(map_label.size()));
                                                View_data();
                                            }
                                        })
                                        .setConfirmText("Continue")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                // The row number and the two current-location fields are left
                                // empty here, and View_data fills the number. A last location sent
                                // as the text null becomes an empty string.
                                map_label.put(jArray.getJSONObject(0).getString("id").trim(),
                                        new LabelItem_list(
                                                "",
                                                jArray.getJSONObject(0).getString("id").trim(),
                                                jArray.getJSONObject(0).getString("lot_no").trim(),
                                                jArray.getJSONObject(0).getString("serial_no").trim(),
                                                jArray.getJSONObject(0).getString("status").trim(),
                                                jArray.getJSONObject(0).getString("issue_qty").trim(),
                                                jArray.getJSONObject(0).getString("issue_stock_qty").trim(),
                                                jArray.getJSONObject(0).getString("act_stock_qty").trim(),
                                                jArray.getJSONObject(0).getString("control_unit").trim(),
                                                jArray.getJSONObject(0).getString("lbl_supplier_id").trim(),
                                                jArray.getJSONObject(0).getString("lbl_supplier").trim(),
                                                jArray.getJSONObject(0).getString("lbl_part_no").trim(),
                                                jArray.getJSONObject(0).getString("lbl_part_name").trim(),
                                                jArray.getJSONObject(0).getString("lbl_unit").trim(),
                                                jArray.getJSONObject(0).getString("lbl_ng").trim(),
                                                jArray.getJSONObject(0).getString("last_location_id").trim().equals("null") ? "" : jArray.getJSONObject(0).getString("last_location_id").trim(),
                                                jArray.getJSONObject(0).getString("last_location_name").trim().equals("null") ? "" : jArray.getJSONObject(0).getString("last_location_name").trim(),
                                                "",
                                                "",
                                                jArray.getJSONObject(0).getString("lbl_order_no").trim()
                                        )
                                );
                                View_data();
                            }

                        }
                    } catch (JSONException e) {
                        // A reply missing any read field, or one that cannot be parsed, shows the
                        // parser's message and adds nothing, since every field is read before the
                        // put.
                        new SweetAlertDialog(Stocktaking_Activity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            // Only reached if building the request object fails; no request is sent then.
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }

    }

    /**
     * Rebuilds list_label from map_label on each call and sets a new adapter, rather than updating
     * the old one. Rows are numbered from 1 in map order: three held labels get 1, 2 and 3, and
     * deleting the first renumbers the others 1 and 2.
     */
    private void View_data() {
        //add to adapter
        list_label.clear();
        int int_rec;
        int_rec = 0;

        LabelItem_list mapItem;
        Log.d(getString(R.string.tag), "mapItem" + String.valueOf(map_label.size()));
        for (String str_key : map_label.keySet()) {
            int_rec = int_rec + 1;
            mapItem = map_label.get(str_key);

            list_label.add(new LabelItem_list(
                    String.valueOf(int_rec),
                    mapItem.getLabel_id(),
                    mapItem.getLot_no(),
                    mapItem.getSerial_no(),
                    mapItem.getStatus(),
                    mapItem.getIssue_qty(),
                    mapItem.getIssue_stock_qty(),
                    mapItem.getAct_stock_qty(),
                    mapItem.getControl_unit(),
                    mapItem.getLbl_supplier_id(),
                    mapItem.getLbl_supplier(),
                    mapItem.getLbl_part_no(),
                    mapItem.getLbl_part_name(),
                    mapItem.getLbl_unit(),
                    mapItem.getLbl_ng(),
                    mapItem.getLast_location_id(),
                    mapItem.getLast_location_name(),
                    mapItem.getLocation(),
                    mapItem.getLocation_name(),
                    mapItem.getLbl_order_no()
                    )
            );
            Log.d(getString(R.string.tag), "getLabel_id" + mapItem.getLabel_id());
        }
        label_adapter = new StocktakingLabel_Adapter(list_label, Stocktaking_Activity.this);
        view_data.setAdapter(label_adapter);
        Log.d(getString(R.string.tag), "set adapter");

        // Confirm is enabled only with at least one label held and no confirm in progress.
        if (map_label.size() == 0) {
            btn_confirm.setEnabled(false);
            btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        } else if (b_confirm){
            btn_confirm.setEnabled(false);
            btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        } else {
            btn_confirm.setEnabled(true);
            btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
        }

    }

    /**
     * Posts all held labels in one STOCKTAKING/ADD request. Each entry carries the location on
     * screen, the current month, and the label's issue_stock_qty as both st_qty and qty. An empty
     * map sends nothing.
     */
    private void UpdateStocktaking() {
        if (map_label.size() == 0) {
            return;
        }
        Block_button();

        calendar = Calendar.getInstance();
        // yyyyMM gives the four-digit year followed by the two-digit month, so every label in one
        // batch shares one taking month.
        SimpleDateFormat df_date = new SimpleDateFormat("yyyyMM");
        String str_date = df_date.format(calendar.getTime());
        Log.d(getString(R.string.tag), "str_date: " + str_date);

        Log.d(getString(R.string.tag), "UpdateStocktaking");
        try {
            JSONObject jObjectEmp = new JSONObject();
            jObjectEmp.put("cmd", "STOCKTAKING/ADD");

            JSONArray jData = new JSONArray();
            for (String str_key : map_label.keySet()) {
                LabelItem_list mapItem = map_label.get(str_key);

                Map<String, Object> jMap = new HashMap<>();
                jMap.put("label_id", mapItem.getLabel_id());
                jMap.put("serial_no", mapItem.getSerial_no());
                jMap.put("item_id", mapItem.getLbl_part_no());
                jMap.put("location_id", txt_location.getText().toString().trim());
                jMap.put("lot_no", mapItem.getLot_no());
                jMap.put("taking_month", str_date);
                jMap.put("st_qty", mapItem.getIssue_stock_qty());
                jMap.put("qty", mapItem.getIssue_stock_qty());
                jMap.put("control_unit", mapItem.getControl_unit());
                jMap.put("create_user_id", Settings.getLoginUser().getId());

                jData.put(new JSONObject(jMap));
                // The same array object is put under stock_datas on every pass, so the request
                // holds all entries once the loop ends.
                jObjectEmp.put("stock_datas", jData);
            }

            new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api")+"/ht_api.php", jObjectEmp.toString()) {
                @Override
                protected void onFinished(String result, int status) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    JSONArray jArray;
                    try {
                        jArray = new JSONArray(result);
                        // An empty array unblocks confirm so the batch can be sent again.
                        if (jArray.length() == 0 || result.trim().equals("")) {
                            Unblock_button();
                            showError("Can't register stocktaking data!!");
                        } else {
                            for (int i = 0; i < jArray.length(); i++) {
                                try {
                                    String str_key = jArray.getJSONObject(i).getString("label_id");
                                    String str_result_code = jArray.getJSONObject(i).getString("status");
                                    int int_result_qty = jArray.getJSONObject(i).getInt("affected_rows");

                                    Log.d(getString(R.string.tag), "jArray: " + str_key + "|" + str_result_code + "|" + int_result_qty);
                                    LabelItem_list mapItem = map_label.get(str_key);
                                    // A label deleted or cleared while the request ran has no row.
                                    if (mapItem == null) {
                                        continue;
                                    }
                                    // A row is OK only when the server reports success and exactly
                                    // one affected row; any other status or count, such as 0 or 2,
                                    // marks it NG.
                                    if (str_result_code.trim().equals("success") && int_result_qty == 1) {
                                        mapItem.setStatus("OK");

                                    } else {
                                        mapItem.setStatus("NG");
                                    }
                                    // mapItem is the object already held for str_key, so this put
                                    // keeps its place in the order.
                                    map_label.put(str_key, mapItem);
                                } catch (JSONException e) {
                                    // A reply entry missing a field is skipped, and its row keeps
                                    // its previous status.
                                    e.printStackTrace();
                                }
                            }
                            // b_confirm stays true after a reply with results, so View_data leaves
                            // confirm disabled and scans stay ignored; Clear is needed to start
                            // another batch.
                            View_data();
                            showSuccess("Insert stocktaking completed!!");
                        }

                    } catch (JSONException e) {
                        // A reply that is not a JSON array unblocks confirm so the batch can be
                        // sent again, and says the data was not saved.
                        Unblock_button();
                        showError("Can't register stocktaking data!!");
                    }
                }
            }.execute();

        } catch (Exception ex) {
            // A failure while building the request releases the lock and is only logged.
            Unblock_button();
            Log.e(getString(R.string.tag), ex.getMessage());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Codes inside the P1..P4 id range are converted with KeyMapping.fromId. P1 acts as back,
        // P3 as clear and P4 as confirm, while P2 has no action here. Every key is still passed to
        // the default handling.
        if(keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()){
            switch (KeyMapping.fromId(keyCode)){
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
        return super.onKeyUp(keyCode, event);
    }
}
