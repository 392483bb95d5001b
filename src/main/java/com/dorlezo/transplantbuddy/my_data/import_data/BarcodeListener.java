/*
 * Callback through which a detected barcode is handed to its receiver.
 */
package com.dorlezo.transplantbuddy.my_data.import_data;

import com.google.android.gms.vision.barcode.Barcode;

public interface BarcodeListener {
    void onBarcodeDetected(Barcode barcode);
}
