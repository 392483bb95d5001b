/*
 * Tests the Bluetooth device list reached from the More tab, with a lung-transplant account. setUp
 * puts one spirometer in DeviceManager's range, grants fine location and binds the device service.
 * openDeviceList builds MainActivity and returns the list's RecyclerView, and scanFinds hands
 * devices to every LE scan the list started. Rows are laid out before clicks, since an unlaid
 * RecyclerView has no child views. The cases are pairing the spirometer, failing once it has left
 * range, Bluetooth left off, bonding a pulse oximeter whose connection shows its service, and
 * leaving the screen mid-connection.
 */
package com.dorlezo.transplantbuddy.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.home.HomeFragment;
import com.dorlezo.transplantbuddy.more_menu.MoreMenuTest;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.navigation_bar.NavigationBarTest;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class DeviceListTest {
    /**
     * Name and serial of the spirometer; its row shows the serial, and a failed pairing's message
     * contains its toString.
     */
    private final DeviceInfo spirometer = new DeviceInfo("Spirobank Smart", "Z123456");
    private MainActivity main;

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("lung-transplant");
        // Put in range before any list opens, so the spirometer appears as the first row without
        // an LE scan.
        DeviceManager.setDevicesInRange(new Device(spirometer, "1.0"));
        shadowOf(TransplantApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationBarTest.bindDeviceService();
    }

    private RecyclerView openDeviceList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Callers set the adapter's enabled state before this, since the list reacts to it as it
        // opens.
        return MoreMenuTest.open(main, R.id.cvBluetooth).requireView().findViewById(R.id.recyclerView);
    }

    /** What the system's LE scan reports to each scan the list started. */
    private static void scanFinds(BluetoothDevice... devices) {
        // Each registered callback receives each device with RSSI -50 and an empty scan record;
        // idling lets the list apply the results.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            for (BluetoothDevice device : devices) scan.onLeScan(device, -50, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveredSpirometerAndOximeterAreListedAndTheSpirometerPairs() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        RecyclerView rows = openDeviceList();
        BluetoothDevice oximeter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(oximeter).setName("Nonin 3230");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Headphones");
        scanFinds(oximeter, other);
        MyDataGraphsTest.laidOut(rows);
        // Only the spirometer and the oximeter are listed, and the device named Headphones is left
        // out; the spirometer is row 0, shown by its serial.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Z123456", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // tvError stays empty while Bluetooth is on.
        assertEquals("", ((TextView) main.findViewById(R.id.tvError)).getText().toString());

        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap the spirometer becomes the last connected device, and a dialog titled
        // device_paired_success is showing.
        assertEquals(spirometer, DeviceManager.getInstance(main).getLastConnectedDeviceInfo(main));
        Dialog paired = ShadowDialog.getLatestDialog();
        assertTrue(paired.isShowing());
        assertEquals(main.getString(R.string.device_paired_success),
                ((TextView) paired.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void spirometerGoneOutOfRangeFailsToPairWithItsName() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RecyclerView rows = openDeviceList();
        // Emptying the range after the list is filled keeps the row, but the connection then
        // fails.
        DeviceManager.setDevicesInRange();
        MyDataGraphsTest.laidOut(rows);
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is recorded as connected, and the failure dialog names the spirometer.
        assertNull(DeviceManager.getInstance(main).getLastConnectedDeviceInfo(main));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(spirometer.toString()));
    }

    @Test
    public void bluetoothLeftOffShowsTheError() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RecyclerView rows = openDeviceList();
        // While Bluetooth is being asked for, the search progress leaves room for its message.
        assertTrue(MyDataGraphsTest.laidOut((android.view.View) rows.getParent()).findViewById(R.id.tvSearchingForDevices).getHeight() > 0);
        // Other activities may have been started first, so they are skipped until the Bluetooth
        // enable request, which is then answered with RESULT_CANCELED.
        Intent enable = shadowOf(main).getNextStartedActivity();
        while (enable != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.getAction())) {
            enable = shadowOf(main).getNextStartedActivity();
        }
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Refusing Bluetooth leaves the list empty and puts error_bluetooth_disabled in tvError.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.error_bluetooth_disabled),
                ((TextView) main.findViewById(R.id.tvError)).getText().toString());
    }

    @Test
    public void aTappedOximeterIsBondedCheckedForItsServiceAndSavedAsPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        RecyclerView rows = openDeviceList();
        BluetoothDevice oximeter = adapter.getRemoteDevice("00:1C:05:00:00:01");
        shadowOf(oximeter).setName("Nonin3230");
        scanFinds(oximeter);
        // Row 1 is the oximeter, since the spirometer holds row 0.
        MyDataGraphsTest.laidOut(rows).getChildAt(1).performClick();
        // Meanwhile another device loses its bond, which leaves this pairing waiting.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                adapter.getRemoteDevice("00:11:22:33:44:66")).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        // The system bonds the device and announces it.
        shadowOf(oximeter).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(oximeter));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, oximeter)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<android.bluetooth.BluetoothGatt> gatts = shadowOf(oximeter).getBluetoothGatts();
        // The pairing uses the newest GATT connection to the oximeter; once it offers the
        // pulse-oximeter service and reports the connection, one simulated second lets the check
        // finish.
        android.bluetooth.BluetoothGatt pairing = gatts.get(gatts.size() - 1);
        shadowOf(pairing).addDiscoverableService(new android.bluetooth.BluetoothGattService(
                BluetoothDeviceService.UUID_PULSE_OX_SERVICE, android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(pairing).notifyConnection(oximeter.getAddress());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        android.content.SharedPreferences prefs = TransplantApplication.getInstance().getSharedPreferences();
        // A successful pairing flags a pulse oximeter in the preferences and adds its address to
        // the paired set, the same set BloodPressureImportTest fills by hand.
        assertTrue(BluetoothUtils.hasPairedPulseOximeter(prefs));
        assertTrue(prefs.getStringSet(BluetoothDeviceService.PREF_PAIRED_DEVICE_ADDRESSES, null).contains(oximeter.getAddress()));
        assertEquals(main.getString(R.string.device_paired_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void leavingTheListWhileTheSpirometerConnectsKeepsTheAppRunning() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RecyclerView rows = openDeviceList();
        MyDataGraphsTest.laidOut(rows).getChildAt(0).performClick();
        main.findViewById(R.id.btnHome).performClick();
        // The home screen is in place before the spirometer answers.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // What matters is that the app stays up and shows HomeFragment once the connection's
        // queued work has run.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
