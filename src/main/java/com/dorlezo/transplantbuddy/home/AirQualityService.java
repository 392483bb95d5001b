package com.dorlezo.transplantbuddy.home;

import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.air_quality.AirQuality;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.volley.air_quality.AirQualityRequest;

import java.util.Locale;

/**
 * Air quality at the device's location: one location fix through DeviceLocationManager (given up
 * after TimeOutManager's 10 seconds), then the air quality feed for that position. The result or
 * an error code goes to the listener: 1 location off or not settled, 2 no fix in time, 3 the feed
 * answered without data, 4 the feed could not be reached.
 */
public class AirQualityService {

    /** Feed for a position, latitude then longitude; it answers the AirQuality JSON. */
    public static final String AIR_QUALITY_API = ApiConstants.BASE_URL + "feed/geo:%s;%s/";
    public static final int ERROR_LOCATION_DISABLED = 1;
    public static final int ERROR_LOCATION_TIMEOUT = 2;
    public static final int ERROR_NO_DATA = 3;
    public static final int ERROR_SERVICE_UNAVAILABLE = 4;

    private final FragmentActivity activity;
    private final OnAirQualityServiceListener listener;
    private final DeviceLocationManager deviceLocationManager;
    private final TimeOutManager timeOutManager = new TimeOutManager();

    public AirQualityService(FragmentActivity activity, OnAirQualityServiceListener listener) {
        this.activity = activity;
        this.listener = listener;
        deviceLocationManager = new DeviceLocationManager(activity, new DeviceLocationManager.OnLastLocationListener() {
            @Override
            public void onSuccess(Location location) {
                // A fix after the time-out has already been reported as a failure.
                if (!timeOutManager.isLocationTimeout()) {
                    timeOutManager.cancel();
                    requestAirQuality(location);
                }
            }

            @Override
            public void onFailed() {
                if (!timeOutManager.isLocationTimeout()) {
                    timeOutManager.timeOutImmediately();
                    AirQualityService.this.listener.onFailed(ERROR_LOCATION_DISABLED);
                }
            }
        });
    }

    /**
     * With location off this fails at once with ERROR_LOCATION_DISABLED. The flag lets
     * DeviceLocationManager offer the location settings dialog when the settings do not allow a fix.
     */
    public void performAirQualityRequest(boolean showChangeLocationSettingsDialog) {
        if (!deviceLocationManager.isLocationEnabled()) {
            listener.onFailed(ERROR_LOCATION_DISABLED);
            return;
        }
        timeOutManager.startTimer(new TimeOutManager.TimeOutCommand() {
            @Override
            public void timeOut() {
                listener.onFailed(ERROR_LOCATION_TIMEOUT);
            }
        });
        deviceLocationManager.requestSingleLocation(showChangeLocationSettingsDialog);
    }

    /**
     * A tap on the card asks for what is missing: the location permission (answered in the
     * activity under request code 1), then location turned on. With both, it requests again and
     * returns true, so the card shows its progress.
     */
    public boolean resolveClick() {
        if (!hasAccessFineLocationPermission()) {
            deviceLocationManager.requestPermission();
            return false;
        }
        if (!deviceLocationManager.isLocationEnabled()) {
            deviceLocationManager.showLocationSettingsDialog(activity, R.string.air_quality_change_location_settings);
            return false;
        }
        performAirQualityRequest(true);
        return true;
    }

    public boolean hasAccessFineLocationPermission() {
        return deviceLocationManager.hasAccessFineLocationPermission();
    }

