/*
 * Feeds drug suggestions to an autocomplete dropdown. Typed text goes to the filter returned by
 * getFilter, and its publishResults stores the returned array in drugs and tells the view to
 * refresh. getCount and getItem read only that array, not ArrayAdapter's own list, so the dropdown
 * always shows the latest filtering pass. getView inflates a row or reuses one, picks a background
 * by position, and shows an add icon for drugs that have no id.
 */
package com.dorlezo.transplantbuddy.medication.edit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.user.AccountManager;

public class DrugAutocompleteAdapter extends ArrayAdapter<Drug> {

    private DrugAutocompleteFilter drugAutocompleteFilter;
    private Drug[] drugs;
    private Activity context;

    public DrugAutocompleteAdapter(Activity context, Object tag, RequestQueue requestQueue, AccountManager accountManager) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.context = context;
        this.drugAutocompleteFilter = new DrugAutocompleteFilter(requestQueue, tag, accountManager) {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On null or empty results, drugs keeps its previous array and only the view is
                // told the data is invalid.
                if (results.values != null && results.count > 0) {
                    drugs = (Drug[]) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Drug getItem(int position) {
        return drugs[position];
    }

    @Override
    public int getCount() {
        // drugs is null until the first filtering pass publishes, so the count is zero and getItem
        // is never reached.
        return drugs == null ? 0: drugs.length;
    }

    @Override
    public Filter getFilter() {
        return drugAutocompleteFilter;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Drug item = getItem(position);

        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_existing_drug,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.view = convertView;
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvDrugName);
            viewHolder.ivAdd = (ImageView) convertView.findViewById(R.id.ivAdd);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the last row gets the last-item background, unless it is also row 0. With 3 drugs,
        // rows 0 and 1 are regular and row 2 is last. With 1 drug, row 0 stays regular.
        if (position == 0 || drugs.length - 1 != position)
            viewHolder.view.setBackground(context.getResources().getDrawable(R.drawable.spinner_item_background));
        else
            viewHolder.view.setBackground(context.getResources().getDrawable(R.drawable.spinner_last_item_background));

        viewHolder.tvTitle.setText(item.getTerm());
        // Drugs with a null id show the add icon, and drugs with an id hide it.
        viewHolder.ivAdd.setVisibility(item.getId() != null ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Cached in the row's tag so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        View view;
        TextView tvTitle;
        ImageView ivAdd;
    }


}
