package com.dorlezo.transplantbuddy;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

/**
 * A list screen that records a visit under its toString() when it is created.
 */
public class TrackableListFragment extends ListFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TransplantApplication) requireContext().getApplicationContext()).getUserTracker().screenVisited(toString());
    }
}
