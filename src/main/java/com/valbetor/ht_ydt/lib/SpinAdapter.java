/*
 * Adapts an array of SpinObject entries to a spinner, showing each entry's name in black text both
 * in the closed view and in the drop-down list. The array given to the constructor is kept and
 * drives count, item lookup and labels, while ArrayAdapter supplies the row views. findItem maps
 * an id back to its entry.
 */
package com.valbetor.ht_ydt.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinAdapter extends ArrayAdapter<SpinObject> {

    // Your sent context
    private Context context;
    // Your custom values for the spinner (SpinObject)
    private SpinObject[] values;

    public SpinAdapter(Context context, int textViewResourceId, SpinObject[] values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public SpinObject getItem(int position) {
        return values[position];
    }

    /**
     * Linear scan comparing ids with equals; returns the first match, or null when no entry has
     * that id. Entries must return non-null ids for the comparison.
     */
    public SpinObject findItem(String id) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].getId().equals(id)) {
                return values[i];
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout given to the constructor must be a TextView for this cast; the text
        // ArrayAdapter set from toString is replaced by getName.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getName());
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getName());
        return label;
    }
}
