/*
 * Runs one inbound schedule line on a scanning handheld. It shows the part and the done/plan
 * quantity from the launching intent, then lets the operator either scan existing labels or type a
 * quantity and print new ones. In the scan path, processData checks each label with the server and
 * collects it in map_label, and Summary_data_scan recomputes the OK/NG totals. Confirm then runs
 * Check_Confirm, Update_Location and Confirm_Inbound, and for some actions Get_Label_Outbound and
 * Outbound_Production, before the screen closes on success. In the print path, Check_Qty,
 * Prepare_Label, Print_Label and AlertConfirmPrint lead to Confirm_Label, which resets the form
 * through Clear_layout. A non-empty map_label puts the screen in scan mode, and b_confirm with
 * Block_button and Unblock_button stops a second tap from starting a request while one is pending.
 */
package com.valbetor.ht_ydt;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.ListData.LabelItem_list;
import com.valbetor.ht_ydt.lib.AlertProgress;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.AsyncTcpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * processData overrides the scan callback of Scanner and receives decoded barcode text. onClick
 * handles the four on-screen buttons, and onKeyUp maps hardware keys onto them.
 */
public class InboundDetail_Activity extends Scanner implements View.OnClickListener {

    TextView txt_user, txt_device, txt_part_no, txt_part_name, txt_total, txt_unit_ok, txt_unit_ng, txt_qty_ng;
    EditText edt_ok, edt_lot_date;
    Button btn_confirm, btn_print, btn_clear;
    ImageButton imb_back;
    Spinner spinner_lo_ok, spinner_lo_ng;

    /**
     * The l_ fields hold the parts of the last scanned label. key_label is the whole trimmed scan
     * text and is the key under which that label is stored in map_label.
     */
    String l_label_id, key_label, l_part_no, l_lot_no, l_serial, s_location, s_list_item;
    String str_lot_no, str_part_no, str_part_name, str_location, str_today;
    String str_plan_qty, str_act_qty;
    /**
     * sum_total is recomputed by Summary_data_scan and read by Check_Confirm. d_input_ok and
     * d_input_ng are parsed by Check_Qty and then sent by Prepare_Label.
     */
    Double sum_total = 0.00, d_plan_qty = 0.00, d_act_qty = 0.00, d_input_ok = 0.00, d_input_ng = 0.00;
    String str_menu, str_sch_id, str_ref_id, str_order, str_action_det;
    String str_product_no, str_unit_qty, str_supplier, str_qty_per_box;
    /**
     * b_confirm is true from Block_button until Unblock_button, which covers the time a server
     * request started by Confirm or Print is pending. b_inbound_done becomes true once the inbound
     * post succeeds, and Clear_layout resets it.
     */
    boolean b_confirm, b_inbound_done;
    Calendar calendar;
    SimpleDateFormat date, date_time_fm;
    /**
     * Set up in onCreate with US symbols, so 1234.5 is formatted as "1,234.50" whatever the device
     * locale is.
     */
    DecimalFormat decimalFormat;
    /**
     * map_label is a LinkedHashMap keyed by raw scan text, so labels are posted in the order they
     * were scanned. map_label_outbound is keyed by the label id the server returns.
     */
    Map<String, LabelItem_list> map_label, map_label_outbound;

