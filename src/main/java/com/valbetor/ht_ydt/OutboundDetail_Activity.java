/*
 * Runs the picking screen for one outbound schedule line of a single part: it loads the stock rows
 * to pick from, lets the user scan labels and enter picked quantities, and posts the result to the
 * web API. onCreate reads the schedule from the intent, and Get_StockFifo fills stock_fifo, keyed
 * by lot number plus location; redrawStockFifo renders it and recomputes act_scan_qty. Each scan
 * runs through processData, Check_label, a unit conversion, Alert_Edit_Qty and, after OK,
 * Check_Input, which attaches the label to a row and records partial picks in repack_label.
 * Confirm sends the outbound at once when nothing is partial. Otherwise it prepares new labels,
 * prints and confirms them, then chains outbound, inbound and repack outbound calls, plus a
 * production inbound outside the delivery outbound menu, before finishing. b_confirm and the
 * disabled confirm button guard this chain, and most failure paths unblock them.
 */
package com.valbetor.ht_ydt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.ListData.Payload_list;
import com.valbetor.ht_ydt.lib.ActionType;
import com.valbetor.ht_ydt.lib.AlertProgress;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.AsyncTcpClient;
import com.valbetor.ht_ydt.lib.common.ScrollToTrick;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Scanner, which hands decoded barcodes to processData. As the click listener it handles
 * the screen buttons, and onKeyUp routes the hardware P keys through the same handler by calling
 * performClick.
 */
