/*
 * Shows an Appointment item as a card with the doctor, the description, and a date and time
 * formatted from one parsed timestamp. Taps on the whole card go to a listener supplied by the
 * caller.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;

import java.text.ParseException;
import java.util.Date;

public class AppointmentViewHolder extends HomeCardViewHolder {

    public static final int LAYOUT_ID = R.layout.card_appointment;


    /**
     * Whole card view, kept so bindWithListener can attach the tap listener to it.
     */
    private View root;
    private TextView tvDescription, tvTitle, tvTime, tvDate;

    public AppointmentViewHolder(View v) {
        super(v);
        root = v;
        tvDescription = (TextView) v.findViewById(com.dorlezo.transplantbuddy.R.id.tvDescription);
        tvTitle = (TextView) v.findViewById(R.id.tvAppointmentWith);
        tvTime = (TextView) v.findViewById(R.id.tvTime);
        tvDate = (TextView) v.findViewById(R.id.tvDate);
    }

    @Override
    public void bind(HomeCardItem item, Context context) {
        if (!(item instanceof Appointment)) {
            throw new IllegalArgumentException("item must be of type Appointment");
        }

        Appointment appointment = (Appointment) item;
        tvTitle.setText(appointment.getDoctor());
        tvDescription.setText(appointment.getDescription());
        // The date string must match ApiConstants.DATETIME_FORMATTER. On a parse failure the error
        // is only logged, and the date and time views are cleared for this item.
        try {
            Date date = ApiConstants.DATETIME_FORMATTER.parse(appointment.getDate());

            // Both views come from the same parsed Date, so the date and time always describe one
            // moment.
            tvDate.setText(DateTimeFormatterHelper.getFormattedDateString(date));
            tvTime.setText(DateTimeFormatterHelper.getFormattedTimeString(date));

        } catch (ParseException e) {
            e.printStackTrace();
            // Clearing matters because holders are reused, and without it a failed parse would
            // leave the previous item's date and time on screen.
            tvDate.setText("");
            tvTime.setText("");
        }
    }

    @Override
    public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
        // Binds first, then sets the listener, which replaces any listener left from a previous
        // item.
        bind(item, context);
        root.setOnClickListener(listener);
    }
}
