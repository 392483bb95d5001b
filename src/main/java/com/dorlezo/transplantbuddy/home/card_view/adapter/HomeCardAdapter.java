/*
 * Supplies the home screen's RecyclerView with a mixed list of cards. getItemViewType maps each
 * item's class to an integer view type, onCreateViewHolder inflates the layout and holder for that
 * type, and onBindViewHolder passes the item, the stored context and a click wrapper to the
 * holder. The two methods must stay in step, because an item class or view type known to only one
 * of them ends in an IllegalArgumentException. Card clicks and submit clicks from holders come
 * back to this adapter, which passes them on to the listeners that were set, or drops them if none
 * were.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.api.models.ArticleLink;
import com.dorlezo.transplantbuddy.api.models.Compliance;
import com.dorlezo.transplantbuddy.home.card_view.items.AirQualityCard;
import com.dorlezo.transplantbuddy.home.card_view.items.DialysisCard;
import com.dorlezo.transplantbuddy.home.card_view.items.FitnessCard;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.LocationPermissionRequestCard;
import com.dorlezo.transplantbuddy.home.card_view.items.MeasurementFlowCard;
import com.dorlezo.transplantbuddy.home.card_view.items.MedicationCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.MyDataSummaryCard;
import com.dorlezo.transplantbuddy.home.card_view.items.SymptomScoreCard;
import com.dorlezo.transplantbuddy.home.card_view.items.SymptomScoreEntryCard;
import com.dorlezo.transplantbuddy.home.card_view.items.WarnCard;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper;
import com.dorlezo.transplantbuddy.utils.SubmitClickListener;

import java.util.ArrayList;

/**
 * {@link HomeCardAdapter} for the home screen
 */
public class HomeCardAdapter extends RecyclerView.Adapter<HomeCardViewHolder> implements OnItemClickListener<HomeCardItem>, SubmitClickListener {

    /**
     * Given only to the air-quality and location-permission holders when they are created.
     */
    private FragmentManager manager;

    /**
     * Taken from the parent in onCreateViewHolder and reused for every bind. RecyclerView creates
     * a holder before it binds one, so the field is set by the time onBindViewHolder reads it.
     */
    private Context context;
    /**
     * This is the caller's list itself, not a copy. Changes made by the caller or by clear() are
     * what getItemCount and the binds see once the adapter is notified.
     */
    private ArrayList<HomeCardItem> cardItems;
    /**
     * Both listeners stay null until set. The forwarding methods below check for null, so clicks
     * that arrive before then are ignored.
     */
    private OnItemClickListener<HomeCardItem> onItemClickListener = null;
    private SubmitClickListener submitClickListener = null;

    /**
     * View type ids. The values only need to be distinct, and each one must appear both in
     * getItemViewType and as a case in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_INFO_CARD = 0;
    private static final int VIEW_TYPE_APPOINTMENT_CARD = 1;
    private static final int VIEW_TYPE_MEDICATION = 2;
    private static final int VIEW_TYPE_ARTICLE_LINK = 3;
    private static final int VIEW_TYPE_COMPLIANCE = 4;
    private static final int VIEW_TYPE_FITNESS = 5;
    private static final int VIEW_TYPE_DIALYSIS = 6;
    private static final int VIEW_TYPE_WARN = 7;
    private static final int VIEW_TYPE_AIR_QUALITY = 8;
    private static final int VIEW_TYPE_LOCATION_PERMISSION = 9;
    private static final int VIEW_TYPE_MEASUREMENT_FLOW = 10;
    private static final int VIEW_TYPE_SYMPTOM_SCORE_ENTRY_CARD = 11;

    private static final int VIEW_TYPE_SYMPTOM_SCORE_CARD = 12;

    public HomeCardAdapter(ArrayList<HomeCardItem> cardItems, FragmentManager manager) {
        this.manager = manager;
        this.cardItems = cardItems;
    }

    @Override
    public HomeCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case VIEW_TYPE_ARTICLE_LINK:
                v = inflater.inflate(R.layout.card_article, parent, false);
                return new ArticleLinkViewHolder(v);
            case VIEW_TYPE_APPOINTMENT_CARD:
                v = inflater.inflate(R.layout.card_appointment, parent, false);
                return new AppointmentViewHolder(v);
            case VIEW_TYPE_INFO_CARD:
                v = inflater.inflate(InfoViewHolder.LAYOUT_ID, parent, false);
                return new InfoViewHolder(v);
            case VIEW_TYPE_MEDICATION:
                v = inflater.inflate(MedicationViewHolder.LAYOUT_ID, parent, false);
                return new MedicationViewHolder(v);
            case VIEW_TYPE_COMPLIANCE:
                v = inflater.inflate(R.layout.card_compliance, parent, false);
                return new ComplianceViewHolder(v);
            case VIEW_TYPE_FITNESS:
                v = inflater.inflate(R.layout.card_fitness_summary_info, parent, false);
                return new FitnessViewHolder(v);
            case VIEW_TYPE_DIALYSIS:
                v = inflater.inflate(R.layout.card_dialysis, parent, false);
                return new DialysisViewHolder(v);
            case VIEW_TYPE_WARN:
                v = inflater.inflate(WarnViewHolder.LAYOUT_ID, parent, false);
                return new WarnViewHolder(v);
            case VIEW_TYPE_AIR_QUALITY:
                v = inflater.inflate(R.layout.air_quality_card, parent, false);
                return new AirQualityViewHolder(v, manager);
            case VIEW_TYPE_LOCATION_PERMISSION:
                v = inflater.inflate(LocationPermissionRequestViewHolder.LAYOUT_ID, parent, false);
                return new LocationPermissionRequestViewHolder(v, manager);
            case VIEW_TYPE_MEASUREMENT_FLOW:
                v = inflater.inflate(R.layout.card_measurement_flow, parent, false);
                return new MeasurementFlowViewHolder(v);
            // The entry holder receives this adapter as a collaborator, so its submit action can
            // come back through onSubmitClicked and on to submitClickListener.
            case VIEW_TYPE_SYMPTOM_SCORE_ENTRY_CARD:
                v = inflater.inflate(R.layout.card_symptom_score_entry, parent, false);
                return new SymptomScoreEntryViewHolder(this, context, v);
            case VIEW_TYPE_SYMPTOM_SCORE_CARD:
                v = inflater.inflate(R.layout.card_symptom_score, parent, false);
                return new SymptomScoreViewHolder(v);
            default:
                // Reached only if getItemViewType returns a value with no case here.
                throw new IllegalArgumentException(String.format("Unknown view type %d", viewType));
        }
    }

    /**
     * Binds a specific view holder.
     */
    @Override
    public void onBindViewHolder(HomeCardViewHolder holder, int position) {
        // Each bind wraps the current item with this adapter as its OnItemClickListener. A
        // recycled holder therefore gets a listener tied to the item it now shows, not one it
        // showed earlier.
        HomeCardItem item = cardItems.get(position);

        holder.bindWithListener(item, context, new RecycledItemClickListenerWrapper<>(item, this));
    }

