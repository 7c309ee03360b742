/*
 * Binds counted labels to the content_stocktaking_label layout and shows part, lot and serial,
 * issued stock quantity, unit and status for each. Each row is tinted by its status text. The
 * adapter sets no click listener, so rows are for display only.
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

import com.valbetor.ht_ydt.ListData.LabelItem_list;
import com.valbetor.ht_ydt.R;

import java.util.List;

/**
 * Shows the labels counted at one location. After the stocktaking is sent each row's status is
 * "OK" (green) or "NG" (red).
 */
public class StocktakingLabel_Adapter extends RecyclerView.Adapter<StocktakingLabel_Adapter.ViewHolder> {

    /**
     * This is the caller's list reference, read by position on each bind and sized by
     * getItemCount.
     */
    private List<LabelItem_list> data;
    Context context;

    public StocktakingLabel_Adapter(List<LabelItem_list> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public StocktakingLabel_Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_stocktaking_label, parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull StocktakingLabel_Adapter.ViewHolder holder, int position) {
        LabelItem_list label = data.get(position);

        holder.txt_no.setText(label.getNo());
        holder.txt_part_no.setText(label.getLbl_part_no());
        // Lot and serial are joined, e.g. lot "L01" and serial "003" read "L01 / 003".
        holder.txt_lot_no.setText(label.getLot_no() + " / " + label.getSerial_no());
        // The quantity column shows issue_stock_qty, not the actual stock quantity.
        holder.txt_qty.setText(label.getIssue_stock_qty());
        holder.txt_unit.setText(label.getControl_unit());
        holder.txt_status.setText(label.getStatus());
        // Only the exact texts "OK" and "NG" colour a row, and any other status leaves it white.
        // Every branch sets a background, so a recycled row drops its previous colour.
        if (label.getStatus().equals("OK")) {
            holder.layout.setBackgroundResource(R.color.color_green);
        } else if (label.getStatus().equals("NG")) {
            holder.layout.setBackgroundResource(R.color.color_red);
        } else {
            holder.layout.setBackgroundResource(R.color.white);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView txt_no, txt_part_no, txt_lot_no, txt_qty, txt_unit, txt_status;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_row);
            txt_no = itemView.findViewById(R.id.txt_no);
            txt_part_no = itemView.findViewById(R.id.txt_part_no);
            txt_lot_no = itemView.findViewById(R.id.txt_lot_no);
            txt_qty = itemView.findViewById(R.id.txt_qty);
            txt_unit = itemView.findViewById(R.id.txt_unit);
            txt_status = itemView.findViewById(R.id.txt_status);
        }
    }
}
