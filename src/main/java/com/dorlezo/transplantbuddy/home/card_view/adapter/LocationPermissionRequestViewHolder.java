/*
 * Card asking for location access. Tapping the card layout calls the item's resolveClick, and the
 * info button opens a dialog with the location permission rationale. Both listeners are replaced
 * on every bind, so a recycled holder acts for the item it currently shows.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.LocationPermissionRequestCard;

/**
 * {@see HomeCardViewHolder}
 */
class LocationPermissionRequestViewHolder extends HomeCardViewHolder {

	public final static int LAYOUT_ID = R.layout.card_location_request;

	private ViewGroup cardLayout;
	private ImageView btnAirQualityInfo;

	LocationPermissionRequestViewHolder(View view, FragmentManager manager) {
		super(view);
		cardLayout = view.findViewById(R.id.airQualityCardLayout);
		btnAirQualityInfo = view.findViewById(R.id.btn_airQualityInfo);
	}

	@Override
	public void bind(final HomeCardItem item, final Context context) {
		if (!(item instanceof LocationPermissionRequestCard)) {
			throw new IllegalArgumentException("item must be of type LocationPermissionRequestCard");
		}
		// The cast result is final so the anonymous click listener below can capture it.
		final LocationPermissionRequestCard locationPermissionRequestCard = (LocationPermissionRequestCard) item;

		cardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// What a tap does is decided by the item itself, not by the adapter.
				locationPermissionRequestCard.resolveClick();
			}
		});

		btnAirQualityInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The positive button has no listener, so OK only dismisses the dialog.
				new AlertDialog.Builder(context)
						.setTitle(R.string.location_permission_title)
						.setMessage(R.string.location_permission_rationale_message)
						.setPositiveButton(R.string.ok, null)
						.show();
			}
		});
	}

	@Override
	public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
		// The adapter's listener is not attached here. Taps on this card never reach the adapter's
		// onItemClicked and go only to resolveClick.
		bind(item, context);
	}
}
