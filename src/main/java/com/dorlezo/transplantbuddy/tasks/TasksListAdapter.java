/*
 * Renders each Survey as a list row showing its name and, when the survey has an end date, an
 * expiry line built from the expires string resource.
 */
package com.dorlezo.transplantbuddy.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey;

import java.util.List;

public class TasksListAdapter extends ArrayAdapter<Survey> {

    public TasksListAdapter(Context context, List<Survey> surveys) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, surveys);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so a passed-in view is reused and a new one is inflated only when
        // none is given.
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_task, parent, false);
        }


        TextView tvName = convertView.findViewById(R.id.tvTaskName);
        tvName.setText(getItem(position).getName());

        // The status text is cleared when there is no end date, so a recycled row does not keep a
        // previous survey's expiry.
        if (getItem(position).getEndDate() != null) {
            String text = String.format(
                    getContext().getString(R.string.expires),
                    String.format(getItem(position).getEndDate()));
            TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            tvStatus.setText(text);
        } else {
            ((TextView) convertView.findViewById(R.id.tvStatus)).setText("");
        }

        return convertView;
    }

}
