/*
 * Loads the image named by the ARG_IMAGE_URI extra into a full-screen ImageView, choosing network
 * or local loading by the URI's scheme.
 */
package com.dorlezo.transplantbuddy.display_image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

/**
 * Shows one photo over the whole screen: a file just taken with the camera, or a stored
 * attachment's URL. A tap closes it.
 */
public class DisplayPhotoActivity extends TrackableActivity {

    public static final String ARG_IMAGE_URI = "imageUri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_photo);

        final ImageView ivPhoto = findViewById(R.id.ivPhoto);
        Uri imageUri = Uri.parse(getIntent().getStringExtra(ARG_IMAGE_URI));
        String scheme = imageUri.getScheme();
        // Only lower-case http and https go through Volley; a URI with no scheme, or with any
        // other scheme, is handed to setImageURI.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // A maximum width and height of 0 decode the image at full size; RGB_565 takes two
            // bytes per pixel instead of four.
            VolleySingleton.getInstance(this).add(new ImageRequest(imageUri.toString(), ivPhoto::setImageBitmap,
                    0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565, this));
        } else {
            // setImageURI decodes the image on the main thread.
            ivPhoto.setImageURI(imageUri);
        }
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public String toString() {
        return "DisplayPhoto";
    }
}
