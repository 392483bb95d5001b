package com.dorlezo.transplantbuddy.notifications.adherence;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorlezo.transplantbuddy.my_data.measurement_alerts.MeasurementAlertsSynchronizeService;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.MeasurementsUploadService;

/**
 * Listens for changes in network connectivity, and uploads unwritten Adherences to the backend
 * when reconnecting.
 * <p>Disables itself once connectivity has returned.</p>
 */
public class ConnectivityChangeListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Assumes the broadcast carries extras with a NetworkInfo. Without them this throws
        // NullPointerException.
        NetworkInfo networkInfo = intent.getExtras().getParcelable(ConnectivityManager
                .EXTRA_NETWORK_INFO);
        if (networkInfo.isAvailable()) {
            // Disabled before uploading so later connectivity broadcasts do not enqueue more
            // uploads. The disabled state persists across restarts until the component is enabled
            // again.
            disableListener(context);

            // Connectivity has returned - sync with the backend.
            AdherenceSyncService.run(context);
            MeasurementsUploadService.run(context);
            MeasurementAlertsSynchronizeService.Companion.run(context);
        }
    }

    /**
     * Disables this broadcast receiver.
     * @param context a Context of this application.
     */
    void disableListener(Context context) {
        ComponentName receiver = new ComponentName(context, ConnectivityChangeListener.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
