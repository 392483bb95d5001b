package com.dorlezo.transplantbuddy.utils.uri;

import android.content.Context;
import android.content.Intent;

/**
 * Implemented by both fragments and activity launchers, so UriMapper can store either kind under a
 * single key.
 */
public interface UriTarget {
    /**
     * Create intent for opening a fragment/activity for a link opened outside application
     *
     * @param context
     * @return the intent which will open the required activity/fragment
     */
    Intent createIntent(Context context);
}
