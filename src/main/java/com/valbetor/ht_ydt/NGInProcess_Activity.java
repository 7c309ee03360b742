/*
 * Books NG parts out of stock and back into a chosen NG location, driven by a scanner screen.
 * Scanning a product label (four tokens) loads its BOM into map_item_rework and the list. Tapping
 * a row opens layout_edit, where OK writes a new quantity and lot back into that map. A two-token
 * location code picks the spinner entry. Confirm starts a chain where each server reply starts the
 * next call: stock check, FIFO lookup, outbound, label prepare, optional print, label confirm,
 * label detail, inbound. b_confirm and the greyed button keep one chain running at a time; failure
 * paths release them through Unblock_button, and success ends in Clear_layout.
 */
package com.valbetor.ht_ydt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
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
import com.valbetor.ht_ydt.ListData.Location_list;
import com.valbetor.ht_ydt.ListData.OutProdFIFO;
import com.valbetor.ht_ydt.ListData.Rework_List;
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
 * processData overrides the Scanner callback that receives decoded scan text. Item_Rework is the
 * row callback handed to Rework_Adapter, which gets this activity as its listener.
 */
public class NGInProcess_Activity extends Scanner implements View.OnClickListener, ClickItem_Rework {
    /**
     * str_part_no is the product whose BOM is loaded, and location codes are checked against it.
     * bf_change_qty and bf_change_lot hold a row's values from when the edit panel opened.
     * str_order is set by the outbound step and reused on the inbound lines, so both share one
     * order number.
     */
    String str_lot_no, bf_change_qty, bf_change_lot,material_parts_no,str_part_no,str_order,str_today;
    SimpleDateFormat date,date_time_fm;
    Calendar calendar;
    EditText edtc_qty, edtc_lot_no;
    TextView txtc_part_no, txtc_unit,txt_user,txt_device,txt_part_no;
    Spinner spinner_location;
    Button btn_clear, btn_confirm;
    LinearLayout layout_edit;
    ImageButton imb_back;
    AlertProgress alert;
    /**
     * b_confirm is true from Block_button until Unblock_button or Clear_layout runs; while it is
     * set, clear and confirm taps are ignored.
     */
    boolean b_confirm,edit_qty;
    /**
     * Label rows returned by the prepare step; the print, label confirm and label detail steps
     * read "payload", "content_label" or "id" from them by index.
     */
    JSONArray j_schedules;
    Rework_Adapter reworkAdapter;
    /**
     * Keyed by trimmed parts_no. LinkedHashMap keeps BOM order, which view_data and every request
     * builder follow.
     */
    Map<String, Rework_List> map_item_rework;
    List<Rework_List> rework_lists;
    /**
     * Keyed by item_id, lot_no and location_id joined with no separator; Get_FIFO fills it and
     * OutboundProductionFIFO reads it.
     */
    Map<String, OutProdFIFO> map_out_fifo;
    /**
     * Keyed by label id; GET_Label_Detail fills it and Confirm_Inbound turns each entry into one
     * inbound line.
     */
    Map<String, LabelItem_list> map_label_confirm;
    RecyclerView view_data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ng_in_process);

        // processData passes default_view to Utils.hideKeyboardFrom after each scan to close the
        // soft keyboard.
        default_view = findViewById(R.id.txt_label_issue_tmp);
        b_confirm = false; edit_qty = false;

        map_item_rework = new LinkedHashMap<>();
        rework_lists = new ArrayList<>();
        map_out_fifo = new LinkedHashMap<>();
        map_label_confirm = new LinkedHashMap<>();
        alert = new AlertProgress(NGInProcess_Activity.this);
       calendar = Calendar.getInstance();
        date = new SimpleDateFormat("yyyy-MM-dd");
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Computed once at creation. Every BOM row loaded while this screen lives starts with this
        // date as its lot.
        str_today =  date.format(calendar.getTime());



        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : "+ Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : "+ Settings.getDeviceNo());

        txt_part_no = findViewById(R.id.txt_part_no);

        spinner_location = (Spinner) findViewById(R.id.spinner_location);
        // The spinner shows Settings.getList_location_ng() in order. processData selects by
        // indexOf in that same list, so the positions line up; Confirm_Inbound then looks the
        // selected text up in Settings.getMap_location().
        ArrayAdapter<String> spinnerArrayAdapterLocation = new ArrayAdapter<>(
                getApplicationContext(), R.layout.spinner_list, Settings.getList_location_ng());
        spinnerArrayAdapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_location.setAdapter(spinnerArrayAdapterLocation);

        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_clear = (Button) findViewById(R.id.btn_clear);
        imb_back = (ImageButton) findViewById(R.id.imb_back);

        view_data = findViewById(R.id.view_data);
        view_data.setHasFixedSize(true);
        view_data.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        view_data.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        view_data.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        view_data.setItemAnimator(new DefaultItemAnimator());

        layout_edit = (LinearLayout) findViewById(R.id.layout_edit);
        txtc_part_no = (TextView) findViewById(R.id.txtc_part_no);
        txtc_unit = (TextView) findViewById(R.id.txtc_unit);

        edtc_qty = (EditText) findViewById(R.id.edtc_qty);

        edtc_lot_no = (EditText) findViewById(R.id.edtc_lot_no);
        // TYPE_NULL keeps the soft keyboard closed; the lot is chosen only through the date
        // picker.
        edtc_lot_no.setInputType(InputType.TYPE_NULL);

        // A tap opens a date picker set to today, and the chosen date becomes the lot text.
        edtc_lot_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(NGInProcess_Activity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // month is zero-based, so one is added. "%2s" pads on the left with a
                        // space, which is then turned into '0': month 2 gives "03" and day 7 gives
                        // "07", matching the yyyy-MM-dd form of str_today.
                        str_lot_no = year + "-" + String.format("%2s", (month + 1)).replace(' ', '0') + "-" + String.format("%2s", dayOfMonth).replace(' ', '0');
                        edtc_lot_no.setText(str_lot_no);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // btn_ok and btn_cancel belong to the edit panel; the other ids are the screen's main
        // buttons.
        switch (v.getId()){
            case R.id.btn_ok:
                hideKeyboard(this);
                layout_edit.setVisibility(View.GONE);
                // OK closes the panel, then Update_Bom_list saves the values into the row;
                // Update_Bom_list clears the panel itself.
                Update_Bom_list();

                break;
            case R.id.imb_back:
                   finish();
                break;
            case R.id.btn_cancel:
                hideKeyboard(this);
                layout_edit.setVisibility(View.GONE);
                // Cancel drops the panel's values; map_item_rework is untouched, so the row keeps
                // its earlier quantity and lot.
                Clear_layout_edit();
                break;
            case R.id.btn_clear:
                // Clear waits for a running confirm chain, whose later steps read what it empties.
                if(! b_confirm){
                    Clear_layout();
                }
                break;
            case R.id.btn_confirm:
                // Block_button runs before the first request, so a second tap, or the P4 key while
                // the chain waits on the network, is ignored.
                if(! b_confirm){
                    Block_button();
                    Check_Stock();
                }
                break;
        }

    }

    /**
     * Empties only the edit panel and the remembered row; map_item_rework is not changed.
     */
    private void Clear_layout_edit() {
        material_parts_no = "";
        txtc_part_no.setText("");
        edtc_qty.setText("");
        txtc_unit.setText("");
        edtc_lot_no.setText("");
        bf_change_lot = "";
        bf_change_qty = "";
    }

    /**
     * Returns the screen to its state before any scan: drops BOM rows, label details and
     * schedules, selects the first location and redraws an empty list. It also clears b_confirm,
     * so it doubles as a release of the confirm guard.
     */
    private void Clear_layout() {
        edit_qty = false;
        b_confirm = false;
        j_schedules = null;
        map_label_confirm.clear();
        rework_lists.clear();
        map_item_rework.clear();
        txt_part_no.setText("");
        txt_part_no.setText("");
        spinner_location.setSelection(0);
        Clear_layout_edit();
        view_data();
    }

    /**
     * Flag and button look are changed together so the grey button always means a confirm chain is
     * running.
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
    public void processData(String param,DecodeResult.Result result,String outPut) {

        // A blank or whitespace-only scan is ignored.
        if (param.trim().equals("")) {
            return;
        }
        try {

            Log.d(getString(R.string.tag), "data read:" + param);
            // Limit -1 keeps trailing empty tokens, so a location code that ends in the delimiter
            // still splits into two tokens, the second empty.
            String[] data = param.split(getString(R.string.DELIMITER_SCAN_TOKEN),-1);

            Log.d(getString(R.string.tag), Arrays.deepToString(data));

            // Two tokens are a location code (location id, then a comma list of parts allowed
            // there). Four tokens are a product label whose first token is the product number. Any
            // other count is rejected.
            if (data.length == 2) {
                // A location can be chosen only after a product is loaded, because the part list
                // check needs str_part_no.
                if(txt_part_no.getText().toString().trim().equals("")){
                    showWarning("Please scan label!");
                    return;
                }else {

                    String str_location = data[0].trim();
                    String str_part_items = data[1].trim();

                    String[] str_part_list = str_part_items.split(",",-1);
                    Boolean b_status = false;

                    if(Settings.getMap_location().containsKey(str_location)){

                        // An empty part list means the location takes any product, so it is
                        // selected with no check.
                        if(str_part_items.trim().equals("")){

                            spinner_location.setSelection(Settings.getList_location_ng().indexOf(str_location));

                        }else {

                            // Entries are compared as split, without trimming, so the list must
                            // have no spaces after commas. For product "B", "A,B" matches but "A,
                            // B" does not. The first match selects the location and ends the loop.
                            for (int i = 0; i < str_part_list.length ; i++) {
                                if(str_part_no.trim().equals(str_part_list[i])){
                                    b_status = true;
                                    spinner_location.setSelection(Settings.getList_location_ng().indexOf(str_location));
                                    break;
                                }else {
                                    b_status = false;
                                }
                            }
                           if(! b_status){
                               showWarning("Location not match!");
                               // The early returns also skip the keyboard hiding at the end of the
                               // method.
                               return;
                           }

                        }

                    }else {
                        showWarning("Location not found!");
                    }
                }

            } else if(data.length==4){

                String str_parts_no = data[0].trim();

                // Get_BOM replaces str_part_no only when the server returns parts for this
                // product.
                Get_BOM(str_parts_no);

            }else {
                showWarning("Invalid QR code!");
            }
            Utils.hideKeyboardFrom(getApplicationContext(),default_view);
        } catch (Exception e) {
            // Any failure while handling a scan is only logged; the screen stays as it was.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    private void Get_BOM(String str_parts_no) {
        // The map is cleared before the request, so the previous product's rows are gone from it
        // even if the lookup fails.
        map_item_rework.clear();
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("cmd", "BOM");
            jsonRequest.put("product_no", str_parts_no);
            // Posts {"cmd":"BOM","product_no":...} to the web_api base plus "/ht_api.php". The
            // reply's "value" is itself JSON array text and is parsed a second time.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonRequest.toString()) {

                protected void onFinished(String result, int tag) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jResult = new JSONObject(result);
                        String arrayList = jResult.getString("value");
                        JSONArray jArray = new JSONArray(arrayList);
                        // An empty BOM also clears the loaded product, so location scans are
                        // refused until a product loads.
                        if (jArray.length() == 0) {
                            txt_part_no.setText("");
                            str_part_no = "";
                            showWarning("BOM not found!");
                        } else {
                            for (int i = 0; i < jArray.length(); i++) {
                                // Each part starts with row number i+1, lot str_today and quantity
                                // "0.00"; request builders skip rows left at zero. A repeated
                                // parts_no replaces the earlier entry but keeps its place in the
                                // order.
                                map_item_rework.put(jArray.getJSONObject(i).getString("parts_no").trim(),
                                        new Rework_List(String.valueOf(i+1), jArray.getJSONObject(i).getString("id").trim(),
                                                jArray.getJSONObject(i).getString("parts_no").trim(),
                                                jArray.getJSONObject(i).getString("parts_name").trim(),
                                                str_today, "0.00",
                                                jArray.getJSONObject(i).getString("unit_qty").trim()));

                            }
                            str_part_no = str_parts_no;
                            txt_part_no.setText(str_part_no);

                            Log.d(getString(R.string.tag), "map_item_rework: " +map_item_rework.size());
                            view_data();
                        }
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    private void view_data() {
        // Rebuilds the display list from the map each time, using new Rework_List objects so the
        // adapter never holds the map's own rows. A new adapter is set instead of notifying the
        // old one.
        rework_lists.clear();
        if(map_item_rework.size()>0){
            for (String part_no : map_item_rework.keySet()) {
                Rework_List list =  map_item_rework.get(part_no);
                rework_lists.add(new Rework_List(list.getNo(),list.getId(),list.getPart_no(),list.getParts_name(),list.getLot_no(),list.getQty(),list.getUnit()));
            }
        }

        Log.d(getString(R.string.tag), "rework_lists: " +rework_lists.size());
        reworkAdapter = new Rework_Adapter(rework_lists,this,this);
        view_data.setAdapter(reworkAdapter);
        Log.d(getString(R.string.tag), "set adapter");

    }



    /**
     * Remembers which part is being edited and its current values, then opens the panel filled
     * with them.
     */
    @Override
    public void  Item_Rework(String no,String parts_no, String parts_name, String qty, String unit,
                             String lot_no){

        Log.d(getString(R.string.tag), "click part : "+parts_no);
        material_parts_no = parts_no;
        // These before-values let Update_Bom_list leave a row alone when it was opened but not
        // changed.
        bf_change_lot = lot_no;
        bf_change_qty = qty;
        layout_edit.setVisibility(View.VISIBLE);
        txtc_part_no.setText(parts_no+"\n"+parts_name);
        edtc_qty.setText(qty);
        txtc_unit.setText(unit);
        edtc_lot_no.setText(lot_no);
    }

    private void Update_Bom_list() {
        Log.d(getString(R.string.tag), "update parts : "+material_parts_no);

        String str_qty = edtc_qty.getText().toString().trim();
        String str_lot = edtc_lot_no.getText().toString().trim();

        // A blank quantity counts as zero, which takes the part out of all later requests.
        str_qty = str_qty.trim().equals("")? "0" : str_qty.trim();

        Double d_qty_tmp, d_qty;
        try {
            // If either quantity fails to parse, the edit is dropped with a warning and the row
            // keeps its old values.
            d_qty_tmp = Double.parseDouble(bf_change_qty);
            d_qty = Double.parseDouble(str_qty) ;
        } catch (NumberFormatException ex) {
            showWarning("Quantity is in error");
            Clear_layout_edit();
            return;
        }

        // Together, the two comparisons mean the quantities differ as numbers, so "5" against
        // "5.00" is no change. A changed lot alone is enough to save the row.
        if(!str_lot.trim().equals(bf_change_lot)||d_qty_tmp > d_qty||d_qty_tmp < d_qty){
            edit_qty = true;

            Rework_List list = map_item_rework.get(material_parts_no);
            // Stored with two decimals and a decimal point, e.g. 3.456 becomes "3.46".
            list.setQty(String.format(Locale.US, "%.2f", d_qty));
            list.setLot_no(str_lot);
            map_item_rework.put(material_parts_no,list);

        }

        // The list is redrawn whether or not anything changed, so it always matches the map.
        view_data();
        Clear_layout_edit();
    }

    /**
     * First step of the confirm chain. It sends one {item_id, section} pair for each part with a
     * positive quantity; section is the logged-in user's department.
     */
    private void Check_Stock() {
        try {
            JSONObject jsonObjX = new JSONObject();
            // One map is reused for every row. new JSONObject(Map) copies the entries present at
            // that moment, so later puts do not change rows already added.
            Map<String, String> parms = new HashMap<String, String>();
            jsonObjX.put("cmd", "QUERY/STOCK/CHECK");

            JSONArray jArrayX = new JSONArray();

            for (String part_no : map_item_rework.keySet()) {
                Rework_List list =  map_item_rework.get(part_no);
                Double d_qty = Double.parseDouble(list.getQty());
                if(d_qty > 0){
                    parms.put("item_id",list.getPart_no());
                    parms.put("section",Settings.getLoginUser().getDepartment());

                    jArrayX.put(new JSONObject(parms));
                }

            }

            jsonObjX.put("value", jArrayX);
            // With no part above zero there is nothing to book, so the button is released with no
            // message.
            if (jArrayX.length() == 0) {
                Unblock_button();
            }else {
                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObjX.toString()) {

                    protected void onFinished(String result, int tag) {
                        Log.d(getString(R.string.tag), "response: " + result);
                        try {
                            JSONObject jobj = new JSONObject(result);
                            String value = jobj.getString("value");
                            JSONArray jArray = new JSONArray(value);
                            Log.d(getString(R.string.tag), "jArray: "+jArray.toString());

                            // The reply holds groups of {item_id, sum_qty}. Each stock figure is
                            // compared with the planned quantity for that part in map_item_rework.
                            int count_short = 0;
                            String str_part_no = "";
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONArray object = jArray.getJSONArray(i);
                                for (int j = 0; j < object.length(); j++) {
                                    JSONObject c = object.getJSONObject(j);
                                    Double d_qty_stock = c.getDouble("sum_qty");
                                    String part_no = c.getString("item_id").trim();

                                    Double d_qty_use = Double.parseDouble(map_item_rework.get(part_no).getQty());
                                    if(d_qty_stock < d_qty_use) {
                                        count_short++;
                                        // Short parts are put in front, so "A" then "B" gives "B ,
                                        // A , ".
                                        str_part_no = part_no + " , "+ str_part_no;
                                    }
                                }
                            }
                            Log.d(getString(R.string.tag), "count: " + count_short);
                            // Any shortage stops the chain before anything is booked out;
                            // otherwise the FIFO lookup runs.
                            if (count_short > 0) {
                                Unblock_button();
                                new SweetAlertDialog(NGInProcess_Activity.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("There is not enough stock.")
                                        .setContentText(str_part_no)
                                        .show();

                            } else {
                                Get_FIFO();
                            }

                        } catch (JSONException e) {
                            Unblock_button();
                            showError(e.getMessage());
                        }
                    }
                }.execute();
            }

        } catch (JSONException e1) {
            Unblock_button();
            showError(e1.getMessage());
        }
    }

    /**
     * Asks which lots and locations each part's quantity should come from. The map is cleared
     * first so rows from an earlier attempt are not booked out again.
     */
    private void Get_FIFO() {
        map_out_fifo.clear();
        try {
            JSONObject jsonObjX = new JSONObject();
            Map<String, String> parms = new HashMap<String, String>();
            jsonObjX.put("cmd", "QUERY/STOCK/FIFO/OUTBOUND");

            JSONArray jArrayX = new JSONArray();

            for (String part_no : map_item_rework.keySet()) {
                Rework_List list =  map_item_rework.get(part_no);
                Double d_qty = Double.parseDouble(list.getQty());
                if(d_qty > 0){
                    parms.put("parts_no",list.getPart_no());
                    // qty is the stored two-decimal string such as "3.00"; unit_qty is the part's
                    // unit from the BOM.
                    parms.put("qty",list.getQty());
                    parms.put("unit_qty",list.getUnit());
                    parms.put("section",Settings.getLoginUser().getDepartment());

                    jArrayX.put(new JSONObject(parms));
                }

            }
            jsonObjX.put("value", jArrayX);
            if (jArrayX.length() == 0) {
                Unblock_button();
            }else {
                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObjX.toString()) {

                    protected void onFinished(String result, int tag) {
                        Log.d(getString(R.string.tag), "response: " + result);
                        try {
                            JSONObject jobj = new JSONObject(result);
                            String val = jobj.getString("value");

                            // getString gives a JSON null as the text "null". That, or an empty
                            // value, closes the activity through finish().
                            if(val != null && !val.trim().equals("null") && !val.isEmpty()) {

                                JSONArray jArray = new JSONArray(val);
                                Log.d(getString(R.string.tag), "jArray: " + jArray.toString());


                                if (jArray.length() == 0) {
                                    Unblock_button();
                                    showWarning("Stock not found!");

                                } else {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONArray object = jArray.getJSONArray(i);
                                        for (int j = 0; j < object.length(); j++) {
                                            JSONObject c = object.getJSONObject(j);
                                            String part_no = c.getString("item_id").trim();
                                            String lot_no = c.getString("lot_no").trim();
                                            String location_id = c.getString("location_id").trim();
                                            String qty_stock = c.getString("qty").trim();
                                            // The same part, lot and location in a second row
                                            // replaces the first row.
                                            String str_key = part_no + lot_no + location_id;
                                            map_out_fifo.put(str_key,
                                                    new OutProdFIFO(part_no, lot_no, location_id,
                                                            qty_stock));
                                        }
                                    }

                                    // The outbound request is sent only after all groups are
                                    // stored.
                                    OutboundProductionFIFO();
                                    Log.d(getString(R.string.tag), "map_out_fifo: " + map_out_fifo.size());

                                }
                            }else {
                                finish();
                            }


                        } catch (JSONException e) {
                            Unblock_button();
                            showError(e.getMessage());
                        }
                    }
                }.execute();
            }

        } catch (JSONException e1) {
            Unblock_button();
            showError(e1.getMessage());
        }
    }

    /**
     * Books every FIFO row out of stock under one new order number.
     */
    private void OutboundProductionFIFO() {
        calendar = Calendar.getInstance();
        calendar = (Calendar) calendar.clone();
        // The timestamp is formatted once. It goes into the order number and into create_dt on
        // every row, and str_order keeps it for the inbound lines.
        String dt_to_server =date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : "+dt_to_server);

        str_order = "NG-IP "+ dt_to_server;

        try {
            JSONObject jsonObjX = new JSONObject();
            Map<String, String> parms = new HashMap<String, String>();
            jsonObjX.put("cmd", "OUTBOUND/PRODUCTION/MANUAL/FIFO/CONFIRM");

            JSONArray jArrayX = new JSONArray();

            for (String part_lot_no : map_out_fifo.keySet()) {
                OutProdFIFO fifo = map_out_fifo.get(part_lot_no);

                parms.put("order_no",str_order);
                parms.put("item_id",fifo.getItem_id());
                // Name and unit come from the BOM row for the FIFO item. qty and package_qty are
                // both the FIFO row's quantity, and location_id is the row's own location.
                parms.put("item_name",map_item_rework.get(fifo.getItem_id()).getParts_name());
                parms.put("lot_no",fifo.getLot_no());
                parms.put("package_id",map_item_rework.get(fifo.getItem_id()).getUnit());
                parms.put("unit_qty",map_item_rework.get(fifo.getItem_id()).getUnit());
                parms.put("package_qty",fifo.getQty());
                parms.put("qty",fifo.getQty());
                parms.put("location_id",fifo.getLocation_id());
                parms.put("inspection_flg","0");
                parms.put("status","2");
                parms.put("slip_divide","4");
                parms.put("create_user_id", Settings.getLoginUser().getId());
                parms.put("create_dt", dt_to_server);


                jArrayX.put(new JSONObject(parms));

            }
            jsonObjX.put("value", jArrayX);
            if (jArrayX.length() == 0) {
                Unblock_button();
                showWarning("Stock not found!");
            }else {
                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObjX.toString()) {

                    protected void onFinished(String result, int tag) {
                        Log.d(getString(R.string.tag), "response: " + result);
                        try {
                            JSONObject jResult = new JSONObject(result);
                            String status = jResult.getString("status");
                            int affected_rows = jResult.getInt("affected_rows");
                            // Success needs status "success" and at least one affected row;
                            // anything else shows "Can't Outbound" and releases the button.
                            if(status.equals("success")&&affected_rows>0){
                                Log.d(getString(R.string.tag), "success: "+result);

                                Prepare_Label();

                            }else {
                                Unblock_button();
                                showWarning("Can't Outbound");

                            }
                        } catch (JSONException e) {
                            Unblock_button();
                            showError(e.getMessage());
                        }
                    }
                }.execute();
            }

        } catch (Exception e1) {
            Unblock_button();
            showError(e1.getMessage());
        }
    }

    /**
     * Asks the server to prepare NG labels: one row per part with a positive quantity, carrying
     * its lot and its quantity as both the actual and the per-box amount.
     */
    private void Prepare_Label() {
        try {
            JSONObject jsonObjX = new JSONObject();
            Map<String, String> parms = new HashMap<String, String>();
            jsonObjX.put("cmd", "LABEL/NG_IN_PROCESS/CONFIRM/PREPARE");

            JSONArray jArrayX = new JSONArray();

            for (String part_no : map_item_rework.keySet()) {
                 Rework_List list =  map_item_rework.get(part_no);
                 Double d_qty = Double.parseDouble(list.getQty());
                 if(d_qty > 0){
                     parms.put("parts_no",list.getPart_no());
                     parms.put("lot_no",list.getLot_no());
                     parms.put("ng_act_qty",list.getQty());
                     parms.put("ng_qty_per_box",list.getQty());
                     parms.put("user_id",Settings.getLoginUser().getId());


                     jArrayX.put(new JSONObject(parms));
                 }

            }

            jsonObjX.put("value", jArrayX);
            if (jArrayX.length() == 0) {
                Unblock_button();

            }else {
                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObjX.toString()) {

                    protected void onFinished(String result, int tag) {
                        Log.d(getString(R.string.tag), "response: " + result);
                        try {
                            JSONObject jResult = new JSONObject(result);
                            String status = jResult.getString("status").trim();

                            // Only the status "error" counts as failure, with its text taken from
                            // "error". Any other status parses "value" as the label schedule list.
                            if(status.equals("error")){
                                String err_msg = jResult.getString("error");
                                showError(err_msg);
                                Unblock_button();
                                return;
                            }else {
                                String obj_json =  jResult.getString("value");
                                // Stored for Print_Label, Confirm_Label and GET_Label_Detail,
                                // which all run after this.
                                j_schedules = new JSONArray(obj_json);
                                Confirm_Request_Print();
                            }
                        } catch (JSONException e) {
                            Unblock_button();
                            showError(e.getMessage());
                        }
                    }
                }.execute();
            }

        } catch (JSONException e1) {
            Unblock_button();
            showError(e1.getMessage());

        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must be chosen. "No" skips
     * printing and confirms the labels at once. "Yes" prints unless skip_print is "1", which goes
     * straight to asking whether labels came out.
     */
    private void Confirm_Request_Print() {
        try {
            SweetAlertDialog alert = new SweetAlertDialog(NGInProcess_Activity.this, SweetAlertDialog.WARNING_TYPE);
            alert.setCancelable(false);
            alert.setTitleText("WARNING");
            alert.setContentText("Do you want to print label?");
            alert.setCancelText("No");
            alert.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Confirm_Label();
                }
            });
            alert.setConfirmText("Yes");
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    if ( Settings.getMgmtList().get("skip_print").trim().equals("1")) {
                        AlertConfirmPrint();
                    } else if (Settings.getPrinter().trim().equals("")||
                            Settings.getPrinter().trim().equals(null)||Settings.getPrinter().trim().equals("null")) {
                        Unblock_button();
                        showWarning("Please setting printer");
                    } else {
                        Print_Label();
                    }
                }
            });

            alert.show();

        }  catch (WindowManager.BadTokenException e1) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        } catch (Exception e) {
            Unblock_button();
            showWarning( "Please check the label status on Pegasus!");
        }
    }

    /**
     * Builds one text block for all schedule rows and sends it to the print server over TCP, with
     * a progress dialog shown meanwhile.
     */
    private void Print_Label() {
        alert.setMessage("           Printing label....         ");
        alert.show();

        String str_print_template = Settings.getPrinter();

        String tmp_label ="";

        try {


            for (int i = 0; i < j_schedules.length(); i++) {

                String payload = j_schedules.getJSONObject(i).getString("payload");
                String content_label = j_schedules.getJSONObject(i).getString("content_label");

                String str_content_label = "";

                String label_format_pst  = "PST";

                // Each label is a header "PST <printer>-<content_label>" followed by its payload.
                // For printer "T1", content_label "C" and payload "X", the block gets "PST
                // T1-C\nX\n".
                String str_last =String.format("%s %s-%s%s\n%s", label_format_pst, str_print_template, content_label, str_content_label, payload+"\n");
                tmp_label += str_last;
                Log.e(getString(R.string.tag), "payload tmp: " + str_last);
            }

            Log.e(getString(R.string.tag), "payload tmp_label: " + tmp_label);

            try {


                // Host and port come from the management list; three newlines are added after the
                // whole block.
                new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("lpc_host"),
                        Integer.parseInt(Settings.getMgmtList().get("lpc_port")),  tmp_label+ "\n\n\n") {
                    protected void onFinished(String result) {
                        Log.d(getString(R.string.tag), "TCP response: " + result);
                        // Only a reply of exactly "OK" counts as printed. Any other reply hides
                        // the progress dialog, releases the button and reports the error.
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

            } catch (JSONException e1) {
                Log.e(getString(R.string.tag), "ERROR: " + e1.getMessage());
            }
        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Asks whether the labels came out. "Yes" goes on to Confirm_Label; "No" only releases the
     * button and leaves the screen's data in place.
     */
    private void AlertConfirmPrint() {
        try {
            SweetAlertDialog alert = new SweetAlertDialog(NGInProcess_Activity.this, SweetAlertDialog.WARNING_TYPE);
            alert.setCancelable(false);
            alert.setTitleText("WARNING");
            alert.setContentText("Click 'No' if nothing printed out?");
            alert.setCancelText("No");
            alert.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Unblock_button();

                }
            });
            alert.setConfirmText("Yes");
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();

                    Confirm_Label();
                }
            });

            alert.show();

        }  catch (WindowManager.BadTokenException e1) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        } catch (Exception e) {
            Unblock_button();
            showWarning( "Please check the label status on Pegasus!");
        }
    }

    /**
     * Confirms every schedule row by its id as label_id. Success needs status "success" and at
     * least one affected row, and then the label details are read.
     */
    private void Confirm_Label() {

        try {
            JSONObject jsonObjX = new JSONObject();
            jsonObjX.put("cmd","LABEL/MANUAL/CONFIRM/CONFIRM");

            JSONArray jArrayX = new JSONArray();
            // No quantity filter is applied here; every entry in j_schedules is sent.
            for (int i = 0; i < j_schedules.length(); i++) {
                String id_sch = j_schedules.getJSONObject(i).getString("id").trim();
                Map<String, String> parms = new HashMap<String, String>();
                parms.put("label_id", id_sch);
                JSONObject jsonObjQ = new JSONObject(parms);
                jArrayX.put(jsonObjQ);
            }

            jsonObjX.put("value", jArrayX);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObjX.toString()) {

                protected void onFinished(String result, int tag) {
                    Log.d(getString(R.string.tag), "response: "+result);
                    try {
                        JSONObject jResult = new JSONObject(result);
                        String status = jResult.getString("status");
                        int affected_rows = jResult.getInt("affected_rows");

                        if (status.trim().equals("success") && affected_rows > 0) {

                            GET_Label_Detail();

                        } else {
                            String err_msg = jResult.getString("error");
                            showError(err_msg);
                            Unblock_button();
                        }
                    } catch (JSONException e) {
                    showError(e.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();
        } catch (JSONException e2) {
            Unblock_button();
            showError(e2.getMessage());
        }
    }

    /**
     * Reads each label back by its id to get the values the inbound lines need. The map is cleared
     * first.
     */
    private void GET_Label_Detail() {

        map_label_confirm.clear();
        try {
            JSONObject jsonObjX = new JSONObject();
            jsonObjX.put("cmd", "LABEL/REWORK/DETAIL");

            JSONArray jArrayX = new JSONArray();
            for (int i = 0; i < j_schedules.length(); i++) {
                String id_sch = j_schedules.getJSONObject(i).getString("id").trim();
                Map<String, String> parms = new HashMap<String, String>();
                parms.put("id", id_sch);
                JSONObject jsonObjQ = new JSONObject(parms);
                jArrayX.put(jsonObjQ);
            }

            jsonObjX.put("value", jArrayX);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObjX.toString()) {

                protected void onFinished(String result, int tag) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject jobj = new JSONObject(result);

                        String value = jobj.getString("value");
                        JSONArray jArray = new JSONArray(value);
                        Log.d(getString(R.string.tag), "jArray: "+jArray.toString());
                        if (jArray.length() == 0) {
                            Unblock_button();
                            showError("LABEL/REWORK/DETAIL not found!");
                        }else {
                            for (int i = 0; i < jArray.length() ; i++) {
                                JSONArray object = jArray.getJSONArray(i);
                                for (int j = 0; j < object.length(); j++) {

                                    JSONObject c = object.getJSONObject(j);
                                    String str_id = c.getString("id");

                                    // The text "null" in the last location id or name is turned
                                    // into an empty string. The other fields are stored as the
                                    // server gave them.
                                    map_label_confirm.put(str_id,
                                            new LabelItem_list("", str_id,
                                                    c.getString("lot_no"),
                                                    c.getString("serial_no"),
                                                    c.getString("status"),
                                                    c.getString("issue_qty"),
                                                    c.getString("issue_stock_qty"),
                                                    c.getString("act_stock_qty"),
                                                    c.getString("control_unit"),
                                                    c.getString("lbl_supplier_id"),
                                                    c.getString("lbl_supplier"),
                                                    c.getString("lbl_part_no"),
                                                    c.getString("lbl_part_name"),
                                                    c.getString("lbl_unit"),
                                                    c.getString("lbl_ng"), c.getString("last_location_id").trim().equals("null")? "":
                                                    c.getString("last_location_id").trim(),
                                                    c.getString("last_location_name").trim().equals("null")? "":
                                                            c.getString("last_location_name").trim(),
                                                    "","",
                                                    c.getString("lbl_order_no").trim()));

                                    Log.d(getString(R.string.tag), "id: " + str_id);
                                }
                            }
                            Log.d(getString(R.string.tag), "map_label : " + map_label_confirm.size());
                            // Inbound starts only after all details are stored.
                            Confirm_Inbound();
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
     * Sends one inbound line per label into the spinner's location, under the order number created
     * by the outbound step.
     */
    private void Confirm_Inbound() {

        try {
            JSONObject jsonObjX = new JSONObject();
            HashMap<String, String> parms = new HashMap<String, String>();
            jsonObjX.put("cmd","INBOUND/MANUAL/DETAIL/CONFIRM");

            JSONArray jArrayX = new JSONArray();

            for (String label_id : map_label_confirm.keySet()) {

                LabelItem_list list = map_label_confirm.get(label_id);
                parms.put("order_no",str_order);
                parms.put("item_id",list.getLbl_part_no());//"LABEL/REWORK/DETAIL" -> "lbl_part_no"
               parms.put("item_name",list.getLbl_part_name());//"LABEL/REWORK/DETAIL" -> "lbl_part_name
               // Supplier id and name given as the text "null" are sent as empty strings.
               parms.put("supplier_id",list.getLbl_supplier_id().trim().equals("null")? "":
                       list.getLbl_supplier_id().trim());//"LABEL/REWORK/DETAIL" -> "lbl_supplier_id
               parms.put("supplier_name",list.getLbl_supplier().trim().equals("null")? "":
                       list.getLbl_supplier().trim());//"LABEL/REWORK/DETAIL" -> "lbl_supplier"
               parms.put("package_id",list.getLbl_unit());//"LABEL/REWORK/DETAIL" -> "lbl_unit"
               parms.put("package_qty",list.getIssue_qty());//"LABEL/REWORK/DETAIL" -> "issue_qty"
               parms.put("lot_no",list.getLot_no().trim());//"LABEL/REWORK/DETAIL" -> "lot_no"
               parms.put("qty",list.getIssue_stock_qty());//"LABEL/REWORK/DETAIL" -> "issue_stock_qty"
               parms.put("unit_qty",list.getControl_unit());//"LABEL/REWORK/DETAIL" -> "control_unit"
               // The location id is the selected spinner text. Its name comes from
               // Settings.getMap_location(), so the selected entry must exist in that map as well
               // as in the NG list.
               parms.put("location_id",spinner_location.getSelectedItem().toString().trim());
               parms.put("location_name",Settings.getMap_location().get(spinner_location.getSelectedItem().toString().trim()).getName());
               parms.put("ref_sch_id","0");
                parms.put("label_id",list.getLabel_id());//"LABEL/REWORK/DETAIL" -> "id"
                parms.put("status","1");
                parms.put("slip_divide","3");
                parms.put("create_user_id", Settings.getLoginUser().getId());
                parms.put("inspection_flg", "0");
                parms.put("ng", list.getLbl_ng());//"LABEL/REWORK/DETAIL" -> "lbl_ng"

                jArrayX.put(new JSONObject(parms));
            }

            jsonObjX.put("value", jArrayX);

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jsonObjX.toString()) {

                protected void onFinished(String result, int tag) {

                    try {
                        JSONObject jResult = new JSONObject(result);
                        Log.d(getString(R.string.tag), "response"+result);

                        String status = jResult.getString("status");
                        int affected_rows = jResult.getInt("affected_rows");
                        // On success a dialog is shown and Clear_layout empties the screen for the
                        // next product. On failure all data stays and only the button is released.
                        if(status.trim().equals("success")&&affected_rows>0){
                            Log.d(getString(R.string.tag), "success: "+result);
                            new SweetAlertDialog(NGInProcess_Activity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("INFORMATION")
                                    .setContentText("Operation Completed")
                                    .show();

                            Unblock_button();
                            Clear_layout();

                        }else {
                        String err_msg = jResult.getString("error");
                            showError(err_msg);
                            Unblock_button();
                    }
                    } catch (JSONException e) {
                        showError(e.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();

        } catch (Exception e) {
       showError(e.getMessage());
            Unblock_button();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key codes outside the P1 to P4 range skip the mapping; P1 is back, P3 is clear, P4 is
        // confirm, and P2 does nothing.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    // performClick routes the hardware key through the same click handling as a
                    // tap, so the b_confirm checks apply to keys too.
                    imb_back.performClick();
                    break;
                case P3:

                    btn_clear.performClick();

                    break;
                case P2:

                    break;
                case P4:

                    btn_confirm.performClick();

                    break;
            }
        }
        // super.onKeyUp runs for every key, mapped or not.
        return super.onKeyUp(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Hides the soft keyboard only when a view has focus, using that view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
