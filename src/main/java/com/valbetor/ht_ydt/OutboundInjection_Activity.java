/*
 * Runs a handheld screen that issues material for one injection schedule line. It loads FIFO stock
 * rows for the main part and, when a crusher part is switched on, for that part too, with the plan
 * split by a percentage rate. The user then scans box labels and enters picked quantities against
 * those rows. Each scan arrives through processData, is looked up and unit-converted by two
 * chained HTTP calls, and is recorded in the stock_fifo or stock_crusher map; the redraw methods
 * rebuild the tables and running totals from those maps. Confirm starts a strict chain of
 * asynchronous calls: partly picked labels are relabeled and printed, then the schedule, outbound,
 * optional repack and production inbound records are posted, and the activity closes.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendelin.autoid.sdk.scan.DecodeResult;
import com.valbetor.ht_ydt.ListData.Payload_list;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Scanner so that decoded scan text reaches the processData override, and implements
 * View.OnClickListener so that a single switch in onClick handles the back, clear, confirm, OK and
 * cancel buttons.
 */
public class OutboundInjection_Activity extends Scanner implements View.OnClickListener {
    Button btn_confirm, btn_clear;
    ImageButton imb_back;
    LinearLayout layout_edit;
    TextView txtc_unit, txt_message;
    EditText edtc_qty;
    String str_order, str_location, str_plan_qty,
            str_act_qty, str_supplier, str_control_unit,
            str_dest_location_id, str_product_no, str_crusher_ratio_act,
            str_crusher_qty, str_virgin_qty, str_status;

    /**
     * Upper bound for the crusher percentage the spinner may keep, read from the CRUSHER lookup.
     * It stays 0 when no crusher row exists, and the spinner listener then resets any higher pick
     * without showing a warning.
     */
    int max_rate = 0;

    /**
     * b_confirm is true while the confirm chain runs and blocks a second start. use_fifo is set by
     * Alert_Edit_Qty and tells Check_Input whether the scanned label matches an already loaded
     * stock row. lastCheckedState is the switch state the user last accepted, used to revert the
     * switch when the clear-data dialog is refused.
     */
    boolean b_confirm, use_fifo, has_crusher, lastCheckedState;

    SimpleDateFormat date;
    SimpleDateFormat date_time_fm;
    Calendar calendar;

    TextView txt_date, txt_user, txt_part_no, txt_part_name, txt_device, txt_total;
    TableLayout tbl_stock_fifo, tbl_stock_fifo_crusher;

    String str_today, str_sch_id, default_crusher;
    DecimalFormat decimalFormat;
    ScrollView scr_contents, scr_contents_crusher;
    Bundle bundle;
    String str_part_no, str_part_name;
    String l_label_id, l_part_no, l_lot_no, l_serial, key_map_label;

    /**
     * stock_fifo and stock_crusher are keyed by lot_no followed directly by the location id, and
     * each value is a stock row carrying act_qty plus a label_list Map of scanned labels keyed by
     * label id. repack_label is keyed by label id and holds only the labels picked in part.
     */
    Map<String, JSONObject> repack_label, stock_fifo, stock_crusher;
    /**
     * map_payload holds every label returned by the relabel prepare calls, keyed by the new label
     * id. map_payload_repack holds only the first label of each response, the one tagged LABEL-RE,
     * which later gets the picked quantity in the repack outbound and production inbound.
     */
    Map<String, Payload_list> map_payload, map_payload_repack;
    /**
     * payload_label mirrors map_payload and payload_repack mirrors map_payload_repack as lists.
     * payload_print is whichever of the two the print dialog picks; Print_Label and Confirm_Label
     * both read it.
     */
    List<Payload_list> payload_repack, payload_label, payload_print;

    AlertProgress alert;
    JSONObject label;
    /**
     * d_plan_qty is the whole plan, and d_act_* are amounts already issued before this screen
     * opened. plan_remain_qty and plan_qty_crusher are the virgin and crusher targets.
     * act_scan_qty and act_scan_qty_crusher are rebuilt by each redraw and include the earlier
     * issued amounts. act_stock_qty is the converted quantity of the label being handled right
     * now.
     */
    Double act_stock_qty = 0.0, plan_qty_crusher = 0.0, d_plan_qty = 0.0, d_act_plan_qty = 0.0, plan_remain_qty = 0.0, act_scan_qty = 0.0, d_crusher_ratio_act = 0.0,
            act_scan_qty_crusher = 0.0, sum_scan_qty = 0.0, d_act_virgin_qty = 0.0, d_act_crusher_qty = 0.0;
    String dt_to_server, crusher_part_no = "", str_menu;
    /**
     * Set by processData before the label lookup starts; the lookup callbacks and the OK button
     * read it to choose the crusher map and target or the virgin ones.
     */
    boolean scan_crusher;

    //Percent Rate
    Spinner spinner_percent_rate;
    /**
     * Spinner entries built from the crusher_ratio setting. Each entry must parse as an int,
     * because both listeners and Calculate_Crusher call Integer.parseInt on the selected item.
     */
    List<String> list_crusher;
    String crusher_ratio;
    Switch switch_crusher;
    LinearLayout layout_crusher_data;
    TextView txt_crusher, txt_total_crusher;
    /**
     * Kept in a field so that the switch can drop it while the confirmation dialog is open and
     * attach the same instance again afterwards.
     */
    CompoundButton.OnCheckedChangeListener switchListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound_injection);

        default_view = findViewById(R.id.txt_label_issue_tmp);
        alert = new AlertProgress(this);

        b_confirm = false;
        use_fifo = false;
        has_crusher = false;
        scan_crusher = false;

        stock_fifo = new LinkedHashMap<>();
        stock_crusher = new LinkedHashMap<>();
        repack_label = new LinkedHashMap<>();
        map_payload = new LinkedHashMap<>();
        map_payload_repack = new LinkedHashMap<>();
        payload_label = new ArrayList<>();
        payload_repack = new ArrayList<>();
        payload_print = new ArrayList<>();
        list_crusher = new ArrayList<>();

        // The setting must be present, otherwise split throws here. Each "/"-separated piece
        // becomes one spinner entry; a setting of 0/10/20 would give the three entries 0, 10 and
        // 20.
        crusher_ratio = Settings.getMgmtList().get("crusher_ratio");
        Log.d(getString(R.string.tag), "crusher_ratio: " + crusher_ratio);
        list_crusher = Arrays.stream(crusher_ratio.split("/")).collect(Collectors.toList());

        decimalFormat = new DecimalFormat("#,##0.00");
        calendar = Calendar.getInstance();
        // date_time_fm stamps create_dt in the outbound posts, while date only formats today's
        // date for the header.
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date = new SimpleDateFormat("dd/MM/yyyy");
        str_today = date.format(calendar.getTime());

        txt_user = findViewById(R.id.txt_user);
        txt_user.setText("User : " + Settings.getLoginUser().getName());
        txt_device = findViewById(R.id.txt_device);
        txt_device.setText("Device : " + Settings.getDeviceNo());
        txt_part_no = findViewById(R.id.txt_part_no);
        txt_part_name = findViewById(R.id.txt_part_name);
        txt_date = findViewById(R.id.txt_date);
        txt_date.setText(str_today);

        tbl_stock_fifo = findViewById(R.id.tbl_stock_fifo);
        scr_contents = findViewById(R.id.scr_contents);
        txt_total = findViewById(R.id.txt_total);

//      Crusher
        layout_crusher_data = findViewById(R.id.layout_crusher_data);
        tbl_stock_fifo_crusher = findViewById(R.id.tbl_stock_fifo_crusher);
        scr_contents_crusher = findViewById(R.id.scr_contents_crusher);
        txt_crusher = findViewById(R.id.txt_crusher);
        txt_total_crusher = findViewById(R.id.txt_total_crusher);


