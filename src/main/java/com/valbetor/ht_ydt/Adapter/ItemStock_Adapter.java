/*
 * Adapts a list of ItemStock_list records to a RecyclerView, producing one content_stock row per
 * list element. The RecyclerView calls onCreateViewHolder to inflate a row and look up its text
 * views once. It then calls onBindViewHolder to fill those views from the record at a given
 * position, and getItemCount sets the range of valid positions. The list is kept by reference, so
 * later changes to it are read on the next bind.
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

import com.valbetor.ht_ydt.ListData.ItemStock_list;
import com.valbetor.ht_ydt.R;

import java.text.DecimalFormat;
import java.util.List;

public class ItemStock_Adapter extends RecyclerView.Adapter<ItemStock_Adapter.ViewHolder> {

    private List<ItemStock_list> data;
    Context context;

    DecimalFormat decimalFormat;

    public ItemStock_Adapter(List<ItemStock_list> data,Context context){
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public ItemStock_Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_stock,parent,false);
        // Each time a row is created, the constructor's Context is replaced with the parent view's
        // Context.
        context = parent.getContext();
        
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemStock_Adapter.ViewHolder holder, int position) {
        // The pattern groups thousands and always prints two decimals. For example, "1234.5"
        // becomes "1,234.50" and "0" becomes "0.00". The separator symbols come from the default
        // locale.
        decimalFormat = new DecimalFormat("#,##0.00");
        ItemStock_list itemList = data.get(position);

        holder.txt_index.setText(itemList.getId());
        holder.txt_lot_no.setText(itemList.getLot_no());
        holder.txt_location.setText(itemList.getLocation());
        holder.txt_box.setText(itemList.getBox());
        // The quantity arrives as text and must parse as a double. A null makes parseDouble throw
        // NullPointerException, and non-numeric text makes it throw NumberFormatException, so the
        // bind fails either way.
        holder.txt_qty.setText(decimalFormat.format(Double.parseDouble(itemList.getQty())));


    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the row's view lookups so binding does no findViewById calls. Each id must exist in
     * content_stock, or the matching field is null.
     */
    public class ViewHolder extends  RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView txt_index, txt_lot_no, txt_location, txt_box, txt_qty;
        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_row);
            txt_index = itemView.findViewById(R.id.txt_index);
            txt_lot_no = itemView.findViewById(R.id.txt_lot_no);
            txt_location = itemView.findViewById(R.id.txt_location);
            txt_box = itemView.findViewById(R.id.txt_box);
            txt_qty = itemView.findViewById(R.id.txt_qty);
        }
    }

}