public class OutboundDetail_Activity extends Scanner implements View.OnClickListener{
    AlertProgress alert;
    Bundle bundle;
    TextView txt_user, txt_device,txt_total, txt_date, txt_part_no, txt_part_name,txt_message,txtc_unit;
    TableLayout tbl_stock_fifo;
    Button btn_confirm, btn_clear;
    ImageButton imb_back;
    LinearLayout layout_edit;
    EditText edtc_qty;
    SimpleDateFormat date,date_time_fm;
    /**
     * Schedule values copied from the intent extras in onCreate; str_control_unit is the
     * schedule's unit, and every label quantity is converted into it before comparison.
     */
    String str_part_no,
            str_part_name,
            str_location,
            str_plan_qty,
            str_act_qty,
            str_today,
            str_menu,
            str_order,
            str_supplier,
            str_control_unit,str_dest_location_id,
            str_sch_id,
            str_action_det;
    /**
     * Fields of the last scanned QR code, filled by processData and sent with the LABEL/DETAIL
     * request; dt_to_server is the timestamp of the latest outbound request.
     */
    String l_lot_no,l_serial,l_part_no,l_label_id,dt_to_server;
    /**
     * d_plan_qty and d_act_plan_qty are the schedule's planned and already-acted quantities.
     * act_scan_qty is d_act_plan_qty plus everything picked on this screen, recomputed by each
     * redraw. act_stock_qty is the last scanned label's quantity converted to the schedule unit.
     */
    Double sum_total=0.00, d_plan_qty=0.00,d_act_plan_qty=0.00,plan_remain_qty=0.00,act_scan_qty = 0.00,act_stock_qty=0.00;
    /**
     * b_confirm is true while a confirm chain runs and blocks a second confirm or a clear;
     * use_fifo records whether the last scanned label matched an existing stock row and picks the
     * branch Check_Input takes.
     */
    boolean b_confirm,use_fifo;
    ScrollView scr_contents;
    /**
     * stock_fifo holds one JSON row per lot and location, keyed by their concatenation, each with
     * an act_qty and a label_list map from label id to scanned label. repack_label holds only
     * partially picked labels, keyed by their original label id, which later reprint_ref_id
     * lookups rely on.
     */
    Map<String, JSONObject> stock_fifo, repack_label;
    /**
     * map_payload and payload_label hold every label returned by the prepare step;
     * map_payload_repack and payload_repack keep only the first label of each prepare response,
     * the one marked LABEL-RE.
     */
    Map<String,Payload_list> map_payload;
    Map<String,Payload_list> map_payload_repack;
    List<Payload_list> payload_label;
    List<Payload_list> payload_repack;
    /**
     * payload_print is the subset chosen in AlertConfirmPrint_Repack; Print_Label sends exactly
     * these and Confirm_Label confirms exactly these.
     */
    List<Payload_list> payload_print;
    /**
     * Most recent LABEL/DETAIL result; Alert_Edit_Qty reads it and Check_Input adds repack_flag,
     * remain_qty and pick_qty to it before storing it, so a new scan before OK replaces it.
     */
    JSONObject label;
    Calendar calendar;
    /**
     * Set by Alert_Edit_Qty and passed to Check_Input when OK is pressed, so it always names the
     * row of the label currently being edited.
     */
    String key_map_label;
    DecimalFormat decimalFormat;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound_detail);
        //----TextView for scanned data----
        default_view = findViewById(R.id.txt_label_issue_tmp);
        // Starts with no confirm in progress and no matched row; all collections are
        // LinkedHashMaps or lists, so rows and labels keep their insertion order in the table and
        // in the payloads sent later.
        b_confirm = false;
        use_fifo = false;
        stock_fifo = new LinkedHashMap<>();
        repack_label = new LinkedHashMap<>();
        map_payload = new LinkedHashMap<>();
        map_payload_repack = new LinkedHashMap<>();
        payload_label = new ArrayList<>();
        payload_repack = new ArrayList<>();
        payload_print = new ArrayList<>();
        decimalFormat = new DecimalFormat("#,##0.00");
        alert = new AlertProgress(this);
        // ---- Date---
        calendar = Calendar.getInstance();
        // dd/MM/yyyy is only for the date shown on screen; date_time_fm produces the yyyy-MM-dd
        // HH:mm:ss timestamps sent as create_dt.
        date = new SimpleDateFormat("dd/MM/yyyy");
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        str_today = date.format(calendar.getTime());
        bundle        = getIntent().getExtras();
        str_menu = Settings.getMENU();
        Log.d(getString(R.string.tag), "Menu: " + str_menu);
         // ---- View ---
        tbl_stock_fifo = findViewById(R.id.tbl_stock_fifo);
        scr_contents = findViewById(R.id.scr_contents);
        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        txt_part_no = findViewById(R.id.txt_part_no);
        txt_part_name = findViewById(R.id.txt_part_name);
        txt_total = findViewById(R.id.txt_total);
        txt_date  = findViewById(R.id.txt_date);
        txt_date.setText(str_today);
        //----buttons
        btn_clear = findViewById(R.id.btn_clear);
        btn_confirm = findViewById(R.id.btn_confirm);
        imb_back = findViewById(R.id.imb_back);
        //----Layout----
        layout_edit = findViewById(R.id.layout_edit);
        txtc_unit = findViewById(R.id.txtc_unit);
        txt_message = findViewById(R.id.txt_message);
        edtc_qty = findViewById(R.id.edtc_qty);
        //---- Get Data from intent---
        str_sch_id        = bundle.getString("schedule_id");
        str_order         = bundle.getString("order_no");
        str_part_no       = bundle.getString("part_no");
        str_part_name     = bundle.getString("part_name");
        str_location      = bundle.getString("location");
        str_plan_qty      = bundle.getString("plan_qty");
        str_act_qty       = bundle.getString("act_qty");
        str_supplier      = bundle.getString("supplier");
        str_control_unit  = bundle.getString("unit_qty");
        str_action_det    = bundle.getString("action_det");
        str_dest_location_id    = bundle.getString("dest_location_id");
        Log.d(getString(R.string.tag), "str_action_det: "+str_action_det);
         //---- Calculation----
        d_plan_qty = Double.parseDouble(str_plan_qty);
        d_act_plan_qty = Double.parseDouble(str_act_qty);
        // The remainder is what the stock query must cover; for example plan 100 with 30 already
        // acted gives 70, which Get_StockFifo sends as qty.
        plan_remain_qty = d_plan_qty - d_act_plan_qty;
        Log.d(getString(R.string.tag), "remain_qty =  " + plan_remain_qty + "("+ d_plan_qty + "-"+ d_act_plan_qty + ")");
        //---- Set Value ----
        txt_part_no.setText(str_part_no);
        txt_part_name.setText(str_part_name);
        // Shows acted over planned in the schedule unit, for example "30.00/100.00 " followed by
        // the unit; redrawStockFifo later overwrites it with the running total.
        txt_total.setText(String.format("%.2f/%.2f",d_act_plan_qty,d_plan_qty)+' '+str_control_unit);
        Get_StockFifo(str_part_no, plan_remain_qty,"","");
    } //  onCreate()
    // -----Events Click---
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
            case R.id.btn_confirm:
                // The guard blocks a second confirm while requests from the first are still in
                // flight; Block_button sets it before any request is sent.
                if(b_confirm== false){
                    Block_button();
                    // With no partial picks every scanned label is taken whole, so there are no
                    // new labels to prepare or print and the outbound goes straight to the server.
                    if(repack_label.size() == 0){
                        SendOutbound();
                    }else{
                        Check_LabelRepack();
                    }
                }
                break;
            case R.id.btn_clear:
                // Clear waits for a running confirm chain, whose later steps read what it empties.
                if(!b_confirm){
                    Clear_data();
                }
                break;
            case R.id.imb_back:
                this.finish();
                break;
            // btn_ok and btn_cancel belong to the quantity editor that Alert_Edit_Qty shows; OK
            // validates the typed quantity against the label's row stored in key_map_label.
            case R.id.btn_ok:
                hideKeyboard(this);
                txt_message.setText("");
                Check_Input(key_map_label);
                break;
            case R.id.btn_cancel:
                hideKeyboard(this);
                txt_message.setText("");
                // Cancel hides the editor without touching stock_fifo, so the scanned label is
                // simply not counted.
                layout_edit.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    ///----Actions----
    public static void hideKeyboard(Activity activity) {
        // Hiding needs a window token, so nothing happens when no view in the activity has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Hides the editor and empties its fields and message; Check_Input calls it only once the
     * input has passed validation, so rejected input stays visible for correction.
     */
    private void Clear_layout_edit(){
        layout_edit.setVisibility(View.GONE);
        edtc_qty.setHint("");
        edtc_qty.setText("");
        txtc_unit.setText("");
        txt_message.setText("");
    }
    /**
     * Sets the flag and greys out the button together, so the UI state and onClick's guard always
     * agree.
     */
    private void Block_button(){
        b_confirm = true;
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
    }
    private void Unblock_button(){
        b_confirm = false;
        btn_confirm.setEnabled(true);
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
    }
    /**
     * Discards all scanned labels and partial picks and reloads the rows. The query reuses
     * plan_remain_qty from onCreate, so the table returns to its state on entry, and act_scan_qty
     * is rebuilt by the redraw that follows the response.
     */
    private void Clear_data(){
        Unblock_button();
        act_scan_qty = 0.00;
        b_confirm = false;use_fifo = false;

        stock_fifo.clear();
        repack_label.clear();
        map_payload.clear();
        map_payload_repack.clear();
        payload_label.clear();
        payload_repack.clear();
        payload_print.clear();
        Get_StockFifo(str_part_no, plan_remain_qty,"","");
    }
    //----------------Scan Label-------------------------
    @Override
    public void processData(String data, DecodeResult.Result result, String type)
    {
        // Blank scans are ignored; the limit of -1 in split keeps trailing empty fields, so a code
        // whose last field is empty still yields four tokens.
        if (data.trim().equals("") )return;
        try{
            Log.d(getString(R.string.tag),"data read:"+data);
            String[] token  = data.split(getString(R.string.DELIMITER_SCAN_TOKEN),-1);
            Log.d(getString(R.string.tag), Arrays.deepToString(token));
            // A label QR code must have exactly four fields: part number, lot number, serial and
            // label id.
            if(token.length == 4){
                l_part_no  = token[0].trim();l_lot_no   = token[1].trim();
                l_serial   = token[2].trim();l_label_id = token[3].trim();
                // Only labels of this screen's part are looked up; the comparison trims the
                // expected part number and ignores case.
                if (str_part_no.trim().equalsIgnoreCase(l_part_no)) {
                    Check_label();
                }else{
                    showWarning("Part No. not match!!");
                }
            }else{
                showWarning("Invalid QR code!");
            }
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        }catch ( Exception e){
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }
    /**
     * Looks up the scanned label, then, in a second request started from the first response,
     * converts its stock quantity into the schedule unit; only after both succeed does
     * Alert_Edit_Qty open the editor.
     */
    private void Check_label(){
        try {
            JSONObject json;
            json = new JSONObject();
            json.put("cmd", "LABEL/DETAIL");
            json.put("id", l_label_id);
            json.put("parts_no", l_part_no);
            json.put("lot_no", l_lot_no);
            json.put("serial_no",l_serial);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(getApplicationContext(),Settings.getMgmtList().get("web_api") + "/ht_api.php", json.toString())
            {
                @Override
                protected void onFinished(String output,int status_code) {
                    Log.d(getString(R.string.tag),"response: " + output);
                    try {
                        String val  = new JSONObject(output).getString("value");
                        JSONArray data = new JSONArray(val);
                        // The lookup returns an array; an empty one means the label id, part, lot
                        // and serial matched nothing, and only the first element is used
                        // otherwise.
                        if (data.length() == 0){
                            showWarning("Label not found!!");
                        }else{
                            label  = data.getJSONObject(0);
                            // Only labels whose status is 2 can be picked; any other status stops
                            // here with a warning.
                            if (label.getInt("status") == 2){
                                /// Get act stock qty from label
                                try {
                                    JSONObject json       = new JSONObject();
                                    // Converts the label's act_stock_qty from the label's own
                                    // control unit to the schedule unit, so all later comparisons
                                    // with plan quantities use one unit.
                                    json.put("cmd", "conversion-unit");
                                    json.put("parts_no",  label.getString("lbl_part_no"));
                                    json.put("qty",  label.getString("act_stock_qty"));
                                    json.put("from_unit", label.getString("control_unit"));
                                    json.put("to_unit", str_control_unit);

                                    AsyncHttpClient asyncHttpClient = new AsyncHttpClient(getApplicationContext(),Settings.getMgmtList().get("web_api")+ "/ht_api.php", json.toString()) {
                                        @Override
                                        protected void onFinished(String output,int status_code) {
                                            try {
                                                // show Json on console
                                                JSONArray data = new JSONArray(output);
                                                Log.d(getString(R.string.tag),"response: " + output);
                                                if (data.length() == 0) {
                                                    showError("Not found packing standard");
                                                } else {
                                                    // Only the first conversion result is used; for
                                                    // example a returned qty of 24 makes 24 the maximum
                                                    // that can be entered for this label.
                                                    act_stock_qty = data.getJSONObject(0).getDouble("qty");
                                                    Alert_Edit_Qty();
                                                }
                                            } catch (JSONException e) {
                                                showError(e.getMessage());
                                            }
                                        }
                                    };
                                    asyncHttpClient.execute();
                                } catch (JSONException e) {
                                    showError(e.getMessage());
                                }
                            }else{
                                showWarning("Invalid Label Status!!");
                            }
                        }
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            };
            asyncHttpClient.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //---- Send Layout Edit---
    private void Alert_Edit_Qty(){
        Log.d(getString(R.string.tag),"act_stock_qty of label: " + act_stock_qty);
        try {
            // Builds the same lot plus location key that Get_StockFifo uses, so the label lands on
            // the row for its lot at its last location.
            key_map_label = label.getString("lot_no").trim() + label.getString("last_location_id");
            if(stock_fifo.containsKey(key_map_label)){
                Log.d(getString(R.string.tag),"have fifo: ");
                JSONObject fifo = stock_fifo.get(key_map_label); //get fifo
                Log.d(getString(R.string.tag),"label_list: "+fifo.get("label_list")+"label_id: "+fifo.get("id"));
                // A label already in the row's label_list was picked before on this screen. Rows
                // created by Check_Input also carry a label_list, so a rescan of such a label is
                // caught as well.
                if(((HashMap)fifo.get("label_list")).keySet().contains(label.getString("id"))){
                    showWarning("Duplicated scan Label!!");
                    redrawStockFifo(null);
                    return;
                }
                use_fifo = true;
            }else {
                use_fifo = false;
            }
            //process input
            Double remain_qty = d_plan_qty - act_scan_qty;
            if(remain_qty >= act_stock_qty){
                edtc_qty.setHint(String.format("%.2f",act_stock_qty));
                // Locale.US forces a dot as decimal separator so the text parses back in
                // Check_Input; the hint uses the default locale because it is only displayed.
                edtc_qty.setText(String.format(Locale.US, "%.2f",act_stock_qty));
            }else{
                edtc_qty.setHint(String.format("%.2f",remain_qty));
                edtc_qty.setText(String.format(Locale.US, "%.2f",remain_qty));
            }
            layout_edit.setVisibility(View.VISIBLE);
            // Shows the label's full converted quantity after the field as the upper bound, for
            // example " / 25.00" followed by the unit.
            txtc_unit.setText(" / "+String.format("%.2f", act_stock_qty)+' '+str_control_unit);
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }
    private void Check_Input(String key_map_label){
        try {
            Log.d(getString(R.string.tag),"act_stock_qty of label: " + act_stock_qty);
            txt_message.setText("");
            String edtc_input = edtc_qty.getText().toString().trim();
            // An empty field counts as zero and is rejected by the zero check; text that is not a
            // number throws NumberFormatException, caught below as an error message.
            Double r_input = Double.valueOf(edtc_input.trim().equals("")? "0": edtc_input.trim());
            Double pre_act_qty = act_scan_qty + r_input;
            Log.d(getString(R.string.tag),"pre_act_qty: " + pre_act_qty +"/"+r_input);
            if(Utils.CompareDouble(r_input,0.00)){
                txt_message.setText("Can't enter the ZERO qty! ");
            } else if (r_input > act_stock_qty){
                txt_message.setText("Can't enter the EXCEED qty! ");
            } else{
                Clear_layout_edit();
                if(use_fifo){ ///have fifo
                    JSONObject fifo = stock_fifo.get(key_map_label); //get fifo
                    // Picking less than the label holds marks it for repack. For example stock 25
                    // with input 20 stores remain_qty 5 and pick_qty 20, adds 20 to the row's
                    // act_qty, and registers the label in repack_label.
                    if(r_input < act_stock_qty){ //repack label
                        Log.d(getString(R.string.tag),"repack: " );
                        Double remain_qty = act_stock_qty - r_input;
                        Log.d(getString(R.string.tag),"repack: " + remain_qty);
                        label.put("repack_flag", "1");
                        label.put("remain_qty", remain_qty);
                        label.put("pick_qty", r_input);
                        fifo.put("act_qty", r_input + fifo.getDouble("act_qty"));
                        repack_label.put(label.getString("id"),label);
                    }else{ //print all label
                        Log.d(getString(R.string.tag),"All box: " );
                        Log.d(getString(R.string.tag),"act_stock_qty == input" );
                        label.put("repack_flag", "0");
                        label.put("remain_qty", "0");
                        label.put("pick_qty", r_input);
                        fifo.put("act_qty", fifo.getDouble("act_qty") + act_stock_qty);
                    }
                    Map<String,JSONObject> label_list;
                    // Rows from the stock query are always given a label_list, so the new map is
                    // only a fallback; the label is stored by id either way.
                    if (fifo.has("label_list")){
                        label_list = (Map<String, JSONObject>) fifo.get("label_list");
                    }else{
                        label_list = new LinkedHashMap<>();
                    }
                    label_list.put(label.getString("id"),label);
                    fifo.put("label_list", label_list);
                    Log.d(getString(R.string.tag),"label_list: " +fifo.get("label_list") );
                }else{ //no have fifo
                    if(r_input < act_stock_qty){ //repack label
                        Double remain_qty = act_stock_qty - r_input;
                        label.put("repack_flag", "1");
                        label.put("remain_qty", remain_qty);
                        label.put("pick_qty", r_input);
                        repack_label.put(label.getString("id"),label);
                    }else{ //print all label
                        label.put("repack_flag", "0");
                        label.put("remain_qty", "0");
                        label.put("pick_qty", r_input);
                    }

                    JSONObject label_fifo = new JSONObject();
                    Map<String,JSONObject> label_list = new LinkedHashMap<>();
                    label_list.put(label.getString("id"),label);
                    // The new row gets the next number after the existing rows, for example 4 when
                    // three rows are present; qty "0" means the row has no planned quantity, so
                    // its status shows OK as soon as anything is picked.
                    label_fifo.put("id", stock_fifo.size() + 1);
                    label_fifo.put("item_id", label.getString("lbl_part_no"));
                    label_fifo.put("lot_no", label.getString("lot_no"));
                    label_fifo.put("location_id", label.getString("last_location_id"));
                    label_fifo.put("pick_qty", r_input);
                    label_fifo.put("act_qty", r_input);
                    label_fifo.put("label_list", label_list);
                    label_fifo.put("qty", "0");
                    stock_fifo.put(key_map_label, label_fifo);
                }
            }
            // Redraws after every OK, including rejected input, which also recomputes act_scan_qty
            // and the summary total.
            redrawStockFifo(null);
        } catch (JSONException | NumberFormatException e) {
            showError(e.getMessage());
        }
    }
    /**
     * Builds one prepare request per partially picked label, sends them all, and collects the new
     * labels from the responses. The result collections are cleared first, so a repeated confirm
     * does not mix in the results of an earlier attempt.
     */
    private void Check_LabelRepack() {
        payload_repack.clear();
        payload_label.clear();
        map_payload.clear();
        map_payload_repack.clear();
        // All requests are built before any is sent, so data_call.size() is final before the first
        // response is counted against it.
        List<JSONObject> data_call = new ArrayList<>();
        final int[] progressCounter = {0};
        for (String key : repack_label.keySet()) {
            JSONObject label = null;
            try {
                label = repack_label.get(key);
                String  ref_label_id   = label.getString("id").trim();
                // new_qty is the quantity the original label keeps after the pick, the remain_qty
                // Check_Input stored.
                Double new_qty         = label.getDouble("remain_qty");
                try {
                    Log.d(getString(R.string.tag),"Issue_RepackLabel: " + ref_label_id + "/" +new_qty);
                    JSONObject data;
                    data        = new JSONObject();
                    data.put("cmd", "RELABELING/CONFIRM/PREPARE");
                    data.put("ref_label_id", ref_label_id);
                    data.put("new_qty", new_qty);
                    data.put("package_id", str_control_unit);
                    data.put("user_id", Settings.getLoginUser().getId());
                    data_call.add(data);
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), e.getMessage());
                }
            } catch (JSONException e) {
                showError(e.getMessage());
            }
        }
        for (JSONObject data : data_call) {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api")+"/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String output,int status_code) {
                    Log.d(getString(R.string.tag),"response: " + output);
                    try {
                        JSONObject data = new JSONObject(output);
                        if (data.getString("status").equals("success")) {
                            String val_data  = data.getString("value");
                            JSONArray detail = new JSONArray(val_data);
                            // The first label of each response is marked LABEL-RE and also kept in
                            // the repack collections; every further label is marked LABEL. Each
                            // one is keyed by its own id and carries reprint_ref_id, the original
                            // label's id.
                            for(int i = 0; i < detail.length(); i++){
                                String id         = detail.getJSONObject(i).getString("id");
                                String payload    = detail.getJSONObject(i).getString("payload");
                                String qty        = detail.getJSONObject(i).getString("issue_qty");
                                String  ref_id_re = detail.getJSONObject(i).getString("reprint_ref_id");
                                String content_label = i == 0 ? "LABEL-RE" : "LABEL";
                                map_payload.put(id, new Payload_list(id,content_label,payload,qty,ref_id_re));
                                payload_label.add(new Payload_list(id,content_label,payload,qty,ref_id_re));
                                if (i == 0){
                                    payload_repack.add(new Payload_list(id,"LABEL-RE",payload,qty,ref_id_re));
                                    map_payload_repack.put(id,new Payload_list(id,"LABEL-RE",payload,qty,ref_id_re));
                                }
                            }
                            Log.d(getString(R.string.tag),"payload_repack: "+payload_repack.size());
                        }else {
                            showWarning("Can't prepare the label!!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Increment the progress counter
                        progressCounter[0]++;

                        // Check if all requests are completed
                        if (progressCounter[0] == data_call.size()) {
                            // All requests are completed; proceed with your logic
                            proceedAfterRequests();
                        }
                    }
                }
            };
            asyncHttpClient.execute();
        }
    }
    /**
     * Printing is offered only when at least one prepared label came back; otherwise the chain
     * stops with an error.
     */
    private void proceedAfterRequests() {
        Log.d(getString(R.string.tag),"count map_payload: " + map_payload.size());
        if(map_payload.size() == 0){
            showError("The map_payload has no data");
        }
        else{
            AlertConfirmPrint_Repack();
        }

    }
    ///----Actions----
    private void Get_StockFifo(String parts_no, Double qty, String unit_qty, String area){
        // Clearing before the request leaves the table empty until the response arrives, and keeps
        // rows from an earlier load from staying next to new ones.
        stock_fifo.clear();
        try {
            JSONObject json       = new JSONObject();
            json.put("cmd", "QUERY/STOCK/FIFO");
            json.put("parts_no",  parts_no);
            json.put("qty",qty);
            json.put("unit_qty",unit_qty);
            if(Settings.getMENU().trim().equals(ActionType.Menu.DELIVERY_OUTBOUND.toString())){
                json.put("section", "");
            }else{
                json.put("section", Settings.getLoginUser().getDepartment());
            }
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api")+"/ht_api.php", json.toString()) {
                @Override
                protected void onFinished(String output,int status_code) {
                    Log.d(getString(R.string.tag),"response: " + output);
                    try {
                        JSONArray data = new JSONArray(output);
                        for(int i=0; i<data.length(); i++)  {
                            // Each row starts with act_qty 0 and an empty label_list, fields that
                            // Alert_Edit_Qty, Check_Input and the send methods read without
                            // checking.
                            data.getJSONObject(i).put("act_qty",0);
                            data.getJSONObject(i).put("label_list",new HashMap<String,JSONObject>());
                            // Keyed by lot_no followed by location_id; a second row with the same
                            // pair replaces the first.
                            stock_fifo.put(data.getJSONObject(i).getString("lot_no")+data.getJSONObject(i).getString("location_id"), data.getJSONObject(i));
                        }
                        redrawStockFifo(null);
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            };
            asyncHttpClient.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }
    /**
     * Rebuilds the whole table from stock_fifo in insertion order, sums act_qty over all rows into
     * act_scan_qty, and scrolls to a row. With lbl_id null, which every call here passes, the
     * target is the last row.
     */
    private void redrawStockFifo(String lbl_id) {
        Log.d(getString(R.string.tag), "redrawStockFifo() called");
        //lbl_id : for scroll to select row
        TableRow tableRow = null;
        try {
            Context context = this.getApplicationContext();
            // ---- Recreate table ----
            tbl_stock_fifo.removeAllViews();
            int count = 0;
            Double act_plan_qty = 0.00;
            int color_working = Color.argb(255, 255, 255, 0);
            int color_ok = Color.argb(255, 0, 255, 0);
            int color_no = Color.argb(255, 255, 0, 0);
            int color_black = Color.argb(255, 0, 0, 0);
            int color_white = Color.argb(255, 255, 255, 255);

            TreeSet<JSONObject> stock = new TreeSet<JSONObject>(comparator);
            stock.addAll((Collection<? extends JSONObject>) stock_fifo.values());

            for (JSONObject data : stock_fifo.values()) {
                count++;
                // Alternates row shading by count: odd rows use alpha 16 and even rows alpha 48 on
                // the same grey.
                int backgroundColor = Color.argb((count%2==0)?48:16,170, 170, 170);
                String id = data.getString("id");
                String lot_no = data.getString("lot_no");
                String location_id = data.getString("location_id");
                // qty
                String act_qty = String.format("%.2f/%.2f", data.getDouble("act_qty"), data.getDouble("qty"));
                Log.d(getString(R.string.tag), "stock_fifo: " + id + "|" + lot_no + "|" + location_id + "|" + act_qty);
                act_plan_qty  = act_plan_qty + data.getDouble("act_qty");
                Log.d(getString(R.string.tag), "act_plan_qty: " + act_plan_qty );
                //--- set color of  status check
                String text_status=""; //status_check
                int statusColor = backgroundColor;
                // A row is OK once act_qty reaches its qty, WORKING while partly picked, and blank
                // with the row colour when nothing is picked yet.
                if ((data.getDouble("act_qty")) >= (data.getDouble("qty"))) {
                    statusColor = color_ok;
                    text_status = "OK";
                } else if ((data.getDouble("act_qty")) > 0.00) {
                    statusColor = color_working;
                    text_status = "WORKING";
                }
                // ---- TableRow ----
                TableRow prevRow = tableRow;
                tableRow = new TableRow(context);
                TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                tableRowParams.setMargins(1, 1, 1, 1);
                tableRow.setLayoutParams(tableRowParams);
                // ---- column ID ----
                int[] c_width = {8,25,21,34,15};
                TextView textView = new TextView(context);
                textView.setText(id);
                textView.setWidth(c_width[0] * 300 / 100);
                textView.setHeight(40);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setBackgroundColor(backgroundColor);
                textView.setTextColor(color_black);
                textView.setPadding(1, 5, 0, 0);
                textView.setLayoutParams(tableRowParams);
                tableRow.addView(textView);
                // ---- column LOT NO. ----
                TextView textView1 = new TextView(context);
                textView1.setText(lot_no);
                textView1.setWidth(c_width[1] * 300 / 100);
                textView1.setHeight(40);
                textView1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView1.setBackgroundColor(backgroundColor);
                textView1.setTextColor(color_black);
                textView1.setPadding(1, 5, 0, 0);
                textView1.setLayoutParams(tableRowParams);
                tableRow.addView(textView1);
                // ---- column LOCATION ----
                TextView textView2 = new TextView(context);
                textView2.setText(location_id);
                textView2.setWidth(c_width[2] * 300 / 100);
                textView2.setHeight(40);
                textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView2.setBackgroundColor(backgroundColor);
                textView2.setTextColor(color_black);
                textView2.setPadding(1, 5, 0, 0);
                textView2.setLayoutParams(tableRowParams);
                tableRow.addView(textView2);
                // ---- column ACTUAL QTY ----
                TextView textView3 = new TextView(context);
                textView3.setText(act_qty);
                textView3.setWidth(c_width[3] * 300 / 100);
                textView3.setHeight(40);
                textView3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView3.setBackgroundColor(backgroundColor);
                textView3.setTextColor(color_black);
                textView3.setSingleLine(false);
                textView3.setPadding(1, 5, 0, 0);
                textView3.setLayoutParams(tableRowParams);
                tableRow.addView(textView3);
                // ---- column STATUS ----
                TextView textView4 = new TextView(context);
                textView4.setText(text_status);
                textView4.setWidth(c_width[4] * 300 / 100);
                textView4.setHeight(40);
                textView4.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView4.setBackgroundColor(statusColor);
                textView4.setTextColor(color_black);
                textView4.setPadding(1, 5, 0, 0);
                textView4.setLayoutParams(tableRowParams);
                tableRow.addView(textView4);
                tbl_stock_fifo.addView(tableRow);
                // When an id is given, a row that does not match it keeps the previous target, so
                // the last matching row wins; with no match at all the target ends as null and no
                // scroll is posted.
                if (lbl_id != null) {
                    // keep the previously selected row when this one does not match
                    if (!data.getString("id").equalsIgnoreCase(lbl_id)) {
                        tableRow = prevRow;
                    }
                }
            }
            //-----Set Summary value----
            act_scan_qty = d_act_plan_qty + act_plan_qty;
            txt_total.setText(String.format("%.2f/%.2f",act_scan_qty,d_plan_qty)+' '+str_control_unit);
            //---- scroll selected row to middle
            if (tableRow != null) {
                // Posting queues the scroll behind the table changes on the UI thread, so
                // ScrollToTrick gets the row after it has been added.
                scr_contents.post(new ScrollToTrick(scr_contents, tableRow)); // For selected statement
            }
        } catch (Exception e) {
            Log.e(getString(R.string.tag), e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Orders rows by their numeric id; if either id cannot be read the two rows compare as equal.
     */
    Comparator<JSONObject> comparator = (a, b) -> {
        int ret = 0;
        try {
            ret = a.getInt("id") - b.getInt("id");
        } catch (Exception e) {}
        return ret;
    };
    ///---- Print label----
    private void AlertConfirmPrint_Repack(){
        SweetAlertDialog alertDialog = new SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE);
        alertDialog.setCancelable(false);
        alertDialog.setTitleText("WARNING");
        alertDialog.setContentText("Print all remaining labels?");
        alertDialog.setCancelText("No");
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                // No prints only the first label of each prepare response; Yes below prints all of
                // them. With skip_print set to "1" printing is skipped and the chain goes straight
                // to the print confirmation.
                payload_print = payload_repack.stream()
                        .collect(Collectors.toList());
                if (Settings.getMgmtList().get("skip_print").trim().equals("1")) {
                    AlertConfirmPrint();
                }else{
                    Log.d(getString(R.string.tag), "payload_print No: " + payload_print.size());
                    Print_Label();
                }
            }
        });
        alertDialog.setConfirmText("Yes");
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                payload_print = payload_label.stream()
                        .collect(Collectors.toList());
                if (Settings.getMgmtList().get("skip_print").trim().equals("1")) {
                    AlertConfirmPrint();
                }else{
                    Log.d(getString(R.string.tag), "payload_print yes: " + payload_print.size());
                    Print_Label();
                }
            }
        });
        alertDialog.show();
    }
    private void Print_Label(){
        //----Print----
        alert.setMessage("           Printing label....         ");
        alert.show();
        String payload_tmp = "";
        // Each label becomes a header line and its payload: for content LABEL-RE it reads "PST ",
        // the printer setting, "-LABEL-RE", a newline, then the payload and a newline; all labels
        // are joined into one message.
        for (int i = 0; i < payload_print.size(); i++) {
            Payload_list p_data = payload_print.get(i);
            String payload       = p_data.getPayload();
            String content_label = p_data.getContent_label();
            String payload_alt  = String.format("%s %s-%s%s\n%s",
                    "PST",
                    Settings.getPrinter(),
                    content_label,"",
                    payload + "\n");
            payload_tmp = payload_tmp + payload_alt;
            Log.e(getString(R.string.tag), "payload tmp: " + payload_alt);
        }
        Log.e(getString(R.string.tag), "payload tmp_label: " + payload_tmp);
        try{
            // The message goes in one TCP send to lpc_host and lpc_port, ending with three extra
            // newlines; lpc_port must be a number.
            AsyncTcpClient asyncTcpClient = new AsyncTcpClient(this.getApplicationContext(), Settings.getMgmtList().get("lpc_host"),Integer.parseInt(Settings.getMgmtList().get("lpc_port")), payload_tmp + "\n\n\n") {
                @Override
                protected void onFinished(String output) {
                    Log.d(getString(R.string.tag), "TCP response: " + output);
                    // Only an exact "OK" reply counts as printed; any other reply, such as an
                    // empty one, stops the chain and re-enables confirm.
                    if(output.equals("OK")){
                        alert.dismiss();
                        AlertConfirmPrint();
                    }else{
                        alert.dismiss();
                        Unblock_button();
                        showError("Can't connect to print server");
                    }
                }
            };
            asyncTcpClient.execute();
            throw new JSONException("Server connection failed!\nPlease contact leader.");
        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }
    /**
     * Asks the operator whether the labels came out; No re-enables confirm without sending
     * anything further, and Yes confirms the printed labels on the server.
     */
    private void AlertConfirmPrint()
    {
        try {
            // ----Alert----
            SweetAlertDialog alertDialog = new SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE);
            alertDialog.setCancelable(false);
            alertDialog.setTitleText("WARNING");
            alertDialog.setContentText("Click 'No' if nothing printed out?");
            alertDialog.setCancelText("No");
            alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Unblock_button();
                }
            });
            alertDialog.setConfirmText("Yes");
            alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Confirm_Label();
                }
            });
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            showWarning("Please check the label status on Pegasus!");
        } catch (Exception e) {
            showWarning("Please check the label status on Pegasus!");
        }
    }
    /**
     * Sends the ids of exactly the labels in payload_print, so labels left out of printing are not
     * confirmed.
     */
    private void Confirm_Label()
    {
        Log.d(getString(R.string.tag), "payload_print: "+ payload_print.size());
        try {
            JSONObject json;
            json = new JSONObject();
            json.put("cmd", "RELABELING/CONFIRM/CONFIRM");
            JSONArray label_array = new JSONArray();
            for (int i = 0; i < payload_print.size(); i++) {
                Payload_list p_data = payload_print.get(i);
                String id = p_data.getId();
                Map<String, String> label_list  = new HashMap<>();
                label_list.put("label_id", id);
                label_array.put(new JSONObject(label_list));
            }
            json.put("value", label_array);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", json.toString())
            {
                @Override
                protected void onFinished(String output,int status_code) {
                    Log.d(getString(R.string.tag), "response: " + output);
                    try {
                        JSONObject data = new JSONObject(output);
                        String status = data.getString("status");
                        int affected_rows = data.getInt("affected_rows");
                        // Success needs both the status and at least one affected row; anything
                        // else shows the server's error and re-enables confirm.
                        if (status.trim().equals("success")&&affected_rows > 0) {
                            SendOutbound();
                        }else{
                            Unblock_button();
                            String err = data.getString("error");
                            showError(err);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            asyncHttpClient.execute();
        } catch (JSONException e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    //---- Send to server (EX)----
    private void SendOutbound() {
        // The timestamp is taken at send time, not at scan time, and every row of this request
        // carries the same create_dt.
        calendar = Calendar.getInstance();
        Calendar dt = (Calendar) calendar.clone();
        //--get time for Send data to server---
        dt_to_server = date_time_fm.format(dt.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : "+dt_to_server);
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "OUTBOUND/SCHEDULE/DETAIL/CONFIRM");
            JSONArray label_array = new JSONArray();
            // Sends one outbound row for every scanned label in every stock row; rows without
            // scanned labels contribute nothing.
            for (JSONObject fifo : stock_fifo.values()) {
                Map<String,JSONObject> label_list = (Map<String, JSONObject>) fifo.get("label_list");
                for(JSONObject label : label_list.values()){
                    Map<String, String> my_map = new HashMap<>();
                    my_map.put("item_id", label.getString("lbl_part_no"));
                    my_map.put("item_name", label.getString("lbl_part_name").trim());
                    my_map.put("lot_no", label.getString("lot_no"));
                    // Whole labels carry the schedule id, while repacked labels are sent with
                    // ref_sch_id "0"; their picked part is sent with the schedule id by
                    // SendOutbound_repack.
                    if(label.getString("repack_flag").trim().equals("0")){
                        my_map.put("ref_sch_id", str_sch_id);
                    }else{
                        my_map.put("ref_sch_id", "0");
                    }
                    my_map.put("order_no", str_order);
                    my_map.put("package_id", label.getString("lbl_unit"));
                    my_map.put("unit_qty", label.getString("control_unit"));
                    my_map.put("package_qty", label.getString("act_stock_qty"));
                    // Both quantities come from the label's act_stock_qty string as returned by
                    // LABEL/DETAIL, not from the converted act_stock_qty field or pick_qty.
                    my_map.put("qty", label.getString("act_stock_qty"));
                    my_map.put("location_id", label.getString("last_location_id"));
                    // A location or supplier name that comes back as the text "null" is sent as an
                    // empty string.
                    my_map.put("location_name", label.getString("last_location_name").trim().equals("null")?"": label.getString("last_location_name").trim());
                    my_map.put("label_id", label.getString("id"));
                    my_map.put("inspection_flg", "0");
                    my_map.put("status", "2");
                    my_map.put("slip_divide", "4");
                    my_map.put("ng", label.getString("lbl_ng"));
                    my_map.put("supplier_id", label.getString("lbl_supplier_id"));
                    my_map.put("supplier_name", label.getString("lbl_supplier").trim().equals("null")?"":label.getString("lbl_supplier").trim());
                    my_map.put("create_user_id", Settings.getLoginUser().getId());
                    my_map.put("create_dt", dt_to_server);
                    label_array.put(new JSONObject(my_map));
                }
            }
            json.put("value", label_array);
            // When no label has been scanned the request is not sent at all.
            if (label_array.length() == 0) return;
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(this.getApplicationContext(),
                    Settings.getMgmtList().get("web_api")+"/ht_api.php",
                    json.toString())
            {
                @Override
                protected void onFinished(String output,int status_code) {
                    Log.d(getString(R.string.tag), "Outbound response: " + output);
                    try {
                        JSONObject data = new JSONObject(output);
                        String status = data.getString("status");
                        int affected_rows = data.getInt("affected_rows");
                        if (status.equals("success")&&affected_rows > 0){
                            Log.d(getString(R.string.tag), "Outbound success: " + output);
                            // Partial picks continue with SendInbound and SendOutbound_repack;
                            // otherwise the delivery outbound menu ends here, and any other menu
                            // still inbounds the goods at the destination.
                            if(repack_label.size()>0){ //check label repack > 0 or not
                                SendInbound();
                            } else{
                                if(Settings.getMENU().trim().equals(ActionType.Menu.DELIVERY_OUTBOUND.toString())) finish(); //Delivery outbound
                               else Inbound_Production(); //product outbound -> Inbound
                            }
                        } else{
                            Unblock_button();
                            showWarning("Can't Outbound");
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            asyncHttpClient.execute();
        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    /**
     * Inbounds each label returned by the prepare step (map_payload) with that label's own
     * quantity. Item, lot and location fields are taken from its original label, found through
     * reprint_ref_id. These rows use status "1" and slip_divide "3", like Inbound_Production.
     */
    private void SendInbound() {
        try
        {
            JSONObject json = new JSONObject();
            Map<String, String> my_map = new HashMap<>();
            json.put("cmd", "INBOUND/MANUAL/DETAIL/CONFIRM");
            JSONArray label_array = new JSONArray();
            for (String key: map_payload.keySet())
            {
                Payload_list p_data = map_payload.get(key);
                    // The original label is found by reprint_ref_id, which works because
                    // repack_label is keyed by the original label id that was sent as
                    // ref_label_id.
                    JSONObject label = repack_label.get(p_data.getReprint_ref_id());
                    my_map.put("ref_sch_id", str_sch_id);
                    my_map.put("label_id", p_data.getId()); //id label repack
                    my_map.put("package_qty", p_data.getQty()); //qty label repack
                    my_map.put("qty", p_data.getQty());
                    my_map.put("item_id", label.getString("lbl_part_no"));
                    my_map.put("lot_no", label.getString("lot_no"));
                    my_map.put("item_name", label.getString("lbl_part_name"));
                    my_map.put("package_id", label.getString("lbl_unit"));
                    my_map.put("unit_qty", label.getString("control_unit"));
                    my_map.put("location_id", label.getString("last_location_id"));
                    my_map.put("location_name", label.getString("last_location_name").trim().equals("null")?"":label.getString("last_location_name"));
                    my_map.put("inspection_flg", "0");
                    my_map.put("status", "1");
                    my_map.put("slip_divide", "3");
                    my_map.put("create_user_id", Settings.getLoginUser().getId());
                    my_map.put("ng", label.getString("lbl_ng"));
                    my_map.put("supplier_id", label.getString("lbl_supplier_id").trim().equals("null")?"":label.getString("lbl_supplier_id"));
                    my_map.put("supplier_name", label.getString("lbl_supplier").trim().equals("null")?"":label.getString("lbl_supplier"));
                label_array.put(new JSONObject(my_map));
            }
            json.put("value", label_array);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api")+"/ht_api.php", json.toString())
            {
                @Override
                protected void onFinished(String output,int status_code) {
                    try {
                        JSONObject data = new JSONObject(output);
                        Log.d(getString(R.string.tag), "Inbound response" + output);
                        String status = data.getString("status");
                        int affected_rows = data.getInt("affected_rows");
                        // Only a successful inbound of the new labels leads on to the outbound of
                        // the repacked quantities.
                        if (status.trim().equals("success")&&affected_rows >0) {
                            SendOutbound_repack();
                        }else{
                            Unblock_button();
                            String err = data.getString("error");
                            showError(err);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            asyncHttpClient.execute();
        }catch (Exception e)
        {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    /**
     * Sends one outbound row per relabel kept in map_payload_repack, using the new label's id and
     * quantity together with the original label's item, lot and location.
     */
    private void SendOutbound_repack() {
        Log.d(getString(R.string.tag),"map_payload_repack: "+map_payload_repack.size());
        calendar = Calendar.getInstance();
        Calendar dt = (Calendar) calendar.clone();
        //--get time for Send data to server---
        dt_to_server = date_time_fm.format(dt.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : "+dt_to_server);
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "OUTBOUND/SCHEDULE/DETAIL/CONFIRM");
            JSONArray label_array = new JSONArray();
            for (String key : map_payload_repack.keySet()) {
                Payload_list p_data = map_payload_repack.get(key);
                String label_id = p_data.getId(); //id print new label
                //get data of the original label that was repacked
                String reprint_ref_id = p_data.getReprint_ref_id();
                // Looked up in repack_label by reprint_ref_id, the original label's id.
                JSONObject label = repack_label.get(reprint_ref_id);

                Map<String, String> my_map = new HashMap<>();
                my_map.put("item_id", label.getString("lbl_part_no"));
                my_map.put("item_name", label.getString("lbl_part_name"));
                my_map.put("lot_no", label.getString("lot_no"));
                my_map.put("ref_sch_id", str_sch_id);
                my_map.put("order_no", str_order);
                my_map.put("package_id", label.getString("lbl_unit"));
                my_map.put("unit_qty", label.getString("control_unit"));

                // The quantity is the new label's issue_qty from the prepare response, not the
                // original label's remaining quantity.
                my_map.put("package_qty", p_data.getQty());
                my_map.put("qty", p_data.getQty());
                my_map.put("location_id", label.getString("last_location_id"));
                my_map.put("location_name", label.getString("last_location_name").trim().equals("null")?"":label.getString("last_location_name"));
                my_map.put("label_id", label_id);
                my_map.put("inspection_flg", "0");
                my_map.put("status", "2");
                my_map.put("slip_divide", "4");
                my_map.put("ng", label.getString("lbl_ng"));
                my_map.put("supplier_id", label.getString("lbl_supplier_id").trim().equals("null")?"":label.getString("lbl_supplier_id"));
                my_map.put("supplier_name", label.getString("lbl_supplier").trim().equals("null")?"":label.getString("lbl_supplier"));
                my_map.put("create_user_id", Settings.getLoginUser().getId());
                my_map.put("create_dt", dt_to_server);
                label_array.put(new JSONObject(my_map));
            }
            json.put("value", label_array);
            if (label_array.length() == 0) return;
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api")+"/ht_api.php", json.toString()){
                @Override
                protected void onFinished(String output,int status_code) {
                    Log.d(getString(R.string.tag), "Outbound_Re response: " + output);
                    try {
                        JSONObject data = new JSONObject(output);
                        String status = data.getString("status");
                        int affected_rows = data.getInt("affected_rows");
                        if (status.equals("success")&&affected_rows > 0){
                            // As in SendOutbound, delivery outbound ends here and any other menu
                            // continues with Inbound_Production.
                            if(Settings.getMENU().trim().equals(ActionType.Menu.DELIVERY_OUTBOUND.toString())) finish(); //Delivery outbound
                            else Inbound_Production(); //product outbound -> Inbound
                        } else{
                            Unblock_button();
                            showWarning("Can't Outbound");
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            asyncHttpClient.execute();
        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    /**
     * Inbounds the picked goods at the destination location from the intent in one request: first
     * every whole label, then every relabel kept in map_payload_repack. It runs only for menus
     * other than delivery outbound and closes the activity on success.
     */
    private void Inbound_Production() {
        try
        {
            JSONObject json = new JSONObject();
            json.put("cmd", "INBOUND/PRODUCTION/MANUAL/DETAIL/CONFIRM");
            JSONArray label_array = new JSONArray();
            for (JSONObject fifo : stock_fifo.values()){
                Map<String, String> my_map = new HashMap<>();
                Map<String,JSONObject> label_list = (Map<String, JSONObject>) fifo.get("label_list");
                for(JSONObject label : label_list.values()){
                    // Only labels taken whole are sent from stock_fifo; partial picks are added
                    // below through their relabels.
                    if(label.getString("repack_flag").trim().equals("0")){
                        my_map.put("ref_sch_id", str_sch_id);
                        my_map.put("order_no", str_order);
                        my_map.put("label_id", label.getString("id"));
                        my_map.put("package_qty", label.getString("act_stock_qty"));
                        my_map.put("qty", label.getString("act_stock_qty"));
                        my_map.put("item_id", label.getString("lbl_part_no"));
                        my_map.put("item_name", label.getString("lbl_part_name"));
                        my_map.put("lot_no", label.getString("lot_no"));
                        my_map.put("package_id", str_control_unit);
                        my_map.put("unit_qty", label.getString("control_unit"));
                        my_map.put("location_id", str_dest_location_id);
                        // The location name comes from Settings.getMap_location, so
                        // str_dest_location_id has to be present in that map; the text "null"
                        // becomes an empty string.
                        my_map.put("location_name", Settings.getMap_location().get(str_dest_location_id).getName().trim().equals("null")?"":Settings.getMap_location().get(str_dest_location_id).getName().trim());
                        my_map.put("inspection_flg", "0");
                        my_map.put("status", "1");
                        my_map.put("slip_divide", "3");
                        my_map.put("create_user_id", Settings.getLoginUser().getId());
                        my_map.put("ng", label.getString("lbl_ng"));
                        my_map.put("supplier_id", label.getString("lbl_supplier_id").trim().equals("null")?"":label.getString("lbl_supplier_id"));
                        my_map.put("supplier_name", label.getString("lbl_supplier").trim().equals("null")?"":label.getString("lbl_supplier"));
                        label_array.put(new JSONObject(my_map));
                    }
                }
            }
            if (map_payload_repack.size() > 0) {
                for (String key : map_payload_repack.keySet()) {
                    Payload_list p_data = map_payload_repack.get(key);
                    String label_id = p_data.getId(); //id print new label
                    //get data of the original label that was repacked
                    String reprint_ref_id = p_data.getReprint_ref_id();
                    JSONObject label = repack_label.get(reprint_ref_id);

                    Map<String, String> my_map = new HashMap<>();
                    my_map.put("ref_sch_id", str_sch_id);
                    my_map.put("order_no", str_order);
                    my_map.put("label_id", label_id);
                    my_map.put("item_id", label.getString("lbl_part_no"));
                    my_map.put("item_name", label.getString("lbl_part_name"));
                    my_map.put("lot_no", label.getString("lot_no"));
                    // package_qty is the amount picked from the original label, while qty is the
                    // relabel's issue_qty from the prepare response.
                    my_map.put("package_qty", label.getString("pick_qty"));
                    my_map.put("package_id", str_control_unit);
                    my_map.put("qty", p_data.getQty());
                    my_map.put("unit_qty", label.getString("control_unit"));
                    my_map.put("location_id", str_dest_location_id);
                    my_map.put("location_name", Settings.getMap_location().get(str_dest_location_id).getName().trim().equals("null")?"":Settings.getMap_location().get(str_dest_location_id).getName().trim());
                    my_map.put("inspection_flg", "0");
                    my_map.put("status", "1");
                    my_map.put("slip_divide", "3");
                    my_map.put("create_user_id", Settings.getLoginUser().getId());
                    my_map.put("ng", label.getString("lbl_ng"));
                    my_map.put("supplier_id", label.getString("lbl_supplier_id").trim().equals("null")?"":label.getString("lbl_supplier_id"));
                    my_map.put("supplier_name", label.getString("lbl_supplier").trim().equals("null")?"":label.getString("lbl_supplier"));
                    label_array.put(new JSONObject(my_map));
                }
            }
            json.put("value", label_array);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api")+"/ht_api.php", json.toString())
            {
                @Override
                protected void onFinished(String output,int status_code) {
                    try {
                        JSONObject data = new JSONObject(output);
                        Log.d(getString(R.string.tag), "Inbound response" + output);
                        String status = data.getString("status");
                        int affected_rows = data.getInt("affected_rows");
                        if (status.trim().equals("success")&&affected_rows >0) {
                            // A successful inbound is the last step of the chain, so the activity
                            // closes; failure re-enables confirm and shows the server's error.
                            finish();
                        }else{
                            Unblock_button();
                            String err = data.getString("error");
                            showError(err);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            asyncHttpClient.execute();
        }catch (Exception e)
        {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    // ----Button P1-P4------------------
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only keys between P1 and P4 are mapped; P2 has no action. Each one clicks the matching
        // button, so the same guards as a screen tap apply.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    imb_back.performClick();
                    break;
                case P3:
                    btn_clear.performClick();
                    break;
                case P4:
                    btn_confirm.performClick();
                    break;
                default:
                    break;
            }
        }
        // The key is always passed on to the superclass, handled or not.
        return super.onKeyUp(keyCode, event);
    }
    /// -- onDestroy() -------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
