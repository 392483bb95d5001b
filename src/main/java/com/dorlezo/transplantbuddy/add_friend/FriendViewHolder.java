/*
 * Holds the views of one friend-invitation row, looked up once per inflated row, and fills them
 * from a FriendInvitation each time the row is bound.
 */
package com.dorlezo.transplantbuddy.add_friend;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.FriendInvitation;

public class FriendViewHolder extends RecyclerView.ViewHolder {
    TextView tvName;
    TextView tvStatus;
    ImageView ivPending;
    ImageView ivMore;
    /**
     * Kept so the adapter can attach a click listener to the whole row.
     */
    View itemView;

    public FriendViewHolder(@NonNull View itemView) {
        super(itemView);
        this.itemView = itemView;
        tvName = itemView.findViewById(R.id.tvName);
        tvStatus = itemView.findViewById(R.id.tvStatus);
        ivPending = itemView.findViewById(R.id.ivPending);
        ivMore = itemView.findViewById(R.id.ivMore);
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Accepted invitations show the name in dark blue with status text and pending icon hidden;
     * pending ones use the translucent blue and show both. Every view is set on each bind, so a
     * recycled row carries nothing over from its previous item.
     */
    public void bind(FriendInvitation invitation) {
        tvName.setText(invitation.getName());
        int nameColorResId = invitation.isAccepted() ? R.color.dark_blue : R.color.dark_transparent_blue;
        tvName.setTextColor(itemView.getResources().getColor(nameColorResId));
        int statusVisibility = invitation.isAccepted() ? View.GONE : View.VISIBLE;
        tvStatus.setVisibility(statusVisibility);
        ivPending.setVisibility(statusVisibility);
    }
}
