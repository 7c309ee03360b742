/*
 * Home screen of the app. It shows the logged-in user and device number, then starts four
 * asynchronous requests to the web API for the supplier, item, location and category master data.
 * Each response is a JSON array that is parsed into the activity's maps and lists and then stored
 * through Settings setters. A shared progress dialog stays open while loading_count is above zero.
 * The menu buttons open the inbound, outbound, stock and printer screens, or close the app.
 */
package com.valbetor.ht_ydt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valbetor.ht_ydt.ListData.Data;
import com.valbetor.ht_ydt.ListData.Item_list;
import com.valbetor.ht_ydt.ListData.Location_list;
import com.valbetor.ht_ydt.ListData.Supplier_list;
import com.valbetor.ht_ydt.lib.AlertProgress;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    TextView txt_user, txt_device;
    Map<String, Supplier_list> map_supplier;
    Map<String, Item_list> map_item;
    /**
     * map_location holds every location keyed by id; map_location_ok holds only those whose
     * ng_area is "0", and map_location_ng holds the rest. The matching list_location* fields hold
     * the same ids in response order.
     */
    Map<String, Location_list> map_location, map_location_ok, map_location_ng;
    List<String> list_location, list_location_ok, list_location_ng, list_category;
    /**
     * Both lists start with an "All" entry: data_part_no then holds one Data per item id, and
     * data_supplier one per supplier name.
     */
    ArrayList<Data> data_part_no, data_supplier;
    /**
     * Set anew for each location row inside the parse loop, so after parsing it holds the last
     * row's value.
     */
    String ng_area;

    AlertProgress alert;
    /**
     * Counts loaders that have called show() but have not yet handled their outcome. Each loader
     * adds one before showing the dialog and subtracts one on each exit path. For example, after
     * four starts it is 4, after three responses it is 1, and the fourth response brings it to 0,
     * which dismisses the dialog.
     */
    int loading_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // LinkedHashMap keeps insertion order, so iterating these maps follows the order of rows
        // in the server response.
        map_supplier = new LinkedHashMap<>();
        map_location = new LinkedHashMap<>();
        map_location_ok = new LinkedHashMap<>();
        map_location_ng = new LinkedHashMap<>();
        map_item = new LinkedHashMap<>();

        list_location = new ArrayList<>();
        list_location_ok = new ArrayList<>();
        list_location_ng = new ArrayList<>();
        data_part_no = new ArrayList<>();
        data_supplier = new ArrayList<>();
        list_category = new ArrayList<>();

        // One progress dialog is shared by all four loaders. Each loader shows it and counts
        // itself in loading_count; the dialog is dismissed when the last response is handled.
        alert = new AlertProgress(MainActivity.this);

        txt_user = findViewById(R.id.txt_user);
        // Assumes a login user is already stored in Settings, since getName() is called on the
        // result without a null check.
        txt_user.setText("User : "+ Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : "+ Settings.getDeviceNo());

        // The four requests are asynchronous and run side by side. Their responses can arrive in
        // any order, and the screen stays behind the dialog until all of them are handled.
        Supplier_Master();
        Items_Master();
        Location_Master();
        Category_Item();
    }

    @Override
    public void onClick(View v) {

        Intent i;
        // Each known button id opens its screen on top of this one; any other id falls through the
        // switch and is ignored.
        switch (v.getId()){

            case R.id.btn_inbound :
                i = new Intent(MainActivity.this, InboundMenu_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_outbound :
                i = new Intent(MainActivity.this, OutboundMenu_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_stock_management:
                i = new Intent(MainActivity.this, StockMenu_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_printer_setting:
                i = new Intent(MainActivity.this, PrinterSetting_Activity.class);
                startActivity(i);
                break;

            case R.id.btn_close :
                // finishAffinity closes this task's activities and System.exit then ends the
                // process, so the master data stored in Settings does not survive.
                finishAffinity();
                System.exit(0);
                break;
        }
    }

    /**
     * Clears all six location collections before the request, so a repeated call rebuilds them
     * instead of appending duplicates.
     */
    private void Location_Master(){
        list_location.clear();
        list_location_ok.clear();
        list_location_ng.clear();
        map_location.clear();
        map_location_ok.clear();
        map_location_ng.clear();

        alert.setMessage("           Loading environment....         ");
        loading_count++;
        alert.show();

        // The request goes to ht_api.php under the "web_api" base URL, with a JSON body whose cmd
        // field selects which master table the server returns.
        String url = Settings.getMgmtList().get("web_api") + "/ht_api.php";
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "LOCATION");

            AsyncHttpClient conn = new AsyncHttpClient(getApplicationContext(), url, object.toString()) {

                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "Location response: "+ result);
                    try {
                        JSONArray array   = new JSONArray(result);

                        for(int i = 0; i < array.length(); i++) {

                            // Any row missing one of the read keys makes getString throw
                            // JSONException, which ends the whole parse in the catch below.
                            String location_id =  array.getJSONObject(i).getString("id").trim();
                            String name = "";
                            // On Android, getString returns the text "null" for a JSON null, so
                            // each optional text field is turned into "" in that case.
                            if("null".equals(array.getJSONObject(i).getString("name").trim())){
                                name = "";
                            }else{
                                name = array.getJSONObject(i).getString("name").trim();
                            }

                            String factory_code = "";
                            if("null".equals(array.getJSONObject(i).getString("factory_code").trim())){
                                factory_code = "";
                            }else{
                                factory_code = array.getJSONObject(i).getString("factory_code").trim();
                            }


                            String description = "";
                            if("null".equals(array.getJSONObject(i).getString("description").trim())){
                                description = "";
                            }else{
                                description = array.getJSONObject(i).getString("description").trim();
                            }

                            String department_id = "";
                            if("null".equals(array.getJSONObject(i).getString("department_id").trim())){
                                department_id = "";
                            }else{
                                department_id = array.getJSONObject(i).getString("department_id").trim();
                            }

                            // ng_area is trimmed but not mapped from "null", so a null value lands
                            // in the NG group below.
                            ng_area = array.getJSONObject(i).getString("ng_area").trim();

                            // A repeated id is added to the list a second time, while the map
                            // keeps only the last row for that id.
                            list_location.add(location_id);
                            map_location.put(location_id, new Location_list(location_id, name, factory_code, description, ng_area, department_id));

                            // Only the exact value "0" counts as an OK location. For example, "0"
                            // goes to the ok collections, while "1" or "null" goes to the ng
                            // collections.
                            if(ng_area.trim().equals("0")){
                                list_location_ok.add(location_id);
                                map_location_ok.put(location_id, new Location_list(location_id, name, factory_code, description, ng_area, department_id));
                            }
                            else{
                                list_location_ng.add(array.getJSONObject(i).getString("id").trim());
                                map_location_ng.put(location_id, new Location_list(location_id, name, factory_code, description, ng_area, department_id));
                            }
                        }
                        // Settings is updated only after every row has parsed. On a parse error
                        // these setters are skipped and the local collections keep a partial
                        // result.
                        Settings.setMap_location(map_location);
                        Settings.setMap_location_ok(map_location_ok);
                        Settings.setMap_location_ng(map_location_ng);
                        Settings.setList_location(list_location);
                        Settings.setList_location_ok(list_location_ok);
                        Settings.setList_location_ng(list_location_ng);

                        // Decrementing here, and in both catch blocks, means every path lowers the
                        // count exactly once, so the dialog closes only after the last loader
                        // finishes.
                        if (--loading_count == 0) alert.dismiss();
                    } catch (JSONException e) {
                        // The counter is lowered before the error dialog is shown, so the error
                        // stays visible even when this was the last pending loader.
                        if (--loading_count == 0) alert.dismiss();
                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            };
            conn.execute();

        } catch (JSONException e) {
            // Reached only if building the request body fails. It still lowers the count, because
            // this loader already added one above.
            if (--loading_count == 0) alert.dismiss();
            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Same flow as Location_Master. It clears the item map and the part-number list, sends cmd
     * ITEM, and stores both results in Settings.
     */
    private void Items_Master(){
        map_item.clear();
        data_part_no.clear();

        alert.setMessage("           Loading environment....         ");
        loading_count++;
        alert.show();

        String url = Settings.getMgmtList().get("web_api") + "/ht_api.php";
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "ITEM");

            AsyncHttpClient conn = new AsyncHttpClient(getApplicationContext(), url, object.toString()) {

                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "Items response: "+ result);
                    try {
                        JSONArray array   = new JSONArray(result);
                        // "All" is added before the rows, so index 0 is the all-parts choice. An
                        // empty array leaves only that entry.
                        data_part_no.add(new Data("All"));
                        for(int i = 0; i < array.length(); i++) {
                            String item_id = array.getJSONObject(i).getString("id").trim();
                            String item_name = array.getJSONObject(i).getString("name").trim();
                            // Unlike the location fields, these values are kept as received after
                            // trimming, including the text "null".
                            String location_fix_id = array.getJSONObject(i).getString("location_fix_id").trim();
                            String control_unit = array.getJSONObject(i).getString("control_unit").trim();

                            // The map is keyed by item id, so a repeated id keeps its last row,
                            // while data_part_no still gets one entry per row.
                            map_item.put(item_id, new Item_list(item_id, item_name, location_fix_id, control_unit));
                            data_part_no.add(new Data(item_id));
                        }
                        Settings.setMap_item(map_item);
                        Settings.setData_part_no(data_part_no);
                        if (--loading_count == 0) alert.dismiss();
                    } catch (JSONException e) {
                        if (--loading_count == 0) alert.dismiss();
                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            };
            conn.execute();

        } catch (JSONException e) {
            if (--loading_count == 0) alert.dismiss();
            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Same flow as the other loaders, using cmd SUPPLIER. Display names go into data_supplier and
     * full records into map_supplier, keyed by id.
     */
    private void Supplier_Master(){
        map_supplier.clear();
        data_supplier.clear();

        alert.setMessage("           Loading environment....         ");
        loading_count++;
        alert.show();

        String url = Settings.getMgmtList().get("web_api") + "/ht_api.php";
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "SUPPLIER");

            AsyncHttpClient conn = new AsyncHttpClient(getApplicationContext(), url, object.toString()) {

                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "Supplier response: "+ result);
                    try {
                        JSONArray array   = new JSONArray(result);
                        data_supplier.add(new Data("All"));
                        // An "All" key with empty name and alias goes in first, so the map's first
                        // entry is the all-suppliers choice.
                        map_supplier.put("All", new Supplier_list("All", "", ""));
                        for(int i = 0; i < array.length(); i++) {
                            data_supplier.add(new Data(array.getJSONObject(i).getString("name").trim()));
                            // The map entry maps a "null" name to "" and stores the alias
                            // untrimmed; a JSON null alias arrives as the text "null".
                            map_supplier.put(array.getJSONObject(i).getString("id").trim(), new Supplier_list(array.getJSONObject(i).getString("id").trim(), "null".equals(array.getJSONObject(i).getString("name").trim()) ? "" : array.getJSONObject(i).getString("name").trim(), array.getJSONObject(i).getString("alias")));
                        }

                        Settings.setMap_supplier(map_supplier);
                        Settings.setData_supplier(data_supplier);

                        if (--loading_count == 0) alert.dismiss();
                    } catch (JSONException e) {
                        if (--loading_count == 0) alert.dismiss();
                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            };
            conn.execute();

        } catch (JSONException e) {
            if (--loading_count == 0) alert.dismiss();
            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }

    /**
     * Same flow, using cmd CATEGORY. Only the category text of each row is kept.
     */
    private void Category_Item(){
        list_category.clear();

        alert.setMessage("           Loading environment....         ");
        loading_count++;
        alert.show();

        String url = Settings.getMgmtList().get("web_api") + "/ht_api.php";
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "CATEGORY");

            AsyncHttpClient conn = new AsyncHttpClient(getApplicationContext(), url, object.toString()) {

                @Override
                protected void onFinished(String result, int responseCode) {
                    Log.d(getString(R.string.tag), "Supplier response: "+ result);
                    try {
                        JSONArray array   = new JSONArray(result);
                        // "All" sits at index 0, followed by each row's trimmed category in
                        // response order; duplicates are kept.
                        list_category.add("All");
                        for(int i = 0; i < array.length(); i++) {
                            list_category.add(array.getJSONObject(i).getString("category").trim());
                        }

                        Settings.setList_category(list_category);

                        if (--loading_count == 0) alert.dismiss();
                    } catch (JSONException e) {
                        if (--loading_count == 0) alert.dismiss();
                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            };
            conn.execute();

        } catch (JSONException e) {
            if (--loading_count == 0) alert.dismiss();
            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }
    }
}
