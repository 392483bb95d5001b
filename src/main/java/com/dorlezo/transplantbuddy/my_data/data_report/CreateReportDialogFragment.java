/*
 * Dialog that asks for a report period and downloads the PDF report for it through the system
 * DownloadManager. The period comes from PeriodSelectionActivity and is kept across recreation in
 * the saved-state bundle. OK enqueues the download with the profile token as a header and stores
 * its id in pdfReferenceId. It also shows a progress dialog and starts two status checks: a
 * completion broadcast and a delayed runnable. Both feed checkDownloadStatus, which either opens
 * the report in the "MyData" fragment, shows an error, or keeps waiting. isDownloadingReport lets
 * onResume show the progress dialog again after a pause.
 */
package com.dorlezo.transplantbuddy.my_data.data_report;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableDialogFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.tracker.UserTracker;
import com.dorlezo.transplantbuddy.utils.SingleDialog;
import com.dorlezo.transplantbuddy.utils.UtilsKtKt;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class CreateReportDialogFragment extends TrackableDialogFragment implements View.OnClickListener {

    /**
     * Delay in milliseconds, 20000 = 20 s, before the queued download's status is checked.
     */
    public static final int DOWNLOADING_REPORT_TIMEOUT = 20000;

    /**
     * Request code that onActivityResult uses to pick out the period picker's result.
     */
    private static int REQUEST_REPORT_PERIOD = 102;

    private ReportPeriod reportPeriod;

    private Button btnPeriod;

    /**
     * True from enqueue until a status check ends the wait; read in onResume to bring back the
     * progress dialog.
     */
    private boolean isDownloadingReport = false;
    private ProgressDialog dialogDownload;
    private Handler downloadActionHandler;
    private Runnable checkStatusRunnable;
    /**
     * DownloadManager id of the current report; set to -1 once a pending download is removed.
     */
    private long pdfReferenceId;
    /**
     * Registered only while the fragment is resumed. Any download-complete broadcast closes the
     * progress dialog, but only one whose id matches pdfReferenceId is queried.
     */
    private BroadcastReceiver downloadManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs before the id check, so a broadcast for another app download also closes the
            // dialog.
            dismissDialogDownload();
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (referenceId == pdfReferenceId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(referenceId);
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = dm.query(query);
                checkDownloadStatus(c);
                c.close();
            }
        }
    };

    public CreateReportDialogFragment() {

    }

    public static CreateReportDialogFragment newInstance() {
        return new CreateReportDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_report_dialog, container, false);
        rootView.findViewById(com.dorlezo.transplantbuddy.R.id.btnCancel).setOnClickListener(this);
        rootView.findViewById(com.dorlezo.transplantbuddy.R.id.btnOK).setOnClickListener(this);
        btnPeriod = (Button) rootView.findViewById(R.id.btnPeriod);
        btnPeriod.setOnClickListener(this);
        // The instance is retained across configuration changes, so the download fields survive
        // rotation; reportPeriod is also written to the bundle.
        setRetainInstance(true);
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored period comes back without a context and is given the current one before use.
        if (savedInstanceState != null) {
            reportPeriod = savedInstanceState.getParcelable("report_period");
            reportPeriod.setContext(getContext());
        } else {
            reportPeriod = new ReportPeriod(getContext());
        }
        updatePeriodButtonTitle();
    }

    /**
     * The progress dialog was dismissed in onPause, so a download still in progress needs a fresh
     * one here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isDownloadingReport) {
            showDialogDownload();
        }
        registerDownloadReceiver();
    }

    /**
     * The system download keeps running while paused; only the dialog and the receiver are
     * released.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissDialogDownload();
        unregisterDownloadReceiver();
    }

    @Override
    public void dismiss() {
        cancelDownloadActionHandler();
        super.dismiss();
    }

    /**
     * For a retained dialog, clearing the dismiss message keeps the dialog from being dismissed
     * when its view is torn down on a configuration change.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // This only applies to a dialog that is retained.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("report_period", reportPeriod);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * OK and Cancel record tracker actions; the period button only opens the picker.
     */
    @Override
    public void onClick(View view) {
        final UserTracker userTracker = ((BaseActivity) getActivity()).getTransplantApplication().getUserTracker();
        switch (view.getId()) {
            case com.dorlezo.transplantbuddy.R.id.btnOK:
                userTracker.recordAction(UserAction.CREATE_REPORT);
                sendReportRequest();
                break;

            case com.dorlezo.transplantbuddy.R.id.btnCancel:
                userTracker.recordAction(UserAction.CANCEL);
                dismiss();
                break;

            case R.id.btnPeriod:
                showPeriodPicker();
                break;
        }
    }

    private void showPeriodPicker() {
        Intent intent = new Intent(getActivity(), PeriodSelectionActivity.class);
        intent.putExtra(PeriodSelectionActivity.ARG_PERIOD, reportPeriod);
        startActivityForResult(intent, REQUEST_REPORT_PERIOD);
    }

    private void updatePeriodButtonTitle() {
        btnPeriod.setText(reportPeriod.getDescription());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel or a missing period keeps the current period; other request codes go to the
        // superclass.
        if (requestCode == REQUEST_REPORT_PERIOD) {
            if (resultCode == Activity.RESULT_OK) {
                ReportPeriod period = data.getParcelableExtra(PeriodSelectionActivity.ARG_PERIOD);
                if (period != null) {
                    reportPeriod = period;
                    reportPeriod.setContext(getContext());
                    updatePeriodButtonTitle();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With no network, only an error dialog is shown and nothing is queued.
     */
    private void sendReportRequest() {
        if (UtilsKtKt.isNetworkAvailable(getContext())) {
            // Produces a URL of the form PDF_REPORT_API?from_date=<from>&to_date=<to>, using the
            // period's own date-string format.
            Uri uri = Uri.parse(String.format("%s?from_date=%s&to_date=%s", ApiConstants.PDF_REPORT_API, reportPeriod.getFromDateString(), reportPeriod.getToDateString()));
            String token = ((BaseActivity) getActivity()).getTransplantApplication().getAccountManager().getProfileToken();
            String fileName = String.format(getString(R.string.report_file_name), reportPeriod.getDatesString());
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setVisibleInDownloadsUi(true);
            // Saved under the app's external files Downloads directory, with a name formatted from
            // the period's dates.
            request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, fileName);
            // The server expects the header value in the form "Token <profile token>".
            request.addRequestHeader("Authorization", String.format("Token %s", token));
            // This id is what both the receiver and the runnable use to find the download.
            pdfReferenceId = dm.enqueue(request);
            // Runs once after the timeout and reads the same status that the completion broadcast
            // would.
            checkStatusRunnable = new Runnable() {
                @Override
                public void run() {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(pdfReferenceId);
                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = dm.query(query);
                    checkDownloadStatus(c);
                    c.close();
                }
            };
            // Clears any earlier pending check, so only one delayed check belongs to the current
            // download.
            cancelDownloadActionHandler();
            downloadActionHandler = new Handler();
            downloadActionHandler.postDelayed(checkStatusRunnable, DOWNLOADING_REPORT_TIMEOUT);

            // Registering here covers a download started while the fragment is already resumed.
            registerDownloadReceiver();
            isDownloadingReport = true;
            showDialogDownload();
        } else {
            SingleDialog.showErrorDialog(getContext(), R.string.no_internet);
        }
    }

    /**
     * Creates a new ProgressDialog on each call; the reference is dropped again in
     * dismissDialogDownload.
     */
    private void showDialogDownload() {
        dialogDownload = new ProgressDialog(getActivity());
        dialogDownload.setTitle(R.string.generating_report);
        dialogDownload.show();
    }

    /**
     * Safe to call repeatedly; the null check makes extra calls do nothing.
     */
    private void dismissDialogDownload() {
        if (dialogDownload != null) {
            dialogDownload.dismiss();
            dialogDownload = null;
        }
    }

    /**
     * Handles all outcomes of one download. An empty cursor means the download no longer exists,
     * and the wait ends quietly.
     */
    private void checkDownloadStatus(Cursor c) {
        // Empty cursor: the download is gone, so the wait ends with no message.
        if (!c.moveToFirst()) {
            isDownloadingReport = false;
            cancelDownloadActionHandler();
            dismissDialogDownload();
            return;
        }
        // The flag is cleared first, and only the RUNNING case sets it back to true.
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        // Other statuses, such as a paused download, end the wait flag and schedule nothing.
        isDownloadingReport = false;
        switch (status) {
            // Still downloading: a new handler replaces the old one, and the flag stays true so
            // onResume shows progress again.
            case DownloadManager.STATUS_RUNNING:
                cancelDownloadActionHandler();
                downloadActionHandler = new Handler();
                isDownloadingReport = true;
                downloadActionHandler.postDelayed(checkStatusRunnable, DOWNLOADING_REPORT_TIMEOUT);
                break;
            // Still queued when checked counts as a timeout: the download is removed, its id is
            // cleared and the timeout error is shown.
            case DownloadManager.STATUS_PENDING:
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.remove(pdfReferenceId);
                pdfReferenceId = -1;
                cancelDownloadActionHandler();
                dismissDialogDownload();
                SingleDialog.showErrorDialog(getContext(), getString(R.string.report_download_timeout));
                break;
            // Opens the file by its local path, taken from COLUMN_LOCAL_URI, in the fragment
            // tagged "MyData", then closes this dialog.
            case DownloadManager.STATUS_SUCCESSFUL:
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri generatedReportUri = Uri.parse(uriString);
                String reportPath = generatedReportUri.getPath();
                // The report is shown by the fragment registered under the tag "MyData" in the
                // activity's support fragment manager.
                MyDataFragment myDataFragment = (MyDataFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MyData");
                myDataFragment.showGeneratedReport(reportPath);
                dismissDialogDownload();
                dismiss();
                break;
            // A failure reason equal to 1002 shows the no-data message; any other reason shows the
            // generic failure message.
            case DownloadManager.STATUS_FAILED:
                cancelDownloadActionHandler();
                dismissDialogDownload();
                if(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)) == 1002){
                    SingleDialog.showErrorDialog(getContext(), R.string.report_no_data);
                }else{
                    SingleDialog.showErrorDialog(getContext(), R.string.report_download_fail);
                }
                break;
        }
    }

    /**
     * Removes the pending runnable and drops both the handler and the runnable.
     */
    private void cancelDownloadActionHandler() {
        if (downloadActionHandler != null) {
            if (checkStatusRunnable != null) {
                downloadActionHandler.removeCallbacks(checkStatusRunnable);
                checkStatusRunnable = null;
            }
            downloadActionHandler = null;
        }
    }

    /**
     * Called from both onResume and sendReportRequest.
     */
    private void registerDownloadReceiver() {
        if (downloadManagerReceiver != null) {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            getActivity().registerReceiver(downloadManagerReceiver, filter);
        }
    }

    /**
     * Pairs with the registration in onResume.
     */
    private void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadManagerReceiver);
    }

    @Override
    public String toString() {
        return "CreateDataReport";
    }
}
