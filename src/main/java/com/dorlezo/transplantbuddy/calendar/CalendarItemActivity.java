/*
 * Shared base for calendar item screens. It sets up an up-enabled action bar and the edit menu,
 * and takes a photo through the camera app after checking for camera permission or asking for it.
 * It also hides the soft keyboard when the user touches outside text fields, and asks before
 * discarding unsaved edits. takePhoto creates a temporary JPEG in the app's external pictures
 * directory, keeps it in takenImageFile, and hands its FileProvider Uri to the camera intent; the
 * result comes back under REQUEST_IMAGE_CAPTURE, which this class does not handle. The protected
 * flags and state keys are not read here.
 */
package com.dorlezo.transplantbuddy.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base activity for calendar item screens.
 */
public class CalendarItemActivity extends TrackableActivity {
    protected static final int IMAGE_SIZE = 512;
    protected static final String STATE_IMAGE_BITMAP = "bitmap_image";
    protected static final String STATE_IMAGE_FILE = "image_file";
    /**
     * Request codes 1 and 2 keep the camera result apart from the permission answer.
     */
    protected static final int REQUEST_IMAGE_CAPTURE = 1;

    protected static final String STATE_DATE = "date";
    protected static final String STATE_TIME = "time";
    /**
     * Uses the same key string as STATE_DATE.
     */
    protected static final String ARG_SELECTED_DATE = "date";

    protected static final int REQUEST_CAMERA_PERMISSION = 2;

    protected boolean requestSent = false;

    protected boolean pictureModified = false;
    protected boolean questionsModified = false;
    protected boolean tagsModified = false;
    /**
     * Set by getOutputMediaFile to the file the camera is told to write to, and replaced on each
     * new capture.
     */
    protected File takenImageFile;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow; createAndShowUnsavedChangesDialog navigates up the same way.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled here; other codes get only the superclass call above.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once permission is granted, records that and calls takePhoto again, which now
                // passes the permission check.
                getTransplantApplication().getUserTracker().cameraPermitted(true);
                takePhoto();
            } else {
                // A denial is only recorded; no photo is taken and no message is shown here.
                getTransplantApplication().getUserTracker().cameraPermitted(false);
            }
        }
    }

    protected void takePhoto() {
        PermissionUtils permissionUtils = new PermissionUtils(this);

        // When permitted, the output file is created first so that its Uri can be given as the
        // capture target.
        if (permissionUtils.isCameraPermitted()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFile());
                // If no camera app can handle the intent, nothing starts, although the temporary
                // file has already been created.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            } catch (IOException e) {
                // Reached when the temporary file cannot be created in the pictures directory.
                e.printStackTrace();
                Toast.makeText(this, "Cannot access pictures directory", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Runtime permission requests exist only from Android M on; below that, this branch
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    protected Uri getOutputMediaFile() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // The timestamp prefix plus the random suffix that createTempFile adds give a unique name
        // ending in .jpg.
        String imageFileName = "JPEG_" + timeStamp + "_";
        takenImageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(this, "com.dorlezo.transplantbuddy.fileprovider", takenImageFile);
    }

    /**
     * Walks the view tree depth first: every view that is not an EditText, containers included,
     * gets a listener that hides the keyboard, and the children of every ViewGroup are visited the
     * same way.
     */
    public void parentViewTouchListner(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(CalendarItemActivity.this);
                    // Returning false leaves the touch unconsumed, so the view still handles its
                    // own clicks and scrolling.
                    return false;
                }

            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                parentViewTouchListner(innerView);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if(activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void createAndShowUnsavedChangesDialog() {
        // Cancel only records the action and closes the dialog; Quit records the action and
        // navigates up without saving the edits.
        new AlertDialog.Builder(this)
                .setTitle(R.string.quit)
                .setMessage(R.string.unsaved_changes_save)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                    }
                })
                .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTransplantApplication().getUserTracker().recordAction(UserAction.QUIT);
                        NavUtils.navigateUpFromSameTask(CalendarItemActivity.this);
                    }
                })
                .show();


    }
}
