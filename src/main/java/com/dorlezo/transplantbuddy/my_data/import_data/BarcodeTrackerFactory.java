/*
 * Turns the MultiProcessor's per-barcode tracker requests into listener callbacks. create posts
 * the barcode to the listener and returns a plain Tracker that does nothing more.
 */
package com.dorlezo.transplantbuddy.my_data.import_data;

import android.os.Handler;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeListener barcodeListener;
    /**
     * Created without a looper argument, so it binds to the constructing thread's looper; built
     * from the activity, callbacks run on the UI thread instead of the detector's thread.
     */
    private final Handler handler = new Handler();

    public BarcodeTrackerFactory(BarcodeListener barcodeListener) {
        this.barcodeListener = barcodeListener;
    }

    @Override
    public Tracker<Barcode> create(final Barcode barcode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                barcodeListener.onBarcodeDetected(barcode);
            }
        });
        return new Tracker<>();
    }
}
