package com.dorlezo.transplantbuddy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dorlezo.transplantbuddy.utils.uri.UriTarget;

/**
 * Base of the fragments that are screens: records a visit under the screen's toString() when it
 * is created, like TrackableActivity. As a link target it is shown in the main screen, not
 * started by an intent, so createIntent gives none.
 */
public class TrackableFragment extends BaseFragment implements UriTarget {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenVisitedEvent();
    }

    public void sendScreenVisitedEvent() {
        getUserTracker().screenVisited(toString());
    }

    @Override
    public Intent createIntent(Context context) {
        return null;
    }
}
