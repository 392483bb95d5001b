/*
 * Supplies a view-only screen: it inflates the connection layout and holds no state, callbacks or
 * device handling.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.R;

/**
 * Initial connection screen, shown while establishing the connection with the spirometer
 */
public class ConnectionFragment extends Fragment {

    /**
     * The view is not attached to the container; the fragment manager adds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection, container, false);
    }

}
