/*
 * Feeds an array of Information items to a list through the platform's one-TextView row, and
 * replaces the text the base adapter would write with each item's title.
 */
package com.dorlezo.transplantbuddy.more;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.api.models.Information;

/**
 * One row per Information item, showing its title.
 */
public class MoreListAdapter extends ArrayAdapter<Information> {

    public MoreListAdapter(Context context, Information[] items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because that row layout is a lone TextView, and the base class still
        // reuses convertView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
