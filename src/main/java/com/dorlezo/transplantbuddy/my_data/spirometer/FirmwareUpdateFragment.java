/*
 * Checks the server for firmware matching the connected device's software version and, when a
 * listing is returned, downloads the first entry and streams it to the device with a progress bar.
 * setDevice must run before onCreateView, because it supplies the version read by checkUpdates and
 * installs deviceCallback. With no listing, an error reply or a failed download, the reminder
 * screen is shown instead. Update progress and the final success or error arrive through
 * deviceCallback, and both outcomes end with a dialog that exits the activity.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.getsentry.raven.android.Raven;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Firmware;
import com.dorlezo.transplantbuddy.api.models.FirmwareResponse;
import com.dorlezo.transplantbuddy.volley.FirmwareRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceCallback;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.spirobanksmartsdk.ResultsOxy;
import com.zalsaren.spirobanksmartsdk.ResultsPefFev1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class FirmwareUpdateFragment extends BaseFragment implements DeviceConnectionListener, Response.Listener<FirmwareResponse> {

	/**
	 * Created lazily by showInformationDialog and dismissed and nulled before the reminder screen
	 * or the progress bar is shown.
	 */
	private ProgressDialog informationDialog;
	private ProgressBar progressBar;
	/**
	 * Current device software version, sent with the firmware query.
	 */
	private String version;
	private Device currentDevice;
	private SpirometerActivity spirometerActivity;
	private View progressLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_firmware_update, container, false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbUpdateIndicator);
		progressLayout = rootView.findViewById(R.id.rlFirmwareUpdate);
		progressLayout.setVisibility(View.GONE);
		spirometerActivity = ((SpirometerActivity) getActivity());
		checkUpdates();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detach the device callback
		currentDevice.setDeviceCallback(new EmptyDeviceCallback());
		currentDevice = null;
	}

	@Override
	public void setDevice(Device device) {
		this.currentDevice = device;
		version = this.currentDevice.getSoftwareVersion();
		this.currentDevice.setDeviceCallback(deviceCallback);
	}

	private void checkUpdates() {
		showInformationDialog(getString(R.string.checking_updates));
		// The response goes to onResponse and failures to onError, both on this fragment.
		sendRequest(new FirmwareRequest<>(ApiConstants.FIRMWARE_API, FirmwareResponse.class, this, this, version, "SpirobankSmart"));
	}

	private void showInformationDialog(String message) {
		// Reuses an open dialog, so a second call only changes its message.
		if (informationDialog == null) {
			informationDialog = new ProgressDialog(getActivity());
		}
		informationDialog.setMessage(message);
		informationDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		informationDialog.show();
	}

	DeviceCallback deviceCallback = new DeviceCallback() {

		@Override
		public void testStarted(Device device) {

		}

		@Override
		public void testStopped(Device device) {

		}

		@Override
		public void testRestarted(Device device) {

		}

		@Override
		public void flowUpdated(Device device, float flow, int ellapsedTime, boolean test_started) {

		}

		@Override
		public void resultsUpdated(ResultsPefFev1 results) {

		}

		@Override
		public void resultsUpdated(ResultsFvc results) {

		}

		public void softwareUpdateProgress(float progress, Device.UpdateStatus status, final String errorDescription) {
			// Progress is truncated to an integer for the bar, so 42.7 shows as 42.
			final int currentProgress = (int) progress;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setProgress(currentProgress);
				}
			});

			switch (status) {

				case UpdateError:
					// Joins the SDK's error text and a fixed hint on two lines; the dialog then
					// closes the activity.
					final String message = String.format("%s\n%s", errorDescription, getString(R.string.spirometer_error_additional_information));
					spirometerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							spirometerActivity.displayDialogAndExit(message);
						}
					});
					break;

				case UpdateComplete:
					// Completion hands off to deviceUpdated, which detaches this callback and
					// reports success.
					deviceUpdated();
					break;

				default:
					break;
			}
		}

		@Override
		public void oximetryValuesUpdated(int spo2, int pulseRate, int pi, Device.OximetryWarnings warnings, boolean signalQuality) {
		}

		@Override
		public void resultsUpdated(ResultsOxy results) {
		}

		@Override
		public void OximetryPletismographicValuesUpdated(double spo2, int ellapsedTime, int waveLength) {
		}

		@Override
		public void flowFT_MonitorUpdated(float ftMonitor) {
		}
	};

	public void deviceUpdated()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The callback is cleared before the success dialog so no further update events
				// reach this fragment.
				currentDevice.setDeviceCallback(null);
				spirometerActivity.runOnUiThread(new Runnable() {
					// The message is read from resources when this runnable is created, while the
					// fragment is still attached.
					final String message = getString(R.string.spirometer_update_finished);
					@Override
					public void run() {
						spirometerActivity.displayDialogAndExit(message);
					}
				});

			}
		});
	}

	public void showReminderFragment() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (informationDialog != null) {
					informationDialog.dismiss();
					informationDialog = null;
				}
				// Detaches this fragment's callback before the activity switches to the reminder
				// screen.
				currentDevice.setDeviceCallback(null);
				((SpirometerActivity) getActivity()).showReminder();
			}
		});
	}

	@Override
	public void onResponse(FirmwareResponse firmwareResponse) {
		ArrayList<Firmware> firmwares = firmwareResponse.getResults();
		if (!firmwares.isEmpty()) {
			// Only the first returned firmware entry is downloaded.
			downloadFirmware(firmwares.get(0).getUrl());
		} else {
			showReminderFragment();
		}
	}

	@Override
	protected void onError(String message) {
		// A failed firmware check is not fatal: after a short message the flow moves on to the
		// reminder screen.
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		showReminderFragment();
	}

	private void downloadFirmware(String urlString) {
		showInformationDialog(getString(R.string.checking_updates));
		new FileDownloader().execute(urlString);
	}

	private class FileDownloader extends AsyncTask<String, String, String> {

		/**
		 * Holds the whole firmware image in memory before it is handed to the device.
		 */
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		private byte[] updateData;

		@Override
		protected String doInBackground(String... urls) {
			InputStream inputStream = null;
			try {
				URL urlDownload = new URL(urls[0]);
				byte buf[] = new byte[4096];
				inputStream = FirebasePerfUrlConnection.openStream(urlDownload);
				int len;
				// Reads in 4096-byte chunks until the stream reports no more data.
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}
				// Assigned only after the full read succeeds, so a failure partway through leaves
				// it null.
				updateData = outputStream.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				// Any error is reported through Raven and leaves updateData null, which
				// onPostExecute treats as no update.
				Raven.capture(e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// A missing image sends the user to the reminder screen instead of updating the
			// device.
			if (updateData == null) {
				showReminderFragment();
				return;
			}
			FirmwareUpdateFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateDevice(updateData);
				}
			});
		}
	}

	private void updateDevice(byte[] updateData) {
		informationDialog.dismiss();
		informationDialog = null;
		// Swaps the spinner dialog for the in-layout progress bar that deviceCallback updates
		// during the transfer.
		progressLayout.setVisibility(View.VISIBLE);
		currentDevice.startSoftwareUpdateProcedure(getActivity(), updateData);
	}
}
