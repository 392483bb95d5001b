/*
 * Lists nearby Bluetooth measurement devices from two discovery sources and pairs with the one the
 * user taps. On create the fragment binds BluetoothDeviceService. Once the service connects,
 * discoverDevices checks the adapter, its enabled state and the fine-location permission. Each
 * missing piece goes through a system request whose result calls discoverDevices again, and
 * discovery starts in both the SDK DeviceManager and the service only after every check passes.
 * Classic devices arrive as bus events and SDK devices arrive through DeviceManagerCallback, and
 * both feed one DeviceAdapter. A tap starts pairing or connecting under a shared progress dialog,
 * which the pair event or SDK callback closes before showing the outcome.
 */
package com.dorlezo.transplantbuddy.bluetooth.device_list;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothDeviceService;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.home.HomeFragment;
import com.dorlezo.transplantbuddy.tracker.TrackableEvent;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.SingleDialog;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.DeviceManagerCallback;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * Click items are typed as Object because rows hold either a BluetoothDevice from the bus or a
 * DeviceInfo from the SDK.
 */
public class DeviceListFragment extends TrackableFragment implements OnItemClickListener<Object> {

    /**
     * Used both by the fragment's own requestPermissions and by the SDK's
     * requestFineLocationPermission, so either grant lands in the same branch of
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 1;
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 2;

    private TextView tvSearchingForDevices;

    private BluetoothDeviceService bluetoothDeviceService;
    private DeviceAdapter deviceAdapter;
    /**
     * Non-null only while a pairing or connection attempt is showing its dialog; the dismiss
     * listeners and dismissPairProgress reset it to null.
     */
    private ProgressDialog pairProgressDialog;
    private ServiceConnection serviceConnection;
    private DeviceLocationManager deviceLocationManager;
    private DeviceManager zalsarenDeviceManager;
    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceLocationManager = new DeviceLocationManager(getActivity());

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                BluetoothDeviceService.LocalBinder binder = (BluetoothDeviceService.LocalBinder) service;
                bluetoothDeviceService = binder.getService();
                // Discovery waits for the bound service, since discoverDevices reads the Bluetooth
                // adapter from it.
                discoverDevices();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared so that onDestroy skips stopDiscovery once the service is gone.
                bluetoothDeviceService = null;
            }
        };
        Intent serviceIntent = BluetoothDeviceService.createIntent(getContext());
        // BIND_AUTO_CREATE starts the service if it is not running; this binding is released in
        // onDestroy.
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);

        tvSearchingForDevices = view.findViewById(R.id.tvSearchingForDevices);
        // The null checks here and in hideProgress let the fragment work with a layout that lacks
        // this view.
        if (tvSearchingForDevices != null){
            tvSearchingForDevices.setText(R.string.searching_for_devices);
            tvSearchingForDevices.setVisibility(View.VISIBLE);
        }
        deviceAdapter = new DeviceAdapter(this);
        recyclerView.setAdapter(deviceAdapter);

        zalsarenDeviceManager = DeviceManager.getInstance(getActivity());
        // The callback is set on the shared DeviceManager instance, so onDestroyView has to clear
        // it again.
        zalsarenDeviceManager.setDeviceManagerCallback(zalsarenDeviceManagerCallback);

        // Subscribes onDeviceDiscovered and onDevicePaired to bus events until onDestroyView
        // unregisters them.
        BusProvider.getInstance().register(this);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.selectMoreMenu();
        }
    }

    /**
     * Runs a chain of checks in which each failure either shows an error or starts an asynchronous
     * request whose handler calls this method again. It needs bluetoothDeviceService to be
     * non-null, which holds when it is called from onServiceConnected.
     */
    void discoverDevices() {
        BluetoothAdapter bluetoothAdapter = bluetoothDeviceService.getBluetoothAdapter();
        // With no adapter there is nothing to retry, so the spinner is replaced by the
        // Bluetooth-disabled error.
        if (bluetoothAdapter == null) {
            hideProgress();
            TextView errorView = (TextView) findViewById(R.id.tvError);
            errorView.setText(R.string.error_bluetooth_disabled);
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer returns in onActivityResult, which repeats these checks on
            // RESULT_OK.
            startActivityForResult(enableIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
        } else if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            // The outcome arrives in onRequestPermissionsResult, which calls discoverDevices again
            // when the permission is granted.
            requestPermissions();
        } else {
            // Both scans run at the same time: the SDK reports through
            // zalsarenDeviceManagerCallback and the service through DeviceDiscoveredEvent on the
            // bus.
            zalsarenDeviceManager.startDiscovery(getActivity());
            bluetoothDeviceService.discoverDevices();
        }
    }

    /**
     * Created at field initialisation, so it is bound to the looper of the thread that constructs
     * the fragment; SDK discoveries are posted through it before the adapter is touched.
     */
    Handler handleUpdateListScan = new Handler();


    /**
     * Receives SDK discovery and connection results. The callback is set in onViewCreated and
     * detached in onDestroyView.
     */
    DeviceManagerCallback zalsarenDeviceManagerCallback = new DeviceManagerCallback() {
        @Override
        public void deviceDiscovered(final DeviceInfo deviceInfo) {
            handleUpdateListScan.post(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.addDevice(deviceInfo);
                    // isAdded guards hideProgress, which looks up views. The spinner hides when
                    // the count first reaches 1, for example on the first discovered device.
                    if (isAdded() && deviceAdapter.getItemCount()== 1) {
                        hideProgress();
                    }
                }
            });
        }

        @Override
        public void deviceConnected(Device device) {
            // A successful SDK pairing runs save, close dialog, disconnect: the saved-device list
            // is refreshed, the progress dialog is dismissed, and the link is dropped before the
            // success message is shown.
            BluetoothUtils.updateSavedDevices(getTransplantApplication().getSharedPreferences());
            dismissPairProgress();

            zalsarenDeviceManager.disconnect();
            // The dialog is built through runOnUiThread so it runs on the main thread whichever
            // thread delivers this callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDevicePairedMessage(getString(R.string.device_paired_success));
                }
            });
        }

        @Override
        public void deviceDisconnected(Device device) {
            Timber.w("Device (%s) disconnected.", device.getDeviceInfo().getName());
        }

        @Override
        public void deviceConnectionFailed(DeviceInfo deviceInfo) {
            Timber.e("Device connection failed.");
            getTransplantApplication().getUserTracker().recordEvent(TrackableEvent.DEVICE_CONNECTION_FAILED);
            // requireContext throws IllegalStateException if the fragment is detached when the
            // failure is reported.
            SingleDialog.showErrorDialog(requireContext(), getString(R.string.device_connection_failed, deviceInfo.toString()));
        }

        @Override
        public void bluetoothLowEnergieIsNotSupported() {
            Timber.w("Bluetooth Low Energy is not supported on this device.");
            SingleDialog.showErrorDialog(requireContext(), R.string.bluetooth_low_energy);
        }

        @Override
        public void bluetoothIsPoweredOFF() {
            Timber.w("Bluetooth is off.");
            SingleDialog.showErrorDialog(requireContext(), R.string.bluetooth_off);
        }

        @Override
        public void accessFineLocationPermissionRequired() {
            Timber.w("ACCESS_FINE_LOCATION permission is required.");
            // Uses the fragment's own request code, so a grant re-enters discoverDevices through
            // onRequestPermissionsResult.
            zalsarenDeviceManager.requestFineLocationPermission(requireContext(), REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
        }

        @Override
        public void locationEnabledRequired() {
            Timber.w("Location must be enabled to discover certain devices.");
            // The result is handled under
            // DeviceLocationManager.REQUEST_CODE_CHECK_LOCATION_SETTINGS in onActivityResult.
            deviceLocationManager.showLocationSettingsDialog(getActivity(), DeviceListFragment.this, R.string.bluetooth_location_settings);
        }
    };



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the enable-Bluetooth prompt, accepting restarts the check chain and declining leaves
        // an error where the spinner was.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                discoverDevices();
            } else {
                hideProgress();
                TextView errorView = (TextView) findViewById(R.id.tvError);
                errorView.setText(R.string.error_bluetooth_disabled);
            }
        } else if (requestCode == DeviceLocationManager.REQUEST_CODE_CHECK_LOCATION_SETTINGS) {
            // The resultCode from the settings screen is ignored; the location state is read again
            // directly.
            if (deviceLocationManager.isLocationEnabled()) {
                discoverDevices();
            } else {
                hideProgress();
                TextView errorView = (TextView) findViewById(R.id.tvError);
                errorView.setText(R.string.error_location_disabled);
            }
        }
    }

    /**
     * Asks only for ACCESS_FINE_LOCATION. A denial leads to a dialog whose OK button calls this
     * method again.
     */
    void requestPermissions() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermissions(permissions, REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION) {
            // An empty grantResults array, as from an interrupted request, is treated the same as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                discoverDevices();
            } else {
                // The dialog cannot be cancelled, so the user must either request the permission
                // again or go back to the home screen.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.coarse_location_required)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).showFragment(HomeFragment.newInstance());
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service scan before unbinding, while the service reference is still usable.
        if (bluetoothDeviceService != null) {
            bluetoothDeviceService.stopDiscovery();
        }
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
            // Nulled after unbinding so the same connection is never unbound twice.
            serviceConnection = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the register call in onViewCreated, so bus events stop once the views they
        // update are gone.
        BusProvider.getInstance().unregister(this);
        // Detaches the SDK callback set in onViewCreated so late device events don't reach this
        // fragment once its view is gone.
        zalsarenDeviceManager.setDeviceManagerCallback(null);
        // Closes any pairing dialog still open so it does not outlive the view.
        dismissPairProgress();
    }

    private void hideProgress() {
        View progressView = findViewById(R.id.progressBar);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (tvSearchingForDevices != null)
            tvSearchingForDevices.setVisibility(View.GONE);
    }

    @Subscribe
    public void onDeviceDiscovered(DeviceDiscoveredEvent event) {
        BluetoothDevice device = event.getDevice();
        String deviceName = device.getName();
        // Only bus devices whose name contains one of two fixed substrings are listed; devices
        // without a name are skipped.
        if (deviceName != null && (deviceName.contains("Nonin") || deviceName.contains("A&D"))) {
            deviceAdapter.addDevice(device);
        }
        // This runs even when nothing was added, so the spinner hides whenever the list holds
        // exactly one item.
        if (deviceAdapter.getItemCount() == 1) {
            hideProgress();
        }
    }

    @Subscribe
    public void onDevicePaired(DevicePairEvent event) {
        if (pairProgressDialog != null) {
            dismissPairProgress();
        }
        // On failure, the event's error message becomes the dialog title.
        if (event.success) {
            BluetoothUtils.updateSavedDevices(getTransplantApplication().getSharedPreferences());
            showDevicePairedMessage(getString(R.string.device_paired_success));
        } else {
            showDevicePairedMessage(event.getErrorMessage());
        }
    }

    private void showDevicePairedMessage(String message) {
        // Shows the message as the dialog title with an OK button that only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Does nothing when no dialog is open, so callers may call it without checking first.
     */
    void dismissPairProgress() {
        if (pairProgressDialog != null) {
            pairProgressDialog.dismiss();
            pairProgressDialog = null;
        }
    }

    @Override
    public void onItemClicked(Object device, View view) {
        if (device instanceof BluetoothDevice) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) device;
            switch (bluetoothDevice.getBondState()) {
                // BOND_NONE and BOND_BONDED both go to the service's pairDevice. The progress
                // dialog appears only when that call returns true, and onDevicePaired closes it.
                case BluetoothDevice.BOND_NONE:
                case BluetoothDevice.BOND_BONDED:
                    if (bluetoothDeviceService.pairDevice(bluetoothDevice)) {
                        pairProgressDialog = new ProgressDialog(getContext());
                        pairProgressDialog.setTitle(R.string.bluetooth_pairing);
                        pairProgressDialog.setMessage(bluetoothDevice.getName());
                        pairProgressDialog.setIndeterminate(true);
                        pairProgressDialog.setCancelable(true);
                        // Clearing the field on any dismiss, including a user cancel, keeps
                        // dismissPairProgress from acting on a dialog that is already closed.
                        pairProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                pairProgressDialog = null;
                            }
                        });
                        pairProgressDialog.show();
                    }
                    break;
                // A bond already in progress only shows a toast; no second pairing is started.
                case BluetoothDevice.BOND_BONDING:
                    Toast.makeText(getContext(), R.string.bluetooth_pairing_already, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (device instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) device;
            // The SDK's last connected device is compared with equals, and a match skips
            // reconnecting.
            DeviceInfo currentDevice = zalsarenDeviceManager.getLastConnectedDeviceInfo(getContext());
            if (currentDevice != null && currentDevice.equals(deviceInfo)) {
                Toast.makeText(getContext(), R.string.device_already_paired, Toast.LENGTH_LONG).show();
            } else {
                // The connection starts before the dialog opens. The outcome comes back through
                // deviceConnected or deviceConnectionFailed on the SDK callback.
                zalsarenDeviceManager.connect(getContext(), deviceInfo);
                pairProgressDialog = new ProgressDialog(getContext());
                pairProgressDialog.setTitle(R.string.bluetooth_pairing);
                pairProgressDialog.setMessage(deviceInfo.getName());
                pairProgressDialog.setIndeterminate(true);
                pairProgressDialog.setCancelable(true);
                pairProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pairProgressDialog = null;
                    }
                });
                pairProgressDialog.show();
            }
        }
    }

    @Override
    public String toString() {
        return "Devices";
    }

}
