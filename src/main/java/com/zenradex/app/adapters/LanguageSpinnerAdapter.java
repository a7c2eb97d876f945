package com.zenradex.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Language rows for a choice list: each row (a TextView layout) shows the name with its flag on
 * the left.
 */
public class LanguageSpinnerAdapter extends ArrayAdapter<String> {

    private Integer[] flags;

    public LanguageSpinnerAdapter(Context context, int layout, String[] names, Integer[] flags) {
        super(context, layout, names);
        this.flags = flags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setCompoundDrawablesWithIntrinsicBounds(flags[position], 0, 0, 0);
        return view;
    }
}
