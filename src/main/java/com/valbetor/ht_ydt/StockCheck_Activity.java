/*
 * Shows the stock rows held for one part number on a scanner handheld, with their total quantity.
 * A part number comes either from a scanned four-field label through processData or from a pick in
 * the search dialog. Both paths call Check_Stock, which posts an ITEM/STOCK/CHECK request; when
 * the response arrives it refills list_item and sum_total and redraws through ViewData.
 * Clear_Layout resets that same shared state, str_part_no keeps the last looked-up code for the OK
 * action, and hardware keys are mapped onto the back, clear and OK buttons.
 */
package com.valbetor.ht_ydt;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.Adapter.ItemStock_Adapter;
import com.valbetor.ht_ydt.ListData.ItemStock_list;
import com.valbetor.ht_ydt.ListData.Item_list;
import com.valbetor.ht_ydt.lib.KeyMapping;
import com.valbetor.ht_ydt.lib.Scanner;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.common.AsyncHttpClient;
import com.valbetor.ht_ydt.lib.common.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockCheck_Activity extends Scanner implements View.OnClickListener {
    Button btn_clear;
    Button btn_ok;
    DecimalFormat decimalFormat;
    Dialog dialog_search;
    ImageButton imb_back;
    ItemStock_Adapter itemStock_adapter;
    /**
     * Rows shown in the RecyclerView; the same list instance is passed to every new adapter and is
     * cleared and refilled in place.
     */
    List<ItemStock_list> list_item;
    /**
     * Item code of the last lookup, set by a scan or a search pick and read again by
     * ButtonClick_OK.
     */
    String str_part_no;
    TextView txt_device;
    TextView txt_part_no;
    TextView txt_total;
    TextView txt_user;
    RecyclerView view_data;
    /**
     * Running sum of the qty of the current rows; reset to 0 whenever list_item is cleared.
     */
    Double sum_total = 0.0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_stock_check);
        // default_view comes from Scanner and is used to hide the soft keyboard after each scan.
        default_view = (EditText) findViewById(R.id.txt_label_issue_tmp);
        list_item = new ArrayList<>();
        // Groups thousands and keeps two decimals, so 1234.5 is shown as "1,234.50".
        decimalFormat = new DecimalFormat("#,##0.00");
        txt_user = (TextView) findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = (TextView) findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        txt_total = (TextView) findViewById(R.id.txt_total);
        txt_total.setText("0.00");
        txt_part_no = (TextView) findViewById(R.id.txt_part_no);
        txt_part_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search_items();
            }
        });
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_clear = (Button) findViewById(R.id.btn_clear);
        imb_back = (ImageButton) findViewById(R.id.imb_back);
        view_data = (RecyclerView) findViewById(R.id.view_data);
        // Tells RecyclerView that content changes never change its own size, so it can skip
        // relaying itself out.
        view_data.setHasFixedSize(true);
        view_data.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        // The list is vertical and not reversed.
        view_data.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Dividers are drawn between the vertically stacked rows.
        view_data.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        view_data.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Builds a new dialog on each call, listing Settings.getData_part_no() with live filtering.
     */
    private void search_items() {
        dialog_search = new Dialog(this);
        dialog_search.setContentView(R.layout.dialog_search);
        // Width and height are in pixels.
        dialog_search.getWindow().setLayout(300, 300);
        dialog_search.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_search.show();
        SearchView searchView = (SearchView) dialog_search.findViewById(R.id.search);
        ListView listView = (ListView) dialog_search.findViewById(R.id.listView);
        // The picked text is shown at once; "All" clears the screen, a known entry is replaced by
        // its item code and queried, and text not in the item map stays shown with no query. The
        // dialog is dismissed in every case.
        final SearchMyAdapter searchMyAdapter = new SearchMyAdapter(this, Settings.getData_part_no(), new ItemClickListener_Search() {
            @Override
            public void OnItemClicked(String selected) {
                txt_part_no.setText(selected);
                if (!selected.trim().equals("All")) {
                    if (Settings.getMap_item().containsKey(selected)) {
                        Item_list item_list = Settings.getMap_item().get(selected);
                        str_part_no = item_list.getItem_code();
                        txt_part_no.setText(str_part_no);
                        Check_Stock(str_part_no);
                    }
                } else {
                    Clear_Layout();
                }
                dialog_search.dismiss();
            }
        });
        listView.setAdapter(searchMyAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke refilters the list; returning false leaves SearchView's default
                // handling in place.
                searchMyAdapter.getFilter().filter(query);
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clear:
                Clear_Layout();
                return;
            case R.id.btn_ok:
                ButtonClick_OK();
                return;
            case R.id.imb_back:
                finish();
                return;
            default:
                return;
        }
    }

    /**
     * The guard reads the displayed text, while the request uses str_part_no, the code from the
     * last scan or search pick.
     */
    private void ButtonClick_OK() {
        if (txt_part_no.getText().toString().equals("")) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("WARNING").setContentText("Please complete the information").show();
        } else {
            Check_Stock(str_part_no);
        }
    }

    private void Clear_Layout() {
        txt_part_no.setText("");
        txt_total.setText("0.00");
        sum_total = 0.0;
        list_item.clear();
        ViewData();
    }

    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        // Empty or whitespace-only reads are ignored.
        if (data.trim().equals("")) {
            return;
        }
        try {
            Log.d(getString(R.string.tag), "data read:" + data);
            // The limit of -1 keeps trailing empty fields, so a label ending with the delimiter
            // still counts its empty last field; split treats the delimiter string as a regular
            // expression.
            String[] split = data.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(split));
            // A valid label has four fields; the first one is the part number.
            if (split.length == 4) {
                str_part_no = split[0].trim();
                Check_Stock(str_part_no);
            } else {
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("WARNING").setContentText("Invalid QR code!").show();
            }
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Posts {"cmd":"ITEM/STOCK/CHECK","parts_no":part_no} to the web_api base plus "/ht_api.php".
     * The response is read as a JSON array of objects with id, lot_no, location_id, label_count
     * and qty.
     */
    private void Check_Stock(final String part_no) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "ITEM/STOCK/CHECK");
            request.put("parts_no", part_no);
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", request.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    // Cleared when the response arrives, just before the screen is redrawn, so rows
                    // from an earlier part or an earlier request are never mixed in.
                    list_item.clear();
                    sum_total = 0.0;
                    try {
                        JSONArray rows = new JSONArray(response);
                        if (rows.length() == 0) {
                            // On an empty array the part number is cleared and a warning is shown,
                            // and ViewData still runs, so the table empties and the total shows
                            // 0.00.
                            txt_part_no.setText("");
                            showWarning("Stock data not found!!");
                        } else {
                            txt_part_no.setText(part_no);
                            for (int index = 0; index < rows.length(); index++) {
                                // index + 1 numbers the rows from 1.
                                list_item.add(new ItemStock_list(String.valueOf(index + 1), rows.getJSONObject(index).getString("id"), rows.getJSONObject(index).getString("lot_no"), rows.getJSONObject(index).getString("location_id"), rows.getJSONObject(index).getString("label_count"), rows.getJSONObject(index).getString("qty")));
                                // qty is parsed as a double; "10" and "2.5" sum to 12.5, shown as
                                // "12.50". A non-numeric qty throws NumberFormatException into the
                                // catch below, leaving earlier rows in list_item and skipping
                                // ViewData.
                                sum_total += Double.parseDouble(rows.getJSONObject(index).getString("qty"));
                            }
                        }
                        ViewData();
                    } catch (JSONException | NumberFormatException e) {
                        showError(e.getMessage());
                    }
                }
            }.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Writes the total and creates a fresh adapter over list_item on every call, instead of
     * notifying the existing one.
     */
    private void ViewData() {
        txt_total.setText(decimalFormat.format(sum_total));
        itemStock_adapter = new ItemStock_Adapter(list_item, this);
        view_data.setAdapter(itemStock_adapter);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Only key codes from P1 to P4 are mapped; P2 has no action, and super is always called so
        // default key handling continues.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    imb_back.performClick();
                    break;
                case P3:
                    btn_clear.performClick();
                    break;
                case P4:
                    btn_ok.performClick();
                    break;
                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