//      Spinner Percent Rate
        spinner_percent_rate = findViewById(R.id.spinner_percent_rate);
        // Entries keep the order of the setting, so indexOf on a rate string gives the spinner
        // position used by every setSelection call in this class.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_list, list_crusher);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_percent_rate.setAdapter(adapter);
        spinner_percent_rate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rejects any rate above max_rate. For example, with max_rate 20, picking 30 shows
                // the warning and snaps back to the default rate. When max_rate is 0, any non-zero
                // pick is reset without a warning.
                if (Integer.parseInt(spinner_percent_rate.getSelectedItem().toString()) > max_rate) {
                    if (max_rate > 0) {
                        showWarning("Can't select this rate \n Max Rate = " + max_rate);
                    }

                    // Falls back to position 0 when the server's default ratio is not in the list.
                    // Changing the selection fires this listener again, this time with a rate that
                    // passes the check.
                    if (list_crusher.contains(default_crusher))
                        spinner_percent_rate.setSelection(list_crusher.indexOf(default_crusher));
                    else
                        spinner_percent_rate.setSelection(0);
                } else {
                    // Check_Previous_Act selects the stored ratio in code on WORKING schedules,
                    // and that also fires this listener; this guard keeps the restored ratio from
                    // starting a recalculation that would reload the stock tables.
                    if (!str_status.trim().equals("WORKING")) {
                        // this code only works when the status != WORKING
                        if (switch_crusher.isChecked()) {

                            // Recalculating reloads both stock maps through Get_StockFifo and
                            // Get_StockCrusher, which drops every quantity already scanned, so the
                            // user is asked first. No only closes the dialog and does not
                            // recalculate.
                            if(act_scan_qty>0 || act_scan_qty_crusher > 0) {
                                SweetAlertDialog alertDialog = new SweetAlertDialog(OutboundInjection_Activity.this, SweetAlertDialog.WARNING_TYPE);
                                alertDialog.setCancelable(false);
                                alertDialog.setTitleText("CRUSHER changed detect ");
                                alertDialog.setContentText("Click “YES” to clear all data?");
                                alertDialog.setCancelText("No");
                                alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();

                                    }
                                });
                                alertDialog.setConfirmText("Yes");
                                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        Calculate_Crusher();
                                    }
                                });
                                alertDialog.show();
                            }else {
                                Calculate_Crusher();
                            }

                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //      Switch Crusher
        lastCheckedState = false;
        switch_crusher = findViewById(R.id.switch_crusher);
        switch_crusher.setChecked(false);

        // Define a listener and keep a reference to it
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A WORKING schedule locks the switch after Check_Previous_Act sets it, so no
                // change is processed for it here.
                if (!str_status.trim().equals("WORKING")) {
                    // The listener is removed before the dialog opens, so the revert in the
                    // dialog's No branch can call setChecked without coming back into this method.
                    if (act_scan_qty > 0 || act_scan_qty_crusher > 0) {
                        // Temporarily remove the listener
                        switch_crusher.setOnCheckedChangeListener(null);
                        showConfirmationDialog(isChecked);
                    } else {
                        // With nothing scanned, the new state takes effect at once and becomes the
                        // state a later dialog would revert to.
                        updateSwitch(isChecked);
                        lastCheckedState = isChecked;
                    }
                }
            }
        };

        // Set the listener
        switch_crusher.setOnCheckedChangeListener(switchListener);


        btn_confirm = findViewById(R.id.btn_confirm);
        btn_clear = findViewById(R.id.btn_clear);
        imb_back = findViewById(R.id.imb_back);
        layout_edit = findViewById(R.id.layout_edit);
        txtc_unit = findViewById(R.id.txtc_unit);
        txt_message = findViewById(R.id.txt_message);
        edtc_qty = findViewById(R.id.edtc_qty);

        // Every extra read below is expected; a missing numeric one makes the parseDouble calls
        // further down throw, and a missing status makes the later status checks fail.
        bundle = getIntent().getExtras();
        str_sch_id = bundle.getString("schedule_id");
        str_order = bundle.getString("order_no");
        str_part_no = bundle.getString("part_no");
        str_part_name = bundle.getString("part_name");
        str_location = bundle.getString("location");
        str_plan_qty = bundle.getString("plan_qty");
        str_act_qty = bundle.getString("act_qty");
        str_supplier = bundle.getString("supplier");
        str_control_unit = bundle.getString("unit_qty");
        str_product_no = bundle.getString("product_no");
        str_dest_location_id = bundle.getString("dest_location_id");
        str_crusher_ratio_act = bundle.getString("crusher_ratio");
        // The caller can pass the literal text "null" for a schedule with no ratio; it is turned
        // into "0" so that the parseDouble below succeeds and Check_Previous_Act takes its
        // no-crusher branch.
        str_crusher_ratio_act = str_crusher_ratio_act.trim().equals("null") ? "0" : bundle.getString("crusher_ratio");
        str_crusher_qty = bundle.getString("crusher_qty");
        str_virgin_qty = bundle.getString("virgin_qty");
        str_status = bundle.getString("status");

        Log.d(getString(R.string.tag), "status =  " + str_status);

        d_plan_qty = Double.parseDouble(str_plan_qty);
        d_act_plan_qty = Double.parseDouble(str_act_qty);
        d_act_virgin_qty = Double.parseDouble(str_virgin_qty);
        d_act_crusher_qty = Double.parseDouble(str_crusher_qty);
        d_crusher_ratio_act = Double.parseDouble(str_crusher_ratio_act);
        // Remaining virgin target before any crusher split; for example, a plan of 100 with 40
        // already issued gives 60.
        plan_remain_qty = d_plan_qty - d_act_plan_qty;
        Log.d(getString(R.string.tag), "remain_qty =  " + plan_remain_qty + "(" + d_plan_qty + "-" + d_act_plan_qty + ")");
        txt_part_no.setText(str_part_no);
        txt_part_name.setText(str_part_name);

        txt_total.setText(String.format("%.2f/%.2f", d_act_plan_qty, d_plan_qty) + "  " + str_control_unit);
        // A WORKING schedule keeps the ratio it started with, so the crusher controls are locked
        // and the stock is loaded by Check_Previous_Act once the crusher lookup answers.
        if (str_status.trim().equals("WORKING")) {
            switch_crusher.setEnabled(false);
            spinner_percent_rate.setEnabled(false);
            // No stock query is sent here, because Check_Previous_Act needs crusher_part_no, which
            // only the CRUSHER response fills in.
            Get_Crusher(str_product_no, str_part_no);
        } else {
            Get_Crusher(str_product_no, str_part_no);
            // Both requests run at the same time; the virgin table needs no crusher data, and a
            // later change to the switch or the rate reloads it with split targets.
            Get_StockFifo(str_part_no, plan_remain_qty, "", "");
        }
    }

    /**
     * Restores the split a WORKING schedule was started with, then queries stock only for what is
     * still missing. Example with a plan of 100 and a ratio of 20: crusher plan 20; with 5 crusher
     * already issued, 15 is queried; virgin plan 80; with 30 virgin already issued, 50 is queried.
     * plan_remain_qty becomes 80, so the totals line shows issued plus scanned against the full
     * virgin plan.
     */
    private void Check_Previous_Act(){
        plan_remain_qty=0.0;
        plan_qty_crusher = 0.0;
        Double crusher_plan=0.0;
        Double crusher_remain=0.0;
        Double virgin_qty_remain=0.0;
        Double d_virgin_plan=0.0;

        if(d_crusher_ratio_act > 0){
            switch_crusher.setChecked(true);
            switch_crusher.setEnabled(false);
            layout_crusher_data.setVisibility(View.VISIBLE);
            // indexOf returns -1 when the stored ratio is not one of the spinner entries; the
            // listener at the top of onCreate does not recalculate anything for WORKING schedules.
            spinner_percent_rate.setSelection(list_crusher.indexOf(str_crusher_ratio_act));
            spinner_percent_rate.setBackgroundResource(R.drawable.button_background_menu_);


            crusher_plan = (d_plan_qty * d_crusher_ratio_act)/100;
            Log.d(getString(R.string.tag), " crusher =  " + crusher_plan);

            // The crusher query asks only for the part still missing, while plan_qty_crusher keeps
            // the full crusher plan, because the crusher total also counts d_act_crusher_qty.
            crusher_remain=crusher_plan-d_act_crusher_qty;
            Get_StockCrusher(crusher_part_no, crusher_remain, "", "");
            plan_qty_crusher=crusher_plan;
            d_virgin_plan=d_plan_qty-crusher_plan;
            virgin_qty_remain=d_virgin_plan-d_act_virgin_qty;
            Get_StockFifo(str_part_no, virgin_qty_remain, "", "");
            plan_remain_qty=d_virgin_plan;

        } else {
            switch_crusher.setChecked(false);
            switch_crusher.setEnabled(false);
            layout_crusher_data.setVisibility(View.GONE);
            spinner_percent_rate.setBackgroundResource(R.drawable.img_background_gray);
            // With no crusher, the whole plan is virgin: for example, 100 planned with 30 issued
            // queries 70 and shows 70 as the target.
            virgin_qty_remain=d_plan_qty-d_act_virgin_qty;
            Get_StockFifo(str_part_no, virgin_qty_remain, "", "");
            plan_remain_qty=virgin_qty_remain;

        }

    }

    /**
     * Shows or hides the crusher table and unlocks or locks the spinner, then recalculates both
     * targets and reloads the stock. Switching off puts the spinner back to the default ratio so
     * that a later switch-on starts from it.
     */
    private void updateSwitch(boolean isChecked){
        if (isChecked) {
            layout_crusher_data.setVisibility(View.VISIBLE);
            spinner_percent_rate.setBackgroundResource(R.drawable.button_background_menu_);
            spinner_percent_rate.setEnabled(true);
        } else {
            layout_crusher_data.setVisibility(View.GONE);
            // Reset the Spinner selection when hiding the layout
            if (list_crusher.contains(default_crusher))
                spinner_percent_rate.setSelection(list_crusher.indexOf(default_crusher));
            else
                spinner_percent_rate.setSelection(0);
            spinner_percent_rate.setBackgroundResource(R.drawable.img_background_gray);
            spinner_percent_rate.setEnabled(false);
        }
        Calculate_Crusher();

    }

    /**
     * Asks before a switch change that would discard scanned quantities. Both buttons attach
     * switchListener again, because the caller removed it before opening the dialog.
     */
    private void showConfirmationDialog(boolean newCheckedState) {
        SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        alertDialog.setCancelable(false);
        alertDialog.setTitleText("CRUSHER changed detect ");
        alertDialog.setContentText("Click “YES” to clear all data?");
        alertDialog.setCancelText("No");
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                // Revert the switch to its previous state
                switch_crusher.setChecked(lastCheckedState);
                // Reattach the listener after handling
                switch_crusher.setOnCheckedChangeListener(switchListener);
            }
        });
        alertDialog.setConfirmText("Yes");
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                // The new state is stored first, so that a later refused change reverts to this
                // state and not to the older one.
                lastCheckedState = newCheckedState;
                updateSwitch(newCheckedState);
                switch_crusher.setChecked(newCheckedState);
                // Reattach the listener after handling

                switch_crusher.setOnCheckedChangeListener(switchListener);
            }
        });

        alertDialog.show();
    }

    /**
     * Rebuilds both targets from the plan and reloads stock, which also clears any scanned
     * quantities. Example: plan 100 with 40 issued leaves 60; at rate 20 the crusher target is
     * 60*20/100 = 12 and the virgin target is 48. With the switch off, the crusher table is
     * emptied and the full 60 is queried for the virgin part.
     */
    private void Calculate_Crusher() {
        plan_qty_crusher = 0.0;
        plan_remain_qty = d_plan_qty - d_act_plan_qty;
        Log.d(getString(R.string.tag), "calculate crusher =  " + plan_remain_qty);
        if (switch_crusher.isChecked()) {
            // The rate is a whole percentage, but the division is done on Double values, so for
            // example 7 percent of 55 gives 3.85 and not a truncated value.
            int crush_rate = Integer.parseInt(spinner_percent_rate.getSelectedItem().toString());
            Double crusher_plan = (plan_remain_qty * crush_rate)/100;
            Log.d(getString(R.string.tag), " crusher =  " + crusher_plan);
            plan_qty_crusher = crusher_plan;

            plan_remain_qty=plan_remain_qty-plan_qty_crusher;
            Get_StockCrusher(crusher_part_no, plan_qty_crusher, "", "");
            Get_StockFifo(str_part_no, plan_remain_qty, "", "");

        } else {
            // The crusher map is emptied here rather than reloaded, and the redraw with an empty
            // map puts the crusher total back to the earlier issued amount alone.
            stock_crusher.clear();
            redrawStockCrusher(null);
            Get_StockFifo(str_part_no, plan_remain_qty, "", "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One handler for all buttons. The OK and cancel ids belong to the quantity-edit panel that
     * Alert_Edit_Qty shows after a successful label lookup.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                hideKeyboard(this);
                txt_message.setText("");
                layout_edit.setVisibility(View.GONE);
                break;
            case R.id.btn_clear:
                Check_data_scan();
                break;
            case R.id.btn_ok:
                hideKeyboard(this);
                txt_message.setText("");
                // scan_crusher still holds the type of the last scan, so OK applies the typed
                // quantity to the same table and target as that scan's lookup.
                if (scan_crusher) {
                    Check_Input(key_map_label, stock_crusher, plan_qty_crusher, act_scan_qty_crusher);
                } else {
                    Check_Input(key_map_label, stock_fifo, plan_remain_qty, act_scan_qty);
                }
                break;
            case R.id.btn_confirm:
                // Blocking happens before any branch runs, so repeated taps or the P4 key cannot
                // start a second confirm chain while requests are still in flight.
                if (!b_confirm) {
                    Block_button();
                    // Partly picked labels must be relabeled and printed before the schedule
                    // update, so that path goes first. It reaches Update_ScheduleInj only through
                    // the print confirmation.
                    if (repack_label.size() != 0) {
                        Check_LabelRepack();
                    } else {
                        // Only checks that stock rows were loaded; SendOutbound later re-checks
                        // that at least one label was actually scanned.
                        if (stock_fifo.size() > 0 || stock_crusher.size() > 0) {
                            Update_ScheduleInj();
                        } else {
                            Unblock_button();
                            showWarning("Please scan label!");
                        }
                    }
                }
                break;
            case R.id.imb_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no view has focus, because the window token needed to close the soft
     * keyboard comes from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides the quantity panel and clears its fields, so a stale quantity cannot be confirmed with
     * OK after the label was handled.
     */
    private void Clear_layout_edit() {
        layout_edit.setVisibility(View.GONE);
        edtc_qty.setHint("");
        edtc_qty.setText("");
        txtc_unit.setText("");
        txt_message.setText("");
    }

    /**
     * Clear also asks before discarding scanned quantities. Despite its title, the dialog here
     * leads to Clear_data and not to a crusher change.
     */
    private void Check_data_scan() {
        if(act_scan_qty>0 || act_scan_qty_crusher > 0) {
            SweetAlertDialog alertDialog = new SweetAlertDialog(OutboundInjection_Activity.this, SweetAlertDialog.WARNING_TYPE);
            alertDialog.setCancelable(false);
            alertDialog.setTitleText("CRUSHER changed detect ");
            alertDialog.setContentText("Click “YES” to clear all data?");
            alertDialog.setCancelText("No");
            alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();

                }
            });
            alertDialog.setConfirmText("Yes");
            alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    Clear_data();
                }
            });
            alertDialog.show();
        }else {
            Clear_data();
        }

    }

    /**
     * Resets all scan and relabel state, turns the crusher off, and queries the crusher settings
     * and stock again, much as on first load. act_scan_qty is zeroed before the switch change, so
     * if the switch listener fires it skips the confirmation dialog.
     */
    private void Clear_data() {
        Unblock_button();
        act_scan_qty = 0.0;
        act_scan_qty_crusher = 0.0;
        b_confirm = false;
        use_fifo = false;
        has_crusher = false;
        stock_fifo.clear();
        stock_crusher.clear();
        repack_label.clear();
        map_payload.clear();
        map_payload_repack.clear();
        payload_label.clear();
        payload_repack.clear();
        payload_print.clear();
        // This only fires the switch listener when the switch was on; that path runs
        // Calculate_Crusher as well, so stock can be requested twice.
        switch_crusher.setChecked(false);
        Get_Crusher(str_product_no, str_part_no);
        Calculate_Crusher();
    }

    /**
     * The flag and the disabled button are set together; Unblock_button is the only other place
     * here that changes the flag back, apart from Clear_data.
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

    /**
     * Accepts a scan only when it splits into exactly four fields: part number, lot number, serial
     * and label id. A main-part scan is checked against the virgin target and a crusher-part scan
     * against the crusher target. Only then does the label lookup start.
     */
    @Override
    public void processData(String data, DecodeResult.Result result, String template) {

        // Blank scans are ignored with no warning.
        if (data.trim().equals("")) return;
        try {
            Log.d(getString(R.string.tag), "data read:" + data);

            // The -1 limit keeps trailing empty fields, so a code with an empty last field still
            // counts four parts and is not taken as three.
            String[] data_sp = data.split(getString(R.string.DELIMITER_SCAN_TOKEN), -1);
            Log.d(getString(R.string.tag), Arrays.deepToString(data_sp));

            if (data_sp.length == 4) {
                l_part_no = data_sp[0].trim();
                l_lot_no = data_sp[1].trim();
                l_serial = data_sp[2].trim();
                l_label_id = data_sp[3].trim();

                if (str_part_no.trim().equals(l_part_no)) {
                    // Rejects further scans once the total, which includes amounts issued earlier,
                    // reaches the virgin target; for example, a target of 48 with 48 already
                    // counted refuses the next label.
                    if (act_scan_qty >= plan_remain_qty) {
                        showWarning("The planned quantity has been exceeded.");
                        return;
                    }
                    this.scan_crusher = false;
                    Check_label();

                } else {
                    // for crusher
                    if (crusher_part_no.trim().equals(l_part_no)) {
                        if(switch_crusher.isChecked()) {
                            if (act_scan_qty_crusher >= plan_qty_crusher) {
                                showWarning("The crusher quantity has been exceeded.");
                                return;
                            }
                            this.scan_crusher = true;
                            Check_label();

                        }else {
                            showWarning("Part No. not match!!");
                        }
                    } else {
                        showWarning("Part No. not match!!");
                    }
                }
            } else {
                showWarning("Invalid QR code!");
            }
            // Run on every accepted or rejected scan, so the soft keyboard does not stay open over
            // the tables.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Looks up the scanned label, checks it, then converts its stock quantity into this schedule's
     * control unit. The converted amount goes into act_stock_qty and the label into label; both
     * are fields, so only the most recent lookup is used when OK is pressed.
     */
    private void Check_label() {
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "LABEL/DETAIL");
            data.put("id", l_label_id);
            data.put("parts_no", l_part_no);
            data.put("lot_no", l_lot_no);
            data.put("serial_no", l_serial);

            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        String value = json.getString("value");
                        JSONArray jsonArrayValue = new JSONArray(value);

                        // The response wraps the label rows as a JSON string inside value, so it
                        // is parsed a second time; only the first row is used.
                        if (jsonArrayValue.length() == 0) {
                            showWarning("Label not found!!");
                        } else {
                            label = jsonArrayValue.getJSONObject(0);
                            // Only labels whose status is 2 may be issued; any other status stops
                            // the scan here.
                            if (label.getInt("status") == 2) {

                                try {
                                    JSONObject data = new JSONObject();
                                    // The second request converts the label's act_stock_qty from
                                    // the label's unit into str_control_unit, so that every later
                                    // comparison with the plan uses a single unit.
                                    data.put("cmd", "conversion-unit");
                                    data.put("parts_no", label.getString("lbl_part_no"));
                                    data.put("qty", label.getString("act_stock_qty"));
                                    data.put("from_unit", label.getString("control_unit"));
                                    data.put("to_unit", str_control_unit);

                                    AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                                        @Override
                                        protected void onFinished(String response, int code) {
                                            try {
                                                JSONArray array = new JSONArray(response);
                                                Log.d(getString(R.string.tag), "response: " + response);
                                                if (array.length() == 0) {
                                                    showError("Not found packing standard");
                                                } else {
                                                    // The conversion result must arrive before the
                                                    // quantity panel opens, because Alert_Edit_Qty and
                                                    // Check_Input both read act_stock_qty.
                                                    act_stock_qty = array.getJSONObject(0).getDouble("qty");
                                                    if (scan_crusher) {
                                                        Alert_Edit_Qty(stock_crusher, plan_qty_crusher, act_scan_qty_crusher);
                                                    } else {
                                                        Alert_Edit_Qty(stock_fifo, plan_remain_qty, act_scan_qty);
                                                    }

                                                }
                                            } catch (JSONException e) {
                                                showError(e.getMessage());
                                            }
                                        }
                                    };
                                    upload.execute();
                                } catch (JSONException e) {
                                    showError(e.getMessage());
                                }

                            } else {
                                showWarning("Invalid Label Status!!");
                                return;
                            }

                        }
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks the label against the target table and then opens the quantity panel filled with the
     * largest amount that fits. A label whose lot and location match a loaded stock row is marked
     * as a FIFO pick. A label already in that row's label_list is rejected as a duplicate.
     */
    private void Alert_Edit_Qty(Map<String, JSONObject> stock_map, Double plan, Double act) {
        Log.d(getString(R.string.tag), "act_stock_qty of label: " + act_stock_qty);
        try {
            // Builds the same key form as the stock loaders, lot number directly followed by
            // location id, so the label finds the row loaded for its lot and location.
            key_map_label = label.getString("lot_no").trim() + label.getString("last_location_id");
            if (stock_map.containsKey(key_map_label)) {
                Log.d(getString(R.string.tag), "have fifo: ");
                JSONObject stock_tmp = stock_map.get(key_map_label);
                Log.d(getString(R.string.tag), "label_list: " + stock_tmp.get("label_list") + "label_id: " + stock_tmp.get("id"));
                // label_list is stored as a Map object inside the JSON row, both by the stock
                // loaders and by Check_Input, which is why it can be read back with get and cast.
                Map<String, JSONObject> label_list = (Map<String, JSONObject>) stock_tmp.get("label_list");

                if (label_list.keySet().contains(label.getString("id"))) {
                    showWarning("Duplicated scan Label!!");
                    if (scan_crusher) {
                        redrawStockCrusher(null);
                    } else {
                        redrawStockFifo(null);
                    }
                    return;
                }
                // A label that matches no row still proceeds; Check_Input then adds a new row for
                // it with use_fifo false.
                use_fifo = true;
            } else {
                use_fifo = false;
            }

            // Pre-fills the smaller of the amount still open and the label's amount. For example,
            // a target of 48 with 40 counted leaves 8; a label of 10 then gets 8, while a label of
            // 5 gets 5.
            Double remain_qty = plan - act;

            if (remain_qty >= act_stock_qty) {
                edtc_qty.setHint(String.format("%.2f", act_stock_qty));
                // The text uses Locale.US so it always has a decimal point that Double.valueOf in
                // Check_Input can parse; the hint uses the device locale because it is only shown.
                edtc_qty.setText(String.format(Locale.US, "%.2f", act_stock_qty));
            } else {
                edtc_qty.setHint(String.format("%.2f", remain_qty));
                edtc_qty.setText(String.format(Locale.US, "%.2f", remain_qty));
            }
            layout_edit.setVisibility(View.VISIBLE);
            txtc_unit.setText(" / " + String.format("%.2f", act_stock_qty) + " " + str_control_unit);


        } catch (JSONException e) {
            showError(e.getMessage());
        }

    }

    /**
     * Validates the typed quantity and records it on the label and on its stock row. An amount
     * below the label's full quantity makes the label a repack: it is flagged, its remainder is
     * kept, and it is added to repack_label for relabeling on confirm. The row's act_qty grows by
     * the amount, and both tables are redrawn so the totals are recomputed.
     */
    private void Check_Input(String key, Map<String, JSONObject> stock_map, Double plan, Double act) {
        try {
            Log.d(getString(R.string.tag), "act_stock_qty of label: " + act_stock_qty);
            Log.d(getString(R.string.tag), "plan: " + plan);

            txt_message.setText("");

            String edt_qty = edtc_qty.getText().toString().trim();
            // An empty field counts as 0 and is refused as a zero entry just below; non-numeric
            // text throws NumberFormatException and is reported through showError.
            Double input_qty = Double.valueOf(edt_qty.trim().equals("") ? "0" : edt_qty.trim());
            Double pre_act_qty = act + input_qty;
            Log.d(getString(R.string.tag), "pre_act_qty: " + pre_act_qty + "/" + input_qty);

            if (Utils.CompareDouble(input_qty, 0.0)) {
                txt_message.setText("Can't enter the ZERO qty! ");
            } else {
                // Only the label's own quantity is the limit here; the remaining plan is not
                // checked.
                if (input_qty > act_stock_qty) {
                    txt_message.setText("Can't enter the EXCEED qty! ");
                } else {
                Clear_layout_edit();
                if (use_fifo) {
                    JSONObject stock_tmp = stock_map.get(key);
                    // Partial pick: for example, a label of 10 with 8 entered leaves remain_qty 2
                    // on the label, adds 8 to the row, and stores the label under its id in
                    // repack_label.
                    if (input_qty < act_stock_qty) {
                        Log.d(getString(R.string.tag), "repack: ");
                        Double remain_qty = act_stock_qty - input_qty;
                        Log.d(getString(R.string.tag), "repack: " + remain_qty);
                        label.put("repack_flag", "1");
                        label.put("remain_qty", remain_qty);
                        label.put("pick_qty", input_qty);
                        stock_tmp.put("act_qty", input_qty + stock_tmp.getDouble("act_qty"));
                        repack_label.put(label.getString("id"), label);

                    } else {
                        Log.d(getString(R.string.tag), "All box: ");
                        Log.d(getString(R.string.tag), "act_stock_qty == input");
                        label.put("repack_flag", "0");
                        label.put("remain_qty", "0");
                        label.put("pick_qty", input_qty);
                        // The whole box is taken, so the label's full quantity, which equals the
                        // input here, is added to the row.
                        stock_tmp.put("act_qty", stock_tmp.getDouble("act_qty") + act_stock_qty);
                    }
                    Map<String, JSONObject> label_list;
                    if (stock_tmp.has("label_list")) {
                        label_list = (Map<String, JSONObject>) stock_tmp.get("label_list");
                    } else {
                        label_list = new LinkedHashMap<>();
                    }
                    label_list.put(label.getString("id"), label);
                    stock_tmp.put("label_list", label_list);
                    Log.d(getString(R.string.tag), "label_list: " + stock_tmp.get("label_list"));

                } else {
                    // The label matched no loaded row, so a new row is added carrying only this
                    // label. Its id is the map size plus one, so its number continues after the
                    // rows already shown.
                    JSONObject stock_tmp;
                    if (input_qty < act_stock_qty) {
                        Double remain_qty = act_stock_qty - input_qty;
                        label.put("repack_flag", "1");
                        label.put("remain_qty", remain_qty);
                        label.put("pick_qty", input_qty);
                        repack_label.put(label.getString("id"), label);
                    } else {
                        label.put("repack_flag", "0");
                        label.put("remain_qty", "0");
                        label.put("pick_qty", input_qty);
                    }

                    stock_tmp = new JSONObject();
                    Map<String, JSONObject> label_list = new LinkedHashMap<>();
                    label_list.put(label.getString("id"), label);

                    stock_tmp.put("id", stock_map.size() + 1);
                    stock_tmp.put("item_id", label.getString("lbl_part_no"));
                    stock_tmp.put("lot_no", label.getString("lot_no"));
                    stock_tmp.put("location_id", label.getString("last_location_id"));
                    stock_tmp.put("pick_qty", input_qty);
                    stock_tmp.put("act_qty", input_qty);
                    stock_tmp.put("label_list", label_list);
                    // Target qty 0 means the status column shows OK as soon as the row has
                    // anything picked, because its act_qty is then at least its qty.
                    stock_tmp.put("qty", "0");

                    // Stored under key_map_label, the key Alert_Edit_Qty built; the key argument
                    // passed from onClick is this same field.
                    stock_map.put(key_map_label, stock_tmp);
                }
            }
            }

            // Redrawing also refreshes act_scan_qty or act_scan_qty_crusher, which processData and
            // the next prefill read.
            if (scan_crusher) {
                redrawStockCrusher(null);
            } else {
                redrawStockFifo(null);
            }

        } catch (JSONException | NumberFormatException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Sends one relabel prepare request per partly picked label, asking for a new label for the
     * remaining quantity. All responses are collected into the payload maps and lists, and the
     * flow continues only after the last response has arrived. The lists are cleared first, so a
     * second confirm after a failed print does not duplicate entries.
     */
    private void Check_LabelRepack() {

        payload_repack.clear();
        payload_label.clear();

        map_payload.clear();
        map_payload_repack.clear();

        List<JSONObject> list_payload = new ArrayList<>();
        // A one-element array so that the anonymous callbacks can increment a shared counter.
        // Responses can come back in any order.
        final int[] list_count = {0};

        for (String key : repack_label.keySet()) {
            try {
                JSONObject label_tmp = repack_label.get(key);
                String label_id = label_tmp.getString("id").trim();
                // remain_qty was stored as a Double by Check_Input, so getDouble reads it back
                // directly.
                Double remain_qty = label_tmp.getDouble("remain_qty");

                try {
                    Log.d(getString(R.string.tag), "Issue_RepackLabel: " + label_id + "/" + remain_qty);
                    JSONObject data = new JSONObject();
                    data.put("cmd", "RELABELING/CONFIRM/PREPARE");
                    data.put("ref_label_id", label_id);
                    data.put("new_qty", remain_qty);
                    data.put("package_id", str_control_unit);
                    data.put("user_id", Settings.getLoginUser().getId());
                    list_payload.add(data);
                } catch (Exception ex) {
                    Log.e(getString(R.string.tag), ex.getMessage());
                }
            } catch (JSONException e) {
                showError(e.getMessage());
            }
        }
        // All requests are started together with no ordering between them, so entries in
        // map_payload follow the order in which responses arrive.
        for (JSONObject jo : list_payload) {
            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", jo.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    Log.d(getString(R.string.tag), "response: " + response);

                    try {
                        JSONObject response_json = new JSONObject(response);
                        String status = response_json.getString("status");

                        if(status.equals("success")){
                            String value_string = response_json.getString("value");
                            JSONArray ja_value = new JSONArray(value_string);

                            for (int i = 0; i < ja_value.length(); i++) {

                                String labelid = ja_value.getJSONObject(i).getString("id");
                                String payload = ja_value.getJSONObject(i).getString("payload");
                                String issue_qty = ja_value.getJSONObject(i).getString("issue_qty");
                                String reprint_ref_id = ja_value.getJSONObject(i).getString("reprint_ref_id");
                                String content_label = "LABEL";
                                // The first label in each response is tagged LABEL-RE and is also
                                // kept in the repack collections; the rest are tagged LABEL and
                                // appear only in map_payload and payload_label.
                                if (i == 0) {
                                    content_label += "-RE";
                                }
                                map_payload.put(labelid, new Payload_list(labelid, content_label, payload, issue_qty, reprint_ref_id));

                                payload_label.add(new Payload_list(labelid, content_label, payload, issue_qty, reprint_ref_id));
                                if (i == 0) {
                                    payload_repack.add(new Payload_list(labelid, "LABEL-RE", payload, issue_qty, reprint_ref_id));
                                    map_payload_repack.put(labelid, new Payload_list(labelid, "LABEL-RE", payload, issue_qty, reprint_ref_id));
                                }
                            }
                            Log.d(getString(R.string.tag), "payload_repack: " + payload_repack.size());

                        }else{
                            showWarning("Can't prepare the label!!");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Counting in finally means failed or unparsable responses count too, so
                        // the flow still continues once every request has answered.
                        list_count[0]++;
                        // continue once every prepare request has answered
                        if (list_count[0] == list_payload.size()) {
                            proceedAfterRequests();
                        }
                    }
                }
            };
            upload.execute();
        }
    }

    /**
     * Continues to printing only if at least one prepare response produced labels; otherwise the
     * confirm button is released.
     */
    private void proceedAfterRequests() {
        Log.d(getString(R.string.tag), "count map_payload: " + map_payload.size());
        if (map_payload.size() == 0) {
            Unblock_button();
            showError("The map_payload has no data");
        } else {
            AlertConfirmPrint_Repack();
        }
    }

    /**
     * Chooses what to print. No prints only the LABEL-RE entries, one per partly picked label, and
     * Yes prints every label returned. When the skip_print setting is "1", printing is skipped and
     * the flow goes straight to the printed-or-not confirmation.
     */
    private void AlertConfirmPrint_Repack() {
        SweetAlertDialog alertDialog = new SweetAlertDialog(OutboundInjection_Activity.this, SweetAlertDialog.WARNING_TYPE);
        alertDialog.setCancelable(false);
        alertDialog.setTitleText("WARNING");
        alertDialog.setContentText("Print all remaining labels?");
        alertDialog.setCancelText("No");
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                // The list is copied, so later clears of payload_repack or payload_label do not
                // empty what Confirm_Label will send.
                payload_print = payload_repack.stream().collect(Collectors.toList());
                if (Settings.getMgmtList().get("skip_print").trim().equals("1")) {
                    AlertConfirmPrint();
                } else {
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
                payload_print = payload_label.stream().collect(Collectors.toList());
                if (Settings.getMgmtList().get("skip_print").trim().equals("1")) {
                    AlertConfirmPrint();
                } else {
                    Log.d(getString(R.string.tag), "payload_print yes: " + payload_print.size());
                    Print_Label();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Joins all chosen labels into one text block and sends it over TCP to the print host and port
     * from settings. Only the reply OK leads on to the print confirmation; any other reply
     * releases the button.
     */
    private void Print_Label() {
        alert.setMessage("           Printing label....         ");
        alert.show();

        String payload = "";
        for (int i = 0; i < payload_print.size(); i++) {
            String qr_tmp = payload_print.get(i).getPayload();
            String content_label = payload_print.get(i).getContent_label();
            // Each label becomes one line of the form PST, a space, the printer name, a hyphen and
            // the content tag, then a line with the payload and an empty line; for example "PST
            // P1-LABEL-RE" followed by the payload.
            String tmp = String.format("%s %s-%s%s\n%s", "PST", Settings.getPrinter(), content_label, "", qr_tmp + "\n");
            payload += tmp;
            Log.e(getString(R.string.tag), "payload tmp: " + tmp);
        }
        Log.e(getString(R.string.tag), "payload tmp_label: " + payload);
        // The extra newlines after the last label end the block sent to the print server.
        try {

            // send the labels to the print server over TCP
            AsyncTcpClient at = new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("lpc_host"), Integer.parseInt(Settings.getMgmtList().get("lpc_port")), payload + "\n\n\n") {
                @Override
                protected void onFinished(String response) {
                    Log.d(getString(R.string.tag), "TCP response: " + response);

                    if (response.equals("OK")) {
                        alert.dismiss();
                        AlertConfirmPrint();
                    } else {
                        alert.dismiss();
                        Unblock_button();
                        showError("Can't connect to print server");
                    }
                }
            };
            at.execute();
            throw new JSONException("Server connection failed!\nPlease contact leader.");
        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Lets the user report whether the labels actually came out. No releases the button so that
     * confirm can be tried again from the start, and Yes goes on to Confirm_Label. A dialog that
     * cannot be shown, for example because the activity window is gone, only produces a warning.
     */
    private void AlertConfirmPrint() {
        try {
            SweetAlertDialog alertDialog = new SweetAlertDialog(OutboundInjection_Activity.this, SweetAlertDialog.WARNING_TYPE);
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
     * Confirms every printed label id on the server. Only a success status with at least one
     * affected row moves on to the schedule update; anything else shows the server's error text
     * and releases the button.
     */
    private void Confirm_Label() {
        Log.d(getString(R.string.tag), "payload_print: " + payload_print.size());
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "RELABELING/CONFIRM/CONFIRM");

            JSONArray ja = new JSONArray();
            for (int i = 0; i < payload_print.size(); i++) {

                Payload_list pl = payload_print.get(i);

                Map<String, String> m = new HashMap<>();
                m.put("label_id", pl.getId());
                JSONObject j = new JSONObject(m);
                ja.put(j);
            }
            data.put("value", ja);

            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");
                        Integer affected_rows = json.getInt("affected_rows");

                        // Requires both conditions, so a success status that changed no rows still
                        // stops the chain.
                        if (status.trim().equals("success") && affected_rows > 0) {
                            Update_ScheduleInj();

                        } else {
                            Unblock_button();
                            String json_error = json.getString("error");
                            showError(json_error);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (JSONException e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Writes the crusher ratio and the virgin and crusher totals to the schedule line, then starts
     * the outbound post. A WORKING schedule sends its stored ratio, since its spinner is locked.
     */
    private void Update_ScheduleInj() {
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "OUTBOUND/SCHEDULE/INJECTION/DETAIL/UPDATE");
            if (str_status.trim().equals("WORKING"))
                data.put("crusher_ratio", str_crusher_ratio_act);
            else
                data.put("crusher_ratio", spinner_percent_rate.getSelectedItem().toString().trim());

            // These totals come from the last redraw and include amounts issued before this screen
            // opened, not only this session's scans.
            data.put("virgin_qty", act_scan_qty);
            data.put("crusher_qty", act_scan_qty_crusher);
            data.put("id", str_sch_id);

            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    try {
                        JSONObject json = new JSONObject(response);
                        Log.d(getString(R.string.tag), "Inbound response" + response);
                        String status = json.getString("status");
                        Integer affected_rows = json.getInt("affected_rows");

                        if (status.trim().equals("success") && affected_rows > 0) {
                            SendOutbound();
                        } else {
                            Unblock_button();
                            String json_error = json.getString("error");
                            showError(json_error);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();

        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Posts one outbound record per scanned label from both tables, all stamped with the current
     * time in the create_dt format. It then goes to the repack inbound when any label was picked
     * in part, and otherwise straight to the production inbound. Rows with an empty label_list add
     * nothing.
     */
    private void SendOutbound() {
        // A fresh time is taken on every call, so a retried confirm is stamped with the new time.
        calendar = Calendar.getInstance();
        calendar = (Calendar) calendar.clone();
        dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : " + dt_to_server);
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "OUTBOUND/SCHEDULE/DETAIL/CONFIRM");
            JSONArray ja = new JSONArray();
            if (stock_fifo.size() > 0) {
                for (JSONObject item1 : stock_fifo.values()) {
                    Map<String, JSONObject> label_list = (Map<String, JSONObject>) item1.get("label_list");

                    for (JSONObject label : label_list.values()) {
                        Map<String, String> m = new HashMap<>();
                        m.put("item_id", label.getString("lbl_part_no"));
                        m.put("item_name", label.getString("lbl_part_name").trim());
                        m.put("lot_no", label.getString("lot_no"));
                        // Whole-box labels carry the schedule id; repacked labels carry "0" and
                        // are posted again against the schedule by SendOutbound_repack with their
                        // picked amount.
                        if (label.getString("repack_flag").trim().equals("0"))
                            m.put("ref_sch_id", str_sch_id);
                        else
                            m.put("ref_sch_id", "0");
                        m.put("order_no", str_order);
                        m.put("package_id", label.getString("lbl_unit"));
                        m.put("unit_qty", label.getString("control_unit"));
                        // The full label quantity is posted even for repacked labels; the
                        // remainder comes back through the inbound of the new labels in
                        // SendInbound.
                        m.put("package_qty", label.getString("act_stock_qty"));
                        m.put("qty", label.getString("act_stock_qty"));

                        m.put("location_id", label.getString("last_location_id"));
                        // The label data can hold the text "null" for a missing name, which is
                        // turned into an empty string.
                        m.put("location_name", label.getString("last_location_name").trim().equals("null") ? "" : label.getString("last_location_name").trim());

                        m.put("label_id", label.getString("id"));
                        m.put("inspection_flg", "0");
                        m.put("status", "2");
                        m.put("slip_divide", "4");
                        m.put("ng", label.getString("lbl_ng"));
                        m.put("supplier_id", label.getString("lbl_supplier_id"));
                        m.put("supplier_name", label.getString("lbl_supplier").trim().equals("null") ? "" : label.getString("lbl_supplier").trim());
                        m.put("create_user_id", Settings.getLoginUser().getId());
                        m.put("create_dt", dt_to_server);

                        JSONObject json = new JSONObject(m);

                        ja.put(json);
                    }
                }
            }
            // Crusher labels go into the same array with the same fields as the virgin ones, so
            // the server gets a single batch for both parts.
            if (stock_crusher.size() > 0) {
                for (JSONObject item1 : stock_crusher.values()) {
                    Map<String, JSONObject> label_list = (Map<String, JSONObject>) item1.get("label_list");

                    for (JSONObject label : label_list.values()) {
                        Map<String, String> m = new HashMap<>();
                        m.put("item_id", label.getString("lbl_part_no"));
                        m.put("item_name", label.getString("lbl_part_name").trim());
                        m.put("lot_no", label.getString("lot_no"));
                        if (label.getString("repack_flag").trim().equals("0"))
                            m.put("ref_sch_id", str_sch_id);
                        else
                            m.put("ref_sch_id", "0");
                        m.put("order_no", str_order);
                        m.put("package_id", label.getString("lbl_unit"));
                        m.put("unit_qty", label.getString("control_unit"));
                        m.put("package_qty", label.getString("act_stock_qty"));
                        m.put("qty", label.getString("act_stock_qty"));

                        m.put("location_id", label.getString("last_location_id"));
                        m.put("location_name", label.getString("last_location_name").trim().equals("null") ? "" : label.getString("last_location_name").trim());
                        m.put("label_id", label.getString("id"));
                        m.put("inspection_flg", "0");
                        m.put("status", "2");
                        m.put("slip_divide", "4");
                        m.put("create_user_id", Settings.getLoginUser().getId());
                        m.put("ng", label.getString("lbl_ng"));
                        m.put("supplier_id", label.getString("lbl_supplier_id"));
                        m.put("supplier_name", label.getString("lbl_supplier").trim().equals("null") ? "" : label.getString("lbl_supplier").trim());

                        JSONObject json = new JSONObject(m);
                        ja.put(json);
                    }
                }
            }
            data.put("value", ja);

            // Stock rows loaded but no label scanned leave nothing to issue.
            if (ja.length() == 0) {
                Unblock_button();
                showWarning("Please scan label!");
                return;
            }

            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {

                    Log.d(getString(R.string.tag), "Outbound response: " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");
                        Integer affected_rows = json.getInt("affected_rows");

                        if (status.equals("success") && affected_rows > 0) {
                            Log.d(getString(R.string.tag), "Outbound success: " + response);
                            // The repack branch must run first because it posts the picked amounts
                            // of repacked labels before the production inbound; both branches end
                            // in Inbound_Production.
                            if (repack_label.size() > 0) SendInbound();
                            else Inbound_Production();

                        } else {
                            Unblock_button();
                            showWarning("Can't Outbound");
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Posts one inbound record for each new label from relabeling, at the source label's location,
     * with the quantity the server issued for that label. Part, lot, unit and supplier fields are
     * copied from the source label, found in repack_label through the new label's reprint
     * reference.
     */
    private void SendInbound() {
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "INBOUND/MANUAL/DETAIL/CONFIRM");

            JSONArray ja = new JSONArray();
            Payload_list pl;
            JSONObject tmp;
            for (String key : map_payload.keySet()) {
                Map<String, String> m = new HashMap<>();
                pl = map_payload.get(key);
                String tmp_id = pl.getReprint_ref_id();
                // This lookup depends on the reprint reference being the id of the original label,
                // because repack_label is keyed by the ids scanned in Check_Input.
                tmp = repack_label.get(tmp_id);

                m.put("ref_sch_id", str_sch_id);
                m.put("label_id", pl.getId());
                // The quantity is the issue quantity returned by the prepare call, not one
                // computed on the device.
                m.put("package_qty", pl.getQty());
                m.put("qty", pl.getQty());

                m.put("item_id", tmp.getString("lbl_part_no"));
                m.put("lot_no", tmp.getString("lot_no"));
                m.put("item_name", tmp.getString("lbl_part_name"));
                m.put("package_id", tmp.getString("lbl_unit"));
                m.put("unit_qty", tmp.getString("control_unit"));
                m.put("location_id", tmp.getString("last_location_id"));
                m.put("location_name", tmp.getString("last_location_name").trim().equals("null") ? "" : tmp.getString("last_location_name"));
                m.put("inspection_flg", "0");
                // Status 1 with slip_divide 3 marks inbound records in this class, while the
                // outbound posts use 2 and 4.
                m.put("status", "1");
                m.put("slip_divide", "3");
                m.put("create_user_id", Settings.getLoginUser().getId());
                m.put("ng", tmp.getString("lbl_ng"));
                m.put("supplier_id", tmp.getString("lbl_supplier_id").trim().equals("null") ? "" : tmp.getString("lbl_supplier_id"));
                m.put("supplier_name", tmp.getString("lbl_supplier").trim().equals("null") ? "" : tmp.getString("lbl_supplier"));
                JSONObject json = new JSONObject(m);
                ja.put(json);
            }
            data.put("value", ja);
            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    try {
                        JSONObject json = new JSONObject(response);
                        Log.d(getString(R.string.tag), "Inbound response" + response);
                        String status = json.getString("status");
                        Integer affected_rows = json.getInt("affected_rows");

                        if (status.trim().equals("success") && affected_rows > 0) {
                            SendOutbound_repack();
                        } else {
                            Unblock_button();
                            String json_error = json.getString("error");
                            showError(json_error);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();

        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Posts outbound records for the LABEL-RE label of each repacked source, carrying the amount
     * actually picked, then continues to the production inbound. An empty map_payload_repack
     * returns without a request.
     */
    private void SendOutbound_repack() {
        calendar = Calendar.getInstance();
        calendar = (Calendar) calendar.clone();
        dt_to_server = date_time_fm.format(calendar.getTime());
        Log.d(getString(R.string.tag), "dt_to_server : " + dt_to_server);
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "OUTBOUND/SCHEDULE/DETAIL/CONFIRM");

            JSONArray ja = new JSONArray();
            Payload_list pl;
            JSONObject tmp;
            for (String key : map_payload_repack.keySet()) {
                pl = map_payload_repack.get(key);
                String label_id = pl.getId();
                String tmp_id = pl.getReprint_ref_id();
                tmp = repack_label.get(tmp_id);

                Map<String, String> m = new HashMap<>();
                m.put("item_id", tmp.getString("lbl_part_no"));
                m.put("item_name", tmp.getString("lbl_part_name"));
                m.put("lot_no", tmp.getString("lot_no"));

                m.put("ref_sch_id", str_sch_id);
                m.put("order_no", str_order);
                m.put("package_id", tmp.getString("lbl_unit"));
                m.put("unit_qty", tmp.getString("control_unit"));

                // pick_qty was stored as a Double, and getString turns it into its text form for
                // the string map.
                m.put("package_qty", tmp.getString("pick_qty"));
                m.put("qty", tmp.getString("pick_qty"));

                m.put("location_id", tmp.getString("last_location_id"));
                m.put("location_name", tmp.getString("last_location_name").trim().equals("null") ? "" : tmp.getString("last_location_name"));
                m.put("label_id", label_id);
                m.put("inspection_flg", "0");
                m.put("status", "2");
                m.put("slip_divide", "4");
                m.put("ng", tmp.getString("lbl_ng"));
                m.put("supplier_id", tmp.getString("lbl_supplier_id").trim().equals("null") ? "" : tmp.getString("lbl_supplier_id"));
                m.put("supplier_name", tmp.getString("lbl_supplier").trim().equals("null") ? "" : tmp.getString("lbl_supplier"));

                m.put("create_user_id", Settings.getLoginUser().getId());
                m.put("create_dt", dt_to_server);
                JSONObject json = new JSONObject(m);
                ja.put(json);
            }
            data.put("value", ja);

            // Returns without a message or releasing the button, so the confirm button stays
            // disabled in this case.
            if (ja.length() == 0) return;

            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {

                    Log.d(getString(R.string.tag), "Outbound_Re response: " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");
                        Integer affected_rows = json.getInt("affected_rows");

                        if (status.equals("success") && affected_rows > 0) {
                            Inbound_Production();
                        } else {
                            Unblock_button();
                            showWarning("Can't Outbound");
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Books the issued material into the schedule's destination location: whole-box labels from
     * both tables with their full quantity, and each LABEL-RE label with its picked amount. A
     * success closes the activity; a failure releases the button so the user can retry.
     */
    private void Inbound_Production() {
        Log.d(getString(R.string.tag), "Inbound_Production" + stock_fifo.size() + "|" + stock_crusher.size() + "|" + map_payload_repack.size());
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "INBOUND/PRODUCTION/MANUAL/DETAIL/CONFIRM");

            JSONArray ja = new JSONArray();
            if (stock_fifo.size() > 0) {
                for (JSONObject item1 : stock_fifo.values()) {
                    Map<String, JSONObject> label_list = (Map<String, JSONObject>) item1.get("label_list");
                    for (JSONObject label : label_list.values()) {
                        // Repacked source labels are skipped here, because their picked part is
                        // booked through the LABEL-RE entries added further down.
                        if (label.getString("repack_flag").trim().equals("0")) {
                            Map<String, String> m = new HashMap<>();
                            m.put("ref_sch_id", str_sch_id);
                            m.put("order_no", str_order);
                            m.put("label_id", label.getString("id"));
                            m.put("package_qty", label.getString("act_stock_qty"));
                            m.put("qty", label.getString("act_stock_qty"));

                            m.put("item_id", label.getString("lbl_part_no"));
                            m.put("item_name", label.getString("lbl_part_name").trim());
                            m.put("lot_no", label.getString("lot_no"));
                            m.put("package_id", label.getString("lbl_unit"));
                            m.put("unit_qty", label.getString("control_unit"));
                            // Uses the destination from the intent, not the label's location. The
                            // name lookup expects that id in the Settings location map; a missing
                            // entry throws and is reported by the outer catch.
                            m.put("location_id", str_dest_location_id);
                            m.put("location_name", Settings.getMap_location().get(str_dest_location_id).getName().trim().equals("null") ? "" :
                                    Settings.getMap_location().get(str_dest_location_id).getName().trim());
                            m.put("inspection_flg", "0");
                            m.put("status", "1");
                            m.put("slip_divide", "3");
                            m.put("create_user_id", Settings.getLoginUser().getId());
                            m.put("ng", label.getString("lbl_ng"));
                            m.put("supplier_id", label.getString("lbl_supplier_id"));
                            m.put("supplier_name", label.getString("lbl_supplier").trim().equals("null") ? "" : label.getString("lbl_supplier").trim());

                            JSONObject json = new JSONObject(m);
                            ja.put(json);
                        }
                    }
                }
            }

            if (stock_crusher.size() > 0) {
                for (JSONObject item1 : stock_crusher.values()) {
                    Map<String, JSONObject> label_list = (Map<String, JSONObject>) item1.get("label_list");
                    for (JSONObject label : label_list.values()) {
                        if (label.getString("repack_flag").trim().equals("0")) {
                            Map<String, String> m = new HashMap<>();
                            m.put("ref_sch_id", str_sch_id);
                            m.put("order_no", str_order);
                            m.put("label_id", label.getString("id"));
                            m.put("package_qty", label.getString("act_stock_qty"));
                            m.put("qty", label.getString("act_stock_qty"));

                            m.put("item_id", label.getString("lbl_part_no"));
                            m.put("item_name", label.getString("lbl_part_name").trim());
                            m.put("lot_no", label.getString("lot_no"));
                            m.put("package_id", label.getString("lbl_unit"));
                            m.put("unit_qty", label.getString("control_unit"));
                            m.put("location_id", str_dest_location_id);
                            m.put("location_name", Settings.getMap_location().get(str_dest_location_id).getName().trim().equals("null") ? "" :
                                    (Settings.getMap_location().get(str_dest_location_id).getName().trim()));
                            m.put("inspection_flg", "0");
                            m.put("status", "1");
                            m.put("slip_divide", "3");
                            m.put("create_user_id", Settings.getLoginUser().getId());
                            m.put("ng", label.getString("lbl_ng"));
                            m.put("supplier_id", label.getString("lbl_supplier_id"));
                            m.put("supplier_name", label.getString("lbl_supplier").trim().equals("null") ? "" : label.getString("lbl_supplier").trim());

                            JSONObject json = new JSONObject(m);
                            ja.put(json);
                        }
                    }
                }
            }

            // The same LABEL-RE labels used by SendOutbound_repack, with the same pick_qty, so the
            // amount taken out of stock and the amount booked in match.
            if (map_payload_repack.size() > 0) {
                for (String key : map_payload_repack.keySet()) {
                    Map<String, String> m = new HashMap<>();
                    Payload_list pl = map_payload_repack.get(key);

                    String label_id = pl.getId();
                    String tmp_id = pl.getReprint_ref_id();
                    JSONObject tmp = repack_label.get(tmp_id);

                    m.put("ref_sch_id", str_sch_id);
                    m.put("order_no", str_order);
                    m.put("label_id", label_id);
                    m.put("package_qty", tmp.getString("pick_qty"));
                    m.put("qty", tmp.getString("pick_qty"));

                    m.put("item_id", tmp.getString("lbl_part_no"));
                    m.put("item_name", tmp.getString("lbl_part_name"));
                    m.put("lot_no", tmp.getString("lot_no"));
                    m.put("package_id", tmp.getString("lbl_unit"));
                    m.put("unit_qty", tmp.getString("control_unit"));
                    m.put("location_id", str_dest_location_id);
                    m.put("location_name", Settings.getMap_location().get(str_dest_location_id).getName().trim().equals("null") ? "" :
                            Settings.getMap_location().get(str_dest_location_id).getName().trim());
                    m.put("inspection_flg", "0");
                    m.put("status", "1");
                    m.put("slip_divide", "3");
                    m.put("create_user_id", Settings.getLoginUser().getId());
                    m.put("ng", tmp.getString("lbl_ng"));
                    m.put("supplier_id", tmp.getString("lbl_supplier_id").trim().equals("null") ? "" : tmp.getString("lbl_supplier_id"));
                    m.put("supplier_name", tmp.getString("lbl_supplier").trim().equals("null") ? "" : tmp.getString("lbl_supplier"));

                    JSONObject json = new JSONObject(m);
                    ja.put(json);
                }
            }
            data.put("value", ja);

            // With no whole-box labels and no repack labels, no request is sent and the activity
            // stays open with the button disabled.
            if (ja.length() == 0) return;

            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    try {
                        JSONObject json = new JSONObject(response);
                        Log.d(getString(R.string.tag), "Inbound_Production response" + response);
                        String status = json.getString("status");
                        Integer affected_rows = json.getInt("affected_rows");
                        if (status.trim().equals("success") && affected_rows > 0) {
                            // Closing the activity is the only success end of the confirm chain.
                            finish();
                        } else {
                            Unblock_button();
                            String json_error = json.getString("error");
                            showError(json_error);
                        }
                    } catch (JSONException e) {
                        Unblock_button();
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (Exception e) {
            Unblock_button();
            showError(e.getMessage());
        }
    }

    /**
     * Asks the server whether the part has a crusher part for this product, and sets the switch,
     * the crusher part number, the default ratio and max_rate from the first row. An empty answer
     * disables the switch and sets max_rate to 0. For WORKING schedules it then restores the
     * earlier split, which needs the values just set.
     */
    private void Get_Crusher(String product_no, String part_no) {
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "CRUSHER");
            data.put("part_no", part_no);
            data.put("product_no", product_no);

            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        JSONArray jsonArrayValue = new JSONArray(response);
                        // Resetting crusher_part_no to empty keeps processData from matching
                        // crusher scans after a reload finds no crusher.
                        if (jsonArrayValue.length() == 0) {
                            has_crusher = false;
                            crusher_part_no = "";
                            default_crusher = "0";
                            max_rate = 0;
                            switch_crusher.setEnabled(false);
                            switch_crusher.setText("Can't Use Crusher");
                        } else {
                            has_crusher = true;
                            switch_crusher.setEnabled(true);
                            // Only the first row is used even if the server returns several.
                            crusher_part_no = jsonArrayValue.getJSONObject(0).getString("crusher_item_code").trim();
                            default_crusher = jsonArrayValue.getJSONObject(0).getString("ratio_percent");
                            max_rate = jsonArrayValue.getJSONObject(0).getInt("max_rate");
                            switch_crusher.setText("Use Crusher \n" + crusher_part_no);
                            txt_crusher.setText(crusher_part_no);
                            // Changing the selection fires the spinner listener, which may
                            // recalculate and reload stock when the switch is on and the status is
                            // not WORKING.
                            if (list_crusher.contains(default_crusher))
                                spinner_percent_rate.setSelection(list_crusher.indexOf(default_crusher));
                            else
                                spinner_percent_rate.setSelection(0);
                        }

                        // Runs in the callback so that Check_Previous_Act sees crusher_part_no and
                        // the ratio list selection already in place.
                        if (str_status.trim().equals("WORKING")){
                            Check_Previous_Act();
                        }

                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Replaces the crusher table with the server's FIFO rows for the given quantity, each starting
     * with act_qty 0 and an empty label_list. The map is cleared before the request, so scanned
     * crusher quantities are dropped at once, even when the request fails.
     */
    private void Get_StockCrusher(String parts_no, Double qty, String lot_no, String supplier) {
        stock_crusher.clear();
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "QUERY/STOCK/FIFO");
            data.put("parts_no", parts_no);
            data.put("qty", qty);
            data.put("unit_qty", lot_no);
            data.put("section", Settings.getLoginUser().getDepartment());


            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            // Every row gets a zero count and its own empty label map, so that
                            // Alert_Edit_Qty can cast label_list and check for duplicates on rows
                            // nobody has scanned yet.
                            array.getJSONObject(i).put("act_qty", 0);
                            array.getJSONObject(i).put("label_list", new HashMap<>());
                            // Rows whose lot and location concatenate to the same key replace each
                            // other, so only the last of them is kept.
                            stock_crusher.put(array.getJSONObject(i).getString("lot_no") + array.getJSONObject(i).getString("location_id"), array.getJSONObject(i));
                        }
                        redrawStockCrusher(null);
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Orders stock rows by their numeric id; a row whose id cannot be read counts as equal to any
     * other.
     */
    Comparator<JSONObject> comparator = (m1, m2) -> {
        try {
            return m1.getInt("id") - m2.getInt("id");
        } catch (Exception e) {
            return 0;
        }
    };



    /**
     * Rebuilds the crusher table from stock_crusher in map order and recomputes the crusher total
     * as the sum of the rows' act_qty plus the crusher amount issued earlier. Each row shows the
     * id, lot, location, picked over target and a status cell. Any error while building the cells
     * stops the redraw before the total is updated. The id argument picks the row to scroll to;
     * every caller here passes null, which scrolls to the last row.
     */
    private void redrawStockCrusher(String id) {
        Log.d(getString(R.string.tag), "redrawStockCrusher() called");
        try {
            final Context context = getApplicationContext();
            TableLayout tl = tbl_stock_fifo_crusher;
            tl.removeAllViews();
            // Relative column widths, scaled by 3 to pixels: for example 25*300/100 gives 75
            // pixels for the lot column.
            int[] col_w = {8, 25, 21, 34, 15};
            Double act_plan_qty = 0.0;

            int row_color;

            int yellow = Color.argb(255, 255, 255, 0);
            int green = Color.argb(255, 0, 255, 0);
            int red = Color.argb(255, 255, 0, 0);
            int black = Color.argb(255, 0, 0, 0);
            int white = Color.argb(255, 255, 255, 255);
            TableRow tr = null;
            Set<JSONObject> set_map = new TreeSet<>(comparator);
            set_map.addAll(stock_crusher.values());
            int k = 0;
            for (JSONObject item1 : stock_crusher.values()) {
                k++;
                // Alternate rows use alpha 16 and 48 on the same gray, so odd and even rows can be
                // told apart.
                int color = k % 2 == 0 ? 48 : 16;
                row_color = Color.argb(color, 170, 170, 170);

                String label_id = item1.getString("id");
                String lot_no = item1.getString("lot_no");
                String whs_id = item1.getString("location_id");
                // tr is replaced by the previous row again whenever an id is given and this row
                // does not match, so after the loop it points to the last matching row, or to the
                // last row when id is null.
                TableRow prev_tr = tr;
                String qty = String.format("%.2f/%.2f", item1.getDouble("act_qty"), item1.getDouble("qty"));
                Log.d(getString(R.string.tag), "stock_crusher: " + label_id + "|" + lot_no + "|" + whs_id + "|" + qty);

                act_plan_qty += item1.getDouble("act_qty");
                Log.d(getString(R.string.tag), "act_plan_qty: " + act_plan_qty);
                int status_color = row_color;
                String status = "";
                // OK with green once the picked amount reaches the target; W with yellow when
                // something but not all has been picked; otherwise the cell keeps the row color
                // and stays empty.
                if(item1.getDouble("act_qty")>= item1.getDouble("qty")){
                    status_color = green;
                    status= "OK";
                }else if(item1.getDouble("act_qty") > 0){
                    status_color = yellow;
                    status= "W";
                }

                tr = new TableRow(context);
                TableRow.LayoutParams tbLP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                tbLP.setMargins(1, 1, 1, 1);
                tr.setLayoutParams(tbLP);
                try {
                    TextView col1 = new TextView(context);
                    col1.setText(label_id);
                    col1.setWidth(col_w[0] * 300 / 100);
                    col1.setHeight(35);
                    col1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col1.setBackgroundColor(row_color);
                    col1.setTextColor(black);
                    col1.setPadding(1, 5, 0, 0);
                    col1.setLayoutParams(tbLP);
                    tr.addView(col1);

                    TextView col2 = new TextView(context);
                    col2.setText(lot_no);
                    col2.setWidth(col_w[1] * 300 / 100);
                    col2.setHeight(35);
                    col2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col2.setBackgroundColor(row_color);
                    col2.setTextColor(black);
                    col2.setPadding(1, 5, 0, 0);
                    col2.setLayoutParams(tbLP);
                    tr.addView(col2);
                    TextView col3 = new TextView(context);
                    col3.setText(whs_id);
                    col3.setWidth(col_w[2] * 300 / 100);
                    col3.setHeight(35);
                    col3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col3.setBackgroundColor(row_color);
                    col3.setTextColor(black);
                    col3.setPadding(1, 5, 0, 0);
                    col3.setLayoutParams(tbLP);
                    tr.addView(col3);
                    TextView col4 = new TextView(context);
                    col4.setText(qty);
                    col4.setWidth(col_w[3] * 300 / 100);
                    col4.setHeight(35);
                    col4.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col4.setBackgroundColor(row_color);
                    col4.setTextColor(black);
                    col4.setSingleLine(false);
                    col4.setPadding(1, 5, 0, 0);
                    col4.setLayoutParams(tbLP);
                    tr.addView(col4);
                    TextView col5 = new TextView(context);
                    col5.setText(status);
                    col5.setWidth(col_w[4] * 300 / 100);
                    col5.setHeight(35);
                    col5.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col5.setBackgroundColor(status_color);
                    col5.setTextColor(black);
                    col5.setPadding(1, 5, 0, 0);
                    col5.setLayoutParams(tbLP);
                    tr.addView(col5);
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), e.getMessage());
                    e.printStackTrace();
                    return;
                }
                tl.addView(tr);

                // keep the scroll target on the row matching id
                if (id != null && !item1.getString("id").equalsIgnoreCase(id))
                    tr = prev_tr;
            }
            // For example, rows with 5 and 0 picked plus 3 issued earlier give 8, which
            // processData compares with plan_qty_crusher.
            act_scan_qty_crusher = act_plan_qty + d_act_crusher_qty;
            txt_total_crusher.setText(String.format("%.2f/%.2f", act_scan_qty_crusher, plan_qty_crusher) + " " + str_control_unit);

            if (tr != null) {
                // Posting defers the scroll until the UI thread handles it, after the rows just
                // added have been laid out.
                scr_contents_crusher.post(new ScrollToTrick(scr_contents_crusher, tr));
            }

        } catch (Exception e) {
            Log.e(getString(R.string.tag), e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Same as Get_StockCrusher, but for the main part and the stock_fifo map; it also drops
     * scanned virgin quantities at once.
     */
    private void Get_StockFifo(String parts_no, Double qty, String lot_no, String supplier) {
        stock_fifo.clear();

        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "QUERY/STOCK/FIFO");
            data.put("parts_no", parts_no);
            data.put("qty", qty);
            data.put("unit_qty", lot_no);
            data.put("section", Settings.getLoginUser().getDepartment());


            AsyncHttpClient upload = new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/ht_api.php", data.toString()) {
                @Override
                protected void onFinished(String response, int code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            array.getJSONObject(i).put("act_qty", 0);
                            array.getJSONObject(i).put("label_list", new HashMap<>());
                            stock_fifo.put(array.getJSONObject(i).getString("lot_no") + array.getJSONObject(i).getString("location_id"), array.getJSONObject(i));
                        }
                        redrawStockFifo(null);
                    } catch (JSONException e) {
                        showError(e.getMessage());
                    }
                }
            };
            upload.execute();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Same layout and rules as redrawStockCrusher, applied to stock_fifo; here the total goes into
     * act_scan_qty and is shown against plan_remain_qty.
     */
    private void redrawStockFifo(String id) {
        Log.d(getString(R.string.tag), "redrawStockFifo() called");
        try {
            final Context context = getApplicationContext();
            TableLayout tl = tbl_stock_fifo;
            tl.removeAllViews();
            int[] col_w = {8, 25, 21, 34, 15};
            Double act_plan_qty = 0.0;

            int row_color;

            int yellow = Color.argb(255, 255, 255, 0);
            int green = Color.argb(255, 0, 255, 0);
            int red = Color.argb(255, 255, 0, 0);
            int black = Color.argb(255, 0, 0, 0);
            int white = Color.argb(255, 255, 255, 255);
            TableRow tr = null;
            Set<JSONObject> set_map = new TreeSet<>(comparator);
            set_map.addAll(stock_fifo.values());
            int k = 0;
            for (JSONObject item1 : stock_fifo.values()) {
                k++;
                int color = k % 2 == 0 ? 48 : 16;
                row_color = Color.argb(color, 170, 170, 170);

                String label_id = item1.getString("id");
                String lot_no = item1.getString("lot_no");
                String whs_id = item1.getString("location_id");
                TableRow prev_tr = tr;
                String qty = String.format("%.2f/%.2f", item1.getDouble("act_qty"), item1.getDouble("qty"));
                Log.d(getString(R.string.tag), "stock_fifo: " + label_id + "|" + lot_no + "|" + whs_id + "|" + qty);

                act_plan_qty += item1.getDouble("act_qty");
                Log.d(getString(R.string.tag), "act_plan_qty: " + act_plan_qty);
                int status_color = row_color;
                String status = "";
                if(item1.getDouble("act_qty")>= item1.getDouble("qty")){
                    status_color = green;
                    status= "OK";
                }else if(item1.getDouble("act_qty") > 0){
                    status_color = yellow;
                    status= "W";
                }

                tr = new TableRow(context);
                TableRow.LayoutParams tbLP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                tbLP.setMargins(1, 1, 1, 1);
                tr.setLayoutParams(tbLP);
                try {
                    TextView col1 = new TextView(context);
                    col1.setText(label_id);
                    col1.setWidth(col_w[0] * 300 / 100);
                    col1.setHeight(35);
                    col1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col1.setBackgroundColor(row_color);
                    col1.setTextColor(black);
                    col1.setPadding(1, 5, 0, 0);
                    col1.setLayoutParams(tbLP);
                    tr.addView(col1);

                    TextView col2 = new TextView(context);
                    col2.setText(lot_no);
                    col2.setWidth(col_w[1] * 300 / 100);
                    col2.setHeight(35);
                    col2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col2.setBackgroundColor(row_color);
                    col2.setTextColor(black);
                    col2.setPadding(1, 5, 0, 0);
                    col2.setLayoutParams(tbLP);
                    tr.addView(col2);
                    TextView col3 = new TextView(context);
                    col3.setText(whs_id);
                    col3.setWidth(col_w[2] * 300 / 100);
                    col3.setHeight(35);
                    col3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col3.setBackgroundColor(row_color);
                    col3.setTextColor(black);
                    col3.setPadding(1, 5, 0, 0);
                    col3.setLayoutParams(tbLP);
                    tr.addView(col3);
                    TextView col4 = new TextView(context);
                    col4.setText(qty);
                    col4.setWidth(col_w[3] * 300 / 100);
                    col4.setHeight(35);
                    col4.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col4.setBackgroundColor(row_color);
                    col4.setTextColor(black);
                    col4.setSingleLine(false);
                    col4.setPadding(1, 5, 0, 0);
                    col4.setLayoutParams(tbLP);
                    tr.addView(col4);
                    TextView col5 = new TextView(context);
                    col5.setText(status);
                    col5.setWidth(col_w[4] * 300 / 100);
                    col5.setHeight(35);
                    col5.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    col5.setBackgroundColor(status_color);
                    col5.setTextColor(black);
                    col5.setPadding(1, 5, 0, 0);
                    col5.setLayoutParams(tbLP);
                    tr.addView(col5);
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), e.getMessage());
                    e.printStackTrace();
                    return;
                }
                tl.addView(tr);

                // keep the scroll target on the row matching id
                if (id != null && !item1.getString("id").equalsIgnoreCase(id))
                    tr = prev_tr;
            }
            // For example, rows with 8 and 0 picked plus 30 issued earlier give 38; this is the
            // value processData checks against the virgin target.
            act_scan_qty = act_plan_qty + d_act_virgin_qty;
            txt_total.setText(String.format("%.2f/%.2f", act_scan_qty, plan_remain_qty) + " " + str_control_unit);

            if (tr != null) {
                scr_contents.post(new ScrollToTrick(scr_contents, tr));
            }

        } catch (Exception e) {
            Log.e(getString(R.string.tag), e.getMessage());
            e.printStackTrace();
        }
    }

    // button clicks on external device

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only hardware keys whose codes lie between P1 and P4 are mapped; P2 falls through to the
        // default case and does nothing here.
        if ((keyCode >= KeyMapping.P1.getId() &&
                keyCode <= KeyMapping.P4.getId())) {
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
        // The key event is always passed on to the base class, whether or not a button was
        // triggered.
        return super.onKeyUp(keyCode, event);
    }
}
