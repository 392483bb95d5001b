/*
 * Keeps Bluetooth LE links to blood-pressure and pulse-oximeter devices, finds and pairs new ones,
 * and turns their readings into screens, bus events or error notifications. discoverDevices
 * reports each scan hit on the event bus; pairDevice waits for bonding to finish, then
 * onDevicePair makes one short connection to set the clock or confirm a pulse-ox service, and the
 * disconnect that ends it saves the address to shared preferences and opens a lasting connection
 * through connectDevice. On creation, startReading reopens such a connection for every saved
 * address that is still bonded. Bus posts and the delayed GATT steps all go through one Handler,
 * readingGatts holds one connection per address, and a static flag, cleared for 45 s by a
 * MeasurementFinishedEvent, decides whether pulse-ox readings are shown.
 */
package com.dorlezo.transplantbuddy.bluetooth;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.bluetooth.device_list.DeviceDiscoveredEvent;
import com.dorlezo.transplantbuddy.bluetooth.device_list.DevicePairEvent;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.event_bus.MeasurementFinishedEvent;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;
import com.dorlezo.transplantbuddy.my_data.import_data.ImportBpActivity;
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class BluetoothDeviceService extends Service {
    /**
     * Static, so it is shared by every connection and outlives a single service instance in the
     * same process. It is null until the first onCreate sets it to true, measurementFinished sets
     * it to false, and the delayed reset sets it back to true.
     */
    private static Boolean broadcastPulseOxMeasurement;
    /**
     * Shared-preferences key of the string set of device addresses; addPairedDevice adds to it and
     * startReading reads it.
     */
    public final static String PREF_PAIRED_DEVICE_ADDRESSES = "com.dorlezo.transplantbuddy.bluetooth.BluetoothDeviceService.paired_devices";
    /**
     * Bond-state broadcasts are sent for every device, so the receiver in pairDevice filters them
     * by address.
     */
    private final static IntentFilter bondIntentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    /**
     * Used with the title as the notification tag, so a repeated error with the same title
     * replaces the earlier one, while errors with different titles are shown side by side.
     */
    public static final int NOTIFICATION_BP_ERROR = 10;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Only the connection most recently opened by connectDevice; onUnbind closes it and onDestroy
     * disconnects it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Created with the service, so its Runnables run on the service's main thread; this is where
     * bus events are delivered and where the delayed GATT steps run.
     */
    protected final Handler handler = new Handler();
    /**
     * Non-null only while pairDevice is waiting for a bond result; it is cleared when the bond
     * ends or in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * connectDevice can run on the main thread (from onCreate) and from a GATT callback (through
     * addPairedDevice), so every access to the map is synchronized.
     */
    private final Map<String, BluetoothGatt> readingGatts = new HashMap<>();
    /**
     * The reset queued by the latest measurementFinished call, kept so that the next call can
     * cancel it.
     */
    private Runnable pendingBroadcastReset;

    /**
     * The blood-pressure and date-time UUIDs are built from short IDs by BluetoothUtils, while the
     * pulse-ox UUID is parsed from a full string.
     */
    public static final UUID UUID_BLOOD_PRESSURE_SERVICE = BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_SERVICE_BLOOD_PRESSURE);
    public static final UUID UUID_PULSE_OX_SERVICE = UUID.fromString(BluetoothUtils.UUID_PULSE_OX);
    public static final UUID UUID_DATE_TIME = BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_DATE_TIME);

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder, but each one hands back this same service instance.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closes only the latest reading connection; the others stay open in readingGatts until
        // onDestroy.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so that measurementFinished receives events, and unregistered at the end
        // of onDestroy.
        BusProvider.getInstance().register(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only the first creation in a process sets the flag, so a false left by
        // measurementFinished survives if the service is recreated.
        if (broadcastPulseOxMeasurement == null){
            broadcastPulseOxMeasurement = true;
        }
        // Reconnects the saved devices as soon as the service exists, whether or not anything has
        // bound to it.
        startReading();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    private void debugLog(String message) {
        Timber.d(message);
    }

    /**
     * Each call replaces leScanCallback, so stopDiscovery can stop only the scan started most
     * recently. Returns the result of startLeScan, which is false when the scan did not start.
     */
    public boolean discoverDevices() {
        debugLog("Looking for devices...");
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Posted through the handler, so subscribers run on the main thread rather than on
                // the scan callback's thread.
                postEvent(new DeviceDiscoveredEvent(device));
            }
        };
        return bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * Does nothing when no scan was ever started or the adapter is missing.
     */
    public void stopDiscovery() {
        if (bluetoothAdapter != null && leScanCallback != null)
            bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * An already-bonded device goes straight to onDevicePair. Otherwise the method opens a GATT
     * connection and registers a receiver for bond broadcasts, and that receiver drives the rest
     * of the process. The method returns true in both cases, so the result tells nothing about
     * success.
     */
    public boolean pairDevice(final BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            onDevicePair(device);
        } else {
            debugLog("Pairing device...");
            // Kept final so that the receiver below can disconnect it once bonding ends. This
            // callback only logs and closes the connection after a disconnect or an error status.
            final BluetoothGatt gatt = device.connectGatt(getApplicationContext(), true, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    String address = gatt.getDevice().getAddress();
                    debugLog(String.format("Device %s, connection status %s, state %s", address, status, newState));
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            debugLog(String.format("Successfully connected to %s", address));
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            debugLog(String.format("Disconnected from %s", address));
                            gatt.close();
                        }
                    } else {
                        Timber.e("Error encountered for %s. Status code %s", address, status);
                        gatt.close();
                    }
                }
            });
            broadcastReceiver = new BroadcastReceiver() {
                // Clearing the field stops onDestroy from unregistering the receiver a second
                // time; disconnecting ends the pairing connection, and its callback closes it when
                // the disconnect is reported.
                void unregisterSelf() {
                    unregisterReceiver(this);
                    broadcastReceiver = null;
                    gatt.disconnect();
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bond changes of other devices arrive here too and are skipped.
                    if (changed == null || !device.getAddress().equals(changed.getAddress())) {
                        return;
                    }
                    // The default 0 matches none of the three bond states, so a broadcast without
                    // this extra is only logged.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                    switch (state) {
                        case BluetoothDevice.BOND_BONDING:
                            debugLog("Bonding...");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            // Unregistering first keeps later broadcasts from running onDevicePair
                            // again for the same bond.
                            unregisterSelf();
                            debugLog(String.format("Paired device: %s", device.getName()));
                            onDevicePair(device);
                        break;
                        // Reaching BOND_NONE means bonding failed or was removed, so the pairing
                        // ends with a failure event that carries a message.
                        case BluetoothDevice.BOND_NONE:
                            unregisterSelf();
                            DevicePairEvent error = new DevicePairEvent(device, false, getString(R.string.bluetooth_bond_failed));
                            postEvent(error);
                            break;
                        default:
                            debugLog(String.format("Bond State %s", state));
                    }

                }
            };
            registerReceiver(broadcastReceiver, bondIntentFilter);
        }
        return true;
    }

    /**
     * Bus events are raised from scan, GATT and broadcast callbacks; posting them through the
     * handler moves delivery to one thread, whatever thread the caller is on.
     */
    void postEvent(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }

    /**
     * Saves the address and then starts the lasting reading connection; onDevicePair calls it only
     * after a pairing that succeeded.
     */
    protected void addPairedDevice(BluetoothDevice device) {
        TransplantApplication application = (TransplantApplication) getApplication();
        SharedPreferences prefs = application.getSharedPreferences();
        Set<String> addresses = prefs.getStringSet(PREF_PAIRED_DEVICE_ADDRESSES, null);
        if (addresses == null) {
            addresses = new HashSet<>(1);
        } else {
            // The set returned by SharedPreferences must not be changed in place, so a copy is
            // edited and written back.
            addresses = new HashSet<>(addresses);
        }
        // Adding an address that is already saved leaves the set unchanged, so pairing a device
        // twice stores it once.
        addresses.add(device.getAddress());
        // TODO: pair without connect
        prefs.edit().putStringSet(PREF_PAIRED_DEVICE_ADDRESSES, addresses).apply();
        debugLog(String.format("Device saved %s", device));
        // If a reading connection for this address already exists, connectDevice closes it and
        // keeps the new one.
        connectDevice(device);
        //from here this happens: start connectDevice(), set the date ...
    }

    /**
     * This functions writes the date to the connected device
     */
    protected void onDevicePair(final BluetoothDevice device) {
        // autoConnect is false here, so this is a direct one-time connection; success and
        // connected belong to this connection alone.
        device.connectGatt(this, false, new BluetoothGattCallback() {
            boolean success = false;
            // Guards against scheduling service discovery a second time if the connected state is
            // reported again.
            boolean connected = false;

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // success decides the outcome once the link drops. It is true only after the date
                // write succeeds or a pulse-ox service is found. If neither service is present,
                // nothing here disconnects, and the failure event comes only when the link drops
                // on its own.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    debugLog("Disconnected device");
                    DevicePairEvent event;
                    if (success) {
                        event = new DevicePairEvent(device, true);
                        addPairedDevice(device);
                    } else {
                        String error = getString(R.string.error_pairing_device_disconnected);
                        event = new DevicePairEvent(device, false, error);
                    }
                    postEvent(event);
                    gatt.close();
                } else if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                    connected = true;
                    debugLog(String.format("Connected device: %s", device.getName()));
                    // TODO: connection timeout
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 500 ms after the first connected report, on the handler thread.
                            boolean res = gatt.discoverServices();
                            debugLog(String.format("Discovering services... %s", res));
                        }
                    }, 500);
                }

            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                debugLog("Services discovered");
                // When a device offers both services, the blood-pressure branch wins and the
                // pulse-ox service is not looked at.
                BluetoothGattService bloodPressureService = gatt.getService(UUID_BLOOD_PRESSURE_SERVICE);
                BluetoothGattService pulseOxService = gatt.getService(UUID_PULSE_OX_SERVICE);
                if (bloodPressureService != null) {
                    // Setting time
                    final BluetoothGattCharacteristic dateTimeCharacteristic = bloodPressureService.getCharacteristic(UUID_DATE_TIME);
                    // The clock is written 500 ms after discovery; the result of that write
                    // arrives in onCharacteristicWrite below.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendDateTime(gatt, dateTimeCharacteristic);
                        }
                    }, 500);
                } else if (pulseOxService != null) {
                    success = true;
                    gatt.disconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                debugLog(String.format("Written characteristic: %s. Disconnecting.", characteristic));
                // Any completed write ends the pairing connection, and this status becomes the
                // outcome: for example, a failed write leaves success false, so the disconnect
                // posts the error event and the address is not saved.
                success = status == BluetoothGatt.GATT_SUCCESS;
                gatt.disconnect();
            }
        });
    }

    /**
     * Calendar months count from 0, so they are shifted by one: March is 2 and is sent as 3. The
     * local time of the phone is used. The write result is only logged, and its completion is
     * reported to whichever callback owns the gatt.
     */
    void sendDateTime(BluetoothGatt gatt, BluetoothGattCharacteristic dateTimeCharacteristic) {
        Calendar calendar = Calendar.getInstance();
        byte[] data = BluetoothUtils.formatDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        dateTimeCharacteristic.setValue(data);
        boolean res = gatt.writeCharacteristic(dateTimeCharacteristic);
        debugLog(String.format("Writing time... %s", res));
    }

    void showErrorNotification(CharSequence text, CharSequence title) {
        // A null title falls back to the generic error text, which is also used as the
        // notification tag.
        if (title == null)
            title = getText(R.string.error);

        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), "app_messages")
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_notification_error)
                        .setTicker(title)
                        .setPriority(Notification.PRIORITY_MAX).build();
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(title.toString(), NOTIFICATION_BP_ERROR, notification);
    }

    /**
     * Adapter addresses come from the saved set; a null set means nothing was ever saved, while an
     * empty set just loops zero times.
     */
    protected void startReading() {
        // Connect the previously paired devices one by one.
        TransplantApplication application = (TransplantApplication) getApplication();
        SharedPreferences prefs = application.getSharedPreferences();
        Set<String> addresses = prefs.getStringSet(PREF_PAIRED_DEVICE_ADDRESSES, null);
        if (addresses == null) {
            debugLog("No paired devices");
            return;
        }
        for (String address : addresses) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // TODO: remove from pref if not bonded?
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                // Saved devices that are no longer bonded are skipped but stay in preferences, so
                // they are checked again at every start.
                connectDevice(device);
            }
        }
    }

    /**
     * Opens a lasting connection whose callback, on each connect, discovers services and then
     * reads the blood-pressure or pulse-ox measurement; later readings arrive as notifications and
     * go to the same parsing methods.
     */
    public void connectDevice(final BluetoothDevice device) {
        debugLog(String.format("Trying to connect to %s...", device));
        // Only the last connection started is kept in this field, which onUnbind closes. Every
        // connection is also kept by address and released in onDestroy. With autoConnect true, the
        // system reconnects when the device comes back into range, so this callback can see many
        // connect and disconnect cycles.
        bluetoothGatt = device.connectGatt(this, true, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    debugLog("Disconnected");
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    debugLog(String.format("Connected to %s. Status: %d", device.getName(), status));
                    // Runs on each reconnect, so each time the device comes back the whole read
                    // sequence is repeated.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean res = gatt.discoverServices();
                            debugLog(String.format("Discovering services... %s", res));
                        }
                    }, 100);
                }
            }

            // setCharacteristicNotification only routes notifications inside the phone; writing
            // CCC_ENABLE to the configuration descriptor is what asks the device to send them.
            void sendCcc(BluetoothGatt gatt, BluetoothGattService bloodPressureService) {
                BluetoothGattCharacteristic chara = bloodPressureService.getCharacteristic(BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT));
                boolean res = gatt.setCharacteristicNotification(chara, true);
                debugLog(String.format("Characteristic notification set: %s", res));
                BluetoothGattDescriptor ccc = chara.getDescriptor(BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION));
                ccc.setValue(BluetoothUtils.CCC_ENABLE);
                res = gatt.writeDescriptor(ccc);
                debugLog(String.format("Indication value written: %s", res));
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                debugLog(String.format("Services discovered. Status: %d", status));
                final BluetoothGattService bloodPressureService = gatt.getService(UUID_BLOOD_PRESSURE_SERVICE);
                final BluetoothGattService pulseOxService = gatt.getService(UUID_PULSE_OX_SERVICE);
                // As in pairing, the blood-pressure service is checked first and wins if both are
                // present.
                if (bloodPressureService != null) {
                    final BluetoothGattCharacteristic dateTimeCharacteristic = bloodPressureService.getCharacteristic(BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_DATE_TIME));
                    // Android's GATT client runs one request at a time, and a call made while
                    // another is pending returns false. That is why these steps are spaced by
                    // delays and their results logged: subscribe after 150 ms, then read the
                    // measurement 150 ms later and set the clock once that read completes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCcc(gatt, bloodPressureService);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    UUID bloodPressureDataUuid = BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT);
                                    // TODO: check if present
                                    BluetoothGattCharacteristic bloodPressureMeasurement = bloodPressureService.getCharacteristic(bloodPressureDataUuid);
                                    // The value arrives in onCharacteristicRead, which parses it
                                    // and then sets the clock.
                                    boolean ok = gatt.readCharacteristic(bloodPressureMeasurement);
                                    debugLog(String.format("Characteristic read %s", ok));
                                }
                            }, 150);
                        }
                    }, 150);
                } else if (pulseOxService != null) {
                    // The measurement is read once now; when that read completes, notifications
                    // are enabled so later readings arrive through onCharacteristicChanged.
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    //pulse characteristic
                                    UUID pulseOxDataUUID = UUID.fromString(BluetoothUtils.UUID_CHARACTERISTIC_PULSE_OX_MEASUREMENT);
                                    BluetoothGattCharacteristic pulseOxMeasurement = pulseOxService.getCharacteristic(pulseOxDataUUID);
                                    // The value arrives in onCharacteristicRead, which turns on
                                    // notifications before parsing it.
                                    boolean ok = gatt.readCharacteristic(pulseOxMeasurement);
                                    debugLog(String.format("Characteristic read %s", ok));
                                }
                            }, 150);
                }
            }

            // Parses the reading, stores it as a Uri and opens ImportBpActivity with it.
            // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start
            // an activity in. A MeasurementStatusException is shown as an error notification with
            // its message, and the two reflection exceptions are rethrown unchecked.
            void readBloodPressureData(BluetoothGattCharacteristic characteristic) {
                try {
                    PatientMeasurement measurement = BluetoothUtils.parseBloodPressureMeasurement(characteristic);
                    // Every blood-pressure reading that takes this path gets this same source
                    // label.
                    measurement.setSource("A&D_UA-651BLE");
                    Uri measUri = measurement.asUri();
                    Intent intent = ImportBpActivity.createIntent(getApplicationContext(), measUri);
                    // TODO: start as should be.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Show the activity
                    startActivity(intent);
                } catch(NoSuchFieldException e){
                    throw new RuntimeException(e);
                } catch(IllegalAccessException e){
                    throw new RuntimeException(e);
                }catch (MeasurementStatusException e) {
                    showErrorNotification(e.getMessage(),
                            getText(R.string.error_blood_pressure_measurement));
                }
            }

            // While the static flag is false, readings are dropped without any message; a null
            // result from parsing is also ignored.
            void readPulseOxData(BluetoothGattCharacteristic characteristic){
                if (broadcastPulseOxMeasurement) {
                    try {
                        PatientMeasurement pulseOx = BluetoothUtils.parsePulseOxMeasurement(characteristic, device.getName());
                        if (pulseOx != null)
                            presentPulseOXMeasurement(pulseOx);
                    } catch (MeasurementStatusException e) {
                        showErrorNotification(e.getMessage(),
                                getText(R.string.error_blood_pressure_measurement));
                    }
                }
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                debugLog(String.format("Characteristic read %s", characteristic.getUuid()));
                // Reads and notifications share the parsing handlers; the initial read also sets
                // the clock or enables pulse-ox notifications.
                if (characteristic.getUuid().equals(BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT))) {
                    sendDateTime(gatt, characteristic.getService().getCharacteristic(UUID_DATE_TIME));
                    readBloodPressureData(characteristic);
                } else if (characteristic.getUuid().equals(UUID.fromString(BluetoothUtils.UUID_CHARACTERISTIC_PULSE_OX_MEASUREMENT))){
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BluetoothUtils.UUID_CLIENT_CHARACTERISTIC_CONFIG));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    readPulseOxData(characteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                debugLog(String.format("Characteristic changed %s", characteristic.getUuid()));
                if (characteristic.getUuid().equals(BluetoothUtils.constructFullServiceUuid(BluetoothUtils.UUID_CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT))) {
                    readBloodPressureData(characteristic);
                } else if (characteristic.getUuid().equals(UUID.fromString(BluetoothUtils.UUID_CHARACTERISTIC_PULSE_OX_MEASUREMENT))){
                    readPulseOxData(characteristic);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                debugLog(String.format("Characteristic written %s", characteristic.getUuid()));
                if (UUID_DATE_TIME.equals(characteristic.getUuid())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        debugLog("Date time written successfully");
                    } else {
                        debugLog(String.format("Date time write error %d", status));
                    }
                }
            }
        });
        // Replacing the entry by address means a device that is connected again through pairing
        // keeps one reading connection, and the one it replaces is closed.
        BluetoothGatt previous;
        synchronized (readingGatts) {
            previous = readingGatts.put(device.getAddress(), bluetoothGatt);
        }
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * getRunningTasks(1) gives the top task, and the short name of its top activity is matched by
     * substring. When a pulse-ox or add-data screen is on top, the reading is posted as a
     * ModelEvent; otherwise PulseOxActivity is started in a new task, and the intent carries no
     * reading.
     */
    public void presentPulseOXMeasurement(PatientMeasurement pulseOx) {
        // TODO: should be safely dismissed, not discarded.
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String activityName =  actManager.getRunningTasks(1).get(0).topActivity.getShortClassName();
        if (activityName.contains(PulseOxActivity.class.getSimpleName()) || activityName.contains("AddDataFlowActivity")){
            postEvent(new ModelEvent<>(pulseOx, 3));
        }else{
            Intent startIntent = new Intent(this, PulseOxActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pairing that is still waiting for its bond result loses its receiver here.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (bluetoothGatt != null) {
            // The same object is normally also in readingGatts, where it is closed below.
            bluetoothGatt.disconnect();
            bluetoothGatt = null;
        }
        synchronized (readingGatts) {
            // Each connection is disconnected and then closed under the same lock that
            // connectDevice uses, and the map is emptied so that no closed connection stays in it.
            for (BluetoothGatt gatt : readingGatts.values()) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            }
            readingGatts.clear();
        }
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Binding works only inside the app's own process; clients call the service's public methods
     * directly through getService.
     */
    public class LocalBinder extends Binder {
        public BluetoothDeviceService getService() {
            return BluetoothDeviceService.this;
        }
    }

    /**
     * Explicit intent that callers use to start or bind this service.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, BluetoothDeviceService.class);
    }

    /**
     * This setter blocks the BC for 45s
     */
    @Subscribe
    public void measurementFinished(MeasurementFinishedEvent event){
        // The flag is static, so this silences pulse-ox readings on every connection at once, not
        // only on the one that finished.
        broadcastPulseOxMeasurement = false;
        // Each event replaces the pending reset, so the flag comes back on 45 s after the
        // latest event.
        if (pendingBroadcastReset != null) {
            handler.removeCallbacks(pendingBroadcastReset);
        }
        pendingBroadcastReset = new Runnable() {
            @Override
            public void run() {
                broadcastPulseOxMeasurement = true;
            }
        };
        // For example, events at 0 s and 30 s cancel the first reset, so readings are shown again
        // at 75 s rather than at 45 s.
        handler.postDelayed(pendingBroadcastReset, 45000);
    }
}
