/*
 * Binds a list of outbound label items to rows of the content_label layout and sends each row's
 * tap to a ClickItem_OutboundManual callback. The adapter stores the list reference it was given
 * rather than a copy. Changes the owner makes to that list appear once the owner notifies the
 * adapter.
 */
package com.valbetor.ht_ydt.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbetor.ht_ydt.ClickItem_OutboundManual;
import com.valbetor.ht_ydt.ListData.LabelItem_Outbound_list;
import com.valbetor.ht_ydt.R;

import java.util.List;

/**
 * Shows the scanned labels with their pick quantity; a tapped row goes to the callback, which
 * edits that label's pick.
 */
public class OutboundManual_Adapter extends RecyclerView.Adapter<OutboundManual_Adapter.ViewHolder> {

    /**
     * onBindViewHolder reads this list by position and getItemCount reads its size, so both always
     * see the same list.
     */
    private List<LabelItem_Outbound_list> data;
    Context context;
    private ClickItem_OutboundManual onClickItem;

    public OutboundManual_Adapter(List<LabelItem_Outbound_list> data, Context context, ClickItem_OutboundManual onClickItem) {
        this.data = data;
        this.context = context;
        this.onClickItem = onClickItem;
    }

    @NonNull
    @Override
    public OutboundManual_Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_label, parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull OutboundManual_Adapter.ViewHolder holder, int position) {
        // The label is final so the anonymous click listener below can capture it. Each bind sets
        // a new listener, so a recycled row reports the label now at its position, not the one it
        // showed before.
        final LabelItem_Outbound_list label = data.get(position);

        holder.txt_no.setText(label.getNo());
        // Lot and serial are shown together, e.g. lot "A12" and serial "5" read "A12 / 5".
        holder.txt_lot_no.setText(label.getLot_no() + " / " + label.getSerial_no());
        // Picked quantity is shown against actual stock, e.g. 20 picked of 50 in stock reads "20 /
        // 50".
        holder.txt_qty.setText(label.getPick_qty() + " / " + label.getAct_stock_qty());
        holder.txt_unit.setText(label.getControl_unit());

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Label id, pick, actual stock, remaining quantity and control unit are passed
                // unchanged, all read from the label captured at bind time.
                onClickItem.Item_Outbound_Manual(label.getLabel_id(), label.getPick_qty(), label.getAct_stock_qty(),
                        label.getRemain_qty(), label.getControl_unit());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView txt_no, txt_lot_no, txt_qty, txt_unit;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_row);
            txt_no = itemView.findViewById(R.id.txt_no);
            txt_lot_no = itemView.findViewById(R.id.txt_lot_no);
            txt_qty = itemView.findViewById(R.id.txt_qty);
            txt_unit = itemView.findViewById(R.id.txt_unit);
        }
    }
}
