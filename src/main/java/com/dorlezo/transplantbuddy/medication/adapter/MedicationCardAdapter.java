/*
 * Shows a mixed list in a RecyclerView, where DrugSchedule entries become drug cards and every
 * other entry is shown as a header title string. getItemViewType picks the type from each entry's
 * class, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from the
 * same list entry. Taps on a card or its picture go through the adapter's own onItemClicked, which
 * forwards them to whatever listener was given to setOnItemClickListener.
 */
package com.dorlezo.transplantbuddy.medication.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper;

import java.util.List;

/**
 * An adapter for displaying a list of drug schedules and
 * various headers
 */
public class MedicationCardAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnItemClickListener<DrugSchedule> {

    /**
     * Codes returned by getItemViewType; onCreateViewHolder builds a header holder for any code
     * other than VIEW_TYPE_SCHEDULE.
     */
    public static final int VIEW_TYPE_SCHEDULE = 1;
    public static final int VIEW_TYPE_HEADER = 2;

    /**
     * The click listener to pass the drug when it's tapped
     */
    private OnItemClickListener<DrugSchedule> onItemClickListener = null;

    private final ImageLoader imageLoader;

    /**
     * Stored by reference as passed in. Entries must be DrugSchedule or String, because
     * onBindViewHolder casts each one to one of those two types.
     */
    private List<Object> items;


    public MedicationCardAdapter(List<Object> items, ImageLoader imageLoader) {
        // Rejected up front because onBindViewHolder hands this loader to every drug picture it
        // binds.
        if (imageLoader == null) {
            throw new NullPointerException(
                    "Image loader must be passed to display drug images");
        }

        this.items = items;
        this.imageLoader = imageLoader;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_SCHEDULE) {
            View rootView = LayoutInflater.from(parent.getContext())
                    .inflate(DrugScheduleViewHolder.LAYOUT_ID, parent, false);
            return new DrugScheduleViewHolder(rootView);

        }
        // Else create a header view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(HeaderViewHolder.LAYOUT_ID, parent, false);

        return new HeaderViewHolder(rootView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // Any non-schedule entry is cast to String here, so any other type throws a
                // ClassCastException.
                headerViewHolder.tvTitle.setText((String) items.get(position));
                return;
            case VIEW_TYPE_SCHEDULE:
                DrugScheduleViewHolder scheduleViewHolder = (DrugScheduleViewHolder) holder;

                DrugSchedule drugSchedule = (DrugSchedule) items.get(position);
                Drug drug = drugSchedule.getDrug();
                // The amount text is followed by the singular or plural formulation word. Only
                // amounts strictly above 1 use the plural: 2.0 gives the plural form, while 1.0 or
                // 0.5 give the singular.
                final String amountString =
                        new StringBuilder(16)
                                .append(drugSchedule.getAmountString())
                                .append(' ')
                                .append(
                                        drugSchedule.getAmount() > 1.0f
                                                ? drug.getFormulationTypePlural()
                                                : drug.getFormulationType())
                                .toString();

                // Set the contents of the card
                scheduleViewHolder.tvDrugName.setText(drugSchedule.getDrug().getName());
                scheduleViewHolder.tvAmount.setText(amountString);
                scheduleViewHolder.tvDose.setText(drug.getDoseString());

                // Pass the click listener to either the container or the
                // drug pictogram
                scheduleViewHolder.container.setOnClickListener(
                        new RecycledItemClickListenerWrapper<>(drugSchedule,
                                this));

                // Both the card and its picture get a wrapper around this schedule that calls back
                // into this adapter. A tap on either one therefore reaches the same onItemClicked.
                scheduleViewHolder.imgDrug.setImageUrl(drug.getPicture(), imageLoader);
                scheduleViewHolder.imgDrug.setOnClickListener(
                        new RecycledItemClickListenerWrapper<>(drugSchedule,
                                this));

        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Decided by the entry's class alone, so anything that is not a DrugSchedule, including
        // null, is treated as a header.
        if (items.get(position) instanceof DrugSchedule) {
            return VIEW_TYPE_SCHEDULE;
        }
        return VIEW_TYPE_HEADER;
    }


    public void setOnItemClickListener(OnItemClickListener<DrugSchedule> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    public void onItemClicked(DrugSchedule drugSchedule, View v) {

        // The click wrappers always call back into this adapter, so taps are silently dropped
        // while no listener is set.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClicked(drugSchedule, v);
        }

    }
}
