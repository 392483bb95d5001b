/*
 * Wraps an AirQualityService in a home card and passes its callbacks on to a single
 * OnAirQualityCardResultListener. performAirQualityRequest calls doOnStart, and the service later
 * answers with onSuccess or onFailed; either way doOnComplete follows. A success also sets the
 * isPerformedRequest flag. The listener must be set with setOnAirQualityCardResultListener before
 * a request is started.
 */
package com.dorlezo.transplantbuddy.home.card_view.items;

import androidx.fragment.app.FragmentActivity;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.home.AirQualityService;

public class AirQualityCard implements HomeCardItem {
    private final FragmentActivity activity;
    private final AirQualityService airQualityService;
    /**
     * Set to true only in the success callback; a failed request leaves it false.
     */
    private boolean isPerformedRequest = false;
    private OnAirQualityCardResultListener onAirQualityCardResultListener;

    public AirQualityCard(FragmentActivity activity) {
        this.activity = activity;
        this.airQualityService = new AirQualityService(activity,
                new AirQualityService.OnAirQualityServiceListener() {
                    @Override
                    public void onSuccess(AirQualityService.AirCondition airCondition) {
                        // The flag is set before the listener runs, so hasPerformedRequest already
                        // returns true inside onResult.
                        isPerformedRequest = true;
                        // The result listener is called without a null check, so it has to be
                        // registered before the service can answer.
                        onAirQualityCardResultListener.onResult(airCondition);
                        onAirQualityCardResultListener.doOnComplete();
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        onAirQualityCardResultListener.onFailed(errorCode);
                        onAirQualityCardResultListener.doOnComplete();
                    }
                });
    }

    /**
     * doOnStart runs before the request is issued. If no listener is set, this line throws before
     * any request is made.
     */
    public void performAirQualityRequest() {
        onAirQualityCardResultListener.doOnStart();
        // A MainActivity host passes its SHOW_CHANGE_LOCATION_SETTINGS_DIALOG value as the flag;
        // any other activity passes true.
        if (activity instanceof MainActivity) {
            airQualityService.performAirQualityRequest(MainActivity.SHOW_CHANGE_LOCATION_SETTINGS_DIALOG);
        } else {
            airQualityService.performAirQualityRequest(true);
        }
    }

    /*
     * Lets the service handle the click and notifies the listener when the service reports it was handled
     */
    public void resolveClick() {
        // doOnStart fires only when the service reports the click as handled. Unlike the request
        // path, a missing listener is allowed here.
        if (airQualityService.resolveClick()) {
            if (onAirQualityCardResultListener != null) {
                onAirQualityCardResultListener.doOnStart();
            }
        }
    }

    public boolean hasAccessFineLocationPermission() {
        return airQualityService.hasAccessFineLocationPermission();
    }

    public void setOnAirQualityCardResultListener(OnAirQualityCardResultListener listener) {
        onAirQualityCardResultListener = listener;
    }

    public boolean hasPerformedRequest() {
        return isPerformedRequest;
    }

    public interface OnAirQualityCardResultListener {
        void onResult(AirQualityService.AirCondition airCondition);

        void onFailed(int errorCode);

        void doOnStart();

        void doOnComplete();
    }
}
