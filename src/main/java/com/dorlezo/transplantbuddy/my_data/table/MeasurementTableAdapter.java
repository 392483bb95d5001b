/*
 * Binds a list of measurement rows to a RecyclerView, where a null list entry stands for a loading
 * row drawn with the progress layout. onCreateViewHolder picks single-value or blood-pressure
 * columns and records the original text colours of the views that can be recoloured.
 * onBindViewHolder then fills in the date, values and colour, and wires the remove button to the
 * optional click listener. The recorded colours let a recycled row that showed a custom colour go
 * back to the layout colour when it is bound to an item without one.
 */
package com.dorlezo.transplantbuddy.my_data.table;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.OnListItemClickListener;

import java.text.ParseException;
import java.util.ArrayList;

public class MeasurementTableAdapter extends RecyclerView.Adapter {
    /**
     * This is the caller's own list, not a copy, so the item count and every bind read it
     * directly.
     */
    private final ArrayList<MeasurementItem> items;
    /**
     * These are the view type codes returned by getItemViewType: a null entry maps to the progress
     * code 0, and anything else maps to 1.
     */
    private final int VIEW_MEASUREMENT = 1;
    private final int VIEW_PROGRESS = 0;

    /**
     * This stays null until setOnItemClickListener is called, and remove clicks before then are
     * ignored.
     */
    private OnListItemClickListener<MeasurementItem> onItemClickListener = null;

    public MeasurementTableAdapter(ArrayList<MeasurementItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_MEASUREMENT) {
            view = inflater.inflate(R.layout.card_table_measurement, parent, false);
            // Single-value measurements hide the blood pressure columns, otherwise the single value column is hidden
            if (items.get(0).getMeasurement().length == 1) {
                view.findViewById(R.id.tvDiastolic).setVisibility(View.GONE);
                view.findViewById(R.id.tvSystolic).setVisibility(View.GONE);
                view.findViewById(R.id.tvBpm).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.tvMeasurement).setVisibility(View.GONE);
            }
            MeasurementTableViewHolder measurementHolder = new MeasurementTableViewHolder(view);
            // The inflated colours are stored before any bind can change them, so restoreTextColor
            // can undo a custom colour when this holder is recycled for an uncoloured item. Bpm is
            // not stored because it is never recoloured.
            rememberTextColor(measurementHolder.tvMeasurement);
            rememberTextColor(measurementHolder.tvSystolic);
            rememberTextColor(measurementHolder.tvDiastolic);
            holder = measurementHolder;
        } else {
            view = inflater.inflate(R.layout.item_progress, parent, false);
            holder = new ProgressViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof MeasurementTableViewHolder) {
            MeasurementTableViewHolder viewHolder = (MeasurementTableViewHolder) holder;

            MeasurementItem measurement = items.get(position);

            try {
                // The stored date is parsed with the API formatter and reformatted for display. A
                // date that does not parse is rethrown unchecked, so binding that row fails.
                viewHolder.tvDate.setText(DateTimeFormatterHelper.getFormattedDateTimeString(ApiConstants.DATETIME_FORMATTER.parse(measurement.getDate())));
            } catch (ParseException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            if (measurement.getMeasurement().length == 1) {
                viewHolder.tvMeasurement.setText(measurement.getMeasurement()[0]);
            } else {
                viewHolder.tvSystolic.setText(measurement.getMeasurement()[0]);
                viewHolder.tvDiastolic.setText(measurement.getMeasurement()[1]);
                viewHolder.tvBpm.setText(measurement.getMeasurement()[2]);
            }
            // A null colour restores the layout's text colour. Bpm is never recoloured.
            if (measurement.getColor() != null) {
                viewHolder.tvMeasurement.setTextColor(measurement.getColor());
                viewHolder.tvSystolic.setTextColor(measurement.getColor());
                viewHolder.tvDiastolic.setTextColor(measurement.getColor());
            } else {
                restoreTextColor(viewHolder.tvMeasurement);
                restoreTextColor(viewHolder.tvSystolic);
                restoreTextColor(viewHolder.tvDiastolic);
            }

            // A new listener is set on each bind so that it captures this row's item. The position
            // is read at click time, so it reflects any moves since binding.
            viewHolder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onListItemClicked(measurement, ((MeasurementTableViewHolder) holder).itemView, holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? VIEW_PROGRESS : VIEW_MEASUREMENT;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnListItemClickListener<MeasurementItem> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static void rememberTextColor(TextView textView) {
        // The tvMeasurement id serves only as a tag key. The stored value is the whole
        // ColorStateList, so the colours for each view state come back together.
        textView.setTag(R.id.tvMeasurement, textView.getTextColors());
    }

    private static void restoreTextColor(TextView textView) {
        // This expects a view that rememberTextColor has already tagged in onCreateViewHolder.
        textView.setTextColor((ColorStateList) textView.getTag(R.id.tvMeasurement));
    }
}
