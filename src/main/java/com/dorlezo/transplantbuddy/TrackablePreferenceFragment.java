package com.dorlezo.transplantbuddy;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A settings screen that records a visit under its toString() when it is created.
 */
public abstract class TrackablePreferenceFragment extends PreferenceFragmentCompat {

    public TransplantApplication getTransplantApplication() {
        return (TransplantApplication) requireContext().getApplicationContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTransplantApplication().getUserTracker().screenVisited(toString());
    }
}
