/*
 * Feeds blood-pressure readings from a simulated paired monitor through BluetoothDeviceService and
 * checks what becomes of them. The helper saves the monitor as paired and lets MainActivity start
 * the service, which it then runs by hand. It gives the service's GATT connection a blood-pressure
 * service with a measurement and a clock characteristic, kept in fields. Each test sets the
 * measurement bytes and triggers a connection. The service then writes the clock and either starts
 * ImportBpActivity from the application context or posts an error notification.
 */
package com.dorlezo.transplantbuddy.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.my_data.import_data.ImportBpActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class BloodPressureImportTest {
    /** Flags: time stamp, pulse, user id and status; 120/80 mmHg (MAP 93) on 16 Dec 2026 08:30:00, pulse 72, user 1, status 0. */
    private static final byte[] READING = {0x1E, 0x78, 0, 0x50, 0, 0x5D, 0, (byte) 0xEA, 0x07, 12, 16, 8, 30, 0, 0x48, 0, 1, 0, 0};
    private TransplantApplication app;
    private String email;
    /**
     * Set by the helper; tests write readings into measurement and read back what the service
     * wrote into clock.
     */
    private BluetoothGattCharacteristic measurement;
    private BluetoothGattCharacteristic clock;

    @Before
    public void setUp() {
        TestBackend.get();
        email = TestBackend.login("hypertension");
        app = TransplantApplication.getInstance();
    }

    /** A monitor paired earlier (its address saved by the pairing), in range, offering the GATT blood-pressure service. */
    private BluetoothGatt monitorConnectedToTheServiceStartedByMain() {
        // notifyConnection later uses this same address, so the connection is matched to this
        // device.
        BluetoothDevice monitor = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:09:1F:80:12:34");
        shadowOf(monitor).setName("A&D_UA-651");
        shadowOf(monitor).setBondState(BluetoothDevice.BOND_BONDED);
        // Saving the address in the paired set marks the monitor as paired, and commit makes it
        // visible before MainActivity starts.
        app.getSharedPreferences().edit().putStringSet(BluetoothDeviceService.PREF_PAIRED_DEVICE_ADDRESSES,
                Collections.singleton(monitor.getAddress())).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity only requests the service; Robolectric does not run started services, so
        // the test creates it and delivers the start command itself.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(BluetoothDeviceService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BluetoothDeviceService.class, service).create().startCommand(0, 1);

        // The 16-bit Bluetooth assigned numbers become full UUIDs: 0x1810 is the Blood Pressure
        // service, 0x2A35 its measurement, 0x2A08 Date Time, and 0x2902 the client characteristic
        // configuration descriptor used to enable indications.
        BluetoothGattService bp = new BluetoothGattService(BluetoothUtils.constructFullServiceUuid(0x1810), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(BluetoothUtils.constructFullServiceUuid(0x2A35),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(BluetoothUtils.constructFullServiceUuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        clock = new BluetoothGattCharacteristic(BluetoothUtils.constructFullServiceUuid(0x2A08),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        bp.addCharacteristic(measurement);
        bp.addCharacteristic(clock);
        // Starting the service opened a GATT connection to the monitor, so it is the first one
        // recorded; discovery on it finds only the service added here.
        BluetoothGatt gatt = shadowOf(monitor).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(bp);
        // Allows the service to turn on indications for the measurement.
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        return gatt;
    }

    @Test
    public void aReadingFromThePairedMonitorIsPostedAndShown() {
        BluetoothGatt gatt = monitorConnectedToTheServiceStartedByMain();
        measurement.setValue(READING);
        shadowOf(gatt).notifyConnection("00:09:1F:80:12:34");
        // One simulated second lets the steps the service posts after the connection run before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        byte[] time = clock.getValue();
        // The clock value starts with the year, low byte first: bytes 0x10 and 0x01 would give
        // 0x0110, 272. Matching the current year shows the service set the monitor's clock.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (time[0] & 0xFF) | (time[1] << 8));

        // The service starts the import screen from the application context, so the intent is
        // taken from app and used to build the activity.
        Intent imported = shadowOf(app).getNextStartedActivity();
        ImportBpActivity screen = Robolectric.buildActivity(ImportBpActivity.class, imported).setup().get();
        // The screen's content is shown only after the backend answers the post.
        TestBackend.await(() -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("120/80", ((TextView) screen.findViewById(R.id.tvBpResults)).getText().toString());
        assertEquals("Pulse: 72", ((TextView) screen.findViewById(R.id.tvPulseResults)).getText().toString());
        List<JsonObject> stored = TestBackend.records(email, "measurements");
        // The last stored measurement is the one this reading posted; its source is the device
        // name with BLE appended, and its time is the reading's own time stamp.
        JsonObject posted = stored.get(stored.size() - 1);
        assertEquals(120, posted.get("bp_systolic").getAsInt());
        assertEquals(80, posted.get("bp_diastolic").getAsInt());
        assertEquals(72, posted.get("heart_rate").getAsInt());
        assertEquals("2026-12-16T08:30:00", posted.get("time").getAsString());
        assertEquals("A&D_UA-651BLE", posted.get("source").getAsString());
        assertEquals("home", posted.get("location_type").getAsString());
    }

    /** Most monitors send no status field: such a shorter reading is imported too. */
    @Test
    public void aReadingWithoutTheStatusFieldIsImported() {
        BluetoothGatt gatt = monitorConnectedToTheServiceStartedByMain();
        // Copying 17 bytes drops the last two bytes of READING, and the flags byte is rewritten
        // for that shorter form; the reading still reaches ImportBpActivity.
        byte[] noStatus = java.util.Arrays.copyOf(READING, 17);
        noStatus[0] = 0x0E;
        measurement.setValue(noStatus);
        shadowOf(gatt).notifyConnection("00:09:1F:80:12:34");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent imported = shadowOf(app).getNextStartedActivity();
        assertEquals(ImportBpActivity.class.getName(), imported.getComponent().getClassName());
    }

    /** A status only rejects a reading whose pressure is missing (SFLOAT 2047); the rejection is a notification. */
    @Test
    public void aFlaggedReadingWithoutPressureBecomesAnErrorNotification() {
        BluetoothGatt gatt = monitorConnectedToTheServiceStartedByMain();
        // A non-zero status on a reading that has its pressures is still imported.
        byte[] irregular = READING.clone();
        irregular[17] = 0x04;
        measurement.setValue(irregular);
        shadowOf(gatt).notifyConnection("00:09:1F:80:12:34");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ImportBpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        byte[] cuffLoose = READING.clone();
        // Bytes 1 to 4 become 0xFF, 0x07 twice, so both pressures read 0x07FF, the 2047 named
        // above; together with status 0x02 the reading is rejected.
        cuffLoose[1] = cuffLoose[3] = (byte) 0xFF;
        cuffLoose[2] = cuffLoose[4] = 0x07;
        cuffLoose[17] = 0x02;
        measurement.setValue(cuffLoose);
        // The connection is already up, so the change is delivered straight through the GATT
        // callback, as a fresh indication would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String title = app.getString(R.string.error_blood_pressure_measurement);
        // No import screen starts; the notification with the error title and NOTIFICATION_BP_ERROR
        // carries the status text with its value in hex.
        assertEquals("Cuff too loose (0x2)", shadowOf(notifications).getNotification(title, BluetoothDeviceService.NOTIFICATION_BP_ERROR)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
