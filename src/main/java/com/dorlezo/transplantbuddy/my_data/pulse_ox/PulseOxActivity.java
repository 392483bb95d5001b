/*
 * Hosts PulseOxFragment and passes it the launching intent's data string as its measurement URI
 * argument. It also enables the action bar Up arrow and records back presses.
 */
package com.dorlezo.transplantbuddy.my_data.pulse_ox;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.tracker.UserAction;

public class PulseOxActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulse_ox);

        // On recreation, the fragment manager restores the existing fragment, so adding a new one
        // here would duplicate it.
        if (savedInstanceState == null) {
            PulseOxFragment fragment = new PulseOxFragment();
            Bundle arguments = new Bundle();
            arguments.putString(PulseOxFragment.ARG_MEASUREMENT_URI, getIntent().getDataString());
            fragment.setArguments(arguments);
            showFragment(fragment);
        }

        setupActionBar();
    }

    @Override
    public void onBackPressed() {
        // Records the back action before the default handling finishes or pops the screen.
        getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
        super.onBackPressed();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
