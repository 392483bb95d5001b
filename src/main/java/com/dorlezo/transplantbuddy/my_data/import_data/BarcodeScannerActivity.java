/*
 * Scans a code with the back camera and forwards its raw text as a URI to ImportDataActivity.
 * Setup runs in a fixed order: the Play services check, then detector creation, then preview
 * wiring. If Play services is missing but recoverable, the check shows a dialog and
 * onActivityResult resumes the same detector and preview steps. BarcodeTrackerFactory reports
 * detections back into onBarcodeDetected on the main thread. CameraSurfaceAdapter starts and stops
 * the camera with the preview surface's lifecycle.
 */
package com.dorlezo.transplantbuddy.my_data.import_data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;

public class BarcodeScannerActivity extends TrackableActivity implements BarcodeListener, View.OnClickListener {

    private static final String TAG = BarcodeScannerActivity.class.getSimpleName();
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1;

    private BarcodeDetector barcodeDetector;
    private Vibrator vibratorService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        findViewById(R.id.btnCancel).setOnClickListener(this);

        // Short-circuit order matters: the detector is built only when Play services is present,
        // and the preview needs that detector, so a failure at either step leaves the camera
        // unstarted.
        if (checkPlayServices() && initBarcodeDetector()) {
            initPreview();
        }
    }

    /**
     * Returns true only on SUCCESS. Otherwise it shows a recovery dialog, whose outcome arrives in
     * onActivityResult, or a toast when the error cannot be recovered, and returns false.
     */
    boolean checkPlayServices() {
        int errorId = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (errorId != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(errorId)) {
                // Cancelling the recovery dialog closes the scanner, because without Play services
                // there is nothing to preview.
                GooglePlayServicesUtil.showErrorDialogFragment(errorId, this, REQUEST_CODE_RECOVER_PLAY_SERVICES, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                Toast.makeText(this, R.string.barcode_scanner_service_not_available, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Play services recovery request is handled here. On RESULT_OK, the detector and
        // preview setup that onCreate skipped runs now; any other result closes the scanner.
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (resultCode == Activity.RESULT_OK) {
                if (initBarcodeDetector()) {
                    initPreview();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * The detector feeds a MultiProcessor, which asks BarcodeTrackerFactory for a tracker per
     * newly seen barcode. That factory call is what reports the detection to this activity. When
     * the detector is not operational, this returns false after finishing the activity.
     */
    boolean initBarcodeDetector() {
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        MultiProcessor<Barcode> barcodeDetectorProcessor = new MultiProcessor.Builder<>(barcodeFactory).build();

        barcodeDetector = new BarcodeDetector.Builder(this)
                .build();
        barcodeDetector.setProcessor(barcodeDetectorProcessor);

        if (!barcodeDetector.isOperational()) {
            Toast.makeText(this, R.string.barcode_not_operational, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        return true;
    }

    // Setup the camera preview
    void initPreview() {
        // CameraSource is built here but not started; CameraSurfaceAdapter starts it once the
        // preview surface exists and stops it when the surface is destroyed.
        CameraSource cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .build();
        SurfaceView preview = (SurfaceView) findViewById(R.id.preview);
        CameraSurfaceAdapter cameraSurfaceListener = new CameraSurfaceAdapter(cameraSource, this);
        preview.getHolder().addCallback(cameraSurfaceListener);
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Runs on the main thread through the factory's Handler, and vibrates for 50 ms as
        // feedback.
        vibratorService.vibrate(50);
        // The barcode's raw text is used unchanged as the import URI, and a fixed source tag
        // travels with it as an extra.
        Uri uri = Uri.parse(barcode.rawValue);
        Intent barcodeIntent = new Intent(this, ImportDataActivity.class);
        barcodeIntent.setData(uri);
        Bundle bundle = new Bundle();
        bundle.putString("source", "pMp-app-QRcode");
        barcodeIntent.putExtras(bundle);
        startActivity(barcodeIntent);
        // Finishing closes the scanner, so going back from the import screen does not return here.
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancel) {
            finish();
        }
    }

    @Override
    public String toString() {
        return "AddQRCode";
    }
}
