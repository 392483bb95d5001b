/*
 * Robolectric tests for manual data entry. AddDataActivity is opened from the main screen's FAB,
 * values are typed into its measurement list, save is pressed, and the test waits for the screen
 * to finish. stored then reads the backend's readings for one field to check units, location type
 * and source. Other tests cover a recreated activity, a request queue stopped mid-load, and a
 * reload that races with resuming My Data. The helpers are package-level so other my_data tests
 * can reuse them.
 */
package com.dorlezo.transplantbuddy.my_data;

import static com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.MeasurementsPageResponse;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.calendar.MeasurementUpdateEvent;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataActivity;
import com.dorlezo.transplantbuddy.volley.MeasurementsPageRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AddDataTest {

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
    }

    /** The readings the backend holds for a field, newest first. */
    static List<PatientMeasurement> stored(String field) {
        TransplantApplication app = TransplantApplication.getInstance();
        AtomicReference<Object> result = new AtomicReference<>();
        // Asks for one page of up to 25 readings filtered to a single field; success and error
        // both land in result, so the cast below expects the success response.
        VolleySingleton.getInstance(app).add(new MeasurementsPageRequest<>(app.getAccountManager().getProfileToken(),
                MeasurementsPageResponse.class, result::set, result::set, 25, new String[]{field}));
        TestBackend.await(() -> result.get() != null);
        return ((MeasurementsPageResponse) result.get()).getResults();
    }

    static AddDataActivity openAddData() {
        return openAddData(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Opens manual entry from the FAB of the main screen, with its patient loaded. */
    static AddDataActivity openAddData(MainActivity main) {
        return openAddDataController(main).get();
    }

    /**
     * Taps the FAB's manual entry item and builds AddDataActivity from the intent it starts. It
     * then waits until the tab fragment and the measurements list exist, which shows the patient
     * has loaded. The controller is returned so tests can recreate the activity.
     */
    static ActivityController<AddDataActivity> openAddDataController(MainActivity main) {
        MyDataGraphsTest.tapFabItem(main, R.string.add_data_manually);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<AddDataActivity> controller = Robolectric.buildActivity(AddDataActivity.class, intent).setup();
        AddDataActivity activity = controller.get();
        TestBackend.await(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) != null
                && activity.findViewById(R.id.llMeasurements) != null);
        return controller;
    }

    static void save(AddDataActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Idling lets validation and dialogs triggered by save run before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weightTypedOnTheHomeTabIsStoredAndTheScreenCloses() {
        AddDataActivity activity = openAddData();
        assertNotNull(activity.getSupportActionBar()); // where Save shows
        // Fields are found by their label text; with the default units the weight label reads
        // "Weight (kg)".
        find(activity.findViewById(R.id.llMeasurements), "Weight (kg)").setText("72.5");

        save(activity);

        TestBackend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PatientMeasurement m = stored("weight").get(0);
        assertEquals(72.5f, m.getWeight(), 0.001f);
        // Readings entered on the home tab are stored with location type home and the manual-entry
        // source.
        assertEquals("home", m.getLocationType());
        assertEquals("pMp-app-manual", m.getSource());
    }

    @Test
    public void stonesAndPoundsAreStoredInKilogramsAndAMalformedNumberIsRefused() {
        // Stored before the screen opens, the "st" weight preference changes the weight row into a
        // stones-and-pounds picker.
        TransplantApplication.getInstance().getSharedPreferences().edit().putString("weight", "st").commit();
        AddDataActivity activity = openAddData();
        View llMeasurements = activity.findViewById(R.id.llMeasurements);
        // A malformed number blocks saving: the screen stays open and the field shows an error.
        find(llMeasurements, "Heart rate").setText("1..");
        save(activity);
        assertFalse(activity.isFinishing());
        assertNotNull(find(llMeasurements, "Heart rate").getError());

        // Clearing it lets the next save pass validation.
        find(llMeasurements, "Heart rate").setText("");
        ((View) find(llMeasurements, "Weight").getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(llMeasurements, "12 st 0 lb") != null);
        save(activity);

        TestBackend.await(activity::isFinishing);
        // 12 st is 168 lb, and 168 lb times 0.45359237 is about 76.2 kg, which is what is stored.
        assertEquals(76.2f, stored("weight").get(0).getWeight(), 0.05f);
    }

    @Test
    public void stonesPickedInADialogLeftOpenWhileTheScreenTurnsAreStored() {
        TransplantApplication.getInstance().getSharedPreferences().edit().putString("weight", "st").commit();
        ActivityController<AddDataActivity> controller =
                openAddDataController(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((View) find(controller.get().findViewById(R.id.llMeasurements), "Weight").getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        AddDataActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(activity.findViewById(R.id.llMeasurements), "12 st 0 lb"));
        save(activity);

        TestBackend.await(activity::isFinishing);
        assertEquals(76.2f, stored("weight").get(0).getWeight(), 0.05f);
    }

    @Test
    public void percentageOnTheClinicTabIsStoredAsAFraction() {
        TestBackend.login("asthma");
        AddDataActivity activity = openAddData();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("clinic");
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.findViewById(R.id.llMeasurements), activity.getString(R.string.enter_fev1_fvc)).setText("75");

        save(activity);

        TestBackend.await(activity::isFinishing);
        PatientMeasurement m = stored("fev1_fvc").get(0);
        // The 75 typed as a percentage is stored as 0.75, with location type clinic.
        assertEquals(0.75f, Float.parseFloat(m.getFev1Fvc()), 0.001f);
        assertEquals("clinic", m.getLocationType());
    }

    @Test
    public void turningTheScreenWhileThePatientLoadsStillShowsTheForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyDataGraphsTest.tapFabItem(main, R.string.add_data_manually);
        Intent intent = shadowOf(main).getNextStartedActivity();
        RequestQueue queue = VolleySingleton.getInstance(TransplantApplication.getInstance()).getRequestQueue();
        // Building and recreating the activity while the queue is stopped means the patient
        // request is still pending when the new instance starts.
        queue.stop(); // the patient has not answered yet
        ActivityController<AddDataActivity> controller = Robolectric.buildActivity(AddDataActivity.class, intent).setup();
        controller.recreate();
        queue.start();
        AddDataActivity activity = controller.get();
        TestBackend.await(() -> activity.findViewById(R.id.llMeasurements) != null);
        find(activity.findViewById(R.id.llMeasurements), "Weight (kg)").setText("71");
        save(activity);
        TestBackend.await(activity::isFinishing);
        assertEquals(71f, stored("weight").get(0).getWeight(), 0.001f);
    }

    @Test
    public void myDataResumedBeforeItsReloadAnswersHoldsEachReadingOnce() {
        TestBackend.login("hypertension");
        // The reading posted before the screens open is one of the two that My Data should end up
        // holding.
        MyDataGraphsTest.post("pMp-app-manual", 70f, null);
        RequestQueue queue = VolleySingleton.getInstance(TransplantApplication.getInstance()).getRequestQueue();
        // Registered before MainActivity is built, this handler stops the queue when the save's
        // update event arrives, holding back My Data's reload.
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void onMeasurementChange(MeasurementUpdateEvent event) {
                queue.stop(); // handled before My Data's handler: its reload waits
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MyDataFragment myData = MyDataGraphsTest.openMyData(controller.get());
        AddDataActivity activity = openAddData(controller.get());
        controller.pause(); // Add data is in front
        find(activity.findViewById(R.id.llMeasurements), "Weight (kg)").setText("68");
        save(activity);
        TestBackend.await(activity::isFinishing); // the update event is posted

        controller.resume(); // before the reload's answer
        queue.start();
        // Two readings are expected, the posted one and the saved one, with the progress view gone
        // once the reload has answered.
        TestBackend.await(() -> myData.getPatientMeasurements().size() >= 2
                && myData.requireView().findViewById(R.id.lProgress).getVisibility() == View.GONE);
        // One more second lets any second reload land, so a duplicate would show up in the counts
        // below.
        long settled = System.currentTimeMillis() + 1000;
        TestBackend.await(() -> System.currentTimeMillis() > settled);
        assertEquals(2, myData.getPatientMeasurements().size());
        // Distinct ids prove that neither reading appears twice.
        assertEquals(2, myData.getPatientMeasurements().stream().map(PatientMeasurement::getId).distinct().count());
    }
}