    private void requestAirQuality(Location location) {
        String url = String.format(Locale.ENGLISH, AIR_QUALITY_API,
                DeviceLocationManager.getStringLatitude(location), DeviceLocationManager.getStringLongitude(location));
        VolleySingleton.getInstance(activity).add(new AirQualityRequest(Request.Method.GET, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailed(ERROR_SERVICE_UNAVAILABLE);
                    }
                },
                new AirQualityRequest.OnResponseListener() {
                    @Override
                    public void onResponse(AirQuality airQuality) {
                        if (airQuality.getAirQualityData() == null) {
                            listener.onFailed(ERROR_NO_DATA);
                        } else {
                            listener.onSuccess(new AirCondition(airQuality.getAirQualityData().getAqi()));
                        }
                    }

                    @Override
                    public void onFailed() {
                        listener.onFailed(ERROR_NO_DATA);
                    }
                }));
    }

    public interface OnAirQualityServiceListener {
        void onSuccess(AirCondition airCondition);

        void onFailed(int errorCode);
    }

    /**
     * An air quality index and the resources of its level on the usual AQI scale: good up to 50,
     * moderate up to 100, unhealthy for sensitive groups up to 150, unhealthy up to 200, very
     * unhealthy up to 300, hazardous above.
     */
    public static final class AirCondition {

        private static final int[] LEVEL_MAX = {50, 100, 150, 200, 300};
        private static final int[] DRAWABLES = {R.drawable.ic_cloud_good, R.drawable.ic_cloud_moderate,
                R.drawable.ic_cloud_sensitive, R.drawable.ic_cloud_unhealthy, R.drawable.ic_cloud_very_unhealthy,
                R.drawable.ic_cloud_hazardous};
        private static final int[] MESSAGES = {R.string.air_quality_message_good, R.string.air_quality_message_moderate,
                R.string.air_quality_message_sensitive, R.string.air_quality_message_unhealthy,
                R.string.air_quality_message_very_unhealthy, R.string.air_quality_message_hazardous};
        private static final int[] RANGES = {R.string.air_quality_range_good, R.string.air_quality_range_moderate,
                R.string.air_quality_range_sensitive, R.string.air_quality_range_unhealthy,
                R.string.air_quality_range_very_unhealthy, R.string.air_quality_range_hazardous};
        private static final int[] RATINGS = {R.string.air_quality_rating_good, R.string.air_quality_rating_moderate,
                R.string.air_quality_rating_sensitive, R.string.air_quality_rating_unhealthy,
                R.string.air_quality_rating_very_unhealthy, R.string.air_quality_rating_hazardous};
        private static final int[] IMPLICATIONS = {R.string.air_quality_implication_good,
                R.string.air_quality_implication_moderate, R.string.air_quality_implication_sensitive,
                R.string.air_quality_implication_unhealthy, R.string.air_quality_implication_very_unhealthy,
                R.string.air_quality_implication_hazardous};
        private static final int[] STATEMENTS = {R.string.air_quality_statement_good,
                R.string.air_quality_statement_moderate, R.string.air_quality_statement_sensitive,
                R.string.air_quality_statement_unhealthy, R.string.air_quality_statement_very_unhealthy,
                R.string.air_quality_statement_hazardous};
        private static final int[] COLORS = {R.color.table_color_good, R.color.table_color_moderate,
                R.color.table_color_sensitive, R.color.table_color_unhealthy, R.color.table_color_very_unhealthy,
                R.color.table_color_hazardous};

        private final int airQualityIndex;
        private final int level;

        public AirCondition(int airQualityIndex) {
            this.airQualityIndex = airQualityIndex;
            int i = 0;
            while (i < LEVEL_MAX.length && airQualityIndex > LEVEL_MAX[i]) {
                i++;
            }
            level = i;
        }

        public int getAirQualityIndex() {
            return airQualityIndex;
        }

        public int getDrawableRes() {
            return DRAWABLES[level];
        }

        /** A format string taking the index. */
        public int getStringRes() {
            return MESSAGES[level];
        }

        public int getAirQualityRange() {
            return RANGES[level];
        }

        public int getAirQualityRating() {
            return RATINGS[level];
        }

        public int getAirQualityImplication() {
            return IMPLICATIONS[level];
        }

        public int getAirQualityStatement() {
            return STATEMENTS[level];
        }

        /** A colour resource id. */
        public int getAirQualityColor() {
            return COLORS[level];
        }
    }
}
