/*
 * Drops the entry at position 0 from the opened drop-down list by drawing it as a zero-height
 * hidden view, and turns off the list's scroll bar. The closed spinner still shows that entry.
 */
package com.dorlezo.transplantbuddy.my_profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomArrayAdapter extends ArrayAdapter {

    public CustomArrayAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0) {
            // Hide the first entry (placeholder) from the drop-down list
            TextView tv = new TextView(getContext());
            tv.setHeight(0);
            tv.setVisibility(View.GONE);
            view = tv;
        } else {
            // Passes null instead of convertView so ArrayAdapter builds a fresh row. A recycled
            // hidden zero-height view from position 0 is then never reused for a visible entry.
            view = super.getDropDownView(position, null, parent);
        }
        parent.setVerticalScrollBarEnabled(false);
        return view;
    }
}