    @Override
    public int getItemViewType(int position) {
        // Classes are tested in this order and the first match wins. For example, an Appointment
        // item gives 1, which leads to an AppointmentViewHolder built on card_appointment.
        HomeCardItem item = cardItems.get(position);
        if (item instanceof MyDataSummaryCard) {
            return VIEW_TYPE_INFO_CARD;
        } else if (item instanceof Appointment) {
            return VIEW_TYPE_APPOINTMENT_CARD;
        } else if (item instanceof MedicationCardItem) {
            return VIEW_TYPE_MEDICATION;
        } else if (item instanceof ArticleLink) {
            return VIEW_TYPE_ARTICLE_LINK;
        } else if (item instanceof Compliance) {
            return VIEW_TYPE_COMPLIANCE;
        } else if (item instanceof FitnessCard) {
            return VIEW_TYPE_FITNESS;
        } else if (item instanceof DialysisCard) {
            return VIEW_TYPE_DIALYSIS;
        } else if (item instanceof WarnCard) {
            return VIEW_TYPE_WARN;
        } else if (item instanceof AirQualityCard) {
            return VIEW_TYPE_AIR_QUALITY;
        } else if (item instanceof LocationPermissionRequestCard) {
            return VIEW_TYPE_LOCATION_PERMISSION;
        } else if (item instanceof MeasurementFlowCard) {
            return VIEW_TYPE_MEASUREMENT_FLOW;
        } else if (item instanceof SymptomScoreEntryCard) {
            return VIEW_TYPE_SYMPTOM_SCORE_ENTRY_CARD;
        } else if (item instanceof SymptomScoreCard) {
            return VIEW_TYPE_SYMPTOM_SCORE_CARD;
        } else {
            // An item of any other class fails here, before any holder is created for it.
            throw new IllegalArgumentException(String.format("Unknown item type %s", item.getClass()));
        }
    }

    @Override
    public int getItemCount() {
        return cardItems.size();
    }

    @Override
    public void onItemClicked(HomeCardItem item, View v) {
        // Receives the clicks from the per-item wrappers and passes the item and view on
        // unchanged.
        if (onItemClickListener != null)
            onItemClickListener.onItemClicked(item, v);
    }

    @Override
    public void onSubmitClicked(View v) {
        if (submitClickListener != null)
            submitClickListener.onSubmitClicked(v);
    }

    // calculate range of degrees
    public static int calculateRangeOfDegree(int degree) {
        degree = degree / 40 * 40;
        // ensure in range 0 to 360
        return Math.max(0, Math.min(360, degree));
    }

    /**
     * Reads and sets the same submitClickListener field that onSubmitClicked forwards to.
     */
    public SubmitClickListener getRefreshClickListener() {
        return submitClickListener;
    }

    public void setRefreshClickListener(SubmitClickListener submitClickListener) {
        this.submitClickListener = submitClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener<HomeCardItem> listener) {
        onItemClickListener = listener;
    }

    /**
     * Empties the list shared with the caller, then tells RecyclerView to rebind everything with a
     * count of 0.
     */
    public void clear() {
        cardItems.clear();
        this.notifyDataSetChanged();
    }


}
