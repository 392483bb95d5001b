/*
 * Tests how readings that fail to upload are kept and sent later. A measurement added offline is
 * saved in the local database and the ConnectivityChangeListener component is enabled. When the
 * network returns, the listener is disabled and MeasurementsUploadService is queued; the service
 * posts the kept rows and deletes them. The error handlers are also called directly with a
 * ServerError to see which measurements are kept and which errors go back to the screen.
 */
package com.dorlezo.transplantbuddy.my_data.patient_measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement;
import com.dorlezo.transplantbuddy.my_data.import_data.ImportDataActivity;
import com.dorlezo.transplantbuddy.notifications.adherence.AdherenceTest;
import com.dorlezo.transplantbuddy.notifications.adherence.ConnectivityChangeListener;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTest {
    /**
     * The listener is named by package and class so its enabled state can be read from the package
     * manager; that state marks whether uploads are waiting.
     */
    private static final ComponentName LISTENER = new ComponentName("com.dorlezo.transplantbuddy", ConnectivityChangeListener.class.getName());
    private TransplantApplication app;
    private String email;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        app = TransplantApplication.getInstance();
        email = TestBackend.login("kidney-transplant");
    }

    /** The network returns: the system's connectivity broadcast, then the queued upload run as the job scheduler does. */
    private void networkReturns() {
        AdherenceTest.networkReturns(app);
        // The broadcast must disable the listener and leave the upload job pending. The job is
        // then run directly on a worker thread, as the scheduler would.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(LISTENER));
        assertEquals(MeasurementsUploadService.class.getName(), app.getSystemService(JobScheduler.class)
                .getPendingJob(MeasurementsUploadService.JOB_ID).getService().getClassName());
        MeasurementsUploadService service = Robolectric.buildService(MeasurementsUploadService.class).create().get();
        TestBackend.runOnWorker(() -> service.onHandleWork(new Intent()));
    }

    @Test
    public void aReadingAddedOfflineIsUploadedWhenTheNetworkReturns() throws Exception {
        ImportDataActivity screen = Robolectric.buildActivity(ImportDataActivity.class, ImportDataActivity.createIntent(app,
                Uri.parse("https://clinic.example/add_measurement?bp_systolic=130&bp_diastolic=85&time=2026-12-14T10:00:00"))).setup().get();
        // Add is tapped while offline, so the post fails and the reading is saved locally; the
        // screen still finishes.
        AdherenceTest.offline(() -> {
            screen.findViewById(R.id.btnAdd).performClick();
            TestBackend.await(screen::isFinishing);
        });
        assertEquals(app.getString(R.string.offline_measurement), ShadowToast.getTextOfLatestToast());
        // Exactly one PatientMeasurement row waits to upload.
        assertEquals(1, app.getDatabaseManager().getModelDao(PatientMeasurement.class).countOf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(LISTENER));

        networkReturns();
        // After the upload, the local row is deleted and the backend holds the reading with its
        // original time.
        assertEquals(0, app.getDatabaseManager().getModelDao(PatientMeasurement.class).countOf());
        List<JsonObject> stored = TestBackend.records(email, "measurements");
        assertEquals(1, stored.size());
        assertEquals(130, stored.get(0).get("bp_systolic").getAsInt());
        assertEquals("2026-12-14T10:00:00", stored.get(0).get("time").getAsString());
        // The flag is read with a default of true, so this passes only if the service wrote false.
        assertFalse(app.getSharedPreferences().getBoolean(MeasurementsUploadService.PREF_PENDING_PATIENT_MEASUREMENTS, true));
    }

    /** A server error keeps a spirometry test for later, but hands a plain measurement's to the screen. */
    @Test
    public void aServerErrorKeepsOnlyTheSpirometryTest() throws Exception {
        // shown receives the error passed back to the screen. Each handler's last argument is the
        // callback that keeps a measurement.
        AtomicReference<VolleyError> shown = new AtomicReference<>();
        ServerError down = new ServerError();
        PatientMeasurement weight = ImportDataActivity.buildMeasurementObject(Uri.parse("add_measurement?weight=70&date=2026-12-14"), null);
        // For a plain measurement the keep callback throws, so the ServerError must reach the
        // screen unchanged and nothing may be kept.
        new PatientMeasurementErrorHandler(weight, app, shown::set, m -> { throw new AssertionError("stored"); }).onErrorResponse(down);
        assertSame(down, shown.get());

        ZalsarenMeasurement test = new ZalsarenMeasurement();
        test.setStartTime("2026-12-14T10:00:00.000Z");
        test.setSource("mir-spirobank-smart");
        test.setTestType("fvc");
        test.setFev1("2.50");
        test.setFvc("3.10");
        test.setPef("6.00");
        AtomicReference<ZalsarenMeasurement> kept = new AtomicReference<>();
        // The ZalsarenMeasurement handler must hand this same object to the keep callback.
        new ZalsarenMeasurementErrorHandler(test, app, shown::set, kept::set).onErrorResponse(new ServerError());
        assertSame(test, kept.get());
        // No PatientMeasurement row was written, yet keeping the test enabled the listener.
        assertEquals(0, app.getDatabaseManager().getModelDao(PatientMeasurement.class).countOf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(LISTENER));

        networkReturns();
        // The network's return uploads the kept test to the zalsaren collection and empties its
        // table; fev1 keeps its string form.
        assertEquals(0, app.getDatabaseManager().getModelDao(ZalsarenMeasurement.class).countOf());
        List<JsonObject> uploaded = TestBackend.records(email, "zalsaren");
        assertEquals(1, uploaded.size());
        assertEquals("2.50", uploaded.get(0).get("fev1").getAsString());
    }
}
