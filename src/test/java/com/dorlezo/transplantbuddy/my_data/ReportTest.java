/*
 * Tests the report flow of My Data: the share dialog, picking a period, downloading and previewing
 * the PDF, sending it, cancelling the download, checking custom period dates and handling a
 * refused storage permission. setUp logs in, stores one weight reading and opens My Data, so the
 * share button is on screen and openMyData's wait can end. Robolectric's DownloadManager only
 * records requests, so download fetches the recorded request from the backend itself and marks it
 * successful. Activities started for a result are rebuilt from their intents, and their results
 * are fed back to MainActivity.
 */
package com.dorlezo.transplantbuddy.my_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.my_data.data_report.PeriodSelectionActivity;
import com.dorlezo.transplantbuddy.my_data.data_report.ReportPeriod;
import com.dorlezo.transplantbuddy.my_data.data_report.ReportPeriodType;
import com.dorlezo.transplantbuddy.my_data.data_report.ReportPreviewActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class ReportTest {
    /**
     * Kept so a test can pause and resume MainActivity after a permission answer.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Receives the permission result directly in the storage permission test.
     */
    private MyDataFragment myData;

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
        // One reading is needed, or openMyData would wait forever for a non-empty list.
        MyDataGraphsTest.post("pMp-app-manual", 70f, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        myData = MyDataGraphsTest.openMyData(main);
    }

    private void share() {
        main.findViewById(R.id.btnShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system's DownloadManager does: fetches the request into its destination. */
    private static void download(DownloadManager.Request request) throws Exception {
        // The shadow exposes the URI, headers and destination the app put on the request.
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
        // Copies the request's headers onto the connection, so the backend sees the same request
        // the app built, headers included.
        shadow.getRequestHeaders().forEach(h -> connection.setRequestProperty(h.first, h.second));
        File file = new File(shadow.getDestination().getPath());
        // Creates the destination folder first, because Files.copy does not create missing parent
        // folders.
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Marks the request successful, so a status query on it reports a completed download.
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void reportOfThePickedPeriodIsDownloadedPreviewedAndSent() throws Exception {
        // With the permission already granted, share opens the report dialog directly. The
        // refused-permission test shows that without it an explanation alert comes first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share();
        // Takes the first DialogFragment among the activity's fragments. get() throws if the share
        // tap showed none.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        dialog.requireView().findViewById(R.id.btnPeriod).performClick();
        // The period button starts PeriodSelectionActivity for a result. The same intent builds it
        // here, and its result code and data go back through receiveResult.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        PeriodSelectionActivity period = Robolectric.buildActivity(PeriodSelectionActivity.class, pick).setup().get();
        period.findViewById(R.id.rbLastWeek).performClick();
        period.findViewById(R.id.btnDone).performClick();
        shadowOf(main).receiveResult(pick, shadowOf(period).getResultCode(), shadowOf(period).getResultIntent());
        assertEquals(main.getString(R.string.from_last_week), ((Button) dialog.requireView().findViewById(R.id.btnPeriod)).getText());

        dialog.requireView().findViewById(R.id.btnOK).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // The newest recorded request is the one the OK tap just queued.
        download(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1));
        // Advances the main looper's clock by 21 seconds, so delayed work posted during the
        // download runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportPreviewActivity.class.getName(), preview.getComponent().getClassName());
        String path = preview.getStringExtra(ReportPreviewActivity.ARG_PDF_REPORT_PATH);
        // A PDF file begins with the bytes "%PDF", which shows the downloaded report reached the
        // path handed to the preview.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).startsWith("%PDF"));
        ReportPreviewActivity activity = Robolectric.buildActivity(ReportPreviewActivity.class, preview).setup().get();
        assertNotNull(activity.getSupportActionBar()); // where the share menu shows
        activity.findViewById(R.id.btnSend).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send button starts a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The PDF is attached as a content URI rather than a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void aDownloadCancelledFromItsNotificationClosesTheProgressAndKeepsTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        dialog.requireView().findViewById(R.id.btnOK).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        DownloadManager dm = (DownloadManager) main.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Removing the recorded request is how a cancel from the notification looks to the app.
        dm.remove(shadowOf(dm).getRequestCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void aCustomPeriodNeedsFromBeforeToAndIsReturnedAsPicked() {
        // Built without an intent, so the picker starts with its defaults.
        PeriodSelectionActivity period = Robolectric.buildActivity(PeriodSelectionActivity.class).setup().get();
        period.findViewById(R.id.rbCustomPeriod).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ((DialogFragment) period.getSupportFragmentManager().getFragments().get(0)).requireView();
        DatePicker date = picker.findViewById(R.id.datePicker);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, -10);
        // One day before from, so eleven days ago.
        Calendar before = (Calendar) from.clone();
        before.add(Calendar.DAY_OF_YEAR, -1);
        ((TabLayout) picker.findViewById(R.id.tlTabs)).getTabAt(1).select();
        date.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.btnDone).performClick();
        assertEquals(period.getString(R.string.period_from_after_to_date),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        ((TabLayout) picker.findViewById(R.id.tlTabs)).getTabAt(0).select();
        // Fixes the order: the start is set to ten days ago on tab 0, then the end to today on tab
        // 1.
        date.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        ((TabLayout) picker.findViewById(R.id.tlTabs)).getTabAt(1).select();
        date.updateDate(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.btnDone).performClick();
        // The custom option shows the start as a short locale date, then " - ", then the today
        // string, because the end is the current day.
        String label = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(from.getTime())
                + " - " + period.getString(R.string.today);
        assertEquals(label, ((Button) period.findViewById(R.id.rbCustomPeriod)).getText().toString());
        period.findViewById(R.id.btnDone).performClick();
        ReportPeriod picked = shadowOf(period).getResultIntent().getParcelableExtra(PeriodSelectionActivity.ARG_PERIOD);
        assertEquals(ReportPeriodType.CUSTOM, picked.getType());
    }

    @Test
    public void refusedStoragePermissionLeadsToSettingsAndAGrantOpensTheReport() {
        // Without the permission, share first shows an alert whose positive button asks for
        // storage access.
        share();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes the started prompt, so the settings intent is the next activity checked below.
        shadowOf(main).getNextStartedActivity(); // the system's permission prompt
        // The denial goes straight to the fragment, because Robolectric shows no real system
        // prompt to answer.
        myData.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Cycles pause and resume, as when the system prompt closes, before the denial message is
        // read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.storage_permission_denied), message.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Once the permission is granted, a second share skips the alerts and shows the report
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
    }
}
