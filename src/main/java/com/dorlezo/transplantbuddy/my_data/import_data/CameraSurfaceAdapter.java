/*
 * Ties a CameraSource's lifetime to a preview surface: the camera starts drawing into the surface
 * when it is created and stops when it is destroyed.
 */
package com.dorlezo.transplantbuddy.my_data.import_data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

public class CameraSurfaceAdapter implements SurfaceHolder.Callback {

    private final CameraSource cameraSource;
    private final Context context;

    public CameraSurfaceAdapter(CameraSource cameraSource, Context context) {
        this.cameraSource = cameraSource;
        this.context = context;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        try {
            // Camera permission is checked but not requested here. If it was not granted
            // beforehand, surface creation throws a RuntimeException instead of starting the
            // camera.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(holder);
            } else {
                throw new RuntimeException("Camera permission not granted");
            }
        } catch (IOException ie) {
            // The IOException from start is rethrown unchecked because the SurfaceHolder.Callback
            // signature cannot declare it.
            throw new RuntimeException(ie);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        cameraSource.stop();
    }
}
