/*
 * Runs a handheld rework-inbound screen. Scanned labels of one part are checked against the server
 * and their stock quantities are totalled. The part's bill of materials is then fetched and scaled
 * into editable component rows. A two-field scan instead picks the put-away location, and the
 * title and location list depend on whether the menu setting is the OK or the NG rework menu.
 * Confirm runs a strict chain of HTTP calls, each started from the previous one's success
 * callback: prepare, optional printing over TCP, label confirm, label detail, inbound confirm and
 * outbound of the scanned labels. The chain reads shared fields: the label and BOM maps, the
 * locked part number and the schedules returned by prepare. Its error callbacks show a message and
 * re-enable the confirm button.
 */
package com.valbetor.ht_ydt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.Adapter.Rework_Adapter;
import com.valbetor.ht_ydt.ListData.LabelItem_list;
import com.valbetor.ht_ydt.ListData.Rework_List;
import com.valbetor.ht_ydt.lib.ActionType;
import com.valbetor.ht_ydt.lib.AlertProgress;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.AsyncTcpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * processData is overridden from the Scanner base and receives each scan's text, and
 * ClickItem_Rework supplies the Item_Rework callback that Rework_Adapter rows call when tapped.
 */
public class InboundRework_Activity extends Scanner implements View.OnClickListener,ClickItem_Rework {

    /**
     * Progress dialog shown only while Print_Label waits for the print server; the TCP callback is
     * what dismisses it.
     */
    AlertProgress alert;
    ImageButton imb_back;
    TextView txt_user,txt_device,txt_header,txt_part_no,txt_qty,txt_label_qty,txtc_part_no,txtc_unit;
    String str_menu;
    Button btn_clear,btn_confirm;
    /**
     * Used in onCreate for today's date, then replaced by a fresh instance in Outbound_Label to
     * stamp the outbound rows.
     */
    Calendar calendar;
    /**
     * date gives yyyy-MM-dd for default lot numbers, and date_time_fm gives the create_dt sent
     * with outbound rows. Both use the device's default locale and time zone.
     */
    SimpleDateFormat date, date_time_fm;
    /**
     * str_today is formatted once when the screen is created and becomes the initial lot number of
     * every BOM row.
     */
    String str_today,str_lot_no;
    /**
     * True while a confirm chain is running; onClick ignores confirm taps while it is set, and
     * Unblock_button or Clear_layout reset it.
     */
    boolean b_confirm;
    Map<String, Rework_List> map_item_rework; //list of part inside label
    Map<String, LabelItem_list> map_label_scan; //labels scanned by the user
    Map<String, LabelItem_list> map_label_scan_check; //label details returned after confirm

    /**
     * Label schedules returned by the prepare call. Printing, label confirm and label detail all
     * iterate it, so it must be set before any of them runs.
     */
    private JSONArray j_schedules;
    RecyclerView view_data;
    Rework_Adapter reworkAdapter;
    /**
     * Display copy of map_item_rework, rebuilt by view_data and handed to each new adapter.
     */
    List<Rework_List> rework_lists;
    LinearLayout layout_button,layout_edit;
    EditText edtc_qty,edtc_lot_no;
    /**
     * update_id holds the map_item_rework key of the row open in the edit panel. key_label and the
     * l_ fields hold the last scanned label, which Check_Label and the duplicate-delete dialog
     * read later.
     */
    String update_id,key_label,l_part_no,l_lot_no,l_serial,l_label_id;
    /**
     * Sum of act_stock_qty over all scanned labels, recomputed from scratch each time rather than
     * kept incrementally.
     */
    Double total_qty;
    Spinner spinner_location;
    /**
     * Quantity and lot of the row as they were when the edit panel opened; Update_Bom_list
     * compares against them to detect a change.
     */
    String bf_change_qty,bf_change_lot;
    /**
     * Set once any BOM row quantity or lot is edited, so that a later new label of the same part
     * asks before discarding those edits.
     */
    boolean edit_qty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_rework);
        total_qty = 0.0;
        // default_view is a field of the Scanner base; processData passes it to
        // Utils.hideKeyboardFrom after a handled scan.
        default_view = findViewById(R.id.txt_label_issue_tmp);

        alert = new AlertProgress(this);
        calendar = Calendar.getInstance();
        date = new SimpleDateFormat("yyyy-MM-dd");
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        str_today = date.format(calendar.getTime());
        b_confirm = false;
        edit_qty = false;

        map_item_rework = new LinkedHashMap<>();
        map_label_scan =  new LinkedHashMap<>();
        map_label_scan_check =  new LinkedHashMap<>();
        rework_lists = new ArrayList<>();
//=================================================================================
        txt_user = (TextView) findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = (TextView) findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        str_menu = Settings.getMENU();
        txt_header = (TextView) findViewById(R.id.txt_header);
        spinner_location =findViewById(R.id.spinner_location);
        // The menu setting picks both the title and which location list feeds the spinner.
        // processData later selects spinner positions by index in the same list, chosen by the
        // same menu test.
        if (str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString()))
        {
            txt_header.setText("Inbound Rework");
            ArrayAdapter mAdapter_type = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_list,Settings.getList_location_ok());
            mAdapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_location.setAdapter(mAdapter_type);
        }
        else
        {
            txt_header.setText("Inbound Rework NG");
            ArrayAdapter mAdapter_type = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_list,Settings.getList_location_ng());
            mAdapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_location.setAdapter(mAdapter_type);
        }
        txt_part_no = (TextView) findViewById(R.id.txt_part_no);
        txt_qty= (TextView) findViewById(R.id.txt_qty);
        txt_label_qty = (TextView) findViewById(R.id.txt_label_qty);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_clear= (Button) findViewById(R.id.btn_clear);
        imb_back = (ImageButton) findViewById(R.id.imb_back);
        view_data = (RecyclerView) findViewById(R.id.view_data);
        view_data.setHasFixedSize(true);
        view_data.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        view_data.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        view_data.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        view_data.setItemAnimator(new DefaultItemAnimator());
