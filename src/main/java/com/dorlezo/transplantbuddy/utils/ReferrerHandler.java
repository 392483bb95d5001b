/*
 * Turns the referrer string of a broadcast into a Uri and decides from its path alone whether to
 * launch the import screen.
 */
package com.dorlezo.transplantbuddy.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorlezo.transplantbuddy.my_data.import_data.ImportDataActivity;

/**
 * Receives the "referrer" extra; if its path is "add_measurement",
 * opens ImportDataActivity with the referrer as data.
 * Errors are only logged.
 */
public class ReferrerHandler extends BroadcastReceiver {

    private static final String EXTRA_REFERRER = "referrer";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing referrer extra or a URI without a path ends in a NullPointerException that
        // falls into this catch.
        try {
            String referrerString = intent.getStringExtra(EXTRA_REFERRER);
            Uri referrerUri = Uri.parse(referrerString);
            // The path must equal add_measurement exactly, with no leading slash, so a relative
            // referrer such as add_measurement?x=1 matches but a full URL with path
            // /add_measurement does not.
            if (referrerUri.getPath().equals("add_measurement")) {
                Intent importIntent = new Intent(context, ImportDataActivity.class);
                importIntent.setData(referrerUri);
                // NEW_TASK is needed because the receiver's context is not an activity.
                importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(importIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
