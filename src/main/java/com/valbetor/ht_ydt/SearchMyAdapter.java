/*
 * Backs a search list that narrows as the user types. data keeps every entry and is never changed
 * here. shown is what the list displays: it starts as data itself and is replaced by each filter
 * result. The Filter builds its result from data, and publishResults swaps that result into shown
 * and redraws, so getCount, getItem and getView all read the latest result.
 */
package com.valbetor.ht_ydt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.valbetor.ht_ydt.ListData.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of a search dialog. Typing filters the entries that contain the text (case ignored),
 * and a tapped entry goes to the listener.
 */
public class SearchMyAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final ArrayList<Data> data;
    /**
     * Starts as the same list object as data. After a filter it is a new list, and because each
     * filter starts from data again, clearing the query shows every entry.
     */
    private List<Data> shown;
    private final ItemClickListener_Search listener;

    public SearchMyAdapter(Context context, ArrayList<Data> data, ItemClickListener_Search listener) {
        this.context = context;
        this.data = data;
        this.shown = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // These are positions, not stable ids, so the same id names a different entry after each
        // filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.model, parent, false);
        }
        final String text = shown.get(position).getData();
        TextView title = convertView.findViewById(R.id.movie_title);
        title.setText(text);
        // Set on every bind, because a recycled view would otherwise report the text of the row it
        // showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnItemClicked(text);
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or blank query becomes "", which every entry contains, so all entries
                // pass. Only the query is trimmed: " Thai " becomes "thai" and matches "Thai Mold
                // Parts".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                List<Data> found = new ArrayList<>();
                for (Data item : data) {
                    if (item.getData().toLowerCase().contains(query)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<Data>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
