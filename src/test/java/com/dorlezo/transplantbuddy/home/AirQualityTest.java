package com.dorlezo.transplantbuddy.home;

import static com.dorlezo.transplantbuddy.home.HomeFeedTest.card;
import static com.dorlezo.transplantbuddy.home.HomeFeedTest.launchHome;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GmsLocationShadow.class)
public class AirQualityTest {
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        TestBackend.get();
        Application app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        locations.simulateLocation(here);
    }

    private static String message(MainActivity main) {
        return ((TextView) card(main, 0).findViewById(R.id.airQualityMessage)).getText().toString();
    }

    @Test
    public void asthmaHomeShowsTheAirQualityAtTheDevicesLocation() {
        TestBackend.login("asthma");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launchHome();
        // London's station: PM2.5 38.5 is AQI 109.
        TestBackend.await(() -> message(main).equals(main.getString(R.string.air_quality_message_sensitive, 109)));
        card(main, 0).findViewById(R.id.btn_airQualityInfo).performClick();
        TestBackend.await(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AirQualityDialog));
    }

    @Test
    public void withoutPermissionOrLocationTheCardAsksForThem() {
        TestBackend.login("copd");
        MainActivity main = launchHome();
        assertEquals(main.getString(R.string.air_quality_enable_location_message), message(main));
        card(main, 0).findViewById(R.id.airQualityCardLayout).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);

        // Granted with location off: the request fails at once; a tap offers the settings, and
        // coming back with location on reloads the card.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestBackend.await(() -> card(main, 0) != null && message(main).equals(main.getString(R.string.air_quality_enable_location_message)));
        card(main, 0).findViewById(R.id.airQualityCardLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        TestBackend.await(() -> card(main, 0) != null && message(main).equals(main.getString(R.string.air_quality_message_sensitive, 109)));
    }
}
