/*
 * Binds an AirQualityCard to the home card layout and reacts to the card's air quality request.
 * bind registers a result listener on the card, sends taps on the card body to the card, and
 * starts the request only when location permission is granted and no request has run yet. The
 * listener then drives the views. doOnStart swaps the card body for a progress indicator and
 * doOnComplete swaps it back. onResult fills the icon and message and arms the info button, and
 * onFailed picks an error message.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.home.AirQualityDialog;
import com.dorlezo.transplantbuddy.home.AirQualityService;
import com.dorlezo.transplantbuddy.home.card_view.items.AirQualityCard;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;

class AirQualityViewHolder extends HomeCardViewHolder {

    /**
     * Layout resource this holder is inflated from.
     */
    public static final int LAYOUT_ID = R.layout.air_quality_card;
    private ViewGroup cardLayout;
    private ImageView cloudIcon;
    private TextView message;
    private ProgressBar progressBar;
    private TextView progressBarMessage;
    /**
     * Created on the first info tap and kept for every later tap on this holder.
     */
    private AirQualityDialog airQualityDialog;
    /**
     * Fragment manager used to show the info dialog, supplied at construction.
     */
    private FragmentManager manager;
    private ImageView btnAirQualityInfo;

    AirQualityViewHolder(View view, FragmentManager manager) {
        super(view);
        cardLayout = (ViewGroup) view.findViewById(R.id.airQualityCardLayout);
        cloudIcon = (ImageView) view.findViewById(R.id.airQualityCloud);
        message = (TextView) view.findViewById(R.id.airQualityMessage);
        progressBar = (ProgressBar) view.findViewById(R.id.airQualityProgress);
        progressBarMessage = (TextView) view.findViewById(R.id.airQualityProgressMessage);
        btnAirQualityInfo = (ImageView) view.findViewById(R.id.btn_airQualityInfo);
        this.manager = manager;
    }

    @Override
    public void bind(final HomeCardItem item, final Context context) {
        // Rejects any other item type so the cast below cannot fail.
        if (!(item instanceof AirQualityCard)) {
            throw new IllegalArgumentException("item must be of type AirQualityCard");
        }
        final AirQualityCard airQualityCard = (AirQualityCard) item;
        // The listener is registered before the request below starts, so callbacks fired by that
        // request reach this holder's views.
        setListener(airQualityCard, context);

        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                airQualityCard.resolveClick();
            }
        });
        // While the card reports hasPerformedRequest, no new request starts and rebinding leaves
        // the current views as they are. Without permission, and before any request, the card only
        // asks the user to enable location.
        if (airQualityCard.hasAccessFineLocationPermission() && !airQualityCard.hasPerformedRequest()) {
            airQualityCard.performAirQualityRequest();
        } else if (!airQualityCard.hasPerformedRequest()) {
            message.setText(R.string.air_quality_enable_location_message);
        }
    }


    @Override
    public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
        bind(item, context);
    }

    private void setListener(final AirQualityCard card, final Context context) {
        card.setOnAirQualityCardResultListener(new AirQualityCard.OnAirQualityCardResultListener() {
            @Override
            public void doOnStart() {
                // The info button stays hidden until a result can arm it with a condition.
                btnAirQualityInfo.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBarMessage.setVisibility(View.VISIBLE);
                progressBarMessage.setText(R.string.air_quality_checking);
                cardLayout.setVisibility(View.GONE);
            }

            @Override
            public void doOnComplete() {
                progressBar.setVisibility(View.GONE);
                progressBarMessage.setVisibility(View.GONE);
                cardLayout.setVisibility(View.VISIBLE);
                btnAirQualityInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(final AirQualityService.AirCondition condition) {
                cloudIcon.setImageResource(condition.getDrawableRes());
                // The condition's string resource is a format string that takes the numeric air
                // quality index as its argument.
                message.setText(context.getString(condition.getStringRes(), condition.getAirQualityIndex()));
                View.OnClickListener airQualityInfoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keys under which the condition's details are passed to the dialog. Each
                        // text is resolved from the condition's string resources at tap time.
                        Bundle bundle = new Bundle();
                        bundle.putString("range", context.getString(condition.getAirQualityRange()));
                        bundle.putString("rating", context.getString(condition.getAirQualityRating()));
                        bundle.putString("implications", context.getString(condition.getAirQualityImplication()));
                        bundle.putString("statement", context.getString(condition.getAirQualityStatement()));
                        bundle.putInt("icon", condition.getDrawableRes());
                        bundle.putInt("tableColor", condition.getAirQualityColor());

                        // Arguments are set only when the dialog is first created, so later taps
                        // show the instance built on the first tap.
                        if (airQualityDialog == null) {
                            airQualityDialog = new AirQualityDialog();
                            airQualityDialog.setArguments(bundle);
                        }
                        airQualityDialog.show(manager, airQualityDialog.getTag());
                    }
                };
                btnAirQualityInfo.setOnClickListener(airQualityInfoListener);
            }

            @Override
            public void onFailed(int errorCode) {
                // ERROR_NO_DATA and ERROR_SERVICE_UNAVAILABLE share one message; any other code leaves
                // the current message text unchanged.
                switch (errorCode) {
                    case AirQualityService.ERROR_LOCATION_DISABLED:
                        message.setText(R.string.air_quality_enable_location_message);
                        break;
                    case AirQualityService.ERROR_LOCATION_TIMEOUT:
                        message.setText(R.string.air_quality_timeout_gps_location);
                        break;
                    case AirQualityService.ERROR_NO_DATA:
                    case AirQualityService.ERROR_SERVICE_UNAVAILABLE:
                        message.setText(R.string.air_quality_service_not_available);
                        break;
                }
                // Shows the card body again after doOnStart hid it, so the error message can be
                // seen.
                cardLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
