/*
 * Robolectric tests for the spirometer screen, run against the in-process TestBackend with a
 * patient logged in as a lung transplant case. Before each test, the Spirobank device is paired
 * and then disconnected, so SpirometerActivity finds it as the last connected device. Each test
 * gives the device readings or a firmware version and starts the activity. It then waits on
 * TestBackend.await until the expected fragment or dialog appears, and checks what was posted to
 * the backend and what the screen shows. The shown helper reads whichever fragment currently fills
 * R.id.container.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement;
import com.google.gson.JsonObject;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.spirobanksmartsdk.ResultsPefFev1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpirometerTest {
    /**
     * The Spirobank device paired in setUp. Tests that need another model or firmware pair a new
     * Device over it.
     */
    private Device device;
    /**
     * The account that setUp logs in, used to read the records the backend stored for this
     * patient.
     */
    private String email;

    @Before
    public void setUp() {
        TestBackend.get();
        email = TestBackend.login("lung-transplant");
        // Gives every media source a 1000 ms duration and no preparation delay, so sounds the
        // screens prepare can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        device = pair(new Device(new DeviceInfo("Spirobank Smart", "Z123456"), "9.9"));
    }

    /** Makes the device the last connected one, as pairing in the device list does. */
    private static Device pair(Device device) {
        DeviceManager.setDevicesInRange(device);
        TransplantApplication app = TransplantApplication.getInstance();
        // A callback still registered would receive this test's connect and disconnect events.
        DeviceManager.getInstance(app).setDeviceManagerCallback(null); // a screen of an earlier test
        DeviceManager.getInstance(app).connect(app, device.getDeviceInfo());
        // Runs the connect callbacks posted to the main looper before disconnecting, so the device
        // is recorded as connected first.
        shadowOf(Looper.getMainLooper()).idle();
        // Disconnecting leaves the device paired but not connected, so the activity makes its own
        // connection.
        DeviceManager.getInstance(app).disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void fvcTestIsPostedAndItsResultsShown() {
        // The first ResultsFvc figures, 310 and 250, are the ones asserted below as FVC "3.1" and
        // FEV1 "2.5", scaled by a hundredth.
        device.setReadings(new float[]{350f, 420f, 180f}, new int[]{100, 400, 900},
                new ResultsFvc(310, 250, 300, 420, 200), new ResultsPefFev1(420, 250));
        SpirometerActivity activity = Robolectric.buildActivity(SpirometerActivity.class).setup().get();
        // The reminder screen comes first. Pressing its Understood button starts the measurement.
        TestBackend.await(() -> shown(activity) instanceof ReminderFragment);
        shown(activity).requireView().findViewById(R.id.btnUnderstood).performClick();
        // The results dialog is only added once the test has run and the upload has answered, so
        // the checks below see its final arguments.
        TestBackend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("ResultsDialogFragment") != null);

        Bundle args = activity.getSupportFragmentManager().findFragmentByTag("ResultsDialogFragment").requireArguments();
        // The dialog's arguments carry both the upload outcome and the measurement that was
        // posted.
        assertTrue(args.getBoolean(ResultsDialogFragment.ARG_RESULTS_UPLOADED));
        ZalsarenMeasurement posted = args.getParcelable(SpirometerActivity.ARG_RESULTS);
        assertEquals("2.5", posted.getFev1());
        assertEquals("3.1", posted.getFvc());
        assertEquals("mir-spirobank-smart", posted.getSource());
        // FEV1, FVC and FEF25-75 lie one under the other, the last one on screen too
        LinearLayout rows = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ResultsDialogFragment"))
                .requireDialog().findViewById(R.id.llResultsContainer);
        // A positive top and height for the third row shows it was laid out below the first two
        // rather than squeezed out of the dialog.
        assertTrue(rows.getChildAt(2).getTop() > 0 && rows.getChildAt(2).getHeight() > 0);
    }

    @Test
    public void smartoneRunsThePefFev1Test() {
        // Pairing a second device makes the Smartone the last connected one, so it replaces the
        // setUp device for this test.
        Device smartone = pair(new Device(new DeviceInfo("Smartone", "S777"), "9.9"));
        smartone.setReadings(new float[]{380f, 150f}, new int[]{100, 600},
                new ResultsFvc(310, 250, 300, 420, 200), new ResultsPefFev1(380, 240));
        SpirometerActivity activity = Robolectric.buildActivity(SpirometerActivity.class).setup().get();
        TestBackend.await(() -> shown(activity) instanceof ReminderFragment);
        shown(activity).requireView().findViewById(R.id.btnUnderstood).performClick();
        TestBackend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("ResultsDialogFragment") != null);

        ZalsarenMeasurement posted = activity.getSupportFragmentManager().findFragmentByTag("ResultsDialogFragment")
                .requireArguments().getParcelable(SpirometerActivity.ARG_RESULTS);
        assertEquals("peffev1", posted.getTestType());
        assertEquals("mir-smart-one", posted.getSource());
        // The values come from ResultsPefFev1, 380 and 240, not from ResultsFvc. The Smartone runs
        // the PEF/FEV1 test, so FVC results are not used.
        assertEquals("2.4", posted.getFev1());
        assertEquals("3.8", posted.getPef());
        // The measurement that Home and My Data show holds what the test measured, no FVC.
        JsonObject stored = TestBackend.records(email, "measurements").get(0);
        assertEquals("2.4", stored.get("fev1").getAsString());
        assertFalse(stored.has("fvc") || stored.has("fev1_fvc"));
    }

    @Test
    public void newerFirmwareIsDownloadedFromTheServerAndInstalled() {
        // The same device reporting firmware "9.8" instead of "9.9" makes the activity download
        // and install an update.
        pair(new Device(device.getDeviceInfo(), "9.8"));
        SpirometerActivity activity = Robolectric.buildActivity(SpirometerActivity.class).setup().get();
        // The test waits for the alert that ends the update, then checks that the progress bar
        // reached 100 and that the alert shows the finished message.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(shown(activity) instanceof FirmwareUpdateFragment);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pbUpdateIndicator)).getProgress());
        assertEquals(activity.getString(R.string.spirometer_update_finished),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pairedSpirometerOutOfRangeEndsTheTestWithADialog() {
        // With no devices in range, connecting to the paired spirometer fails.
        DeviceManager.setDevicesInRange();
        SpirometerActivity activity = Robolectric.buildActivity(SpirometerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ConnectionFragment);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        failed.dismiss();
        // Dismissing the failure dialog closes the activity, so the idle lets its dismiss handling
        // run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static Fragment shown(SpirometerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
