/*
 * Stand-in for the analytics service the app reports its events to. That service is not rebuilt:
 * this class only writes each event to the Android log under the tag "Analytics".
 */
package analytics;

import android.util.Log;

import org.json.JSONObject;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() { }

    /** Names the user the following events belong to; null forgets the user. */
    public static void identify(String userId) {
        Log.i(TAG, "identify " + userId);
    }

    public static void track(String event, JSONObject properties) {
        Log.i(TAG, properties == null ? event : event + " " + properties);
    }
}
