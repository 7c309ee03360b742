/*
 * Shows Rework_List records as content_rework rows and passes the fields of a tapped row to a
 * caller-supplied ClickItem_Rework. Row creation inflates the layout and caches its views in a
 * ViewHolder. Binding fills five text views from the record at the position. It also installs a
 * click listener on the row's item_row layout, and that listener forwards the record's id, part
 * number, parts name, quantity, unit and lot number to Item_Rework.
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

import com.valbetor.ht_ydt.ClickItem_Rework;
import com.valbetor.ht_ydt.ListData.Rework_List;
import com.valbetor.ht_ydt.R;

import java.text.DecimalFormat;
import java.util.List;

public class Rework_Adapter extends RecyclerView.Adapter<Rework_Adapter.ViewHolder>{
    List<Rework_List> data;
    DecimalFormat decimalFormat;
    Context context;
    /**
     * Invoked on every row tap, so it must be non-null before any row can be clicked.
     */
    private ClickItem_Rework onClickItem;

    public Rework_Adapter(List<Rework_List> data, Context context, ClickItem_Rework onClickItem){
        this.data = data;
        this.context = context;
        this.onClickItem = onClickItem;
    }

    @NonNull
    @Override
    public Rework_Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_rework,parent,false);
        context = parent.getContext();
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull Rework_Adapter.ViewHolder holder, int position) {

        decimalFormat = new DecimalFormat("#,##0.00");
        Rework_List  itemList = data.get(position);

        holder.txt_no.setText(itemList.getNo());
        // The part-number view receives the parts name. The part number itself reaches only the
        // click callback.
        holder.txt_part_no.setText(itemList.getParts_name());
        holder.txt_lot_no.setText(itemList.getLot_no());
        // The quantity is shown exactly as received, with no number formatting.
        holder.txt_qty.setText(itemList.getQty());
        holder.txt_unit.setText(itemList.getUnit());

        // A new listener is set on every bind and replaces the one from the row's previous use. A
        // tap therefore always reports the record that was last bound to that row.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Arguments go in the order id, part_no, parts_name, qty, unit, lot_no.
                // Implementations of Item_Rework receive them in that order.
                onClickItem.Item_Rework(itemList.getId(), itemList.getPart_no(),itemList.getParts_name(),
                itemList.getQty(), itemList.getUnit(), itemList.getLot_no());
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the row's layout, which takes the click, and the five text views that onBindViewHolder
     * fills.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout layout;
        TextView txt_no, txt_part_no, txt_lot_no, txt_qty, txt_unit;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_row);
            txt_no = itemView.findViewById(R.id.txt_no);
            txt_part_no = itemView.findViewById(R.id.txt_part_no);
            txt_lot_no = itemView.findViewById(R.id.txt_lot_no);
            txt_qty = itemView.findViewById(R.id.txt_qty);
            txt_unit = itemView.findViewById(R.id.txt_unit);

        }
    }
}
