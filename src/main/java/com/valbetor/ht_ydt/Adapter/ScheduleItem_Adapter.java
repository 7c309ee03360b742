/*
 * Turns a list of Schedule_Item into rows of the content_schedule layout and colours each row from
 * its status text. On a tap it chooses a detail activity and starts it with the line's fields as
 * string extras. The choice first tests the action type given to the constructor. Only when that
 * is neither inbound nor QC does it test the menu stored in Settings together with the line's
 * virgin quantity. Any screen that reads these extras depends on the key names used here.
 */
package com.valbetor.ht_ydt.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbetor.ht_ydt.InboundDetail_Activity;
import com.valbetor.ht_ydt.ListData.Schedule_Item;
import com.valbetor.ht_ydt.OutboundDetail_Activity;
import com.valbetor.ht_ydt.OutboundInjection_Activity;
import com.valbetor.ht_ydt.QCDetail_Activity;
import com.valbetor.ht_ydt.R;
import com.valbetor.ht_ydt.lib.ActionType;
import com.valbetor.ht_ydt.lib.Settings;
import com.valbetor.ht_ydt.lib.StatusSchedule;

import java.util.List;

/**
 * Shows one schedule line per row, coloured by its status. A tapped row opens the detail screen
 * of the action type with the line's values as extras: inbound, QC, or outbound, where a work
 * line that carries virgin and crusher quantities opens the injection screen.
 */
public class ScheduleItem_Adapter extends RecyclerView.Adapter<ScheduleItem_Adapter.ViewHolder> {

    /**
     * This is the caller's list reference, indexed by adapter position on each bind.
     */
    private List<Schedule_Item> data;
    Context context;
    /**
     * Compared with the ActionType.Action_Type names as text. Any value other than the INBOUND or
     * QC name falls through to the outbound screens.
     */
    String action_type;

    public ScheduleItem_Adapter(List<Schedule_Item> data, Context context, String action_type) {
        this.data = data;
        this.context = context;
        this.action_type = action_type;
    }

    @NonNull
    @Override
    public ScheduleItem_Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_schedule, parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ScheduleItem_Adapter.ViewHolder holder, int position) {
        final Schedule_Item item = data.get(position);

        holder.txt_order_no.setText(item.getOrder_no());
        holder.txt_date.setText(item.getOrder_dt());
        holder.txt_part_no.setText(item.getPart_no());
        holder.txt_part_name.setText(item.getPart_name());
        // Shows actual over planned quantity with the unit, e.g. act 3, plan 10 and unit "PCS"
        // read "3 / 10 PCS".
        holder.txt_qty.setText(item.getAct_qty() + " / " + item.getQty() + " " + item.getUnit_qty());
        holder.txt_status.setText(item.getStatus());
        holder.txt_supplier.setText(item.getSupplier_name());
        holder.txt_lot_no.setText(item.getFifo_lot_no());
        holder.txt_location.setText(item.getFifo_location());

        // Status is compared with the enum names as text. Any status other than COMPLETED or
        // WORKING gets the imported colour. Each branch sets a background, so a recycled row never
        // keeps the previous line's colour.
        if (item.getStatus().equals(StatusSchedule.STATUS.COMPLETED.toString())) {
            holder.layout.setBackgroundResource(R.color.status_completed);
        } else if (item.getStatus().equals(StatusSchedule.STATUS.WORKING.toString())) {
            holder.layout.setBackgroundResource(R.color.status_working);
        } else {
            holder.layout.setBackgroundResource(R.color.status_imported);
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order of checks matters. An INBOUND or QC action type wins over the menu
                // check, so the injection screen opens only for a list that is neither inbound nor
                // QC and was opened under the WORK_OUTBOUND menu.
                Class<?> detail;
                if (action_type.equals(ActionType.Action_Type.INBOUND.toString())) {
                    detail = InboundDetail_Activity.class;
                } else if (action_type.equals(ActionType.Action_Type.QC.toString())) {
                    detail = QCDetail_Activity.class;
                } else if (Settings.getMENU().equals(ActionType.Menu.WORK_OUTBOUND.toString())
                        && !item.getVirgin_qty().equals("null") && !item.getVirgin_qty().isEmpty()) {
                    detail = OutboundInjection_Activity.class;
                } else {
                    detail = OutboundDetail_Activity.class;
                }
                // The activity is started from the context given to the constructor, not from the
                // row view.
                Intent intent = new Intent(context, detail);
                // Every value is put as a String extra, quantities included, so the receiving
                // screen gets them as text.
                intent.putExtra("schedule_id", item.getId());
                intent.putExtra("ref_id", item.getRef_id());
                intent.putExtra("product_no", item.getProduct_no());
                intent.putExtra("order_no", item.getOrder_no());
                intent.putExtra("part_no", item.getPart_no());
                intent.putExtra("part_name", item.getPart_name());
                intent.putExtra("dest_location_id", item.getDest_location_id());
                intent.putExtra("location", item.getFifo_location());
                // plan_qty carries the line's qty field, the planned figure shown after the slash
                // in the row.
                intent.putExtra("plan_qty", item.getQty());
                intent.putExtra("act_qty", item.getAct_qty());
                intent.putExtra("supplier", item.getSupplier());
                intent.putExtra("action_det", item.getAction_det());
                intent.putExtra("unit_qty", item.getUnit_qty());
                intent.putExtra("crusher_ratio", item.getCrusher_ratio());
                intent.putExtra("crusher_qty", item.getCrusher_qty());
                intent.putExtra("virgin_qty", item.getVirgin_qty());
                intent.putExtra("status", item.getStatus());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView txt_order_no, txt_date, txt_part_no, txt_part_name, txt_qty, txt_status, txt_supplier,
                txt_lot_no, txt_location;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_row);
            txt_order_no = itemView.findViewById(R.id.txt_order_no);
            txt_date = itemView.findViewById(R.id.txt_date);
            txt_part_no = itemView.findViewById(R.id.txt_part_no);
            txt_part_name = itemView.findViewById(R.id.txt_part_name);
            txt_qty = itemView.findViewById(R.id.txt_qty);
            txt_status = itemView.findViewById(R.id.txt_status);
            txt_supplier = itemView.findViewById(R.id.txt_supplier);
            txt_lot_no = itemView.findViewById(R.id.txt_lot_no);
            txt_location = itemView.findViewById(R.id.txt_location);
        }
    }
}