//=================================================================================
        layout_edit = (LinearLayout) findViewById(R.id.layout_edit);
        layout_button = (LinearLayout) findViewById(R.id.layout_button);
        txtc_part_no= (TextView) findViewById(R.id.txtc_part_no);
        txtc_unit= (TextView) findViewById(R.id.txtc_unit);
        edtc_qty= (EditText) findViewById(R.id.edtc_qty);
        edtc_lot_no = (EditText) findViewById(R.id.edtc_lot_no);
        // TYPE_NULL keeps the soft keyboard away, so the lot can only be set through the date
        // picker opened on tap.
        edtc_lot_no.setInputType(InputType.TYPE_NULL);
        edtc_lot_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current date, not on the lot already in the field.
                Calendar c = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(InboundRework_Activity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months start at 0, so one is added. The %2s format and space
                        // replacement then pad to two digits: month index 2 and day 5 become "03"
                        // and "05".
                        str_lot_no = year + "-" + String.format("%2s", (monthOfYear + 1)).replace(' ', '0') + "-" + String.format("%2s", dayOfMonth).replace(' ', '0');
                        edtc_lot_no.setText(str_lot_no);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dpd.show(); // show the dialog
            }
        });

    }

    /**
     * Handles the back, edit-panel cancel and OK, clear and confirm buttons. onKeyUp reaches back,
     * clear and confirm through performClick, so the guards here apply to hardware keys too.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_cancel:
                // Cancel closes the edit panel and drops the pending edit without touching
                // map_item_rework.
                hideKeyboard(this);
                layout_edit.setVisibility(View.GONE);
                layout_button.setVisibility(View.VISIBLE);
                Clear_layout_edit();
                break;
            case R.id.btn_ok:
                hideKeyboard(this);
                layout_edit.setVisibility(View.GONE);
                layout_button.setVisibility(View.VISIBLE);
                // OK applies the edit through Update_Bom_list, which also redraws the list.
                Update_Bom_list();
                break;
            case R.id.btn_clear:
                Clear_layout();
                break;
            case R.id.btn_confirm:
                // There is nothing to confirm until at least one label is held. b_confirm then
                // blocks a second tap while the chain runs.
                if(map_label_scan.size() ==0)
                    return;
                if(!b_confirm) {
                    // The button is disabled before the first request so the chain starts only
                    // once; any step that ends the chain has to call Unblock_button.
                    Block_button();
                    Prepare_Label();
                }
                break;
            default:
                break;
        }
    }
    private void Block_button() //block confirm
    {
        b_confirm = true;
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
    }
    private void Unblock_button() //unblock confirm
    {
        b_confirm = false;
        btn_confirm.setEnabled(true);
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
    }
    /**
     * Resets every scanned label, BOM row and detail record and both flags, and view_data then
     * redraws an empty list. It doesn't re-enable the confirm button, so the success paths call
     * Unblock_button before it.
     */
    private void Clear_layout()
    {
        edit_qty = false;
        b_confirm = false;
        map_label_scan.clear();
        map_label_scan_check.clear();
        rework_lists.clear();
        map_item_rework.clear();
        txt_part_no.setText("");
        txt_qty.setText("");
        txt_label_qty.setText("");
        // The location falls back to the first list entry, which Confirm_Inbound uses when no
        // location was scanned.
        spinner_location.setSelection(0);
        Clear_layout_edit();
        view_data();
    }
    /**
     * Part number the screen is locked to. Check_Label sets it from the server's lbl_part_no,
     * later label scans refresh it from the header text, and location scans compare against it.
     */
    String str_part_no;
    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        if(data.trim().equals("")) {
            return;
        }
        try {
            Log.d(getString(R.string.tag), "data read:" + data);
            // The -1 limit keeps trailing empty fields, so a location code followed by an empty
            // part list still yields two fields.
            String[] arr_str = data.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(arr_str));
            // ==== CHECK LOCATION ====
            if(arr_str.length==2) {
                String loc_no,part_no;
                // A location is only checked after a label has set the part, since the match below
                // uses str_part_no.
                if(txt_part_no.getText().toString().trim().equals("")) {
                    showWarning("Please scan label!");
                    return ;
                }
                loc_no = arr_str[0].trim();
                part_no = arr_str[1].trim();
                // The second field is a comma-separated list of parts allowed at this location;
                // each entry is compared as it stands, without trimming.
                String[] arr_part_no_str = part_no.split(",", -1);
                if(Settings.getMap_location().containsKey(loc_no)) {
                    // With a non-empty list, the location is accepted only if str_part_no equals
                    // one entry. For example, list "A1,B2" with part "B2" selects the location,
                    // while part "C3" warns and keeps the old selection.
                    if (!part_no.trim().equals("")) {
                        Boolean location_correct = false;
                        for (int i = 0; i < arr_part_no_str.length; i++) {
                            if (str_part_no.trim().equals(arr_part_no_str[i])) {
                                location_correct = true;
                                if(str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString()))
                                spinner_location.setSelection(Settings.getList_location_ok().indexOf(loc_no));
                                else
                                spinner_location.setSelection(Settings.getList_location_ng().indexOf(loc_no));
                                break;
                            } else {
                                location_correct = false;
                            }
                        }
                        if (!location_correct) {
                            showWarning("Location not match!");
                            return ;
                        }
                    }else {
                        // An empty part list means the location takes any part, so it is selected
                        // directly.
                        if(str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString()))
                            spinner_location.setSelection(Settings.getList_location_ok().indexOf(loc_no));
                        else
                            spinner_location.setSelection(Settings.getList_location_ng().indexOf(loc_no));
                    }
                }
                else{
                    // An unknown location code warns but leaves the current spinner choice
                    // unchanged.
                    showWarning("Location not found!");
                }

            }
            // ==== CHECK LABEL ====
            else if (arr_str.length==4 ) {
                // The whole trimmed scan text is the map key, so a label counts as a duplicate
                // only when its text matches exactly.
                key_label =  data.trim();
                l_part_no = arr_str[0].trim();
                l_lot_no = arr_str[1].trim();
                l_serial = arr_str[2].trim();
                l_label_id = arr_str[3].trim();
                //  ======== Labels already scanned =======
                if (map_label_scan.size() > 0) {
                    // Later labels must carry the same part number as the header, which the first
                    // label set.
                    str_part_no = txt_part_no.getText().toString().trim();
                    //  ======== Check Item Scan Correct part no  =======
                    if (str_part_no.trim().equals(l_part_no)) {
                        //  ======== Check Item Scan Duplicate =======
                        if (map_label_scan.containsKey(key_label)) {
                            // A repeat scan offers to delete that label; Continue only closes the
                            // dialog and keeps it.
                            SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                            sDialog.setCancelable(false);
                            sDialog.setTitleText("WARNING");
                            sDialog.setContentText("This label has been scanned.");
                            sDialog.setCancelText("Delete");
                            sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    //  ======== Remove scanned label =======
                                    map_label_scan.remove(key_label);
                                    Log.d(getString(R.string.tag),"delete size = "+ map_label_scan.size());
                                    if(map_label_scan.size() >0 ) {
                                        Calculate_BOM();
                                    }
                                    else
                                    {
                                        Clear_layout();
                                    }
                                }
                            });
                            sDialog.setConfirmText("Continue");
                            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            });
                            sDialog.show();
                        }
                        //  ======== New label of the same part =======
                        else {
                            // After a manual edit, a fresh lookup would rebuild the rows, so the
                            // user must first agree to clear the data.
                            if(edit_qty)
                                showConfirmationDialog();
                            else {
                                Check_Label();
                            }
                        }
                    } else {
                        showWarning("Parts not match!");
                    }
                } else {
                    // The first label goes to the server without a part check, and its reply sets
                    // the part for the rest.
                    Check_Label();//new label
                }
            }
            else
            {
                showWarning("Invalid QR code!");
            }
            // Reached after each branch that doesn't return early, including the warning branches.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }
    /**
     * Yes clears the labels, BOM rows, detail records and edit flag, then checks the newly scanned
     * label, which becomes the only one. No keeps everything and ignores the scan.
     */
    private void showConfirmationDialog() {
        SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sDialog.setCancelable(false);
        sDialog.setTitleText("QTY changed detect");
        sDialog.setContentText("Click “YES” to clear all data?");
        sDialog.setCancelText("No");
        sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });
        sDialog.setConfirmText("Yes");
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                edit_qty = false;
                map_item_rework.clear();
                map_label_scan.clear();
                map_label_scan_check.clear();
                // Continue with checking the label
                Check_Label();
            }
        });
        sDialog.show();
    }
    //============ Check label Status and get label detail ============
    private void Check_Label() {
        Log.d(getString(R.string.tag),"Check_Label : " + key_label+": "+l_label_id+" " + l_part_no+" "+l_lot_no+" "+l_serial);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "LABEL/DETAIL");
            jsonObject.put("id",l_label_id);
            jsonObject.put("parts_no",l_part_no);
            jsonObject.put("lot_no",l_lot_no);
            jsonObject.put("serial_no",l_serial);
            // AsyncHttpClient posts the JSON to the configured web_api base plus the script path
            // and calls onFinished with the reply; every command in this screen uses that
            // endpoint.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The reply's value field is itself a JSON array encoded as a string,
                        // hence the second parse.
                        String value = jsonObject.getString("value");
                        JSONArray j_array_label = new JSONArray(value);

                        if (j_array_label.length() == 0) {
                            showWarning("Label not found!");
                            return;
                        } else {
                            String status_label = j_array_label.getJSONObject(0).getString("status").trim();
                            Log.d(getString(R.string.tag), "status_label: " + status_label);
                            if (status_label.trim().equals("2") || status_label.trim().equals("3"))
                            {
                                // The server's part number, not the scanned one, becomes the part
                                // lock used by Calculate_BOM, Get_BOM and later scans.
                                str_part_no = j_array_label.getJSONObject(0).getString("lbl_part_no").trim();
                                LabelItem_list labelItem_list;
                                // Location id and name that come back as the text "null" are
                                // stored as "". Outbound_Label later sends them as the source
                                // location.
                                map_label_scan.put(key_label, labelItem_list = new LabelItem_list("",
                                        j_array_label.getJSONObject(0).getString("id").trim(),
                                        j_array_label.getJSONObject(0).getString("lot_no").trim(),
                                        j_array_label.getJSONObject(0).getString("serial_no").trim(),
                                        j_array_label.getJSONObject(0).getString("status").trim(),
                                        j_array_label.getJSONObject(0).getString("issue_qty").trim(),
                                        j_array_label.getJSONObject(0).getString("issue_stock_qty").trim(),
                                        j_array_label.getJSONObject(0).getString("act_stock_qty").trim(),
                                        j_array_label.getJSONObject(0).getString("control_unit").trim(),
                                        j_array_label.getJSONObject(0).getString("lbl_supplier_id").trim(),
                                        j_array_label.getJSONObject(0).getString("lbl_supplier").trim(),
                                        str_part_no,
                                        j_array_label.getJSONObject(0).getString("lbl_part_name").trim(),
                                        j_array_label.getJSONObject(0).getString("lbl_unit").trim(),
                                        j_array_label.getJSONObject(0).getString("lbl_ng").trim(),
                                        j_array_label.getJSONObject(0).getString("last_location_id").trim().equals("null") ? "" : j_array_label.getJSONObject(0).getString("last_location_id").trim(),
                                        j_array_label.getJSONObject(0).getString("last_location_name").trim().equals("null") ? "" : j_array_label.getJSONObject(0).getString("last_location_name").trim(),
                                        "","",
                                        j_array_label.getJSONObject(0).getString("lbl_order_no").trim()
                                ));
                                // Recalculating after each added label refreshes the total and
                                // refetches the BOM with the new total.
                                Calculate_BOM();
                            }
                            else
                            {
                                showWarning("Invalid Label Status! : " + status_label);
                                return;
                            }
                        }
                    }
                    catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            }.execute();
        }
        catch (JSONException e) {
            showError(e.getMessage());
        }
    }
    /**
     * Totals act_stock_qty over all scanned labels and updates the header; labels of 10 and 2.5
     * give "12.50". Each value must parse as a double, or parseDouble throws. With no labels the
     * screen resets instead of fetching a BOM.
     */
    private void Calculate_BOM() {
        total_qty = 0.0;
        Double qty = 0.0;
        for(String key_scan : map_label_scan.keySet())
        {
            qty = Double.parseDouble(map_label_scan.get(key_scan).getAct_stock_qty());
            total_qty = total_qty + qty;
        }
        // Get_BOM reads this text back as the total, so the format has to stay something
        // Double.parseDouble accepts, with a decimal point whatever the device's language.
        txt_qty.setText(String.format(Locale.US, "%.2f", total_qty));
        txt_part_no.setText(str_part_no);
        txt_label_qty.setText(String.valueOf(map_label_scan.size()));
        if(map_label_scan.size() >0 ) {
            Get_BOM();
        }
        else
        {
            Clear_layout();
        }
    }
    private void Get_BOM() {
        // Cleared before the request so rows from an earlier total never mix with the new ones.
        map_item_rework.clear();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "BOM");
            // The BOM is looked up with the locked part as the product.
            jsonObject.put("product_no",str_part_no);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String value = jsonObject.getString("value");
                        JSONArray j_array_bom = new JSONArray(value);

                        // An empty BOM drops the label just added, since key_label still names it,
                        // and clears the part shown.
                        if (j_array_bom.length() == 0) {
                            txt_part_no.setText("");
                            map_label_scan.remove(key_label);
                            showWarning("BOM not found!");
                            return;
                        } else {
                            for (int i = 0; i < j_array_bom.length(); i++) {

                                Double qty = 0.0;
                                Double sum_qty = 0.0;
                                // Only the OK menu scales quantities. In the NG menu every row
                                // starts at 0.0, so Prepare_Label sends nothing until the user
                                // edits a row quantity above zero.
                                if(str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString())) {
                                    // Reads the total back from the header text written by
                                    // Calculate_BOM.
                                    qty = Double.parseDouble(txt_qty.getText().toString().trim());
                                    // Only the part before the first colon of qty_ratio is used as
                                    // the multiplier. For example, "2:1" with a total of 12.50
                                    // gives 25.0 for that row.
                                    String[] arr_getQty = j_array_bom.getJSONObject(i).getString("qty_ratio").trim().split(":", -1);
                                    Double getQty = Double.parseDouble(arr_getQty[0]);
                                    sum_qty = getQty * qty;
                                    Log.d(getString(R.string.tag),"getQty: "+ getQty);
                                    Log.d(getString(R.string.tag),"sum_qty: "+ sum_qty);
                                }
                                // Rows are keyed by BOM id and numbered from 1 in reply order,
                                // each with str_today as its lot. A repeated id replaces the
                                // earlier row's values but keeps its place in the LinkedHashMap.
                                map_item_rework.put(j_array_bom.getJSONObject(i).getString("id").trim(), new Rework_List(
                                        String.valueOf(i + 1),
                                        j_array_bom.getJSONObject(i).getString("id").trim(),
                                        j_array_bom.getJSONObject(i).getString("parts_no").trim(),
                                        j_array_bom.getJSONObject(i).getString("parts_name").trim(),
                                        str_today,
                                        String.valueOf(sum_qty),
                                        j_array_bom.getJSONObject(i).getString("unit_qty").trim()
                                ));
                            }
                            txt_part_no.setText(str_part_no);
                            Log.d(getString(R.string.tag),"map_item_rework: "+ map_item_rework.size());
                            view_data();

                        }
                    }
                    catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            }.execute();
        }
        catch (JSONException e) {
            showError(e.getMessage());
        }
    }
    /**
     * Copies every BOM row into rework_lists and installs a new adapter, so the list always shows
     * the current map. It then recomputes the header totals as Calculate_BOM does, and leaves the
     * header untouched when no labels are held.
     */
    private void view_data( )
    {
        rework_lists.clear();
        //Load all BOM items
        if(map_item_rework.size() >0 ){
            for (String key : map_item_rework.keySet()) {
                Rework_List work_Detail = map_item_rework.get(key);
                rework_lists.add(new Rework_List(
                        work_Detail.getNo(),
                        work_Detail.getId(),
                        work_Detail.getPart_no(),
                        work_Detail.getParts_name(),
                        work_Detail.getLot_no(),
                        work_Detail.getQty(),
                        work_Detail.getUnit()
                ));
            }
        }
        Log.d(getString(R.string.tag),"rework_lists: "+ rework_lists.size());
        // The activity is passed as the click listener, so row taps come back through Item_Rework.
        reworkAdapter = new Rework_Adapter(rework_lists, this,this);
        view_data.setAdapter(reworkAdapter);
        Log.d(getString(R.string.tag),"set adapter");
        if(map_label_scan.size() >0 ) {
            total_qty = 0.0;
            Double qty = 0.0;
            for (String key : map_label_scan.keySet()) {
                qty = Double.parseDouble(map_label_scan.get(key).getAct_stock_qty());
                total_qty = total_qty + qty;
            }
            txt_qty.setText(String.format(Locale.US, "%.2f", total_qty));
            txt_part_no.setText(str_part_no);
            txt_label_qty.setText(String.valueOf(map_label_scan.size()));
        }

    }
    /**
     * Opens the edit panel for a tapped row and remembers the shown quantity and lot for
     * comparison later. click_row becomes update_id, which Update_Bom_list uses as the
     * map_item_rework key, so it has to be the row's BOM id.
     */
    @Override
    public void Item_Rework(String click_row,String txt_part_no, String txt_parts_name, String txt_qty, String txt_unit,String edit_lot_no) {
        Log.d(getString(R.string.tag),"click_row : "+ click_row);
        bf_change_lot = edit_lot_no;
        bf_change_qty = txt_qty;
        layout_button.setVisibility(View.GONE);
        layout_edit.setVisibility(View.VISIBLE);
        update_id = click_row;
        txtc_part_no.setText(txt_part_no+"\n"+txt_parts_name);
        edtc_qty.setText(txt_qty);
        txtc_unit.setText(txt_unit);
        edtc_lot_no.setText(edit_lot_no);

    }
    /**
     * Writes the edited quantity and lot into the row when the lot text differs or the quantities
     * differ as numbers, then redraws the list and closes the edit. For example, 25.0 edited to
     * "25" counts as unchanged, while "0" or an empty field, taken as "0", counts as a change.
     */
    private void Update_Bom_list() {
        Log.d(getString(R.string.tag),"update_id : "+ update_id);
        String str_qty, str_lot_no;
        str_qty = edtc_qty.getText().toString().trim();
        str_lot_no = edtc_lot_no.getText().toString().trim();
        String actual_qty = "";
        if(str_qty.trim().equals(""))
            actual_qty = "0";
        else
            actual_qty= str_qty.trim();


        Double bf_qty_dble, edit_qty_dble;
        try {
            // Both the original and the edited value must parse, or the edit is dropped with a
            // warning and the list is only redrawn.
            bf_qty_dble = Double.parseDouble(bf_change_qty);
            edit_qty_dble = Double.parseDouble(actual_qty);
        } catch (NumberFormatException ex) {
            showWarning("Quantity is in error");
            Clear_layout_edit();
            return;
        }

        // Together with the next branch, this updates the row whenever the lot or the numeric
        // quantity changed. It also sets edit_qty, so a later label scan asks before rebuilding.
        if( str_lot_no.trim().equals(bf_change_lot) && ( bf_qty_dble > edit_qty_dble || bf_qty_dble < edit_qty_dble))
        {
            edit_qty = true;
            // The row object fetched by update_id is changed in place and put back under the same
            // key, so its list position stays.
            Rework_List workList = map_item_rework.get(update_id);
            workList.setQty(actual_qty);
            workList.setLot_no(str_lot_no);
            map_item_rework.put(update_id, workList);
        }
        else if  ( !str_lot_no.trim().equals(bf_change_lot)  || bf_qty_dble > edit_qty_dble || bf_qty_dble < edit_qty_dble)
        {
            edit_qty = true;
            Rework_List workList = map_item_rework.get(update_id);
            workList.setQty(actual_qty);
            workList.setLot_no(str_lot_no);
            map_item_rework.put(update_id, workList);
        }
        view_data();
        Clear_layout_edit();
    }
    /**
     * Empties the edit panel and the remembered before-edit values. update_id becomes "", so no
     * row is targeted.
     */
    private void Clear_layout_edit()
    {
        update_id = "";

        txtc_part_no.setText("");
        edtc_qty.setText("");
        txtc_unit.setText("");
        edtc_lot_no.setText("");

        bf_change_lot = "";
        bf_change_qty = "";

    }
    /**
     * Sends one entry per BOM row with a quantity above zero. Field names are ok_ or ng_ by menu,
     * and the same quantity is sent as both actual and per-box quantity. If no row qualifies, the
     * button is re-enabled and nothing is sent. A successful reply's value array is kept in
     * j_schedules for the printing and confirm steps.
     */
    private void Prepare_Label() {
        try {
            JSONObject jsonObject = new JSONObject();
            Map<String, String> tmp = new HashMap<>();
            if(str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString())) {
                jsonObject.put("cmd", "LABEL/REWORK/CONFIRM/PREPARE");
            }
            else
            {
                jsonObject.put("cmd", "LABEL/REWORK_NG/CONFIRM/PREPARE");
            }
            JSONArray jsonArray = new JSONArray();
            for (String key : map_item_rework.keySet()) {
                Rework_List workList_prepare = map_item_rework.get(key);
                // Each row quantity must parse as a double; "0.0" rows, as the NG menu produces,
                // are skipped.
                if( Double.parseDouble(workList_prepare.getQty())  > 0) {
                    tmp.put("parts_no", workList_prepare.getPart_no());
                    tmp.put("lot_no", workList_prepare.getLot_no());
                    if(str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString())) {
                        tmp.put("ok_act_qty", workList_prepare.getQty());
                        tmp.put("ok_qty_per_box", workList_prepare.getQty());
                    }
                    else
                    {
                        tmp.put("ng_act_qty", workList_prepare.getQty());
                        tmp.put("ng_qty_per_box", workList_prepare.getQty());
                    }
                    tmp.put("user_id", Settings.getLoginUser().getId());

                    jsonArray.put(new JSONObject(tmp));
                }
            }
            jsonObject.put("value", jsonArray);
            if(jsonArray.length() == 0)
            {
                Unblock_button();
                return ;
            }
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // An explicit error status stops here with the server's message; any other
                        // status is treated as success.
                        if (jsonObject.getString("status").trim().equals("error")){
                            String err_msg = jsonObject.getString("error");
                            showError(err_msg);
                            Unblock_button();
                        }
                        else {
                            String value = jsonObject.getString("value");
                            j_schedules = new JSONArray(value);//=========== Save schedules for printing and confirm ===========
                            // The NG menu asks whether to print. The OK menu always goes through
                            // printing unless skip_print is "1".
                            if (str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK_NG.toString())) {
                                Confirm_Request_Print();//================== Ask whether to print
                            }
                            else {
                                // With skip_print "1", AlertConfirmPrint runs straight away, and
                                // its Yes leads on to Confirm_Label.
                                if(Settings.getMgmtList().get("skip_print").trim().equals("1"))
                                {
                                    AlertConfirmPrint();//=============Skip printing==============
                                }
                                else {
                                    // A printer setting that is empty or the text "null" stops the
                                    // chain with a warning and re-enables the button.
                                    if (Settings.getPrinter().trim().equals("") || Settings.getPrinter().trim().equals(null) || Settings.getPrinter().trim().equals("null")) {//=========== Check printer ready or not ===========
                                        Unblock_button();
                                        showWarning("Please setting printer");
                                    } else {
                                        Print_Label();
                                    }
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        }
        catch (JSONException e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    //========= Confirm Request print =========
    private void Confirm_Request_Print() {
        try {
            SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sDialog.setCancelable(false);
            sDialog.setTitleText("WARNING");
            sDialog.setContentText("Do you want to print label?");
            sDialog.setCancelText("No");
            sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    // ==== Confirm labels without printing =====
                    Confirm_Label();
                }
            });
            sDialog.setConfirmText("Yes");
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    // ====  Printing ==== yes
                    if (Settings.getMgmtList().get("skip_print").trim().equals("1")) {
                        AlertConfirmPrint();//=============Skip printing==============
                    } else {
                        if (Settings.getPrinter().trim().equals("") || Settings.getPrinter().trim().equals(null) || Settings.getPrinter().trim().equals("null")) {//=========== Check printer ready or not ===========
                            Unblock_button();
                            showWarning("Please setting printer");
                        } else {
                        Print_Label();
                        }
                    }
                }
            });
            sDialog.show();
        }
        catch (WindowManager.BadTokenException e) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        }
        catch (Exception e) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        }
    }

    //================================================= Printing =================================================
    private void Print_Label() {
        alert.setMessage("           Printing label....         ");
        alert.show();
        String errorMessage = "";
        String tmp_label = "";

        try {
            for (int i = 0; i < j_schedules.length(); i++) {//=========== Build message for print server ===========
                String payload_label = "";
                String tmp = "";
                payload_label = j_schedules.getJSONObject(i).getString("payload");
                String content_label = j_schedules.getJSONObject(i).getString("content_label");
                tmp = String.format("%s %s-%s%s\n%s", "PST", Settings.getPrinter(), content_label, "", payload_label + "\n");
                tmp_label = tmp_label + tmp;
                Log.e(getString(R.string.tag), "payload tmp: " + tmp);
            }
            Log.e(getString(R.string.tag), "payload tmp_label: " + tmp_label);
            try {
                // lpc_port must parse as an integer for the client to be built.
                errorMessage = "Server connection failed!\nPlease contact leader.";
                AsyncTcpClient asyncTcpClient = new AsyncTcpClient(
                        getApplicationContext(),
                        Settings.getMgmtList().get("lpc_host"),
                        Integer.parseInt(Settings.getMgmtList().get("lpc_port")),
                        tmp_label + "\n\n\n"
                ) {
                    @Override
                    protected void onFinished(String result) {
                        Log.d(getString(R.string.tag), "TCP response: " + result);
                        // Only the exact reply "OK" counts as printed and leads to
                        // AlertConfirmPrint; any other reply stops the chain.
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
                asyncTcpClient.execute();
                // After the send starts, control leaves through this exception to the outer catch,
                // which only logs; the print result arrives later in onFinished.
                throw new JSONException("Server connection failed!\nPlease contact leader.");
                //============================================== end Printing ===============================================================================
            } catch (JSONException e) {
                throw new JSONException(errorMessage);
            }
        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Asks the user to confirm the labels came out. Yes continues to Confirm_Label. No re-enables
     * the button, and pressing confirm again reruns Prepare_Label, which replaces j_schedules.
     */
    private void AlertConfirmPrint() {
        try {
            SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sDialog.setCancelable(false);
            sDialog.setTitleText("WARNING");
            sDialog.setContentText("Click 'No' if nothing printed out?");
            sDialog.setCancelText("No");
            sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Unblock_button();
                }
            });
            sDialog.setConfirmText("Yes");
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Confirm_Label();
                }
            });
            sDialog.show();
        }
        catch (WindowManager.BadTokenException e) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        }
        catch (Exception e) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        }
    }

    /**
     * Sends each schedule's id as label_id, with the command chosen by menu. Success needs status
     * "success" and affected_rows above zero, after which Label_Detail fetches the created labels.
     */
    private void Confirm_Label() {
        try {
            JSONObject jsonObject = new JSONObject();
            if(str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString())) {
                jsonObject.put("cmd", "LABEL/REWORK/CONFIRM/CONFIRM");
            }
            else
            {
                jsonObject.put("cmd", "LABEL/REWORK_NG/CONFIRM/CONFIRM");
            }
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < j_schedules.length(); i++) {
                String return_id = j_schedules.getJSONObject(i).getString("id").trim();
                Map<String, String> tmp = new HashMap<>();
                //Set label id
                tmp.put("label_id", return_id);
                jsonArray.put(new JSONObject(tmp));
            }
            jsonObject.put("value", jsonArray);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " + result);

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status;
                        int affected_rows = 0;

                        status = jsonObject.getString("status");
                        // getInt throws if affected_rows is missing or not numeric, and that lands
                        // in the catch below.
                        affected_rows = jsonObject.getInt("affected_rows");
                        if (status.trim().equals("success") && affected_rows > 0) {
                            // Load label details, then insert them into inbound
                            Label_Detail();
                        }
                        else {
                            String err_msg = jsonObject.getString("error");

                            showError(err_msg);
                            Unblock_button();
                        }
                    }
                    catch (JSONException e) {
                        showError(e.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();
        }
        catch (JSONException e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    /**
     * Requests details for every schedule id, using the same command in both menus, and fills
     * map_label_scan_check before Confirm_Inbound runs. The reply's value is an array of arrays,
     * which is flattened here; an empty outer array stops the chain.
     */
    private void Label_Detail() {
        // Cleared first so records from an earlier attempt are not sent again.
        map_label_scan_check.clear();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "LABEL/REWORK/DETAIL");
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < j_schedules.length(); i++) {
                String return_id = j_schedules.getJSONObject(i).getString("id").trim();
                Map<String, String> tmp = new HashMap<>();
                //Set label id
                tmp.put("id", return_id);
                jsonArray.put(new JSONObject(tmp));
            }
            jsonObject.put("value", jsonArray);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        LabelItem_list labelItem_list;
                        String value = jsonObject.getString("value");
                        JSONArray jArray = new JSONArray(value);
                        Log.d(getString(R.string.tag), "jArray: " + jArray.toString());

                        if (jArray.length() == 0) {
                            Unblock_button();
                            showError("LABEL/REWORK/DETAIL not found!");
                            return;
                        } else {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONArray data = jArray.getJSONArray(i);
                                for (int j = 0; j < data.length(); j++) {
                                    JSONObject obj = data.getJSONObject(j);
                                    // Each record's own id keys map_label_scan_check, so a
                                    // repeated id across inner arrays keeps a single entry.
                                    String id = obj.getString("id");
                                    labelItem_list = new LabelItem_list("",
                                            obj.getString("id"),
                                            obj.getString("lot_no"),
                                            obj.getString("serial_no"),
                                            obj.getString("status"),
                                            obj.getString("issue_qty"),
                                            obj.getString("issue_stock_qty"),
                                            obj.getString("act_stock_qty"),
                                            obj.getString("control_unit"),
                                            obj.getString("lbl_supplier_id"),
                                            obj.getString("lbl_supplier"),
                                            obj.getString("lbl_part_no"),
                                            obj.getString("lbl_part_name"),
                                            obj.getString("lbl_unit"),
                                            obj.getString("lbl_ng"),
                                            obj.getString("last_location_id").trim().equals("null") ? "" : obj.getString("last_location_id").trim(),
                                            obj.getString("last_location_name").trim().equals("null") ? "" : obj.getString("last_location_name").trim(),
                                            "","",
                                            obj.getString("lbl_order_no").trim());
                                    map_label_scan_check.put(id, labelItem_list);
                                    Log.d(getString(R.string.tag), "id: " + id.toString());
                                }
                            }
                            Log.d(getString(R.string.tag), "map_label : " + map_label_scan_check.size());
                            Confirm_Inbound();
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            }.execute();
        }
        catch (JSONException e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    /**
     * Builds one inbound row per record in map_label_scan_check, all placed at the location
     * selected in the spinner, with the command chosen by menu. Supplier fields holding the text
     * "null" become "". Success needs status "success" and affected_rows above zero, after which
     * Outbound_Label handles the scanned source labels.
     */
    private void Confirm_Inbound() {
        try {
            JSONObject jsonObject = new JSONObject();
            Map<String, String> tmp = new HashMap<>();
            LabelItem_list label_list_inbound;
            if(str_menu.trim().equals(ActionType.Menu.INBOUND_REWORK.toString())) {
                jsonObject.put("cmd", "INBOUND/REWORK/DETAIL/CONFIRM");
            }
            else
            {
                jsonObject.put("cmd", "INBOUND/REWORK_NG/DETAIL/CONFIRM");
            }
            JSONArray jsonArray = new JSONArray();
            for (String key_ibd : map_label_scan_check.keySet()) {
                label_list_inbound = map_label_scan_check.get(key_ibd);
                tmp.put("item_id",label_list_inbound.getLbl_part_no());
                tmp.put("item_name", label_list_inbound.getLbl_part_name());

                tmp.put("supplier_id",label_list_inbound.getLbl_supplier_id().trim().equals("null") ? "" : label_list_inbound.getLbl_supplier_id().trim());
                tmp.put("supplier_name",label_list_inbound.getLbl_supplier().trim().equals("null") ? "" : label_list_inbound.getLbl_supplier().trim());

                tmp.put("package_id",label_list_inbound.getLbl_unit());
                tmp.put("package_qty",label_list_inbound.getIssue_qty());
                tmp.put("lot_no",label_list_inbound.getLot_no().trim());
                tmp.put("qty",label_list_inbound.getIssue_stock_qty());
                tmp.put("unit_qty",label_list_inbound.getControl_unit());
                tmp.put("location_id", spinner_location.getSelectedItem().toString().trim());
                // The name is looked up in Settings.getMap_location() by the selected code. A code
                // missing from that map makes getName throw, and the catch below shows the error.
                tmp.put("location_name",Settings.getMap_location().get(spinner_location.getSelectedItem().toString().trim()).getName());
                tmp.put("ref_sch_id","0");
                tmp.put("label_id",label_list_inbound.getLabel_id());
                tmp.put("status","1");
                tmp.put("slip_divide","3");
                tmp.put("create_user_id", Settings.getLoginUser().getId());
                tmp.put("inspection_flg", "0");
                tmp.put("ng", label_list_inbound.getLbl_ng());
                jsonArray.put(new JSONObject(tmp));
            }
            jsonObject.put("value", jsonArray);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject.toString()) {
                @Override
                protected void onFinished(String result, int status_code) {
                    String status;
                    int affected_rows = 0;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.d(getString(R.string.tag), "response" + result);
                        status = jsonObject.getString("status");
                        affected_rows = jsonObject.getInt("affected_rows");
                        if (status.trim().equals("success") && affected_rows > 0) {
                            Outbound_Label();
                        }
                        else {
                            String err_msg = jsonObject.getString("error");

                            showError(err_msg);
                            Unblock_button();
                        }
                    }
                    catch (JSONException e) {
                        showError(e.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();
        }
        catch (Exception e) {
            showError(e.getMessage());
            Unblock_button();
        }
    }

    /**
     * Sends one outbound row per scanned label whose status was "2" when Check_Label read it. Each
     * row takes the label from its last location, uses act_stock_qty as both quantities and
     * carries the current time. Labels with status "3" are not sent. When none qualify, completion
     * is reported without a request; on either path success re-enables the button and clears the
     * screen.
     */
    private void Outbound_Label() {
        Log.d(getString(R.string.tag), "Outbound_Label");
        // A fresh Calendar gives the time of this call rather than of screen creation.
        calendar = (Calendar) Calendar.getInstance().clone();
        String dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : " + dt_to_server);
        try {

            JSONObject jsonObject = new JSONObject();
            Map<String, String> tmp = new HashMap<>();
            LabelItem_list label_list;
            jsonObject.put("cmd", "OUTBOUND/MANUAL/DETAIL/CONFIRM");

            JSONArray jsonArray = new JSONArray();
            // map_label_scan still holds the labels added by Check_Label here, since only
            // Clear_layout and the delete or clear dialogs empty it.
            for (String key : map_label_scan.keySet()) {
                label_list = map_label_scan.get(key);
                String status_out = label_list.getStatus();
                Log.d(getString(R.string.tag), "status" + status_out);
                if (status_out.trim().equals("2"))
                {
                    tmp.put("ref_sch_id","0");
                    tmp.put("order_no", "");
                    tmp.put("label_id", label_list.getLabel_id());
                    tmp.put("item_id", label_list.getLbl_part_no());
                    tmp.put("item_name", label_list.getLbl_part_name());
                    tmp.put("lot_no", label_list.getLot_no());
                    tmp.put("package_id", label_list.getLbl_unit());
                    tmp.put("unit_qty", label_list.getControl_unit());
                    tmp.put("package_qty", label_list.getAct_stock_qty());
                    tmp.put("qty", label_list.getAct_stock_qty());
                    tmp.put("location_id", label_list.getLast_location_id());
                    tmp.put("location_name", label_list.getLast_location_name().trim().equals("null") ? "" : label_list.getLast_location_name());
                    tmp.put("ng", label_list.getLbl_ng());
                    tmp.put("supplier_id",label_list.getLbl_supplier_id().trim().equals("null") ? "" : label_list.getLbl_supplier_id().trim());
                    tmp.put("supplier_name",label_list.getLbl_supplier().trim().equals("null") ? "" : label_list.getLbl_supplier().trim());
                    tmp.put("inspection_flg", "0");
                    tmp.put("status", "2");
                    tmp.put("slip_divide", "4");
                    tmp.put("create_user_id", Settings.getLoginUser().getId());
                    tmp.put("create_dt", dt_to_server);
                    jsonArray.put(new JSONObject(tmp));
                }
            }
            Log.d(getString(R.string.tag), "jsonArray" + jsonArray.length());

            jsonObject.put("value", jsonArray);
            if (jsonArray.length() == 0) {
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("INFORMATION")
                        .setContentText("Operation Completed");
                dialog.show();
                Unblock_button();
                Clear_layout();
            }
            else
            {
                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObject.toString()) {
                    @Override
                    protected void onFinished(String result, int status_code) {
                        Log.d(getString(R.string.tag), "response: " + result);
                        String status;
                        int affected_rows = 0;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            status = jsonObject.getString("status");
                            affected_rows = jsonObject.getInt("affected_rows");

                            // Unlike the earlier steps, status is compared here without trimming.
                            if (status.equals("success") && affected_rows > 0) {
                                Log.d(getString(R.string.tag), "success: " + result);
                                SweetAlertDialog dialog = new SweetAlertDialog(InboundRework_Activity.this, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText("INFORMATION")
                                        .setContentText("Operation Completed");
                                dialog.show();
                                Unblock_button();
                                Clear_layout();
                            }
                            else {
                                Unblock_button();
                                // A failed outbound leaves the scanned labels and rows on screen,
                                // with only the button re-enabled.
                                showWarning("Can't Outbound");
                            }
                        }
                        catch (JSONException e) {
                            Unblock_button();
                            showError(e.getMessage());
                        }
                    }
                }.execute();
            }
        }
        catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }
    /**
     * Hardware keys P1 to P4 act as back, clear and confirm by performing the button clicks, so
     * the same guards apply. Other keys in that range do nothing here, and every key still reaches
     * the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            final KeyMapping key = KeyMapping.fromId(keyCode);

            switch (key) {
                case P1: // return to prev page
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
        return super.onKeyUp(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Hides the soft keyboard for whichever view holds focus; with no focused view it does
     * nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
