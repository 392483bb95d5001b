/*
 * Backs the friends list with invitations, inflating one row per item and binding it through
 * FriendViewHolder. A row click goes through a wrapper that carries that row's invitation back to
 * this adapter's onItemClicked, which forwards it to the single outside listener, if one is set.
 */
package com.dorlezo.transplantbuddy.add_friend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.FriendInvitation;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendViewHolder> implements OnItemClickListener<FriendInvitation> {

    /**
     * Starts empty, so getItemCount and hasItems work before the first load. setInvitations keeps
     * the caller's list reference rather than copying it.
     */
    private ArrayList<FriendInvitation> invitations = new ArrayList<>();
    private OnItemClickListener<FriendInvitation> onItemClickListener = null;

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_invitation, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, int position) {
        FriendInvitation invitation = invitations.get(position);
        holder.bind(invitation);
        // A new wrapper on each bind ties the click to the invitation shown now, since recycled
        // rows are rebound to other items.
        holder.getItemView().setOnClickListener(new RecycledItemClickListenerWrapper<>(invitation, this));
    }

    @Override
    public int getItemCount() {
        return invitations.size();
    }

    public void setInvitations(ArrayList<FriendInvitation> invitations) {
        this.invitations = invitations;
        // Full refresh: every visible row is rebound.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<FriendInvitation> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onItemClicked(FriendInvitation friendInvitation, View view) {
        // Clicks that arrive before a listener is set are dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClicked(friendInvitation, view);
        }
    }

    public boolean hasItems() {
        return !invitations.isEmpty();
    }
}
