/*
 * Shows the schedule list for the current action type and reloads it whenever a filter source
 * changes. onCreate wires the views, and onStart, the swipe refresh, a supplier pick and a valid
 * scan all call Load_Schedule. Load_Schedule checks the date range, posts a JSON request to the
 * web API and parses each reply into map_sch_item, keyed by order id. view_data then copies the
 * entries whose display flag is "0" into list_item_sch and gives them to a new adapter. The date
 * strings, the except_complete flag and str_display_sch are fields, so the listeners and the
 * response callback share them.
 */
package com.valbetor.ht_ydt;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.Adapter.ScheduleItem_Adapter;
import com.valbetor.ht_ydt.ListData.Location_list;
import com.valbetor.ht_ydt.ListData.Schedule_Item;
import com.valbetor.ht_ydt.lib.ActionType;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Scanner, which delivers decoded scans through processData and provides default_view. The
 * OnClickListener implementation only handles the back button's id.
 */
public class Schedule_Activity extends Scanner implements View.OnClickListener {

    /**
     * action_type and str_cmd are read from Settings once in onCreate and go into every request.
     * except_complete is always "1" or "0" and is sent as the filter flag.
     */
    String action_type, str_cmd, except_complete;
    TextView txt_header, txt_supplier, txt_part;
    ImageButton imb_back;
    LinearLayout layout_supplier, layout_part, layout_category, layout_order_no;
    EditText edt_date_from, edt_date_to, edt_order_no;
    RecyclerView view_schedule;
    /**
     * list_item_sch backs the adapter and holds only the displayed items. map_sch_item keeps every
     * parsed item, and because it is a LinkedHashMap the list follows the server's row order.
     */
    List<Schedule_Item> list_item_sch;
    Map<String, Schedule_Item> map_sch_item;
    ScheduleItem_Adapter item_adapter;
    SwipeRefreshLayout swipeContainer;
    Spinner spinner_category;
    /**
     * str_date_from and str_date_to hold yyyy-MM-dd text that Load_Schedule parses. str_parts_no
     * is written by processData, but Load_Schedule declares a local of the same name and reads the
     * part from txt_part. str_display_sch is the per-row flag set while parsing outbound rows,
     * where "1" hides the row.
     */
    String str_date_from, str_date_to, str_parts_no, str_display_sch;
    Calendar calendar, calendar_from, calendar_to;
    SimpleDateFormat date;
    Dialog dialog_search;
    CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        default_view = findViewById(R.id.txt_label_issue_tmp);

        layout_supplier = findViewById(R.id.layout_supplier);
        layout_part = findViewById(R.id.layout_part);
        layout_category = findViewById(R.id.layout_category);
        layout_order_no = findViewById(R.id.layout_order_no);

        list_item_sch = new ArrayList<>();
        map_sch_item = new LinkedHashMap<>();
        calendar = Calendar.getInstance();
        calendar_from = Calendar.getInstance();
        calendar_to = Calendar.getInstance();
        // This pattern must match the text the date pickers build, or Load_Schedule's parse fails
        // and shows the date error dialog.
        date = new SimpleDateFormat("yyyy-MM-dd");

        // Both calendars are created at the current moment, so the first load covers only today.
        str_date_from = date.format(calendar_from.getTime());
        str_date_to = date.format(calendar_to.getTime());

        txt_header = findViewById(R.id.txt_header);

        // action_type decides which filter row is visible below and which parsing branch
        // Load_Schedule takes.
        action_type = Settings.getActionType();
        str_cmd = Settings.getCMD();

        txt_header.setText(action_type);
        imb_back = findViewById(R.id.imb_back);

        spinner_category = findViewById(R.id.spinner_cate);

        // Load_Schedule reads the spinner's selected item on every load, so this list needs at
        // least one entry, and an entry named "All" means no category filter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_list, Settings.getList_category());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_category.setAdapter(adapter);

