/*
 * Feeds a RecyclerView with appointment and journal-entry cards from a list that it holds by
 * reference, so the owner changes that list and then calls notifyDataSetChanged. getItemViewType
 * maps each item's class to a view-type constant, and onCreateViewHolder inflates the card layout
 * that matches that constant. onBindViewHolder binds each item with a click wrapper that routes
 * back to this adapter. onItemClicked then passes the click on to the listener that was set, and
 * drops it when none is set.
 */
package com.dorlezo.transplantbuddy.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.api.models.JournalEntry;
import com.dorlezo.transplantbuddy.home.card_view.adapter.AppointmentViewHolder;
import com.dorlezo.transplantbuddy.home.card_view.adapter.HomeCardViewHolder;
import com.dorlezo.transplantbuddy.home.card_view.adapter.JournalViewHolder;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper;

import java.util.List;

public class CalendarCardAdapter extends RecyclerView.Adapter<HomeCardViewHolder>
        implements OnItemClickListener<HomeCardItem> {
    /**
     * Stays null until setOnItemClickListener is called, so clicks are ignored until then.
     */
    private OnItemClickListener<HomeCardItem> onItemClickListener = null;
    /**
     * The caller's list itself, as passed to the constructor; changes the caller makes show up
     * after a notify call.
     */
    private List<HomeCardItem> calendarItems;

    /**
     * getItemViewType and onCreateViewHolder must agree on these two values; onCreateViewHolder
     * throws on any other view type.
     */
    private static final int VIEW_TYPE_APPOINTMENT_CARD = 0;
    private static final int VIEW_TYPE_JOURNAL_ENTRY_CARD = 1;

    CalendarCardAdapter(List<HomeCardItem> calendarItems) {
        this.calendarItems = calendarItems;
    }

    @Override
    public HomeCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_APPOINTMENT_CARD:
                return new AppointmentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_appointment, parent, false));
            case VIEW_TYPE_JOURNAL_ENTRY_CARD:
                return new JournalViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_journal, parent, false));
            default:
                throw new IllegalArgumentException(String.format("Unknown view type %d", viewType));
        }
    }

    public void setOnItemClickListener(OnItemClickListener<HomeCardItem> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(HomeCardViewHolder holder, int position) {
        HomeCardItem item = calendarItems.get(position);
        // A new wrapper is built on every bind, holding this item and this adapter as its
        // listener; the second argument is passed as null.
        holder.bindWithListener(item, null, new RecycledItemClickListenerWrapper<>(item, this));
    }

    @Override
    public int getItemCount() {
        return calendarItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        HomeCardItem item = calendarItems.get(position);
        // Only Appointment and JournalEntry are supported; any other HomeCardItem throws here
        // before a holder is created.
        if (item instanceof Appointment) {
            return VIEW_TYPE_APPOINTMENT_CARD;
        } else if (item instanceof JournalEntry) {
            return VIEW_TYPE_JOURNAL_ENTRY_CARD;
        } else {
            throw new IllegalArgumentException(String.format("Unknown item type %s", item.getClass()));
        }
    }

    @Override
    public void onItemClicked(HomeCardItem item, View v) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClicked(item, v);
        }
    }
}
