/*
 * Runs a spirometer session over Bluetooth and swaps its fragments as the session moves on.
 * onCreate registers a callback with the DeviceManager singleton, shows the connection screen and
 * connects to the last connected device. When a device connects, the callback stores it and shows
 * the firmware update screen on the UI thread. The other fragments then call showReminder and
 * showBlowingFragment, which pass a test type and a source type taken from the device name.
 * Connection errors disconnect and show a dialog that finishes the activity when dismissed.
 * isUpdating blocks the back button during connection and update, and testFinished stops a
 * disconnect after the test from showing an error.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.DeviceManagerCallback;

import timber.log.Timber;

public class SpirometerActivity extends BaseActivity
{
	public static final String ARG_RESULTS = "results";
	public static final String TEST_TYPE = "test-type";
	public static final String SOURCE_TYPE = "source-type";

	private DeviceManager deviceManager;
	private Device currentDevice;

	/**
	 * Set by testFinished() and cleared by showBlowingFragment, so a repeated test brings back the
	 * disconnect dialog.
	 */
	private boolean testFinished = false;

	/**
	 * True from onCreate until the reminder or blowing screen is shown; while true, the back
	 * button shows a dialog instead of leaving.
	 */
	private boolean isUpdating = false;
	/**
	 * Set once an exit dialog is shown and never cleared, so a later disconnect does not stack a
	 * second dialog.
	 */
	private boolean dialogPresented = false;

	/**
	 * Request code passed with the fine location permission request.
	 */
	private final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	private DeviceLocationManager deviceLocationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spirometer);

		deviceLocationManager = new DeviceLocationManager(this);
		deviceManager = DeviceManager.getInstance(this);
		// The callback is registered before connecting so every connection event reaches this
		// activity; onDestroy removes it again.
		deviceManager.setDeviceManagerCallback(deviceManagerCallback);

		showFragment(new ConnectionFragment());
		isUpdating = true;
		startConnecting();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		deviceManager.disconnect();
		// Clearing the callback keeps events from the shared manager from reaching the destroyed
		// activity.
		deviceManager.setDeviceManagerCallback(null);
		deviceManager = null;
	}

	@Override
	public void onBackPressed()
	{
		getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
		if(isUpdating==true){
			displayUpdateExitDialog();
		}
		else {
			// Perform the default operation
			super.onBackPressed();
		}
	}

	public void startConnecting()
	{
		// Reconnects to the device used last, as stored by the DeviceManager for this context.
		DeviceInfo deviceInfo = deviceManager.getLastConnectedDeviceInfo(this);
		deviceManager.connect(this, deviceInfo);
	}

	private String getTestType()
	{
		String testType = null;
		// Requires currentDevice, which deviceConnected sets. For example, the name "Smartone"
		// gives PefFev1, while "Spirobank Smart" or any unknown name gives Fvc.
		String deviceName = currentDevice.getDeviceInfo().getName();

		switch (deviceName)
		{
			case SMART_ONE_MODEL_NAME:
				testType = Device.TestType.PefFev1.name();
				break;

			case SPIROBANK_SMART_MODEL_NAME:
			default:
				testType = Device.TestType.Fvc.name();
				break;
		}
		return testType;
	}

	/**
	 * Gets the test source type value for the measurement.
	 */
	private String getSourceType()
	{
		String sourceType = null;
		String deviceName = currentDevice.getDeviceInfo().getName();

		switch (deviceName)
		{
			case SMART_ONE_MODEL_NAME:
				sourceType = "mir-smart-one";
				break;

			case SPIROBANK_SMART_MODEL_NAME:
				sourceType = "mir-spirobank-smart";
				break;

			// Unlike getTestType, an unknown name gets its own source value rather than falling
			// back to a device model.
			default:
				sourceType = "pMp-app-manual";
				break;
		}

		return sourceType;
	}

	private void showFirmwareUpdate()
	{
		FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
		fragment.setDevice(currentDevice);
		showFragment(fragment);
		// The up arrow is hidden during the update and shown again by showReminder.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	public void showReminder()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ReminderFragment fragment = new ReminderFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TEST_TYPE, getTestType());
		fragment.setArguments(bundle);
		showFragment(fragment);
		isUpdating = false;
	}

	public void showBlowingFragment()
	{
		isUpdating = false;
		testFinished = false;
		BlowingFragment fragment = new BlowingFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TEST_TYPE, getTestType());
		bundle.putString(SOURCE_TYPE, getSourceType());
		fragment.setArguments(bundle);
		fragment.setDevice(currentDevice);

		showFragment(fragment);
	}

	private void connectionError(final String message)
	{
		deviceManager.disconnect();
		// Device callbacks may arrive off the UI thread, so the dialog is posted to it; the device
		// is disconnected first, on the calling thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				displayDialogAndExit(message);
			}
		});
	}

	/**
	 * A final String with a literal initializer is a compile-time constant, which lets these
	 * fields be used as switch case labels.
	 */
	final String SMART_ONE_MODEL_NAME = "Smartone";

	final String SPIROBANK_SMART_MODEL_NAME = "Spirobank Smart";

	DeviceManagerCallback deviceManagerCallback = new DeviceManagerCallback()
	{
		@Override
		public void deviceDiscovered(DeviceInfo deviceInfo)
		{
		}

		@Override
		public void deviceConnected(Device device)
		{
			currentDevice = device;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showFirmwareUpdate();
				}
			});
		}

		@Override
		public void deviceDisconnected(final Device device)
		{
			// Display a dialog & exit the activity.
			// However, if the test is complete . . . DO NOT tell the patient device has disconnected!
			if (dialogPresented == false && testFinished == false)
			{
				// The message is built on the callback thread before posting, using the
				// disconnected device's description.
				final String message = getString(R.string.disconnected_device, device.getDeviceInfo().toString());
				runOnUiThread(new Runnable()
				{
					@Override
					public void run ()
					{
						displayDialogAndExit(message);
					}
				});
			}
		}

		@Override
		public void deviceConnectionFailed(DeviceInfo deviceInfo)
		{
			getTransplantApplication().getUserTracker().screenVisited("SpirometerDisconnect");
			connectionError(getString(R.string.spirometer_connection_failed, deviceInfo.toString()));
		}

		@Override
		public void bluetoothLowEnergieIsNotSupported()
		{
			connectionError(getString(R.string.bluetooth_low_energy));
		}

		@Override
		public void bluetoothIsPoweredOFF()
		{
			connectionError(getString(R.string.bluetooth_off));
		}

		@Override
		public void accessFineLocationPermissionRequired()
		{
			Timber.w("ACCESS_FINE_LOCATION permission is required.");
			// The permission is requested, but the session still ends through the error dialog, so
			// the user must start again after granting it.
			deviceManager.requestFineLocationPermission(SpirometerActivity.this, PERMISSION_REQUEST_COARSE_LOCATION);
			connectionError(getString(R.string.fine_location_required_bluetooth));
		}

		@Override
		public void locationEnabledRequired()
		{
			Timber.w("Location must be enabled to discover zalsaren devices.");
			// Unlike the other failures, this only shows the settings dialog; it neither
			// disconnects nor leaves the activity.
			deviceLocationManager.showLocationSettingsDialog(SpirometerActivity.this, R.string.bluetooth_location_settings);
		}
	};

	public void testFinished()
	{
		testFinished = true;
	}

	public Boolean isTestFinished()
	{
		return testFinished;
	}

	public void disconnectDevice()
	{
		deviceManager.disconnect();
	}

	///////////////////////////////////////////////////////////////////////////////
	//  Display a dialog if the user tries to cancel the Firmware update
	///////////////////////////////////////////////////////////////////////////////
	public void displayUpdateExitDialog()
	{
		// OK only closes this dialog and the activity stays open.

		AlertDialog.Builder builder = new AlertDialog.Builder(SpirometerActivity.this);
		builder.setMessage(R.string.spirometer_update_exit_alert_message)
				.setNeutralButton(R.string.ok, null)
				.show();
	}

	///////////////////////////////////////////////////////////////////////////////
	//  Display a dialog explaining why the device is exiting and when 'OK'
	//  is selected, then quit this activity. To be used on un-recoverable
	//  errors, such as connection failure.
	///////////////////////////////////////////////////////////////////////////////
	public void displayDialogAndExit(String _message)
	{
		// Set before the dialog is shown so that a disconnect event that follows does not open a
		// second dialog.
		dialogPresented = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(SpirometerActivity.this);
		builder.setMessage(_message)
				.setNeutralButton(R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Runs on any dismissal, whether through OK, which has no listener of its
						// own, or through the back button, so every path out of this dialog ends
						// the activity.
						SpirometerActivity.this.finish();
					}
				})
				.show();
	}
}
