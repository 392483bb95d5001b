/*
 * Drives PulseOxActivity with a simulated bonded oximeter, whose GATT server is built in setUp, so
 * BluetoothDeviceService can connect, discover the service and read frames. open logs in for a
 * condition, stores the oximeter as paired, reports the activity as the top task and creates the
 * service. connect then sets a frame and reports the connection. The screens advance from
 * connection to measuring to summary on the main looper's clock, and posted readings are read from
 * the account's live measurements list. Later tests cover each condition's follow-up question,
 * recreation while measuring, and opening from a measurement URI.
 */
package com.dorlezo.transplantbuddy.my_data.pulse_ox;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothDeviceService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PulseOxTest {
    private BluetoothDevice oximeter;
    /**
     * Assigned inside the connection interceptor when the service opens a GATT connection. This
     * must happen before connect sets a value on it.
     */
    private BluetoothGattCharacteristic reading;
    /**
     * The account's measurement records. The tests poll its size as posts arrive, so it reflects
     * later posts.
     */
    private List<JsonObject> stored;
    /**
     * Kept so a test can pause, save and destroy the activity it built.
     */
    private ActivityController<PulseOxActivity> controller;

    @Before
    public void setUp() {
        TestBackend.get();
        // A bonded device at a fixed address. open stores the same address as paired.
        oximeter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(oximeter).setName("Nonin 3230");
        shadowOf(oximeter).setBondState(BluetoothDevice.BOND_BONDED);
        // The oximeter: its GATT server offers the pulse-ox service with the reading characteristic.
        shadowOf(oximeter).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BluetoothDeviceService.UUID_PULSE_OX_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The characteristic can be read and can notify, and it carries one writable
            // descriptor.
            reading = new BluetoothGattCharacteristic(UUID.fromString("0AAD7EA0-0D60-11E2-8E3C-0002A5D5C51B"),
                    PROPERTY_READ | PROPERTY_NOTIFY, PERMISSION_READ);
            reading.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(reading);
            shadowOf(gatt).addDiscoverableService(service);
        });
    }

    @After
    public void tearDown() {
        // the service mutes readings for 45 s after a measurement, in a flag that outlives the test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
    }

    /** Logged in with the oximeter paired, the pulse-ox screen on top and the Bluetooth service running. */
    private PulseOxActivity open(String condition) {
        stored = TestBackend.records(TestBackend.login(condition), "measurements");
        // The paired-address set is committed before the service is created below.
        TransplantApplication.getInstance().getSharedPreferences().edit().putStringSet(
                BluetoothDeviceService.PREF_PAIRED_DEVICE_ADDRESSES, Collections.singleton(oximeter.getAddress())).commit();
        controller = Robolectric.buildActivity(PulseOxActivity.class).setup();
        PulseOxActivity activity = controller.get();
        // A task list with this activity on top is installed in the activity manager before the
        // service starts.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Robolectric.buildService(BluetoothDeviceService.class).create();
        return activity;
    }

    /** The oximeter comes in range; the service reads its current frame. */
    private void connect(byte[] frame) {
        // The value is set before the connection change so the service's read returns this frame.
        // 300 ms of looper time lets discovery and the read complete.
        reading.setValue(frame);
        shadowOf(oximeter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A frame as the oximeter sends it: SpO2 at byte 7, pulse at bytes 8-9. */
    private static byte[] frame(int spo2, int pulse) {
        byte[] frame = new byte[10];
        frame[7] = (byte) spo2;
        // Pulse is big-endian across two bytes: 72 gives byte 8 = 0 and byte 9 = 72. All other
        // bytes stay zero.
        frame[8] = (byte) (pulse >> 8);
        frame[9] = (byte) pulse;
        return frame;
    }

    private static Fragment shown(PulseOxActivity activity) {
        // Idles first so pending fragment transactions are done. The shown step is the child
        // fragment inside the outer fragment, both placed in R.id.container.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void readingIsPostedAndTheOxygenFollowUpToo() {
        PulseOxActivity activity = open("lung-transplant");
        assertNotNull(activity.getSupportActionBar()); // where Up shows
        // This first frame leaves the connection screen showing. Measuring starts with the
        // notification sent below.
        connect(frame(0x7f, 72));
        assertTrue(shown(activity) instanceof ConnectionFragment);

        reading.setValue(frame(97, 72));
        // The newest GATT client is the one checked. Its callback is fed the new value as a
        // notification would deliver it.
        BluetoothGatt gatt = shadowOf(oximeter).getBluetoothGatts().get(shadowOf(oximeter).getBluetoothGatts().size() - 1);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading, reading.getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the measuring screen's time
        // The post completes asynchronously, so the test polls the stored list.
        TestBackend.await(() -> stored.size() == 1);
        assertEquals(97, stored.get(0).get("pulse_ox").getAsInt());
        assertEquals(72, stored.get(0).get("heart_rate").getAsInt());
        // The source is the device name in lowercase with a hyphen for the space.
        assertEquals("nonin-3230", stored.get(0).get("source").getAsString());

        Fragment summary = shown(activity);
        assertEquals("97", ((TextView) summary.requireView().findViewById(R.id.tvPulseOxOxygenValue)).getText().toString());
        // Answering yes to oxygen opens the litres dialog. 3 is set on its picker and confirmed,
        // which posts a second record and closes the screen.
        summary.requireView().findViewById(R.id.btnPulseOxOxygen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LitresDialogFragment litres = (LitresDialogFragment) summary.getParentFragmentManager().findFragmentByTag(LitresDialogFragment.TAG);
        litres.npLitres.setValue(3);
        ((AlertDialog) litres.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(activity::isFinishing);
        assertEquals(3, stored.get(1).get("oxygen_rate").getAsInt());
    }

    @Test
    public void covidPatientIsAskedAboutBreathlessnessInstead() {
        PulseOxActivity activity = open("covid-19");
        connect(frame(95, 80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestBackend.await(() -> stored.size() == 1);
        View summary = shown(activity).requireView();
        // For covid-19 the oxygen question is hidden. Not breathless then posts breathlessness 0
        // as the second record.
        assertEquals(View.GONE, summary.findViewById(R.id.llAreYouOnOxygen).getVisibility());
        summary.findViewById(R.id.btnNotBreathless).performClick();
        TestBackend.await(activity::isFinishing);
        assertEquals(0, stored.get(1).get("breathlessness").getAsInt());
    }

    /** Turned on the measuring screen, the screen still moves on to the summary and posts the reading. */
    @Test
    public void screenTurnedWhileMeasuringStillPostsTheReading() {
        ShadowChoreographer.setPaused(true); // no frames, so the measuring screen stays until the turn
        PulseOxActivity activity = open("lung-transplant");
        connect(frame(96, 70));
        // Four seconds in, the measuring screen is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shown(activity) instanceof MeasurementFragment);
        Bundle state = new Bundle();
        // The activity is destroyed and rebuilt from its saved state as a rotation would do it.
        // The reading must still post after 10 s, and the summary must show.
        controller.pause().stop().saveInstanceState(state).destroy();
        ShadowChoreographer.setPaused(false);
        PulseOxActivity turned = Robolectric.buildActivity(PulseOxActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestBackend.await(() -> stored.size() == 1);
        assertEquals(96, stored.get(0).get("pulse_ox").getAsInt());
        assertTrue(shown(turned) instanceof SummaryFragment);
    }

    @Test
    public void measurementUriOpensTheMeasuringScreenWithItsReading() {
        TestBackend.login("lung-transplant");
        // A pulse-ox URI that carries values skips the connection step: the measuring screen
        // opens, and its parent fragment holds pulse_ox 97.
        PulseOxActivity activity = Robolectric.buildActivity(PulseOxActivity.class, new PulseOxFragment().createIntent(
                TransplantApplication.getInstance(), Uri.parse("transplantbuddy://pulse-ox?pulse_ox=97&heart_rate=72"))).setup().get();
        Fragment measuring = shown(activity);
        assertTrue(measuring instanceof MeasurementFragment);
        assertEquals(97, ((PulseOxFragment) measuring.getParentFragment()).getPatientMeasurement().getPulseOx().intValue());
    }
}