        // Load_Schedule reads the checkbox again before every request, so the value set here and
        // in the listener below is replaced on each load.
        except_complete = "0";
        checkBox = findViewById(R.id.checkBox);
        // Clicking while the list is empty changes nothing. Otherwise the flag changes but no
        // reload starts, and the new value takes effect on the next load.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list_item_sch.size() == 0){
                    return;
                }else {
                    if (checkBox.isChecked()) {
                        except_complete = "1";
                        Log.d(getString(R.string.tag), "checkBox: Checked");
                    } else {
                        except_complete = "0";
                        Log.d(getString(R.string.tag), "checkBox: not Check");
                    }
                }
            }
        });

        txt_supplier = findViewById(R.id.txt_supplier);
        // "All" is the value Load_Schedule turns into an empty supplier filter. The part label
        // below uses it the same way.
        txt_supplier.setText("All");
        txt_supplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the supplier search dialog, and a pick there reloads the schedule.
                search_supplier();
            }
        });

        txt_part = findViewById(R.id.txt_part);
        txt_part.setText("All");
        txt_part.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the part search dialog, where a pick only sets the label and starts no
                // reload.
                search_items();
            }
        });

        edt_order_no = findViewById(R.id.edt_order_no);

        edt_date_from = findViewById(R.id.edt_date_from);
        edt_date_from.setText(str_date_from);
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only change through
        // the picker.
        edt_date_from.setInputType(InputType.TYPE_NULL);


        // The picker always opens on today's date, not on the date already in the field.
        edt_date_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(Schedule_Activity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months start at 0, so one is added. The padding formats to
                        // width 2 with a leading space, then turns that space into '0'. For
                        // example, month index 2 and day 5 give "03" and "05".
                        str_date_from = year + "-" + String.format("%2s", month + 1).replace(' ', '0') + "-"
                                + String.format("%2s", dayOfMonth).replace(' ', '0');
                        // Picking a date does not reload. The new range is used on the next
                        // refresh, pick or scan.
                        edt_date_from.setText(str_date_from);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        edt_date_to = findViewById(R.id.edt_date_to);
        edt_date_to.setText(str_date_to);
        // Same as the from field: no keyboard, so the value comes only from the picker in the
        // yyyy-MM-dd form that Load_Schedule parses.
        edt_date_to.setInputType(InputType.TYPE_NULL);
        edt_date_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(Schedule_Activity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        str_date_to = year + "-" + String.format("%2s", month + 1).replace(' ', '0') + "-"
                                + String.format("%2s", dayOfMonth).replace(' ', '0');
                        edt_date_to.setText(str_date_to);

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.tag), "swipeContainer click:click");
            }
        });

        // The refresh waits 1000 ms on a main-thread Handler, hides the spinner and only then
        // starts the request, so the spinner is gone while the request is still running.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                        Load_Schedule();
                    }
                }, 1000);
            }
        });
        // Set color for refresh
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        view_schedule = findViewById(R.id.view_schedule);
        // Fixed size is declared because item changes here never resize the RecyclerView itself.
        view_schedule.setHasFixedSize(true);
        RecyclerView.RecycledViewPool recyclerView_pool = new RecyclerView.RecycledViewPool();
        view_schedule.setRecycledViewPool(recyclerView_pool);
        RecyclerView.LayoutManager layoutManager_item = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        view_schedule.setLayoutManager(layoutManager_item);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        view_schedule.addItemDecoration(itemDecoration);
        view_schedule.setItemAnimator(new DefaultItemAnimator());

        // INBOUND shows the supplier filter, OUTBOUND shows the category, and any other type shows
        // the order number. Hidden filters are still read by Load_Schedule, and they stay at "All"
        // or empty unless they were set earlier.
        if (action_type.trim().equals(ActionType.Action_Type.INBOUND.toString())){
            layout_category.setVisibility(View.GONE);
            layout_supplier.setVisibility(View.VISIBLE);
            layout_order_no.setVisibility(View.GONE);
        }
        else if (action_type.trim().equals(ActionType.Action_Type.OUTBOUND.toString())){
            layout_category.setVisibility(View.VISIBLE);
            layout_supplier.setVisibility(View.GONE);
            layout_order_no.setVisibility(View.GONE);
        }
        else {
            layout_category.setVisibility(View.GONE);
            layout_supplier.setVisibility(View.GONE);
            layout_order_no.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads each time the activity becomes visible again, including a return from another screen,
     * so the list reflects the server after any work done there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Load_Schedule();
    }

    @Override
    public void processData(String scanCode, DecodeResult.Result result, String symbol) {

        // A blank or whitespace-only scan is ignored without any warning.
        if (scanCode.trim().equals("")){
            return;
        }

        Log.d(getString(R.string.tag), "data read:" + scanCode);
        String str_data = scanCode;

        // String.split takes a regular expression, so the delimiter resource is read as a regex.
        String[] arr_str_data = str_data.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
        Log.d(getString(R.string.tag), Arrays.deepToString(arr_str_data));

        try {
            if (arr_str_data.length == 4) {
                str_parts_no = arr_str_data[0].trim();
                txt_part.setText(str_parts_no);
                Load_Schedule();
            } else {
                showWarning("Invalid QR code!");
            }
            // The keyboard is hidden whether the code was accepted or rejected.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            // Exceptions from the reload call are only logged, so the screen gives no feedback for
            // them.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }

    }


    /**
     * Each call builds a new dialog and replaces dialog_search. The adapter filters the supplier
     * data as text is typed, and a pick sets the label, dismisses the dialog and reloads.
     */
    private void search_supplier() {

        dialog_search = new Dialog(this);
        dialog_search.setContentView(R.layout.dialog_search);
        // The size is in pixels, so the dialog's apparent size depends on screen density.
        dialog_search.getWindow().setLayout(300, 300);
        dialog_search.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_search.show();

        SearchView searchView = dialog_search.findViewById(R.id.search);
        ListView listView = dialog_search.findViewById(R.id.listView);

        final SearchMyAdapter adapter = new SearchMyAdapter(this, Settings.getData_supplier(), new ItemClickListener_Search() {
            @Override
            public void OnItemClicked(String item) {
                txt_supplier.setText(item);
                dialog_search.dismiss();
                Load_Schedule();
            }
        });
        listView.setAdapter(adapter);
        // Filtering runs on every keystroke. Returning false leaves submit and change handling to
        // SearchView's default behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });


    }

    /**
     * Works the same as search_supplier over the part number data, but a pick only updates
     * txt_part. The reload waits for the next refresh, supplier pick or scan.
     */
    private void search_items() {

        dialog_search = new Dialog(this);
        dialog_search.setContentView(R.layout.dialog_search);
        dialog_search.getWindow().setLayout(300, 300);
        dialog_search.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_search.show();

        SearchView searchView = dialog_search.findViewById(R.id.search);
        ListView listView = dialog_search.findViewById(R.id.listView);

        final SearchMyAdapter adapter = new SearchMyAdapter(this, Settings.getData_part_no(), new ItemClickListener_Search() {
            @Override
            public void OnItemClicked(String item) {
                txt_part.setText(item);
                dialog_search.dismiss();
            }
        });
        listView.setAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });

    }
    
    /**
     * Reads every filter from the views, checks the date range, builds the request and handles the
     * reply in onFinished. Each call sends a new request, so several loads can be in flight at
     * once, and map_sch_item ends up holding whichever reply arrives last.
     */
    private void Load_Schedule(){

        try {
            // "All" becomes an empty string, which the request sends as no filter for supplier,
            // part and category. An empty order number is sent as an empty string too.
            String str_supplier = txt_supplier.getText().toString().trim().equals("All") ? "" : txt_supplier.getText().toString().trim();
            String str_parts_no = txt_part.getText().toString().trim().equals("All") ? "" : txt_part.getText().toString().trim();
            String str_category = spinner_category.getSelectedItem().toString().trim().equals("All") ? "" : spinner_category.getSelectedItem().toString().trim();
            String str_order_no = edt_order_no.getText().toString().trim().equals("") ? "" : edt_order_no.getText().toString().trim();
            // The checkbox state is read here, so except_complete always matches the box at
            // request time.
            if (checkBox.isChecked()) {
                except_complete = "1";
                Log.d(getString(R.string.tag), "checkBox: Checked");
            } else {
                except_complete = "0";
                Log.d(getString(R.string.tag), "checkBox: not Check");
            }

            // A malformed date throws ParseException, which the outer catch reports as a date
            // error.
            Date dateFrom = date.parse(str_date_from);
            Date dateTo = date.parse(str_date_to);
            Log.d(getString(R.string.tag), "check date from-to: " + str_date_from + "-" + str_date_to);

            // before is strict, so an equal from and to date is allowed and requests a single day.
            if (dateTo.before(dateFrom)) {
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText("WARNING")
                        .setContentText("Selected incorrect date")
                        .show();
            } else {
                try {

                    // The dates sent are the field texts, which are the same strings just parsed,
                    // since each picker writes both the field and the string together.
                    JSONObject data = new JSONObject();
                    data.put("cmd", str_cmd);
                    data.put("action_plan_date_from", edt_date_from.getText().toString().trim());
                    data.put("action_plan_date_to", edt_date_to.getText().toString().trim());
                    data.put("supplier", str_supplier);
                    data.put("parts_no", str_parts_no);
                    data.put("category", str_category);
                    data.put("order_no", str_order_no);
                    data.put("action_type", action_type);
                    // incharge is the logged-in user's department, so results are limited by
                    // department on the server side as well as by the filters.
                    data.put("incharge", Settings.getLoginUser().getDepartment());
                    data.put("except_complete", except_complete);

                    // The URL is the "web_api" base from the management list plus the API path,
                    // and the JSON body is sent as a string.
                    new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {

                        @Override
                        protected void onFinished(String result, int resultCode) {
                            Log.d(getString(R.string.tag), "response: " + result);
                            // The map is emptied as each response arrives. Rows from an earlier
                            // load, or from a reply still pending when a new load started, never
                            // merge with this response, even for the same order id.
                            map_sch_item.clear();

                            try {
                                // The reply is an object whose "value" field is read as text and
                                // parsed again into an array of rows.
                                JSONObject jsonObject = new JSONObject(result);
                                String jsonArrayString = jsonObject.getString("value");
                                JSONArray jsonArray = new JSONArray(jsonArrayString);

                                // On an empty array the toast shows, and view_data still runs
                                // below, so the list is cleared too.
                                if (jsonArray.length() == 0) {
                                    Toast.makeText(Schedule_Activity.this, "Not found schedule", Toast.LENGTH_SHORT).show();
                                } else {

                                    for (int idx = 0; idx < jsonArray.length(); idx++) {
                                        // order_dt is an object whose "date" string starts with
                                        // the date. The first ten characters keep its yyyy-MM-dd
                                        // part.
                                        String str_order_date = jsonArray.getJSONObject(idx).getJSONObject("order_dt").getString("date").substring(0, 10);
                                        Log.d(getString(R.string.tag), "str_order_date: " + str_order_date);

                                        String str_id_supplier, str_supplier_name;
                                        // getString returns the text "null" for a JSON null, so
                                        // that text is turned into an empty id here and in the
                                        // later null checks.
                                        if (jsonArray.getJSONObject(idx).getString("supplier_id").trim().equals("null")) {
                                            str_id_supplier = "";
                                        } else {
                                            str_id_supplier = jsonArray.getJSONObject(idx).getString("supplier_id").trim();
                                        }

                                        // The name is looked up only for a non-empty id found in
                                        // the supplier map. Otherwise it stays empty.
                                        if (!str_id_supplier.isEmpty() && Settings.getMap_supplier().containsKey(str_id_supplier)) {
                                            str_supplier_name = Settings.getMap_supplier().get(str_id_supplier).getName();
                                        } else {
                                            str_supplier_name = "";
                                        }
                                        Log.d(getString(R.string.tag), "supplier_name: " + str_supplier_name);

                                        // In OUTBOUND one order can come back as several rows, one
                                        // per lot and location, and these rows are merged by order
                                        // id.
                                        if (action_type.trim().equals(ActionType.Action_Type.OUTBOUND.toString())) {

                                            // set display schedule item
                                            str_display_sch = "0";

                                            String str_id_lot, str_id_loc;
                                            if (jsonArray.getJSONObject(idx).getString("lot_no").trim().trim().equals("null")) {
                                                str_id_lot = "";
                                            } else {
                                                str_id_lot = jsonArray.getJSONObject(idx).getString("lot_no").trim().trim();
                                            }

                                            if (jsonArray.getJSONObject(idx).getString("location_id").trim().equals("null")) {
                                                str_id_loc = "";
                                            } else {
                                                str_id_loc = jsonArray.getJSONObject(idx).getString("location_id").trim();
                                            }

                                            // The row's id is the merge key. It also keys the map
                                            // for non-outbound rows, where a repeated id replaces
                                            // the earlier item.
                                            String order_id = jsonArray.getJSONObject(idx).getString("id");

                                            // Rows with an id already seen only add their lot and location to the existing item
                                            if (map_sch_item.containsKey(order_id)) {

                                                Schedule_Item schedule_item = map_sch_item.get(order_id);
                                                String str_lot = schedule_item.getFifo_lot_no(), str_loc = schedule_item.getFifo_location();

                                                // A lot is appended only if it is non-empty and not
                                                // already in the joined text. For example, "L1"
                                                // followed by "L2" gives "L1, L2", and a repeated
                                                // "L2" is skipped. Locations below are joined the
                                                // same way.
                                                if (!str_id_lot.trim().equals("") && !str_lot.contains(str_id_lot)) {
                                                    str_lot = str_lot + ", " + str_id_lot;
                                                }

                                                if (!str_id_loc.trim().equals("") && !str_loc.contains(str_id_loc)) {
                                                    str_loc = str_loc + ", " + str_id_loc;
                                                }

                                                schedule_item.setFifo_lot_no(str_lot);
                                                schedule_item.setFifo_location(str_loc);
                                                // The item is changed in place, so putting it back
                                                // only re-stores the same object.
                                                map_sch_item.put(order_id, schedule_item);
                                            } else {

                                                // getDouble throws JSONException when a value is
                                                // missing or not numeric, and that abandons the
                                                // whole reply and shows the error dialog.
                                                Double stock_out_min_qty = jsonArray.getJSONObject(idx).getDouble("stock_out_min_qty");
                                                String store_pd_max_qty = jsonArray.getJSONObject(idx).getString("store_pd_max_qty");
                                                Double total_stock_qty = jsonArray.getJSONObject(idx).getDouble("total_stock_qty");
                                                String status = jsonArray.getJSONObject(idx).getString("status");

                                                // A row is hidden only in the WORK_OUTBOUND menu,
                                                // with status IMPORTED, a minimum quantity above
                                                // zero and a maximum present, and then only when
                                                // stock exceeds that maximum. For example, with min
                                                // 5 and max 100, stock 120 gives "1" (hidden) and
                                                // stock 80 gives "0".
                                                if (Settings.getMENU().trim().equals(String.valueOf(ActionType.Menu.WORK_OUTBOUND)) && status.toString().trim().equals("IMPORTED")) {
                                                    if (stock_out_min_qty > 0) {
                                                        Log.d(getString(R.string.tag), "store_pd_max_qty = " + store_pd_max_qty);
                                                        // The maximum is read as text first, so that a
                                                        // missing or null value counts as "no maximum"
                                                        // instead of failing getDouble.
                                                        if (store_pd_max_qty == null || store_pd_max_qty.isEmpty() || store_pd_max_qty.trim().equals("null")) {
                                                            str_display_sch = "0";
                                                        } else {
                                                            Double max_qty = jsonArray.getJSONObject(idx).getDouble("store_pd_max_qty");
                                                            if (total_stock_qty > max_qty) {
                                                                str_display_sch = "1";
                                                            } else {
                                                                str_display_sch = "0";
                                                            }
                                                        }
                                                    } else {
                                                        str_display_sch = "0";
                                                    }
                                                } else {
                                                    str_display_sch = "0";
                                                }

                                                // Only the first row for an order id sets the
                                                // display flag, because later rows for that id go
                                                // through the merge branch and keep it.
                                                map_sch_item.put(jsonArray.getJSONObject(idx).getString("id"), new Schedule_Item(jsonArray.getJSONObject(idx).getString("id"),
                                                        jsonArray.getJSONObject(idx).getString("ref_id"), jsonArray.getJSONObject(idx).getString("order_no").trim(), str_order_date,
                                                        str_id_supplier, str_supplier_name, jsonArray.getJSONObject(idx).getString("parts_no").trim(),
                                                        jsonArray.getJSONObject(idx).getString("parts_name").trim(), jsonArray.getJSONObject(idx).getString("qty").trim(),
                                                        jsonArray.getJSONObject(idx).getString("action_act_qty"), jsonArray.getJSONObject(idx).getString("dest_location_id").trim().equals("null") ? "" : jsonArray.getJSONObject(idx).getString("dest_location_id").trim(),
                                                        jsonArray.getJSONObject(idx).getString("status").trim(), jsonArray.getJSONObject(idx).getString("control_unit"),
                                                        jsonArray.getJSONObject(idx).getString("src_dept_id").trim(), jsonArray.getJSONObject(idx).getString("dest_dept_id").trim(),
                                                        jsonArray.getJSONObject(idx).getString("product_no").trim(),
                                                        jsonArray.getJSONObject(idx).getString("product_name").trim(), jsonArray.getJSONObject(idx).getString("action_det").trim(),
                                                        str_id_lot, str_id_loc, jsonArray.getJSONObject(idx).getString("crusher_ratio").trim(),
                                                        jsonArray.getJSONObject(idx).getString("virgin_qty").trim(), jsonArray.getJSONObject(idx).getString("crusher_qty").trim(),
                                                        jsonArray.getJSONObject(idx).getString("unit_qty").trim(), jsonArray.getJSONObject(idx).getString("ref_parts_no").trim(), str_display_sch));
                                            }
                                        } else {

                                            // For non-outbound rows, a null destination becomes
                                            // empty before the inbound fallback below.
                                            String dest_location_id;
                                            if (jsonArray.getJSONObject(idx).getString("dest_location_id").trim().equals("null")) {
                                                dest_location_id = "";
                                            } else {
                                                dest_location_id = jsonArray.getJSONObject(idx).getString("dest_location_id").trim();
                                            }

                                            // For INBOUND rows with no destination, the first
                                            // location in Settings' list whose department matches
                                            // the user's department is used. The list's order
                                            // decides which one is chosen, and if none matches the
                                            // destination stays empty.
                                            if (dest_location_id.trim().equals("")){
                                                if (action_type.trim().equals(ActionType.Action_Type.INBOUND.toString())){
                                                    for (String key : Settings.getList_location()) {
                                                        Location_list list = Settings.getMap_location().get(key);
                                                        String str_dept_id = list.getDepartment_id();
                                                        String str_location = list.getId();

                                                        if (str_dept_id.trim().equals(Settings.getLoginUser().getDepartment().toString())) {
                                                            dest_location_id = str_location;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            Log.d(getString(R.string.tag), "dest_location_id: " + dest_location_id);
                                            // Non-outbound items are always shown, with display
                                            // flag "0", and have an empty product name, lot and
                                            // location.
                                            map_sch_item.put(jsonArray.getJSONObject(idx).getString("id"), new Schedule_Item(jsonArray.getJSONObject(idx).getString("id"),
                                                    jsonArray.getJSONObject(idx).getString("ref_id"), jsonArray.getJSONObject(idx).getString("order_no").trim(), str_order_date,
                                                    str_id_supplier, str_supplier_name, jsonArray.getJSONObject(idx).getString("parts_no").trim(),
                                                    jsonArray.getJSONObject(idx).getString("parts_name").trim(), jsonArray.getJSONObject(idx).getString("qty").trim(),
                                                    jsonArray.getJSONObject(idx).getString("action_act_qty"), dest_location_id,
                                                    jsonArray.getJSONObject(idx).getString("status").trim(), jsonArray.getJSONObject(idx).getString("control_unit"),
                                                    jsonArray.getJSONObject(idx).getString("src_dept_id").trim(), jsonArray.getJSONObject(idx).getString("dest_dept_id").trim(),
                                                    jsonArray.getJSONObject(idx).getString("product_no").trim(),
                                                    "", jsonArray.getJSONObject(idx).getString("action_det").trim(), "", "", jsonArray.getJSONObject(idx).getString("crusher_ratio").trim(),
                                                    jsonArray.getJSONObject(idx).getString("virgin_qty").trim(), jsonArray.getJSONObject(idx).getString("crusher_qty").trim(),
                                                    jsonArray.getJSONObject(idx).getString("unit_qty").trim(), jsonArray.getJSONObject(idx).getString("ref_parts_no").trim(), "0"));

                                        }


                                    }
                                }

                                // view_data runs after both a filled and an empty reply, so the
                                // list always matches the map at this point.
                                Log.d(getString(R.string.tag), "map_sch_item: " + map_sch_item.size());
                                view_data();

                            } catch (JSONException e) {
                                // On a malformed reply the map is already cleared but view_data is
                                // not called, so the previous list stays on screen until the next
                                // successful load.
                                SweetAlertDialog dialog = new SweetAlertDialog(Schedule_Activity.this, SweetAlertDialog.ERROR_TYPE);
                                dialog.setTitleText("ERROR")
                                        .setContentText(e.getMessage())
                                        .show();
                            }

                        }
                    }.execute();
                } catch (JSONException e) {
                    // This catch covers errors while building the request body, so no request is
                    // sent.
                    SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                    dialog.setTitleText("ERROR")
                            .setContentText(e.getMessage())
                            .show();
                }
            }

        }catch (ParseException e){
            // Reached when either date string does not parse with the yyyy-MM-dd pattern.
            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            dialog.setTitleText("ERROR : check date from-to ")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Rebuilds list_item_sch from map_sch_item, keeps only items whose display flag is "0", and
     * replaces the adapter on every call, so the RecyclerView redraws the whole list.
     */
    private void view_data() {

        list_item_sch.clear();
        if (map_sch_item.size() > 0) {
            for (String key : map_sch_item.keySet()) {
                Schedule_Item item = map_sch_item.get(key);

                // เอาชุดที่ display เป็น 0 มาแสดงเท่านั้น
                if (item.getDisplay_sch().trim().equals("0")) {
                    // Each kept item is copied into a new Schedule_Item, so the adapter does not
                    // hold the objects stored in the map.
                    Schedule_Item item_schedule = new Schedule_Item(item.getId(), item.getRef_id(), item.getOrder_no(), item.getOrder_dt(),
                            item.getSupplier(), item.getSupplier_name(), item.getPart_no(), item.getPart_name(), item.getQty(),
                            item.getAct_qty(), item.getDest_location_id(), item.getStatus(), item.getControl_unit(),
                            item.getSrc_dept_id(), item.getDest_dept_id(), item.getProduct_no(), item.getProduct_name(),
                            item.getAction_det(), item.getFifo_lot_no(), item.getFifo_location(), item.getCrusher_ratio(),
                            item.getVirgin_qty(), item.getCrusher_qty(), item.getUnit_qty(), item.getRef_parts_no(), item.getDisplay_sch());
                    this.list_item_sch.add(item_schedule);
                }
            }
        }

        Log.d(getString(R.string.tag), "list_item_sch: " + list_item_sch.size());
        // The adapter receives action_type, so the same list can be shown differently for each
        // type.
        item_adapter = new ScheduleItem_Adapter(list_item_sch, this, action_type);
        view_schedule.setAdapter(item_adapter);
        Log.d(getString(R.string.tag), "set adapter");

    }


    @Override
    public void onClick(View v) {
        // Only the back button's id is handled. It closes this screen, and the hardware P1 key
        // reaches it through performClick.
        if (v.getId() == R.id.imb_back) {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The range check treats key codes from P1 through P4 as a block. Only P1 does anything,
        // and every key is still passed to super.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            KeyMapping key = KeyMapping.fromId(keyCode);

            switch (key) {
                case P1: {
                    imb_back.performClick();
                    break;
                }
                case P2: {
                    break;
                }
                case P3: {
                    break;
                }
                case P4: {
                    break;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * Only calls super. Any request still in flight may finish after this screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
