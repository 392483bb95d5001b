/*
 * Gets one device location from the fused location provider and hands it to a listener.
 * requestSingleLocation first checks through PermissionUtils whether location is switched on, then
 * asks for the last known location. When that comes back empty, it builds a one-shot high-accuracy
 * request, checks the location settings and registers a callback that removes itself after its
 * first result. The listener set in the constructor gets onSuccess or onFailed, so the
 * two-argument constructor must be used before any location request. Static helpers turn a
 * Location into strings.
 */
package com.dorlezo.transplantbuddy.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.utils.CustomDialogKt;
import com.dorlezo.transplantbuddy.utils.PermissionUtils;

import timber.log.Timber;

public final class DeviceLocationManager {

    /**
     * Request code passed to startResolutionForResult; the host activity's onActivityResult gets
     * it back after the user answers the settings resolution dialog.
     */
    public static final int REQUEST_CODE_CHECK_LOCATION_SETTINGS = 0;
    private FusedLocationProviderClient locationProvider;
    private PermissionUtils permissionUtils;
    private Activity activity;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Stays null when the one-argument constructor is used, and every result path calls it without
     * a null check.
     */
    private OnLastLocationListener onLastLocationListener;

    public DeviceLocationManager(Activity activity) {
        this.activity = activity;
        locationProvider = LocationServices.getFusedLocationProviderClient(activity);
        permissionUtils = new PermissionUtils(activity);
    }

    public DeviceLocationManager(Activity activity, OnLastLocationListener onLastLocationListener) {
        this.activity = activity;
        this.onLastLocationListener = onLastLocationListener;
        locationProvider = LocationServices.getFusedLocationProviderClient(activity);
        permissionUtils = new PermissionUtils(activity);
    }

    public void requestSingleLocation() {
        requestSingleLocation(false);
    }

    /**
     * When location is off, no provider call is made and a dialog offers the system settings
     * instead. The flag only decides what happens if the settings check fails: show the resolution
     * dialog, or report onFailed.
     */
    public void requestSingleLocation(boolean showUpdateLocationSettingsDialog) {
        if (isLocationEnabled()) {
            locationProvider.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull final Task<Location> task) {
                            // The complete, success and failure listeners all run for the same
                            // task. A successful task with a null result means there is no cached
                            // fix, and only that case asks for a fresh update. A non-null fix goes
                            // out through onSuccess below, and a failed task goes out through
                            // onFailure.
                            if (task.isSuccessful() && task.getResult() == null) {
                                Timber.d("Could not retrieve user location. Request location update once.");
                                initialiseLocationRequest();
                                initialiseLocationCallback();
                                // checkLocationSettings reads locationRequest, so
                                // initialiseLocationRequest must run first. The settings check
                                // runs asynchronously, and the updates are requested whatever its
                                // outcome.
                                checkLocationSettings(showUpdateLocationSettingsDialog);
                                locationProvider.requestLocationUpdates(
                                        locationRequest,
                                        locationCallback,
                                        null);
                            }
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // No last known location yet; handled by the one-time update above
                    if (location != null) {
                        onLastLocationListener.onSuccess(location);
                    }
                }
            })
                    .addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(@NonNull Exception e) {
                            onLastLocationListener.onFailed();
                        }
                    });
        } else {
            showLocationSettingsDialog();
        }
    }

    private void initialiseLocationRequest() {
        // Asks for at most one fix, polled every 500 ms, and the request expires after 5000 ms. If
        // no fix arrives within those 5 seconds, the callback never runs and the listener hears
        // nothing from this path.
        locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(500)
                .setFastestInterval(500)
                .setNumUpdates(1)
                .setExpirationDuration(5000);
    }

    private void initialiseLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {


                // The callback unregisters itself before passing on the last location, so a second
                // result cannot reach the listener.
                if (locationResult != null) {
                    locationProvider.removeLocationUpdates(locationCallback);
                    onLastLocationListener.onSuccess(locationResult.getLastLocation());
                } else {
                    onLastLocationListener.onFailed();
                }
            }
        };
    }

    /**
     * Only failures get a handler, because on success the caller's update request simply proceeds.
     * A failure that is not a ResolvableApiException, or a SendIntentException, leaves the
     * listener without any call.
     */
    private void checkLocationSettings(final boolean showUpdateLocationSettingsDialog) {
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();
        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> aTask = client.checkLocationSettings(locationSettingsRequest);
        aTask.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull final Exception e) {
                if (e instanceof ResolvableApiException) {
                    Timber.d("Location settings are not satisfied.");
                    try {
                        if (showUpdateLocationSettingsDialog) {
                            Timber.d("Show dialog to update location settings.");
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(activity, REQUEST_CODE_CHECK_LOCATION_SETTINGS);
                        } else {
                            onLastLocationListener.onFailed();
                        }
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    /**
     * Both checks delegate to the PermissionUtils built on the same activity in the constructor.
     */
    public boolean hasAccessFineLocationPermission() {
        return permissionUtils.hasAccessFineLocationPermission();
    }

    public boolean isLocationEnabled() {
        return permissionUtils.isLocationEnabled();
    }

    public void showLocationSettingsDialog(Activity context, int messageId) {
        showLocationSettingsDialog(context, null, messageId);
    }

    /**
     * When a fragment is given, it starts the settings screen, so the result returns to that
     * fragment's onActivityResult; otherwise the activity starts it. Both use request code 0, the
     * same value as REQUEST_CODE_CHECK_LOCATION_SETTINGS.
     */
    public void showLocationSettingsDialog(Activity context, Fragment fragment, int messageId) {
        CustomDialogKt.showInfoDialog(context, null,
                context.getString(messageId),
                context.getString(R.string.go_to_settings), (dialog, which) -> {
                    Intent intentLocationSettings = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    if (fragment != null) {
                        fragment.startActivityForResult(intentLocationSettings, 0);
                    } else {
                        context.startActivityForResult(intentLocationSettings, 0);
                    }
                });
    }

    /**
     * Used when location is switched off. Unlike the public overloads, it uses startActivity, so
     * no result comes back, and cancel just dismisses the dialog.
     */
    private void showLocationSettingsDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.air_quality_change_location_settings)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intentLocationSettings = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intentLocationSettings);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                }).show();
    }

    /**
     * Asks only for fine location. The answer arrives in the activity's onRequestPermissionsResult
     * with request code 1.
     */
    public void requestPermission() {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Example: latitude 51.5 and longitude -0.12 give "51.5,-0.12". The string uses Java's
     * double-to-string conversion at full precision, and a null location throws
     * NullPointerException.
     */
    public static String getStringLocation(Location lastKnownLocation) {
        return lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
    }

    public static String getStringLongitude(Location lastKnownLocation) {
        return lastKnownLocation.getLongitude() + "";
    }

    public static String getStringLatitude(Location lastKnownLocation) {
        return lastKnownLocation.getLatitude() + "";
    }

    /**
     * onFailed is called when the last-location task fails, when a null LocationResult arrives, or
     * when the settings check fails with the dialog flag set to false.
     */
    public interface OnLastLocationListener {
        void onSuccess(Location location);

        void onFailed();
    }
}
