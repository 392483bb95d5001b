/*
 * Robolectric tests for the air quality card at the top of the home feed, with location served by
 * GmsLocationShadow and Robolectric's location manager. setUp enables location and places the
 * device at latitude 51.5, longitude -0.12; each test then logs in as a profile shown this card
 * and follows one path through permission and location settings. The locations field is shared so
 * a test can turn providers off and back on while the card reacts.
 */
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
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.home.card_view.adapter.HomeCardAdapter;
import com.dorlezo.transplantbuddy.home.card_view.adapter.HomeCardViewHolder;
import com.dorlezo.transplantbuddy.home.card_view.items.LocationPermissionRequestCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GmsLocationShadow.class)
public class AirQualityTest {
    /**
     * Shadow of the system location manager, kept so tests can change provider state after setUp.
     */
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
        // The simulated fix is the device location the card's air quality request is made for.
        locations.simulateLocation(here);
    }

    private static String message(MainActivity main) {
        // Reads the message on the first card of the home feed, which is the air quality card for
        // these profiles.
        return ((TextView) card(main, 0).findViewById(R.id.airQualityMessage)).getText().toString();
    }

    @Test
    public void asthmaHomeShowsTheAirQualityAtTheDevicesLocation() {
        TestBackend.login("asthma");
        // The permission is granted before launch, so the card can load air quality at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launchHome();
        // London's station: PM2.5 38.5 is AQI 108.
        TestBackend.await(() -> message(main).equals(main.getString(R.string.air_quality_message_sensitive, 108)));
        card(main, 0).findViewById(R.id.btn_airQualityInfo).performClick();
        // The info button opens AirQualityDialog as a fragment, so the wait checks the activity's
        // fragments.
        TestBackend.await(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AirQualityDialog));
    }

    @Test
    public void withoutPermissionOrLocationTheCardAsksForThem() {
        TestBackend.login("copd");
        MainActivity main = launchHome();
        // With no location permission the card first shows the enable-location message.
        assertEquals(main.getString(R.string.air_quality_enable_location_message), message(main));
        card(main, 0).findViewById(R.id.airQualityCardLayout).performClick();
        // Tapping the card asks for the location permission with request code 1.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);

        // Granted with location off: the request fails at once; a tap offers the settings, and
        // coming back with location on reloads the card.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both providers are turned off, so once the permission is granted location is still
        // unavailable.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Any activity started for a result so far is taken off the queue, so the later peek only
        // finds one started after the permission result.
        shadowOf(main).getNextStartedActivityForResult();
        // The permission result is delivered by hand with request code 1 to match the request.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The card is rebuilt, so the wait checks that it exists, and it again asks for location
        // because location is off.
        TestBackend.await(() -> card(main, 0) != null && message(main).equals(main.getString(R.string.air_quality_enable_location_message)));
        card(main, 0).findViewById(R.id.airQualityCardLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coming back from settings with GPS on makes the card load air quality for the simulated
        // location.
        shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        TestBackend.await(() -> card(main, 0) != null && message(main).equals(main.getString(R.string.air_quality_message_sensitive, 108)));
    }

    @Test
    public void locationPermissionCardAsksForThePermissionAndExplainsWhy() {
        TestBackend.login("copd");
        MainActivity main = launchHome();
        // A separate adapter holding only a LocationPermissionRequestCard tests that card apart
        // from the home feed.
        HomeCardAdapter adapter = new HomeCardAdapter(new ArrayList<>(Collections.singletonList(new LocationPermissionRequestCard(main))),
                main.getSupportFragmentManager());
        // The holder is created and bound by hand with a throwaway FrameLayout as parent, so its
        // views work without a RecyclerView.
        HomeCardViewHolder holder = adapter.createViewHolder(new FrameLayout(main), adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.airQualityCardLayout).performClick();
        // The card asks for the permission with the same request code 1 as the air quality card.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        holder.itemView.findViewById(R.id.btn_airQualityInfo).performClick();
        // The info button opens a dialog that gives the reason for the location permission.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.location_permission_rationale_message),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    }
}
