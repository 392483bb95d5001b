/*
 * Exercises how an add_measurement link becomes a stored reading. A scanned QR code, a store
 * install-referrer broadcast or a link wrapped by ImportDataActivity.createIntent all lead to
 * ImportDataActivity. That screen lists the parsed values and posts them to TestBackend when Add
 * is tapped. Each test then reads the newest record in the account's measurements collection. The
 * tests also cover: refusing a duplicate, waiting for login when logged out, using the current
 * time when no date is given, and refusing links that are malformed or not readings.
 */
package com.dorlezo.transplantbuddy.my_data.import_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;


import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.login.LoginTest;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/**
 * One test builds MainActivity, so the graphs test's tab-indicator shadow is installed for the
 * whole class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class ImportDataTest {
    private TransplantApplication app;

    @Before
    public void setUp() {
        TestBackend.get();
        app = TransplantApplication.getInstance();
    }

    /**
     * Returns the newest record posted for the account. It throws an index error if nothing was
     * posted.
     */
    private static JsonObject last(String email) {
        List<JsonObject> stored = TestBackend.records(email, "measurements");
        return stored.get(stored.size() - 1);
    }

    /**
     * Builds and sets up the screen from the intent, then taps Add through the overload below.
     */
    private static ImportDataActivity add(Intent intent) {
        return add(Robolectric.buildActivity(ImportDataActivity.class, intent).setup().get());
    }

    /**
     * Taps Add and blocks until the screen is finishing, so the caller can then read the latest
     * toast and the backend.
     */
    private static ImportDataActivity add(ImportDataActivity screen) {
        screen.findViewById(R.id.btnAdd).performClick();
        TestBackend.await(screen::isFinishing);
        return screen;
    }

    @Test
    public void aScannedQrCodeIsShownAndAdded() {
        String email = TestBackend.login("kidney-transplant");
        // Camera permission is granted before the main screen is built and the scanner is set up
        // from the intent the menu tap started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyDataGraphsTest.tapFabItem(main, R.string.add_qr_code);
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // The camera is not rebuilt: the detector's tracker factory receives the code.
        Barcode code = new Barcode();
        code.rawValue = "https://clinic.example/add_measurement?cni_trough=6.2&creatinine=110&date=2026-12-10";
        // The tracker created for the code is what finishes the scanner and starts the import
        // screen. Idling the main looper lets that posted work run.
        new BarcodeTrackerFactory(scanner).create(code);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        Intent imported = shadowOf(scanner).getNextStartedActivity();
        ImportDataActivity screen = Robolectric.buildActivity(ImportDataActivity.class, imported).setup().get();
        ListView lines = screen.findViewById(android.R.id.list);
        // The list shows readable lines, not raw parameters: item 0 is the trough value with its
        // unit, and item 2 is the date line.
        assertEquals("Tacrolimus: 6.2 ng/ml", lines.getAdapter().getItem(0));
        assertEquals("Date: 2026-12-10", lines.getAdapter().getItem(2));

        add(screen);
        assertEquals(app.getString(R.string.measurement_added), ShadowToast.getTextOfLatestToast());
        JsonObject posted = last(email);
        assertEquals(6.2, posted.get("cni_trough").getAsDouble(), 0.001);
        assertEquals(110, posted.get("creatinine").getAsInt());
        // A bare date parameter is posted with noon as its time of day.
        assertEquals("2026-12-10T12:00:00", posted.get("time").getAsString());
        // location_type and source are filled in even though the QR link carries neither.
        assertEquals("clinic", posted.get("location_type").getAsString());
        assertEquals("pMp-app-QRcode", posted.get("source").getAsString());

        // Adding the same link again, from the original intent, is refused as already added.
        add(imported);
        assertEquals(app.getString(R.string.measurement_already_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkOpenedLoggedOutIsAddedAfterLogIn() {
        // A nanosecond-stamped address keeps this account apart from other accounts in the shared
        // backend.
        String email = "link" + System.nanoTime() + "@example.com";
        TestBackend.get().addAccount(email, TestBackend.PASSWORD, "Alex", "kidney-transplant");
        // The referrer holds the link without scheme or host, and its time value is URL-encoded.
        // It must arrive decoded as the plain timestamp checked below.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "add_measurement?weight=71.5&location_type=home&time=2026-12-15T09%3A00%3A00"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(app).getNextStartedActivity();
        // The broadcast alone must start ImportDataActivity.
        assertEquals(ImportDataActivity.class.getName(), link.getComponent().getClassName());
        ImportDataActivity first = Robolectric.buildActivity(ImportDataActivity.class, link).setup().get();
        // Logged out, the screen shows the login toast and starts LoginActivity. After login, that
        // activity's finish starts the import screen again, carrying the same link.
        assertEquals(app.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        LoginTest.logIn(login, email, TestBackend.PASSWORD);
        TestBackend.await(login::isFinishing);
        add(shadowOf(login).getNextStartedActivity());
        JsonObject posted = last(email);
        assertEquals(71.5, posted.get("weight").getAsDouble(), 0.001);
        assertEquals("2026-12-15T09:00:00", posted.get("time").getAsString());
        assertEquals("home", posted.get("location_type").getAsString());
    }

    /** A reading with neither date nor time is taken now; a pulse written with a decimal part is rounded. */
    @Test
    public void aLinkWithoutADateIsAddedForNow() {
        String email = TestBackend.login("kidney-transplant");
        // Only the reading values are given, so the posted record also shows which defaults the
        // screen applies.
        add(ImportDataActivity.createIntent(app, Uri.parse("https://clinic.example/add_measurement?weight=70&heart_rate=72.0")));
        assertEquals(app.getString(R.string.measurement_added), ShadowToast.getTextOfLatestToast());
        JsonObject posted = last(email);
        assertEquals(70, posted.get("weight").getAsInt());
        assertEquals(72, posted.get("heart_rate").getAsInt());
        // The time is compared by prefix in the API date format only, because the clock moves
        // between posting and checking.
        assertTrue(posted.get("time").getAsString().startsWith(ApiConstants.DATE_FORMATTER.format(new Date())));
    }

    @Test
    public void aLinkThatIsNotAReadingIsRefused() {
        TestBackend.login("kidney-transplant");
        ImportDataActivity screen = Robolectric.buildActivity(ImportDataActivity.class,
                ImportDataActivity.createIntent(app, Uri.parse("https://clinic.example/add_measurement?weight=70&date=10.12.2026"))).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.unsupported_uri), ShadowToast.getTextOfLatestToast());

        // A referrer that is not an add_measurement link starts no activity.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
