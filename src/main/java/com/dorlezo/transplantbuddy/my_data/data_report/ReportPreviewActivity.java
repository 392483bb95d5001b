/*
 * Shows a PDF report file in an in-app viewer and lets the user send it through other apps. The
 * file path comes from the launching Intent's extras or from saved state, and sits in a field that
 * onSaveInstanceState and shareReport both read. Sending is offered two ways: a share-menu action
 * provider and a Send button that opens a chooser. Returning from that chooser closes the screen.
 */
package com.dorlezo.transplantbuddy.my_data.data_report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.tracker.UserAction;

import java.io.File;

public class ReportPreviewActivity extends TrackableActivity implements View.OnClickListener {

    /**
     * The extra key and the saved-state key are the same string.
     */
    public static final String ARG_PDF_REPORT_PATH = "pdf-report-path";
    private static final int REQUEST_SEND_REPORT = 11;
    public static final String STATE_PDF_REPORT_PATH = "pdf-report-path";
    private String reportPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_preview);

        final com.github.barteksc.pdfviewer.PDFView pdfView = (com.github.barteksc.pdfviewer.PDFView) findViewById(R.id.pdfView);

        // Intent extras take precedence, so saved state is read only when the launching Intent
        // carries no extras.
        if (getIntent().getExtras() != null){
            reportPath = getIntent().getExtras().getString(ARG_PDF_REPORT_PATH);
        } else if (savedInstanceState != null){
            reportPath = savedInstanceState.getString(STATE_PDF_REPORT_PATH);
        }

        // With no path nothing is loaded, but both buttons are still wired.
        if (reportPath != null){
            pdfView.fromFile(new File(reportPath))
                .defaultPage(0)
                .enableSwipe(true)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        // After the first render, the current page is scaled to the view's width.
                        pdfView.fitToWidth(pdfView.getCurrentPage());
                    }
                })
                .load();
        }

        findViewById(R.id.btnClose).setOnClickListener(this);
        findViewById(com.dorlezo.transplantbuddy.R.id.btnSend).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (reportPath != null){
            outState.putString(STATE_PDF_REPORT_PATH, reportPath);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.share_menu, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);

        // Fetch and store ShareActionProvider
        ShareActionProvider myShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // The share intent is built once, when the menu is created, from the path known at that
        // moment.
        myShareActionProvider.setShareIntent(shareReport());

        return true;
    }

    private Intent shareReport() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");

        if (reportPath != null) {
            File externalFile = new File(reportPath);
            // The file is shared as a content URI. getUriForFile throws IllegalArgumentException
            // when no provider with this authority is declared or the file lies outside its
            // configured paths.
            Uri fileUri = FileProvider.getUriForFile(ReportPreviewActivity.this,
                    "com.dorlezo.transplantbuddy.fileprovider",
                    externalFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }
        // Message text and subject are attached even when no file is attached.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.report_message_body));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.report_message_subject));

        return shareIntent;
    }

    @Override
    public String toString() {
        // Returns a fixed label instead of the default class-and-hash text.
        return "PreviewDataReport";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnClose:
                // Close is recorded as a user action before finishing, while Send records nothing
                // here.
                getTransplantApplication().getUserTracker().recordAction(UserAction.CLOSE);
                finish();
                break;
            case com.dorlezo.transplantbuddy.R.id.btnSend:
                startActivityForResult(Intent.createChooser(shareReport(), getString(R.string.send_report_via)), REQUEST_SEND_REPORT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any return from the chooser, including a cancel, closes
        // the activity.
        if (requestCode == REQUEST_SEND_REPORT){
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
