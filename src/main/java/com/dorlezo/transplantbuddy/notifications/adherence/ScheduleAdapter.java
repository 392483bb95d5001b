package com.dorlezo.transplantbuddy.notifications.adherence;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;

/**
 * Holds an array of medication doses which the user has been notified about taking.
 */
public class ScheduleAdapter extends ArrayAdapter<DrugSchedule> {
    /** Loads drug images asynchronously. */
    private final ImageLoader imageLoader;

    /** The colour of the accent text colour. */
    private final int accentColor;

    public ScheduleAdapter(Context context, DrugSchedule[] drugSchedules, ImageLoader imageLoader) {
        // The resource ID is 0 because getView inflates its own row layout. ArrayAdapter's default
        // getView cannot use 0.
        super(context, 0, drugSchedules);
        this.imageLoader = imageLoader;
        // The colour is resolved once here rather than on every row.
        this.accentColor = getContext().getResources().getColor(R.color.theme_accent);
    }

    /**
     * Returns the drug name to display to the user.
     * @param drugSchedule the schedule to retrieve.
     * @return the drug's name, optionally with a multiplication sign showing multiple doses.
     */
    CharSequence getDrugName(DrugSchedule drugSchedule) {
        String drugName = drugSchedule.getDrug().getName();
        // An amount of exactly 1 shows the bare name. Any other amount appends " ×" and the amount
        // string, e.g. "name ×2".
        if (drugSchedule.getAmount() == 1) {
            return drugName;
        }
        ForegroundColorSpan span = new ForegroundColorSpan(accentColor);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(drugName)
                .append(" \u00d7").append(drugSchedule.getAmountString());
        // The span starts at the end of the name, so only the appended " ×2" part is drawn in the
        // accent colour.
        spannableStringBuilder.setSpan(span, drugName.length(), spannableStringBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. All three fields are overwritten below, so no stale values
        // from another position remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_reminder_schedule, parent, false);
        }

        // Get views.
        TextView drugNameText = (TextView) convertView.findViewById(R.id.tvDrugName);
        TextView dose = (TextView) convertView.findViewById(
                com.dorlezo.transplantbuddy.R.id.tvDose);
        NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.imgDrug);

        // Save details into the view.
        DrugSchedule schedule = getItem(position);
        Drug drug = schedule.getDrug();
        drugNameText.setText(getDrugName(schedule));
        dose.setText(drug.getDoseString());
        // On a recycled view, this replaces any image request still pending for the previous drug.
        image.setImageUrl(drug.getPicture(), imageLoader);
        return convertView;
    }
}
