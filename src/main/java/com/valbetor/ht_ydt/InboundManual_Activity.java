/*
 * Runs a handheld screen that receives goods into stock in one of two ways. In the first, scanned
 * labels are checked with the web API and gathered in map_label, and Confirm sends all of them
 * with an OK or NG location. In the second, no label is scanned: the user picks a part, types OK
 * and NG quantities, and Print asks the server to prepare labels, sends them to a print server
 * over TCP, asks whether they printed, and then confirms them. Block_button and Unblock_button
 * share the b_confirm flag, which stops a second Print or Confirm while a request is in flight.
 * Clear_layout puts the screen back to its starting state after success or on demand.
 */
package com.valbetor.ht_ydt;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.ListData.Item_list;
import com.valbetor.ht_ydt.ListData.LabelItem_list;
import com.valbetor.ht_ydt.ListData.Location_list;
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

public class InboundManual_Activity extends Scanner implements View.OnClickListener {

    ImageButton imb_back;
    TextView txt_user, txt_device;
    /**
     * sum_total holds the OK plus NG total from scanned labels, and d_input_ok and d_input_ng hold
     * the typed quantities that Check_Qty parses for Prepare_Label.
     */
    Double sum_total = 0.0, d_input_ok = 0.0, d_input_ng = 0.0;
    Spinner spinner_lo_ok, spinner_lo_ng;
    TextView txt_part_no, txt_part_name, txt_unit_ok, txt_unit_ng, txt_total;
    EditText edt_ng, edt_ok, edt_lot_date;
    Button btn_print, btn_confirm, btn_clear;
    /**
     * Holds the label rows returned by the prepare request; Print_Label and Confirm_Label both
     * read it, and Clear_layout sets it back to null.
     */
    private JSONArray j_schedules;
    /**
     * Keyed by the full trimmed scan text, so scanning one label twice finds the same entry. A
     * LinkedHashMap keeps scan order for the confirm request. A non-empty map means the screen is
     * in label-scan mode: location scans are allowed and Print stays disabled.
     */
    Map<String, LabelItem_list> map_label;
    /**
     * The l_ fields hold the tokens of the last label scan for Check_Label's request. str_part_no
     * is set only from an accepted server response, and later labels and locations are matched
     * against it.
     */
    String str_menu, l_label_id, l_part_no, l_lot_no, l_serial, key_label, str_lot_no, str_part_no, str_control_unit,
            str_part_name;
    String s_location, s_list_item, str_today;
    /**
     * True from the moment Print or Confirm is pressed until the operation ends in Unblock_button
     * or Clear_layout.
     */
    boolean b_confirm;
    Calendar calendar;
    SimpleDateFormat date;
    AlertProgress alert;
    Bundle bundle;
    Dialog dialog_search;
    DecimalFormat decimalFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_manual);

        default_view = (EditText) findViewById(R.id.txt_label_issue_tmp);
        b_confirm = false;
        // Uses US symbols so the output does not depend on the device locale; for example 1234.5
        // is shown as "1,234.50".
        decimalFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));

        map_label = new LinkedHashMap<>();
        alert = new AlertProgress(this);

        calendar = Calendar.getInstance();
        date = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date in yyyy-MM-dd form is the default lot value and is put back by
        // Clear_layout.
        str_today = date.format(calendar.getTime());

        txt_user = (TextView) findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());

        txt_device = (TextView) findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());

        bundle = getIntent().getExtras();
        str_menu = Settings.getMENU();
        Log.d(getString(R.string.tag), "Menu: " + str_menu);

        txt_part_no = (TextView) findViewById(R.id.txt_part_no);
        txt_part_name = (TextView) findViewById(R.id.txt_part_name);
        txt_unit_ok = (TextView) findViewById(R.id.txt_unit_ok);
        txt_unit_ng = (TextView) findViewById(R.id.txt_unit_ng);
        txt_total = (TextView) findViewById(R.id.txt_total);
        edt_ng = (EditText) findViewById(R.id.edt_qty_ng);
        edt_ok = (EditText) findViewById(R.id.edt_qty_ok);
        edt_lot_date = (EditText) findViewById(R.id.edt_lot_date);
        edt_lot_date.setText(str_today);
        // TYPE_NULL keeps the soft keyboard closed, so the lot date changes only through the
        // picker below.
        edt_lot_date.setInputType(InputType.TYPE_NULL);
        edt_lot_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at the current date, not at the date already shown in
                // the field.
                final Calendar c = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(InboundManual_Activity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months start at 0, so the month is raised by one. "%2s" pads
                        // on the left with a space, which is then turned into a zero: month index
                        // 2 becomes "03" and day 5 becomes "05".
                        str_lot_no = year + "-" + String.format("%2s", (month + 1)).replace(' ', '0') + "-" + String.format("%2s",
                                dayOfMonth).replace(' ', '0');
                        edt_lot_date.setText(str_lot_no);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        spinner_lo_ok = (Spinner) findViewById(R.id.spinner_lo_ok);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_list, Settings.getList_location_ok());
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_lo_ok.setAdapter(arrayAdapter);

        spinner_lo_ng = (Spinner) findViewById(R.id.spinner_lo_ng);
        ArrayAdapter<String> arrayAdapter_ng = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_list, Settings.getList_location_ng());
        arrayAdapter_ng.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_lo_ng.setAdapter(arrayAdapter_ng);

        // Both location spinners stay disabled until Summary_data_scan runs after a label is
        // accepted.
        spinner_lo_ok.setEnabled(false);
        spinner_lo_ok.setBackgroundResource(R.drawable.button_background_gray);
        spinner_lo_ng.setEnabled(false);
        spinner_lo_ng.setBackgroundResource(R.drawable.button_background_gray);

        imb_back = (ImageButton) findViewById(R.id.imb_back);
        btn_print = (Button) findViewById(R.id.btn_print);
        btn_clear = (Button) findViewById(R.id.btn_clear);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        // Confirm starts disabled because it only works on scanned labels, while Print stays
        // available for the manual path.
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_confirm.setEnabled(false);

        txt_total.setText("0");

        txt_part_no.setBackgroundResource(R.drawable.button_background_menu_);
        // Tapping the part number opens the searchable part list, which is how a part is chosen on
        // the manual path.
        txt_part_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search_items();
            }
        });
    }

    private void search_items() {
        dialog_search = new Dialog(this);
        dialog_search.setContentView(R.layout.dialog_search);
        // Width and height are given in pixels, and the transparent background lets the dialog
        // layout draw its own frame.
        dialog_search.getWindow().setLayout(300, 300);
        dialog_search.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_search.show();

        SearchView searchView = (SearchView) dialog_search.findViewById(R.id.search);
        ListView listView = (ListView) dialog_search.findViewById(R.id.listView);
        // The list comes from Settings.getData_part_no(). Choosing "All" clears the whole screen.
        // Choosing a part sets its number, and fills in name and units only when
        // Settings.getMap_item() knows that part.
        final SearchMyAdapter adapter = new SearchMyAdapter(this, Settings.getData_part_no(), new ItemClickListener_Search() {
            @Override
            public void OnItemClicked(String data) {
                if (!data.trim().equals("All")) {
                    txt_part_no.setText(data);
                    if (Settings.getMap_item().containsKey(data)) {
                        Item_list item_list = Settings.getMap_item().get(data);

                        str_control_unit = item_list.getControl_unit();
                        txt_part_name.setText(item_list.getItem_name());
                        txt_unit_ok.setText(str_control_unit);
                        txt_unit_ng.setText(str_control_unit);
                    }
                } else {
                    Clear_layout();
                }
                dialog_search.dismiss();
            }
        });
        listView.setAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the list on each keystroke. Returning false leaves the default
                // SearchView behaviour in place.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_clear:
                Clear_layout();
                break;
            case R.id.btn_confirm:
                // Checking the flag and then blocking before any work means a repeated tap or
                // hardware key press is ignored while a request is pending. Each handler reopens
                // the buttons through Unblock_button or Clear_layout.
                if (!b_confirm) {
                    Block_button();
                    Check_Confirm();
                }
                break;
            case R.id.btn_print:
                if (!b_confirm) {
                    Block_button();
                    Check_Qty();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Disables both action buttons and shows them grey; b_confirm is what onClick tests.
     */
    private void Block_button() {
        b_confirm = true;
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_print.setEnabled(false);
        btn_print.setBackgroundResource(R.drawable.button_background_gray);
    }

    /**
     * Re-enables Confirm. Print is enabled only when no labels are scanned, because it starts the
     * manual label path rather than the scanned-label path.
     */
    private void Unblock_button() {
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
    public void processData(String data, DecodeResult.Result decodeResult, String codeType) {
        // A blank scan is ignored, and the keyboard stays as it is.
        if (data.trim().equals("")) return;
        try {
            Log.d(getString(R.string.tag), "data read:" + data);
            // A limit of -1 keeps trailing empty tokens, so a trailing delimiter adds an empty
            // field that counts toward the length. For example, two values followed by a delimiter
            // give three tokens, which is rejected as invalid.
            String[] tmp = data.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(tmp));
            int length = tmp.length;
            switch (length) {
                // A location scan needs an accepted label first, because its item list is compared
                // with str_part_no, and only Check_Label sets that.
                case 2: // Location
                    if (map_label.size() <= 0) {
                        showWarning("Please scan label!");
                        return;
                    }
                    s_location = tmp[0].trim();
                    s_list_item = tmp[1].trim();
                    // The second token is a comma-separated list of part numbers allowed at this
                    // location. An empty list accepts any part.
                    String[] items = s_list_item.split(",", -1);
                    if (Settings.getMap_location().containsKey(s_location)) {
                        if (!s_list_item.trim().equals("")) {
                            Boolean b_check = false;
                            // b_check ends true only when some entry equals the current part
                            // number. With entries "P1,P2" and part P2, the match is found on the
                            // second pass and the OK spinner moves to the scanned location.
                            for (int i = 0; i < items.length; i++) {
                                if (str_part_no.trim().equals(items[i])) {
                                    b_check = true;
                                    spinner_lo_ok.setSelection(Settings.getList_location_ok().indexOf(s_location));
                                    break;
                                } else {
                                    b_check = false;
                                }
                            }
                            if (!b_check) {
                                showWarning("Location not match!");
                                return;
                            }
                        } else {
                            spinner_lo_ok.setSelection(Settings.getList_location_ok().indexOf(s_location));
                        }
                    } else {
                        showWarning("Location not found!");
                    }
                    break;
                // A label carries four tokens: part number, lot, serial and label id, which go
                // into the LABEL/DETAIL request.
                case 4: // label
                    key_label = data.trim();
                    l_part_no = tmp[0].trim();
                    l_lot_no = tmp[1].trim();
                    l_serial = tmp[2].trim();
                    l_label_id = tmp[3].trim();
                    // After the first label is accepted, each further label must carry the same
                    // part number; only the part number is compared here. Labels seen before go to
                    // the duplicate prompt.
                    if (map_label.size() > 0) {
                        if (!str_part_no.trim().equals(l_part_no)) {
                            showWarning("Parts No or Lot. not match!");
                            return;
                        }
                        Check_Map_Label();
                    } else {
                        Check_Label();
                    }
                    break;
                default:
                    showWarning("Invalid QR code!");
                    break;
            }
            // Hides any keyboard the scan may have raised. Exceptions in parsing are only logged,
            // so a bad scan leaves the screen unchanged.
            Utils.hideKeyboardFrom(this.getApplicationContext(), default_view);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    private void Check_Map_Label() {
        Log.d(getString(R.string.tag), "KEY : " + key_label);
        // For a label already in the map, the non-cancelable dialog offers Delete, which removes
        // it and recomputes the totals, or Continue, which leaves everything as it is.
        if (map_label.containsKey(key_label)) {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.setTitleText("WARNING");
            sweetAlertDialog.setContentText("This label has been scanned.");
            sweetAlertDialog.setCancelText("Delete");
            sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    // If this deletes the only label, the map becomes empty; Confirm then only
                    // re-enables the buttons through Check_Confirm.
                    map_label.remove(key_label);
                    Log.d(getString(R.string.tag), "delete size = " + map_label.size());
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

        } else {
            Check_Label();
        }
    }

    private void Check_Label() {
        Log.d(getString(R.string.tag), "Check_Label : " + key_label + ": " + l_label_id + " " + l_part_no + " " + l_lot_no + " " + l_serial);
        try {
            JSONObject j_param = new JSONObject();
            // The server looks the label up by id, part number, lot and serial taken from the
            // scanned tokens.
            j_param.put("cmd", "LABEL/DETAIL");
            j_param.put("id", l_label_id);
            j_param.put("parts_no", l_part_no);
            j_param.put("lot_no", l_lot_no);
            j_param.put("serial_no", l_serial);
            // The endpoint is the "web_api" entry of the management list plus "/ht_api.php"; each
            // request in this class goes to that URL.
            new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", j_param.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject j_object = new JSONObject(result);
                        // The "value" field is itself a JSON array in string form, so it is parsed
                        // a second time.
                        String value = j_object.getString("value");
                        JSONArray j_array = new JSONArray(value);

                        if (j_array.length() == 0) {
                            showWarning("Label not found!");
                        } else {
                            String status_label = j_array.getJSONObject(0).getString("status").trim();
                            Log.d(getString(R.string.tag), "status_label: " + status_label);
                            // Only labels with status "1" or "3" are accepted; any other status is
                            // shown as a warning and the label is not added.
                            if (status_label.trim().equals("1") || status_label.trim().equals("3")) {
                                // These fields are replaced by each accepted label. The part
                                // number stays the same because later labels must match it, but
                                // the lot and name shown follow the last label.
                                str_part_no = j_array.getJSONObject(0).getString("lbl_part_no").trim();
                                str_lot_no = j_array.getJSONObject(0).getString("lot_no").trim();
                                str_part_name = j_array.getJSONObject(0).getString("lbl_part_name").trim();
                                // Server location fields that hold the text "null" are stored as
                                // empty strings.
                                map_label.put(key_label, new LabelItem_list("", j_array.getJSONObject(0).getString("id").trim(), str_lot_no,
                                        j_array.getJSONObject(0).getString("serial_no").trim(),
                                        j_array.getJSONObject(0).getString("status").trim(),
                                        j_array.getJSONObject(0).getString("issue_qty").trim(),
                                        j_array.getJSONObject(0).getString("issue_stock_qty").trim(),
                                        j_array.getJSONObject(0).getString("act_stock_qty").trim(),
                                        j_array.getJSONObject(0).getString("control_unit").trim(),
                                        j_array.getJSONObject(0).getString("lbl_supplier_id").trim(),
                                        j_array.getJSONObject(0).getString("lbl_supplier").trim(), str_part_no, str_part_name,
                                        j_array.getJSONObject(0).getString("lbl_unit").trim(),
                                        j_array.getJSONObject(0).getString("lbl_ng").trim(),
                                        j_array.getJSONObject(0).getString("last_location_id").trim().equals("null") ? "" : j_array.getJSONObject(
                                                0).getString("last_location_id").trim(),
                                        j_array.getJSONObject(0).getString("last_location_name").trim().equals("null") ? "" : j_array.getJSONObject(
                                                0).getString("last_location_name").trim(), "", "",
                                        j_array.getJSONObject(0).getString("lbl_order_no").trim()));

                                txt_part_no.setText(str_part_no);
                                txt_part_name.setText(str_part_name);
                                edt_lot_date.setText(str_lot_no);

                                // Recomputes the totals and switches the screen into scanned-label
                                // mode.
                                Summary_data_scan();

                            } else {
                                showWarning("Invalid Label Status! : " + status_label);
                            }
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

    /**
     * Rebuilds the totals from map_label each time, rather than adding to them. Labels with lbl_ng
     * "0" count as OK and all others as NG. For example, 10 OK, 5 NG and 2.5 OK give "12.50" OK,
     * "5.00" NG and a total of "17.50".
     */
    private void Summary_data_scan() {
        sum_total = 0.0;
        Double ok = 0.0, ng = 0.0;
        for (String key : map_label.keySet()) {
            LabelItem_list labelItem_list = map_label.get(key);
            String status = labelItem_list.getLbl_ng();
            String sum_qty = labelItem_list.getIssue_qty();
            // The unit shown ends up being that of the last label in the map.
            str_control_unit = labelItem_list.getLbl_unit();
            Double db_sum = Double.parseDouble(sum_qty);
            if (status.trim().equals("0")) {
                ok += db_sum;
            } else {
                ng += db_sum;
            }
        }
        if (ok > 0) {
            edt_ok.setBackgroundResource(R.drawable.button_background_ok);
        } else {
            edt_ok.setBackgroundResource(R.drawable.button_background_menu_);
        }
        if (ng > 0) {
            edt_ng.setBackgroundResource(R.drawable.button_background_ok);
        } else {
            edt_ng.setBackgroundResource(R.drawable.button_background_menu_);
        }

        // Quantities and lot now come from the scanned labels, so manual entry is locked until
        // Clear_layout.
        edt_lot_date.setEnabled(false);
        edt_lot_date.setBackgroundResource(R.drawable.button_background_gray);
        edt_ok.setText(decimalFormat.format(ok));
        edt_ok.setEnabled(false);
        edt_ng.setText(decimalFormat.format(ng));
        edt_ng.setEnabled(false);

        spinner_lo_ok.setEnabled(true);
        spinner_lo_ok.setBackgroundResource(R.drawable.button_background_menu_);
        spinner_lo_ng.setEnabled(true);
        spinner_lo_ng.setBackgroundResource(R.drawable.button_background_menu_);

        // Confirm is turned on and Print off, because scanned labels are submitted rather than
        // newly printed.
        btn_confirm.setBackgroundResource(R.drawable.button_background_blue);
        btn_confirm.setEnabled(true);
        btn_print.setBackgroundResource(R.drawable.button_background_gray);
        btn_print.setEnabled(false);

        sum_total = ok + ng;
        txt_total.setText(String.format("%.2f", sum_total));
        txt_unit_ok.setText(str_control_unit);
        txt_unit_ng.setText(str_control_unit);
    }

    private void Check_Confirm() {
        // With nothing scanned there is nothing to send, so the buttons are only reopened.
        if (map_label.size() == 0) {
            Unblock_button();
            return;
        }
        Update_Location();
    }

    private void Update_Location() {
        // Location names come from the OK and NG location maps, using the id currently selected in
        // each spinner.
        String location_ok = spinner_lo_ok.getSelectedItem().toString().trim();
        String lo_Name_ok = Settings.getMap_location_ok().get(location_ok).getName();
        String location_ng = spinner_lo_ng.getSelectedItem().toString().trim();
        String lo_Name_ng = Settings.getMap_location_ng().get(location_ng).getName();

        for (String key : map_label.keySet()) {
            LabelItem_list labelItem_list = map_label.get(key);
            // Labels with lbl_ng "0" get the OK location, and all others get the NG location.
            if (labelItem_list.getLbl_ng().trim().equals("0")) {
                labelItem_list.setLocation(location_ok);
                labelItem_list.setLocation_name(lo_Name_ok);
                // Replacing the value of an existing key is not a structural change, so the keySet
                // loop goes on without a ConcurrentModificationException and the order stays the
                // same.
                map_label.put(key, labelItem_list);
            } else {
                labelItem_list.setLocation(location_ng);
                labelItem_list.setLocation_name(lo_Name_ng);
                map_label.put(key, labelItem_list);
            }
        }
        Confirm_Inbound();
    }

    private void Confirm_Inbound() {
        try {
            JSONObject j_param = new JSONObject();
            // One map is reused for every label. Each pass writes the same keys again before the
            // map is turned into a JSONObject for that row.
            Map<String, String> detail = new HashMap<>();

            j_param.put("cmd", "INBOUND/MANUAL/DETAIL/CONFIRM");
            JSONArray j_array = new JSONArray();
            for (String key : map_label.keySet()) {
                LabelItem_list labelItem_list = map_label.get(key);
                // ref_sch_id "0", status "1", slip_divide "3" and inspection_flg "0" are sent
                // unchanged for every row.
                detail.put("ref_sch_id", "0");
                detail.put("label_id", labelItem_list.getLabel_id());
                // The item id and name come from the screen, not from the label record.
                detail.put("item_id", txt_part_no.getText().toString().trim());
                detail.put("item_name", txt_part_name.getText().toString().trim());
                detail.put("supplier_id", labelItem_list.getLbl_supplier_id().trim().equals("null") ? "" : labelItem_list.getLbl_supplier_id().trim());
                detail.put("supplier_name", labelItem_list.getLbl_supplier().trim().equals("null") ? "" : labelItem_list.getLbl_supplier().trim());
                detail.put("package_id", labelItem_list.getLbl_unit());
                detail.put("package_qty", labelItem_list.getIssue_qty());
                detail.put("lot_no", labelItem_list.getLot_no().trim());
                detail.put("order_no", labelItem_list.getLbl_order_no());
                detail.put("qty", labelItem_list.getIssue_stock_qty());
                detail.put("unit_qty", labelItem_list.getControl_unit());
                detail.put("location_id", labelItem_list.getLocation());
                detail.put("location_name", labelItem_list.getLocation_name().trim().equals("null") ? "" : labelItem_list.getLocation_name().trim());
                detail.put("status", "1");
                detail.put("slip_divide", "3");
                detail.put("create_user_id", Settings.getLoginUser().getId());
                detail.put("inspection_flg", "0");
                detail.put("ng", labelItem_list.getLbl_ng());
                j_array.put(new JSONObject(detail));
            }
            j_param.put("value", j_array);

            new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", j_param.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    try {
                        JSONObject j_object = new JSONObject(result);
                        Log.d(getString(R.string.tag), "response" + result);
                        String status = j_object.getString("status");
                        int affected = j_object.getInt("affected_rows");
                        // Success needs both status "success" and at least one affected row.
                        // Otherwise the server's "error" text is shown and the buttons are
                        // reopened, with the scanned labels kept.
                        if (status.trim().equals("success") && affected > 0) {
                            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(InboundManual_Activity.this, SweetAlertDialog.SUCCESS_TYPE);
                            sweetAlertDialog.setTitleText("INFORMATION");
                            sweetAlertDialog.setContentText("Operation Completed");
                            sweetAlertDialog.show();
                            Unblock_button();
                            // After success the scanned labels are dropped and the screen is reset
                            // for the next receipt.
                            Clear_layout();
                        } else {
                            String s_error = j_object.getString("error");
                            showError(s_error);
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

    private void Check_Qty() {
        if (txt_part_no.getText().toString().trim().equals("")) {
            Unblock_button();
            showWarning("Please select Part No.");
        } else {
            // An empty field counts as "0". Text that does not parse, such as "1,000" with a
            // grouping comma, is reported as a quantity error.
            String str_ok = edt_ok.getText().toString().trim().equals("") ? "0" : edt_ok.getText().toString().trim();
            String str_ng = edt_ng.getText().toString().trim().equals("") ? "0" : edt_ng.getText().toString().trim();
            try {
                d_input_ok = Double.parseDouble(str_ok);
                d_input_ng = Double.parseDouble(str_ng);
            } catch (NumberFormatException ex) {
                Unblock_button();
                showWarning("Quantity is in error");
                return;
            }

            // The request goes ahead only when Utils.CompareDouble does not report both quantities
            // against 0.0, so a receipt of all zeros is rejected.
            if (Utils.CompareDouble(d_input_ok, 0.0) && Utils.CompareDouble(d_input_ng, 0.0)) {
                Unblock_button();
                showWarning("Quantity is in error");
            } else {
                Prepare_Label();
            }
        }
    }

    private void Prepare_Label() {
        try {
            JSONObject j_param = new JSONObject();

            j_param.put("cmd", "LABEL/MANUAL/CONFIRM/PREPARE");
            j_param.put("parts_no", txt_part_no.getText().toString().trim());
            j_param.put("lot_no", edt_lot_date.getText().toString().trim());
            // The whole typed quantity is sent as both the actual quantity and the quantity per
            // box. For example, 1500 is sent as "1,500.00" in both fields.
            j_param.put("ok_act_qty", decimalFormat.format(d_input_ok));
            j_param.put("ok_qty_per_box", decimalFormat.format(d_input_ok));
            j_param.put("ng_act_qty", decimalFormat.format(d_input_ng));
            j_param.put("ng_qty_per_box", decimalFormat.format(d_input_ng));
            j_param.put("user_id", Settings.getLoginUser().getId());

            new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", j_param.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject j_object = new JSONObject(result);
                        String status = j_object.getString("status").trim();
                        // Only the status "error" is treated as failure. Any other status is taken
                        // as success, and "value" is parsed as the list of prepared labels.
                        if (status.trim().equals("error")) {
                            String s_error = j_object.getString("error");
                            showError(s_error);
                            Unblock_button();
                        } else {
                            String value = j_object.getString("value");
                            j_schedules = new JSONArray(value);
                            // When skip_print is "1", sending to the printer is skipped and the
                            // user goes straight to the printed-or-not question.
                            if (Settings.getMgmtList().get("skip_print").trim().equals("1")) {
                                AlertConfirmPrint();
                            } else {
                                // A printer must be set, meaning it is neither empty nor the text
                                // "null", before anything is sent.
                                if (Settings.getPrinter().trim().equals("") || Settings.getPrinter().trim().equals(null) ||
                                        Settings.getPrinter().trim().equals("null")) {
                                    Unblock_button();
                                    showWarning("Please setting printer");
                                } else {
                                    Print_Label();
                                }
                            }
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

    private void Print_Label() {
        // The progress dialog stays up until the TCP callback dismisses it.
        alert.setMessage("           Printing label....         ");
        alert.show();
        int i = 0;
        String str_payload = "";
        try {
            // Builds one block per prepared label: "PST <printer>-<content_label>", a newline,
            // then the payload and a newline. For example, printer P01, content label L1 and
            // payload X give "PST P01-L1\nX\n". All blocks are joined in order.
            while (i < j_schedules.length()) {
                String str_scheduleno = j_schedules.getJSONObject(i).getString("payload");
                String str_labelno = j_schedules.getJSONObject(i).getString("content_label");
                String tmp = String.format("%s %s-%s%s\n%s", "PST", Settings.getPrinter(), str_labelno, "", str_scheduleno + "\n");
                str_payload = str_payload + tmp;
                Log.e(getString(R.string.tag), "payload tmp: " + tmp);
                i = i + 1;
            }
            Log.e(getString(R.string.tag), "payload tmp_label: " + str_payload);
            try {
                // Host and port come from the management list entries lpc_host and lpc_port. Three
                // extra newlines are added after the joined blocks.
                new AsyncTcpClient(this.getApplicationContext(), Settings.getMgmtList().get("lpc_host"),
                        Integer.parseInt(Settings.getMgmtList().get("lpc_port")), str_payload + "\n\n\n") {
                    @Override
                    protected void onFinished(String status) {
                        Log.d(getString(R.string.tag), "TCP response: " + status);
                        // Only the reply "OK" counts as sent, which moves on to the printed-or-not
                        // question. Any other reply reopens the buttons.
                        if (status.equals("OK")) {
                            alert.dismiss();
                            AlertConfirmPrint();
                        } else {
                            alert.dismiss();
                            Unblock_button();
                            showError("Can't connect to print server");
                        }
                    }
                }.execute();
                // This exception is caught by the catch just below and only logged. The request
                // started above still runs, and its callback still drives the next step.
                throw new JSONException("Server connection failed!\nPlease contact leader.");
            } catch (JSONException e) {
                Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            }
        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * "No" reopens the buttons so printing can be tried again, since j_schedules is kept. "Yes"
     * confirms the prepared labels.
     */
    private void AlertConfirmPrint() {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.setTitleText("WARNING");
            sweetAlertDialog.setContentText("Click 'No' if nothing printed out?");
            sweetAlertDialog.setCancelText("No");
            sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    Unblock_button();
                }
            });
            sweetAlertDialog.setConfirmText("Yes");
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    Confirm_Label();
                }
            });
            sweetAlertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        } catch (Exception e) {
            Unblock_button();
            showWarning("Please check the label status on Pegasus!");
        }
    }

    private void Confirm_Label() {
        try {
            JSONObject j_param = new JSONObject();
            // One map holding only label_id is reused, and each prepared label's id is written
            // into it before a row is added.
            Map<String, String> params = new HashMap<>();

            j_param.put("cmd", "LABEL/MANUAL/CONFIRM/CONFIRM");
            JSONArray j_array = new JSONArray();
            for (int i = 0; i < j_schedules.length(); i++) {
                String label_id = j_schedules.getJSONObject(i).getString("id").trim();
                params.put("label_id", label_id);
                j_array.put(new JSONObject(params));
            }
            j_param.put("value", j_array);
            new AsyncHttpClient(this.getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", j_param.toString()) {
                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                    try {
                        JSONObject j_object = new JSONObject(result);
                        String status = j_object.getString("status");
                        int affected = j_object.getInt("affected_rows");
                        // Success resets the screen through Clear_layout, which also reopens the
                        // buttons. Failure shows the server error and keeps j_schedules.
                        if (status.trim().equals("success") && affected > 0) {
                            Clear_layout();
                        } else {
                            String s_error = j_object.getString("error");
                            showError(s_error);
                            Unblock_button();
                        }
                    } catch (JSONException e) {
                        showError(e.getMessage());
                        Unblock_button();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    private void Clear_layout() {
        // Unblock_button runs while map_label may still hold labels, so the button states it sets
        // are overridden further down, after the map is cleared.
        Unblock_button();
        j_schedules = null;
        map_label.clear();

        edt_lot_date.setText(str_today);
        edt_lot_date.setEnabled(true);
        edt_ok.setText("");
        edt_ok.setHint("0");
        edt_ok.setEnabled(true);
        edt_ng.setHint("0");
        edt_ng.setText("");
        edt_ng.setEnabled(true);
        edt_lot_date.setEnabled(true);
        edt_lot_date.setBackgroundResource(R.drawable.button_background_menu_);

        edt_ng.setBackgroundResource(R.drawable.button_background_menu_);
        edt_ok.setBackgroundResource(R.drawable.button_background_menu_);


        // Leaves the screen in manual mode: Print is on and Confirm is off until a label is
        // scanned.
        btn_print.setBackgroundResource(R.drawable.button_background_green);
        btn_print.setEnabled(true);
        btn_confirm.setBackgroundResource(R.drawable.button_background_gray);
        btn_confirm.setEnabled(false);

        txt_part_no.setText("");
        txt_part_name.setText("");
        txt_unit_ok.setText("");
        txt_unit_ng.setText("");
        txt_total.setText("0");

        spinner_lo_ok.setEnabled(false);
        spinner_lo_ok.setBackgroundResource(R.drawable.button_background_gray);
        // Only the NG spinner goes back to its first entry; the OK spinner keeps its last
        // selection.
        spinner_lo_ng.setSelection(0);
        spinner_lo_ng.setEnabled(false);
        spinner_lo_ng.setBackgroundResource(R.drawable.button_background_gray);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Hardware keys whose codes fall between the P1 and P4 ids are mapped to back, print,
        // clear and confirm. performClick sends them through onClick, so the same b_confirm guard
        // applies.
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

        // The key event always reaches the superclass as well, including for mapped keys.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