    Bundle bundle;
    /**
     * Label rows returned by Prepare_Label. Print_Label reads them for the print job and
     * Confirm_Label reads their ids; Clear_layout drops them.
     */
    private JSONArray j_schedules;
    AlertProgress alert;
    private volatile boolean stopThread = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_detail);

        // default_view is the hidden field passed to the keyboard-hiding call at the end of
        // processData.
        default_view = (EditText) findViewById(R.id.txt_label_issue_tmp);
        b_confirm = false;

        decimalFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        map_label = new LinkedHashMap<>();
        map_label_outbound = new LinkedHashMap<>();
        alert = new AlertProgress(this);

        calendar = Calendar.getInstance();
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date = new SimpleDateFormat("yyyy-MM-dd");
        // str_today is the default lot date. Clear_layout writes it back into the date field.
        str_today = date.format(calendar.getTime());

        txt_user = (TextView) findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = (TextView) findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());

        // The launching intent must carry these extras. plan_qty and act_qty must parse as
        // numbers, or onCreate throws at the parseDouble calls below.
        bundle = this.getIntent().getExtras();
        str_menu = Settings.getMENU();
        Log.d(getString(R.string.tag), "Menu: "+str_menu);

        txt_part_no = (TextView) findViewById(R.id.txt_part_no);
        txt_part_name = (TextView) findViewById(R.id.txt_part_name);
        txt_unit_ok = findViewById(R.id.txt_unit_ok);
        txt_unit_ng = findViewById(R.id.txt_unit_ng);
        txt_total = findViewById(R.id.txt_total);
        txt_qty_ng = findViewById(R.id.txt_qty_ng);
        txt_qty_ng.setText("0");
        edt_ok = findViewById(R.id.edt_qty_ok);
        edt_lot_date = findViewById(R.id.edt_lot_date);
        edt_lot_date.setText(str_today);
        // TYPE_NULL keeps the soft keyboard closed, so the lot date can only be changed through
        // the picker opened by the click listener.
        edt_lot_date.setInputType(InputType.TYPE_NULL);

        edt_lot_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current date, not on the date already shown in the
                // field.
                final Calendar cldr = Calendar.getInstance();
                DatePickerDialog picker = new DatePickerDialog(InboundDetail_Activity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The month is zero-based, hence the +1. "%2s" pads with a space,
                                // and the replace turns that into a zero: March 7 gives " 3" and "
                                // 7", which become "03" and "07".
                                str_lot_no = year + "-" + String.format("%2s", (monthOfYear + 1)).replace(' ', '0') +
                                        "-" + String.format("%2s", dayOfMonth).replace(' ', '0');
                                edt_lot_date.setText(str_lot_no);
                            }
                        }, cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH), cldr.get(Calendar.DAY_OF_MONTH));
                picker.show();
            }
        });

        // Both location spinners list ids from Settings. They stay disabled until
        // Summary_data_scan enables them after a label has been scanned.
        spinner_lo_ok = findViewById(R.id.spinner_lo_ok);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_list, Settings.getList_location_ok());

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_lo_ok.setAdapter(adapter);

        spinner_lo_ng = findViewById(R.id.spinner_lo_ng);
        ArrayAdapter<String> adapter_ng = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_list, Settings.getList_location_ng());

        adapter_ng.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_lo_ng.setAdapter(adapter_ng);

        // Locations are chosen only in scan mode. In the typed-quantity path they stay locked and
        // are not sent.
        spinner_lo_ok.setEnabled(false);
        spinner_lo_ok.setBackgroundResource(R.drawable.button_background_gray);
        spinner_lo_ng.setEnabled(false);
        spinner_lo_ng.setBackgroundResource(R.drawable.button_background_gray);

        imb_back = (ImageButton) findViewById(R.id.imb_back);
        btn_print = (Button) findViewById(R.id.btn_print);
        btn_clear = (Button) findViewById(R.id.btn_clear);
        btn_confirm = findViewById(R.id.btn_confirm);
        // Confirm starts disabled because it acts only on scanned labels, and no label exists yet.
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_confirm.setEnabled(false);

        str_sch_id = bundle.getString("schedule_id");
        str_ref_id = bundle.getString("ref_id");
        str_product_no = bundle.getString("product_no");
        str_order = bundle.getString("order_no");
        str_part_no = bundle.getString("part_no");
        str_part_name = bundle.getString("part_name");
        str_location = bundle.getString("dest_location_id");
        str_plan_qty = bundle.getString("plan_qty");
        str_act_qty = bundle.getString("act_qty");
        str_supplier = bundle.getString("supplier");
        str_action_det = bundle.getString("action_det");
        str_unit_qty = bundle.getString("unit_qty");

        Log.d(getString(R.string.tag), "str_action_det: "+str_action_det);
        d_plan_qty = Double.parseDouble(str_plan_qty);
        d_act_qty = Double.parseDouble(str_act_qty);

        // Preselects the schedule's destination location as the default OK location.
        spinner_lo_ok.setSelection(Settings.getList_location_ok().indexOf(str_location));

        txt_part_no.setText(str_part_no);
        txt_part_name.setText(str_part_name);
        txt_unit_ok.setText(str_unit_qty);
        txt_unit_ng.setText(str_unit_qty);
        // With act 20, plan 100 and unit "PCS", the label reads "20.00/100.00  PCS".
        String str_total = String.format("%.2f/%.2f", d_act_qty, d_plan_qty) + "  "  + str_unit_qty;
        txt_total.setText(str_total);

        edt_ok.setText("0");
        // In manual mode the NG quantity is not typed. It is derived as plan minus the typed OK
        // value.
        edt_ok.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In scan mode Summary_data_scan writes both fields from the scanned labels.
                // Recomputing here would replace the scanned NG total with plan minus OK.
                if (map_label.size() > 0) {
                    return ;
                } else {
                    String tmp="0";
                    if (s.toString().trim().equals("")) { tmp = "0"; } else { tmp = s.toString().trim(); }
                    Double qty;
                    // A partly typed number such as "." counts as 0, as an empty field does.
                    try { qty = Double.parseDouble(tmp); } catch (NumberFormatException ex) { qty = 0.0; }
                    Double qty_ng = 0.0;
                    // With plan 100, typing 80 shows NG "20.00". Typing 120 shows "-20.00", which
                    // Check_Qty later rejects.
                    qty_ng = d_plan_qty - qty;
                    txt_qty_ng.setText(String.format(Locale.US, "%.2f", qty_ng));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // The switch dispatches on the view id. onKeyUp reaches the same cases through
        // performClick.
        switch (view.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_confirm:
                // The b_confirm test drops a second tap while a request is pending. Block_button
                // is called before the async chain starts, so the flag is already set when the
                // next tap comes.
                if (!b_confirm){
                    Block_button();
                    Check_Confirm();
                }
                break;
            case R.id.btn_print:
                if (!b_confirm){
                    Block_button();
                    Check_Qty();
                }
                break;
            case R.id.btn_clear:
                // Clear is not guarded by b_confirm and resets the screen even while a request is
                // pending.
                Clear_layout();
                break;
        }
    }

    /**
     * Disables Confirm and Print and sets b_confirm. It is called at the start of the Confirm and
     * Print paths.
     */
    private void Block_button(){
        b_confirm = true;
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_print.setEnabled(false);
        btn_print.setBackgroundResource(R.drawable.button_background_gray);
    }
    /**
     * Releases the buttons after a failed or cancelled step. Print stays disabled while labels are
     * scanned, so the two paths cannot be mixed in one batch.
     */
    private void Unblock_button (){
        b_confirm = false;
        btn_confirm.setEnabled(true);
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
        if (map_label.size() > 0) {
            btn_print.setEnabled(false);
            btn_print.setBackgroundResource(R.drawable.button_background_gray);
        } else {
            btn_print.setEnabled(true);
            btn_print.setBackgroundResource(R.drawable.button_background_green);
        }
    }

    @Override
    public void processData(String value, DecodeResult.Result symbol, String symbol_name) {
        // A blank scan is ignored and the keyboard state is left as it is.
        if (value.trim().equals("")) { return; }
        try {
            Log.d(getString(R.string.tag), "data read:" + value);
            // The delimiter comes from a string resource and String.split reads it as a regular
            // expression. The limit of -1 keeps trailing empty fields, so a location code followed
            // by the delimiter and nothing else still yields two fields, the second one empty.
            String[] data = value.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(data));

            // Two fields mean a location code with its allowed part list, four fields mean an item
            // label, and any other count is rejected.
            if (data.length == 2) {
                // A location can only be applied after at least one label has been scanned,
                // because the spinner is locked until then.
                if (map_label.size() <= 0) { showWarning("Please scan label!"); return; }

                s_location = data[0].trim();
                s_list_item = data[1].trim();
                String[] list_item = s_list_item.split(",", -1);

                // The location must exist in the Settings map. If its part list is empty, any part
                // may go there. Otherwise the schedule's part must be one of the comma-separated
                // entries, for example "P100,P200" accepts part P200.
                if (Settings.getMap_location().containsKey(s_location)) {
                    if ((s_list_item.trim().equals(""))) {
                        spinner_lo_ok.setSelection(Settings.getList_location_ok().indexOf(s_location));
                    } else {
                        Boolean b_found = false;
                        // The list entries are compared untrimmed, so "P100, P200" does not match
                        // P200 because of the space. The break keeps b_found true once a match is
                        // seen.
                        for (int i = 0; i < list_item.length; i++) {
                            if (str_part_no.trim().equals(list_item[i])) {
                                b_found = true;
                                spinner_lo_ok.setSelection(Settings.getList_location_ok().indexOf(s_location));
                                break;
                            } else {
                                b_found = false;
                            }
                        }

                        if (!b_found) { showWarning("Location not match!"); return; }
                    }
                } else {
                    showWarning("Location not found!");
                }
            } else if (data.length == 4) {
                // The whole trimmed text is the map key, so scanning the same label again gives
                // the same key, which Check_Map_Label detects.
                key_label = value.trim();
                l_part_no = data[0].trim();
                l_lot_no = data[1].trim();
                l_serial = data[2].trim();
                l_label_id = data[3].trim();
                // The lot date field is read here, but a successful server lookup in Check_Label
                // replaces it with the label's own lot number.
                str_lot_no = edt_lot_date.getText().toString().trim();

                // The label's part number must equal the part of this schedule line before the
                // server is asked.
                if (!str_part_no.trim().equals(l_part_no)) { showWarning("Parts No. not match!"); return; }

                // The first label goes straight to the server lookup. Later labels are checked for
                // duplicates first.
                if (map_label.size() > 0) {
                    Check_Map_Label();
                } else {
                    Check_Label();
                }
            } else {
                showWarning("Invalid QR code!");
            }

            // Reached only when no branch above returned early, so a warning with a return leaves
            // the keyboard as it is.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception ex){
            // Exceptions thrown here are logged but not shown to the operator.
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }
    }

    /**
     * For a label already in map_label, the dialog offers Delete, which removes it and recomputes
     * the totals, or Continue, which keeps it unchanged. A label not yet in the map goes on to
     * Check_Label.
     */
    private void Check_Map_Label() {
        Log.d(getString(R.string.tag),"KEY : "+key_label);
        if (map_label.containsKey(key_label)) {
            SweetAlertDialog alert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            alert.setCancelable(false);
            alert.setTitleText("WARNING");
            alert.setContentText("This label has been scanned.");
            alert
                    .setCancelText("Delete")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            map_label.remove(key_label);
                            Log.d(getString(R.string.tag),"delete size = "+map_label.size());

                            Summary_data_scan();
                        }
                    });
            alert
                    .setConfirmText("Continue")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    })
                    .show();

        } else {
            Check_Label();
        }
    }
    /**
     * Looks the label up on the server and adds it to map_label only if it exists and its status
     * is "1" or "3". The first row of the reply is the one used.
     */
    private void Check_Label() {
        Log.d(getString(R.string.tag),"Check_Label : "+ key_label + ": " +l_label_id+" " +l_part_no+" " +l_lot_no+" " +l_serial);

        try {
            JSONObject postjson = new JSONObject();
            postjson.put("cmd","LABEL/DETAIL");
            postjson.put("id", l_label_id);
            postjson.put("parts_no", l_part_no);
            postjson.put("lot_no", l_lot_no);
            postjson.put("serial_no", l_serial);

            // The endpoint is the "web_api" entry of the Settings management list plus
            // "/ht_api.php". The reply arrives later in onFinished.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", postjson.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jsnobject = new JSONObject(result);
                        String value = jsnobject.getString("value");
                        // The reply's "value" is itself JSON array text, so it is parsed a second
                        // time.
                        JSONArray jArray = new JSONArray(value);
                        if (jArray.length() == 0) {
                            showWarning("Label not found!");
                        } else {
                            String status_label = jArray.getJSONObject(0).getString("status").trim();
                            Log.d(getString(R.string.tag), "status_label: "+status_label);
                            // Any status other than "1" or "3" is shown to the operator and the
                            // label is not added.
                            if (!status_label.trim().equals("1") && !status_label.trim().equals("3")) {
                                showWarning("Invalid Label Status! : " + status_label);
                            } else {
                                // These fields are replaced with the label's values from the
                                // server. Later, txt_part_no/txt_part_name feed Confirm_Inbound
                                // and str_part_no feeds Get_Label_Outbound.
                                str_part_no = jArray.getJSONObject(0).getString("lbl_part_no").trim();
                                str_lot_no = jArray.getJSONObject(0).getString("lot_no").trim();
                                str_part_name = jArray.getJSONObject(0).getString("lbl_part_name").trim();
                                // The LabelItem_list constructor is positional, so the argument
                                // order must match it. org.json getString returns the text "null"
                                // for JSON null, which is why the location fields are mapped to
                                // "".
                                map_label.put(key_label, new LabelItem_list(
                                        "",
                                        jArray.getJSONObject(0).getString("id").trim(),
                                        str_lot_no,
                                        jArray.getJSONObject(0).getString("serial_no").trim(),
                                        jArray.getJSONObject(0).getString("status").trim(),
                                        jArray.getJSONObject(0).getString("issue_qty").trim(),
                                        jArray.getJSONObject(0).getString("issue_stock_qty").trim(),
                                        jArray.getJSONObject(0).getString("act_stock_qty").trim(),
                                        jArray.getJSONObject(0).getString("control_unit").trim(),
                                        jArray.getJSONObject(0).getString("lbl_supplier_id").trim(),
                                        jArray.getJSONObject(0).getString("lbl_supplier").trim(),
                                        str_part_no,
                                        str_part_name,
                                        jArray.getJSONObject(0).getString("lbl_unit").trim(),
                                        jArray.getJSONObject(0).getString("lbl_ng").trim(),
                                        jArray.getJSONObject(0).getString("last_location_id").trim().equals("null") ? "" :
                                        jArray.getJSONObject(0).getString("last_location_id").trim(),
                                        jArray.getJSONObject(0).getString("last_location_name").trim().equals("null") ? "" :
                                        jArray.getJSONObject(0).getString("last_location_name").trim(),
                                        "",
                                        "",
                                        jArray.getJSONObject(0).getString("lbl_order_no").trim()));

                                txt_part_no.setText(str_part_no);
                                txt_part_name.setText(str_part_name);
                                edt_lot_date.setText(str_lot_no);
                                // Adding the first label switches the screen to scan mode through
                                // Summary_data_scan.
                                Summary_data_scan();
                            }
                        }
                    } catch (JSONException ex) {
                        // A malformed reply only shows an error; the scan path has not blocked the
                        // buttons.
                        showError(ex.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException ex) {
            showError(ex.getMessage());
        }
    }
    /**
     * Recomputes the totals from map_label and puts the screen in scan mode. A label with lbl_ng
     * "0" counts as OK, and any other value counts as NG. For example, with labels 30 OK, 20 OK
     * and 10 NG, act 40 and plan 100, the fields show OK "50.00" and NG "10.00" and the total
     * reads "100.00/100.00".
     */
    private void Summary_data_scan(){
        sum_total=0.0;
        Double sum_ok = 0.0;
        Double sum_ng = 0.0;
        Double sum_qty = 0.0;
        String ng="0";

        for (String key: map_label.keySet()){
            LabelItem_list labelRawItem = map_label.get(key);

            ng = labelRawItem.getLbl_ng();
            // issue_qty must be numeric text, or parseDouble throws out of this method.
            sum_qty = Double.parseDouble(labelRawItem.getIssue_qty());
            if (ng.trim().equals("0")) {
                sum_ok += sum_qty;
            } else {
                sum_ng += sum_qty;
            }
        }

        if (sum_ok > 0) { edt_ok.setBackgroundResource(R.drawable.button_background_ok); }
        else { edt_ok.setBackgroundResource(R.drawable.button_background_menu_); }
        if (sum_ng > 0) { txt_qty_ng.setBackgroundResource(R.drawable.button_background_ok); }
        else { txt_qty_ng.setBackgroundResource(R.drawable.img_background_gray); }

        // Locks the typed lot date and OK quantity and opens the location spinners and Confirm.
        // Print is disabled because scanned and printed labels are not mixed.
        edt_lot_date.setEnabled(false);
        edt_lot_date.setBackgroundResource(R.drawable.button_background_gray);
        edt_ok.setText(decimalFormat.format(sum_ok));
        edt_ok.setEnabled(false);
        txt_qty_ng.setText(decimalFormat.format(sum_ng));
        spinner_lo_ok.setEnabled(true);
        spinner_lo_ok.setBackgroundResource(R.drawable.button_background_menu_);
        spinner_lo_ng.setEnabled(true);
        spinner_lo_ng.setBackgroundResource(R.drawable.button_background_menu_);
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
        btn_confirm.setEnabled(true);
        btn_print.setBackgroundResource(R.drawable.button_background_gray);
        btn_print.setEnabled(false);

        // The total includes the quantity already done on the schedule, so it can be compared
        // directly with the plan.
        sum_total = d_act_qty + sum_ok + sum_ng;
        String str_total = String.format("%.2f/%.2f", sum_total, d_plan_qty) + "  "  + str_unit_qty;
        txt_total.setText(str_total);
        txt_unit_ok.setText(str_unit_qty);
        txt_unit_ng.setText(str_unit_qty);
    }
    /**
     * With no scanned labels Confirm does nothing but release the buttons. Otherwise the total
     * must equal the plan. For example, act 40 plus 70 scanned against plan 100 gives 110, so the
     * operator sees "Total exceeds plan".
     */
    private void Check_Confirm() {
        if (map_label.size() == 0) {
            Unblock_button();
            return ;
        } else {
            // Confirm goes ahead only when the scanned total equals plan, to within a millionth, so
            // that fractions such as 0.1 + 0.2 against 0.3 match. Any other total warns and
            // re-enables the buttons.
            if (sum_total > d_plan_qty && !Utils.CompareDouble(sum_total, d_plan_qty)) {
                Unblock_button();
                showWarning("Total exceeds plan");
            } else if (sum_total < d_plan_qty && !Utils.CompareDouble(sum_total, d_plan_qty)){
                Unblock_button();
                showWarning("Total less than planned");
            } else {
                Update_Location();
            }
        }
    }
    /**
     * Gives each label the selected OK location or the selected NG location according to its
     * lbl_ng, then posts the inbound. The selected ids must exist in the Settings maps for their
     * names to be found.
     */
    private void Update_Location() {
        String str_last_location_id = spinner_lo_ok.getSelectedItem().toString().trim();
        String str_last_location_name = Settings.getMap_location_ok().get(str_last_location_id).getName();
        String str_last_location_ng = spinner_lo_ng.getSelectedItem().toString().trim();
        String str_last_location_name_ng = Settings.getMap_location_ng().get(str_last_location_ng).getName();

        for (String key : map_label.keySet()){
            LabelItem_list labelRawItem = map_label.get(key);
            String ng = labelRawItem.getLbl_ng();

            if (ng.trim().equals("0")){
                labelRawItem.setLocation(str_last_location_id);
                labelRawItem.setLocation_name(str_last_location_name);
                // Putting a new value under an existing key does not change the structure of an
                // insertion-ordered LinkedHashMap, so the keySet loop continues without a
                // ConcurrentModificationException.
                map_label.put(key, labelRawItem);
            } else {
                labelRawItem.setLocation(str_last_location_ng);
                labelRawItem.setLocation_name(str_last_location_name_ng);
                map_label.put(key, labelRawItem);
            }
        }
        
        Confirm_Inbound();
    }
    private void Confirm_Inbound(){
        // Once the inbound is posted, a retried Confirm goes on with the outbound step only.
        if (b_inbound_done) {
            Get_Label_Outbound();
            return ;
        }
        try {
            JSONObject postjson = new JSONObject();

            // postRaw is reused across labels. new JSONObject(postRaw) copies its entries at that
            // moment, so each row keeps its own values.
            Map<String, String> postRaw = new HashMap<String, String>();
            postjson.put("cmd","INBOUND/SCHEDULE/DETAIL/CONFIRM");
            JSONArray jsonArrayPostRaw = new JSONArray();

            for (String key : map_label.keySet()) {
                LabelItem_list labelRawItem = map_label.get(key);

                postRaw.put("ref_sch_id", str_sch_id);
                postRaw.put("label_id", labelRawItem.getLabel_id());
                // Part number and name come from the text views, which Check_Label filled with the
                // server's values for the label.
                postRaw.put("item_id", txt_part_no.getText().toString().trim());
                postRaw.put("item_name", txt_part_name.getText().toString().trim());
                postRaw.put("supplier_id", labelRawItem.getLbl_supplier_id().trim().equals("null") ? "" : labelRawItem.getLbl_supplier_id().trim());
                postRaw.put("supplier_name", labelRawItem.getLbl_supplier().trim().equals("null") ? "" : labelRawItem.getLbl_supplier().trim());
                postRaw.put("package_id", labelRawItem.getLbl_unit());
                postRaw.put("unit_qty", labelRawItem.getControl_unit());
                // package_qty takes the label's issue_qty, and qty takes its issue_stock_qty.
                postRaw.put("package_qty", labelRawItem.getIssue_qty());
                postRaw.put("qty", labelRawItem.getIssue_stock_qty());
                postRaw.put("lot_no", labelRawItem.getLot_no().trim());
                postRaw.put("order_no", labelRawItem.getLbl_order_no());
                postRaw.put("location_id", labelRawItem.getLocation());
                postRaw.put("location_name", labelRawItem.getLocation_name().trim().equals("null") ? "" : labelRawItem.getLocation_name().trim());
                postRaw.put("status", "1");
                postRaw.put("slip_divide", "3");
                postRaw.put("create_user_id", Settings.getLoginUser().getId());
                postRaw.put("inspection_flg", "0");
                postRaw.put("ng",labelRawItem.getLbl_ng());

                jsonArrayPostRaw.put(new JSONObject(postRaw));
            }
            postjson.put("value", jsonArrayPostRaw);

            new AsyncHttpClient(getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/ht_api.php", postjson.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    try {
                        JSONObject jsnobject = new JSONObject(result);
                        Log.d(getString(R.string.tag), "response" + result);

                        String status = jsnobject.getString("status");
                        int affected_rows = jsnobject.getInt("affected_rows");

                        // Success needs status "success" and at least one affected row. Otherwise
                        // the server's "error" text is shown; if that key is missing, getString
                        // throws into the catch, which also releases the buttons.
                        if (!(status.trim().equals("success")) || !(affected_rows > 0)) {
                            String error = jsnobject.getString("error");
                            showError(error);
                            Unblock_button();
                        } else {
                            // The flag is set before the outbound step starts, so a failure there
                            // followed by another Confirm skips the inbound post.
                            b_inbound_done = true;
                            // For "Inbound Material" the job ends after the inbound post. Other
                            // actions go on to take the order's production labels out.
                            if (str_action_det.trim().equals("Inbound Material")) {
                                finish();
                            } else {
                                Get_Label_Outbound();
                            }
                        }
                    } catch (JSONException ex) {
                        showError(ex.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();
        } catch (Exception ex) {
            showError (ex.getMessage());
            Unblock_button();
        }
    }
    private void Get_Label_Outbound(){
        // Cleared first so a retry does not keep rows collected by an earlier attempt.
        map_label_outbound.clear();

        try {
            JSONObject postjson = new JSONObject();
            // Requests the production labels for this part, order and reference id. If none come
            // back, the screen closes with only the inbound posted.
            postjson.put("cmd","OUTBOUND/PRODUCTION/LABEL/DETAIL");
            postjson.put("parts_no", str_part_no);
            postjson.put("order_no", str_order);
            postjson.put("ref_id", str_ref_id);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", postjson.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    try {
                        JSONObject jsnobject = new JSONObject(result);
                        Log.d(getString(R.string.tag), "response" + result);
                        String value = jsnobject.getString("value");
                        JSONArray jArray = new JSONArray(value);
                        Log.d(getString(R.string.tag), "jArray: "+jArray.toString());

                        if (jArray.length() == 0) {
                            finish();
                        } else {
                            // The reply is an array of arrays of label objects, flattened into one
                            // map. A repeated id keeps the last object seen.
                            for (int i=0; i<jArray.length(); i++){
                                JSONArray row = jArray.getJSONArray(i);
                                for (int j=0; j<row.length(); j++){
                                    JSONObject each = row.getJSONObject(j);
                                    String id = each.getString("id");
                                    map_label_outbound.put(id, new LabelItem_list(
                                            "",
                                            id,
                                            each.getString("lot_no"),
                                            each.getString("serial_no"),
                                            each.getString("status"),
                                            each.getString("issue_qty"),
                                            each.getString("issue_stock_qty"),
                                            each.getString("act_stock_qty"),
                                            each.getString("control_unit"),
                                            each.getString("lbl_supplier_id"),
                                            each.getString("lbl_supplier"),
                                            each.getString("lbl_part_no"),
                                            each.getString("lbl_part_name"),
                                            each.getString("lbl_unit"),
                                            each.getString("lbl_ng"),
                                            each.getString("last_location_id").trim().equals("null") ? "" :
                                             each.getString("last_location_id").trim(),
                                            each.getString("last_location_name").trim().equals("null") ? "" :
                                            each.getString("last_location_name").trim(),
                                            "",
                                            "",
                                            each.getString("lbl_order_no").trim()));
                                }
                            }

                            Outbound_Production();
                        }
                    } catch (JSONException ex) {
                        showError(ex.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();
        } catch (Exception ex) {
            showError (ex.getMessage());
            Unblock_button();
        }
    }
    private void Outbound_Production(){
        // A fresh timestamp in the device's default time zone, for example "yyyy-MM-dd HH:mm:ss"
        // with the current clock, is sent as create_dt.
        calendar = Calendar.getInstance();
        String dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : "+dt_to_server);

        try {
            JSONObject postjson = new JSONObject();

            Map<String, String> postRaw = new HashMap<String, String>();
            postjson.put("cmd","OUTBOUND/PRODUCTION/MANUAL/DETAIL/CONFIRM");
            JSONArray jsonArrayPostRaw = new JSONArray();

            for (String key : map_label_outbound.keySet()) {
                LabelItem_list labelRawItem = map_label_outbound.get(key);

                // The rows describe the outbound labels. Both package_qty and qty take
                // act_stock_qty, and the location is the label's last known one.
                postRaw.put("ref_sch_id", str_sch_id);
                postRaw.put("order_no", str_order);
                postRaw.put("label_id", labelRawItem.getLabel_id());
                postRaw.put("item_id", labelRawItem.getLbl_part_no());
                postRaw.put("item_name", labelRawItem.getLbl_part_name());
                postRaw.put("lot_no", labelRawItem.getLot_no());
                postRaw.put("package_id", labelRawItem.getLbl_unit());
                postRaw.put("unit_qty", labelRawItem.getControl_unit());
                postRaw.put("package_qty", labelRawItem.getAct_stock_qty());
                postRaw.put("qty", labelRawItem.getAct_stock_qty());
                postRaw.put("location_id", labelRawItem.getLast_location_id());
                postRaw.put("location_name", labelRawItem.getLast_location_name().trim().equals("null") ? "" :
                            labelRawItem.getLast_location_name());
                postRaw.put("ng", labelRawItem.getLbl_ng());
                postRaw.put("supplier_id", labelRawItem.getLbl_supplier_id().trim().equals("null") ? "" :
                            labelRawItem.getLbl_supplier_id().trim());
                postRaw.put("supplier_name", labelRawItem.getLbl_supplier().trim().equals("null") ? "" :
                            labelRawItem.getLbl_supplier().trim());
                postRaw.put("inspection_flg", "0");
                postRaw.put("status", "2");
                postRaw.put("slip_divide", "4");
                postRaw.put("create_user_id", Settings.getLoginUser().getId());
                postRaw.put("create_dt", dt_to_server);
                jsonArrayPostRaw.put(new JSONObject(postRaw));
            }
            postjson.put("value", jsonArrayPostRaw);

            // Nothing is sent when no rows were collected, and the screen closes with only the
            // inbound posted.
            if (jsonArrayPostRaw.length() == 0) {
                finish();
            } else {
                new AsyncHttpClient(getApplicationContext(),
                        Settings.getMgmtList().get("web_api") + "/ht_api.php", postjson.toString()) {
                    @Override
                    protected void onFinished(String result, int status_code) {
                        Log.d(getString(R.string.tag), "response: " + result);
                        try {
                            JSONObject jsnobject = new JSONObject(result);
                            String status = jsnobject.getString("status");
                            int affected_rows = jsnobject.getInt("affected_rows");

                            // Unlike the inbound check, status is compared without trimming.
                            // Success closes the screen.
                            if (status.equals("success") && affected_rows > 0) {
                                Log.d(getString(R.string.tag), "success: "+ result);

                                finish();
                            } else {
                                // b_inbound_done stays true here, so the next Confirm goes
                                // straight back to Get_Label_Outbound.
                                Unblock_button();
                                showWarning("Can't Outbound");
                            }
                        } catch (JSONException ex) {
                            Unblock_button();
                            showError(ex.getMessage());
                        }
                    }
                }.execute();
            }
        } catch (Exception ex) {
            Unblock_button();
            showError(ex.getMessage());
        }
    }

    /**
     * Checks the typed quantities before new labels are prepared. Both values must parse, they
     * must not both be zero, OK must not exceed plan, and NG must not be negative. With plan 100,
     * OK 100 with NG 0 passes, OK 0 with NG 100 passes, and OK 120 with NG -20 is rejected.
     */
    private void Check_Qty(){
        if (txt_part_no.getText().toString().trim().equals("")) {
            Unblock_button();
            showWarning("Please select Part No.");
        } else {
            String input_ok = "0", input_ng = "0";

            if (edt_ok.getText().toString().trim().equals("")) { input_ok = "0"; }
            else { input_ok = edt_ok.getText().toString().trim(); }
            // The NG value is read from the label the TextWatcher keeps at plan minus OK, not from
            // operator input.
            if (txt_qty_ng.getText().toString().trim().equals("")) { input_ng = "0"; }
            else { input_ng = txt_qty_ng.getText().toString().trim(); }

            try {
                d_input_ok = Double.parseDouble(input_ok);
                d_input_ng = Double.parseDouble(input_ng);
            } catch (NumberFormatException ex) {
                Unblock_button();
                showWarning("Quantity is in error");
                return ;
            }

            // CompareDouble is used against zero, so tiny rounding leftovers also count as zero.
            if (Utils.CompareDouble(d_input_ok, 0.0) && Utils.CompareDouble(d_input_ng, 0.0)) {
                Unblock_button();
                showWarning("Quantity is in error");
            } else {
                if ((d_input_ok > d_plan_qty) || (d_input_ng < 0)) {
                    Unblock_button();
                    showWarning("Quantity is in error");
                } else {
                    Prepare_Label();
                }
            }
        }
    }
    /**
     * Asks the server to prepare label rows for this schedule from the lot date and the OK/NG
     * quantities. The rows are kept in j_schedules for printing and confirmation.
     */
    private void Prepare_Label() {
        try {
            JSONObject postjson = new JSONObject();
            postjson.put("cmd","SCHEDULE/LABEL/DETAILS/CONFIRM/PREPARE");
            postjson.put("sch_id", str_sch_id);
            postjson.put("lot_no", edt_lot_date.getText().toString().trim());
            // Quantities are sent in decimalFormat text, so 1234.5 goes out as "1,234.50". The
            // per-box value is sent equal to the quantity.
            postjson.put("ok_act_qty", decimalFormat.format(d_input_ok));
            postjson.put("ok_qty_per_box", decimalFormat.format(d_input_ok));
            postjson.put("ng_act_qty", decimalFormat.format(d_input_ng));
            postjson.put("ng_qty_per_box", decimalFormat.format(d_input_ng));
            postjson.put("user_id", Settings.getLoginUser().getId());

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", postjson.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jsnobject = new JSONObject(result);
                        String status = jsnobject.getString("status");

                        if (status.trim().equals("error")) {
                            String error = jsnobject.getString("error");
                            showError(error);
                            Unblock_button();
                        } else {
                            String value = jsnobject.getString("value");
                            j_schedules = new JSONArray(value);

                            // When skip_print is "1", the printer step is skipped and the operator
                            // goes straight to the printed-or-not question.
                            String skip_print = Settings.getMgmtList().get("skip_print");
                            if (skip_print.trim().equals("1")) {
                                AlertConfirmPrint();
                            } else {
                                // A printer name must be configured before a print job is sent.
                                // Otherwise the buttons are released with a warning.
                                if (!Settings.getPrinter().trim().equals("") && !Settings.getPrinter().trim().equals(null) && !Settings.getPrinter().trim().equals("null")) {
                                    Print_Label();
                                } else {
                                    Unblock_button();
                                    showWarning("Please setting printer");
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        Unblock_button();
                        showError(ex.getMessage());
                    }
                }
            }.execute();

        } catch (JSONException ex) {
            Unblock_button();
            showError(ex.getMessage());
        }
    }
    /**
     * Builds one print job from all prepared rows and sends it over TCP to the lpc_host and
     * lpc_port entries of the management list. A reply of "OK" leads to the confirmation dialog.
     * The progress dialog stays up until the TCP reply arrives.
     */
    private void Print_Label() {
        alert.setMessage("           Printing label....         ");
        alert.show();

        try {
            String print_label = "";
            for (int i = 0; i < j_schedules.length(); i++) {
                String payload = j_schedules.getJSONObject(i).getString("payload");
                String content_label = j_schedules.getJSONObject(i).getString("content_label");
                // Each row becomes "PST", the printer name, "-", content_label, a newline and then
                // the payload plus a newline. For example, printer P1, content_label A and payload
                // X give "PST P1-A\nX\n".
                String payload_tmp = String.format("%s %s-%s%s\n%s", "PST", Settings.getPrinter(), content_label, "", payload + "\n");
                print_label = print_label + payload_tmp;

                Log.e(getString(R.string.tag), "payload tmp: " + payload_tmp);
            }
            Log.e(getString(R.string.tag), "payload tmp_label: " + print_label);

            try {
                new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("lpc_host"),
                        Integer.parseInt(Settings.getMgmtList().get("lpc_port")),
                        print_label + "\n\n\n") {
                    @Override
                    protected void onFinished(String result) {
                        Log.d(getString(R.string.tag), "TCP response: " + result);
                        if (result.equals("OK")) {
                            alert.dismiss();
                            AlertConfirmPrint();
                        } else {
                            alert.dismiss();
                            Unblock_button();
                            showError("Can't connect to print server");
                        }
                    }
                }.execute();
                throw new JSONException("Server connection failed!\nPlease contact leader.");
            } catch (JSONException ex_tcp) {
                Log.e(getString(R.string.tag), "ERROR: " + ex_tcp.getMessage());
            }
        } catch (JSONException ex) {
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }
    }
    /**
     * Asks the operator whether the labels came out of the printer. No releases the buttons and
     * leaves the prepared labels unconfirmed. Yes confirms them on the server. If the dialog
     * cannot be shown because the window is gone, the buttons are released with a warning.
     */
    private void AlertConfirmPrint(){
        try {
            SweetAlertDialog alert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            alert.setCancelable(false);
            alert.setTitleText("WARNING");
            alert.setContentText("Click 'No' if nothing printed out?");
            alert.setCancelText("No")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            Unblock_button();
                        }
                    });
            alert.setConfirmText("Yes")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            Confirm_Label();
                        }
                    })
                    .show();
        } catch (WindowManager.BadTokenException ex) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        } catch (Exception ex) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        }
    }
    /**
     * Confirms the prepared label ids on the server. On success the form is cleared and stays open
     * for the next batch, unlike the scan path, which closes the screen.
     */
    private void Confirm_Label(){
        try {
            JSONObject postjson = new JSONObject();
            postjson.put("cmd","SCHEDULE/LABEL/DETAILS/CONFIRM/CONFIRM");
            JSONArray jArrPostRaw = new JSONArray();

            for (int i = 0 ; i < j_schedules.length(); i++){
                String labelid = j_schedules.getJSONObject(i).getString("id").trim();
                Map<String, String> postRaw = new HashMap<String, String>();
                postRaw.put("label_id", labelid);
                jArrPostRaw.put(new JSONObject(postRaw));
            }
            postjson.put("value", jArrPostRaw);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", postjson.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " +result);
                    try {
                        JSONObject jsnobject = new JSONObject(result);
                        String status = jsnobject.getString("status");
                        int affected_rows = jsnobject.getInt("affected_rows");

                        if (!(status.trim().equals("success")) || !(affected_rows > 0)) {
                            String error = jsnobject.getString("error");
                            showError(error);
                            Unblock_button();
                        } else {
                            Clear_layout();
                        }
                    } catch (JSONException ex) {
                        showError(ex.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();
        } catch (JSONException ex) {
            Unblock_button();
            showError(ex.getMessage());
        }
    }
    /**
     * Returns the screen to manual mode and forgets scanned and prepared labels. Unblock_button
     * runs while map_label still holds the old labels, so the explicit button settings below
     * decide the final state: Print on and Confirm off.
     */
    private void Clear_layout(){
        Unblock_button();
        b_confirm = false;
        b_inbound_done = false;
        j_schedules = null;
        map_label.clear();

        edt_lot_date.setText(str_today);
        edt_lot_date.setEnabled(true);
        edt_lot_date.setBackgroundResource(R.drawable.button_background_menu_);
        // Clearing edt_ok fires the TextWatcher with the map already empty, which sets NG to plan
        // minus 0. For plan 100 that is "100.00", so txt_qty_ng is set back to "0" afterwards.
        edt_ok.setText("");
        edt_ok.setHint("0");
        edt_ok.setEnabled(true);
        txt_qty_ng.setBackgroundResource(R.drawable.img_background_gray);
        edt_ok.setBackgroundResource(R.drawable.button_background_menu_);
        btn_print.setBackgroundResource(R.drawable.button_background_green);
        btn_print.setEnabled(true);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_confirm.setEnabled(false);
        spinner_lo_ok.setEnabled(false);
        spinner_lo_ok.setBackgroundResource(R.drawable.button_background_gray);
        txt_qty_ng.setText("0");
        spinner_lo_ng.setEnabled(false);
        spinner_lo_ng.setBackgroundResource(R.drawable.button_background_gray);
        // The total goes back to act/plan from the intent extras. The label quantities confirmed
        // while the screen was open are not added to it.
        String str_total = String.format("%.2f/%.2f", d_act_qty, d_plan_qty) + "  "  + str_unit_qty;
        txt_total.setText(str_total);
        spinner_lo_ok.setSelection(Settings.getList_location_ok().indexOf(str_location));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Hardware keys whose codes fall between P1 and P4 press Back, Print, Clear and Confirm in
        // that order. Other keys go straight to the default handling, and super.onKeyUp runs in
        // both cases.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            KeyMapping key = KeyMapping.fromId(keyCode);

            switch (key) {
                case P1:
                    imb_back.performClick();
                    break;
                case P2:
                    btn_print.performClick();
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
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
