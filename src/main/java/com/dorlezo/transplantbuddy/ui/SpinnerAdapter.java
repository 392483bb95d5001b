/*
 * Array adapter whose drop-down rows inflate spinner_item, are recycled through a ViewHolder kept
 * in the view tag, and show each item's toString(). The last row gets its own background drawable
 * unless it is also the first.
 */
package com.dorlezo.transplantbuddy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;

import java.util.List;

public class SpinnerAdapter<T> extends ArrayAdapter<T> {

    /**
     * Same list handed to the superclass; used here only to find the last index.
     */
    private List<T> objects;
    private Context context;

    public SpinnerAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        this.objects = objects;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A recycled view already carries the ViewHolder set in this branch, so findViewById runs
        // only when a row is first inflated.
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());

            holder = new ViewHolder();
            view = inflater.inflate(R.layout.spinner_item,parent,false);
            holder.view = view;
            holder.textView = (TextView) view.findViewById(R.id.textView);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Example: with 4 items, position 3 gets the last-item background; with 1 item, position 0
        // keeps the ordinary one because of the position != 0 test. Both branches set a
        // background, so a recycled row never keeps its previous one.
        if(position !=0 && (objects.size() - 1) == position){
            holder.view.setBackground(context.getResources().getDrawable(R.drawable.spinner_last_item_background));
        }else{
            holder.view.setBackground(context.getResources().getDrawable(R.drawable.spinner_item_background));
        }
        // Items must be non-null, since toString() is called on each.
        holder.textView.setText(getItem(position).toString());

        return view;
    }

    static class ViewHolder{
        View view;
        TextView textView;
    }
}
