/*
 * Hosts the settings screens, one fragment at a time in the container view. The first screen comes
 * from an int extra named "extra_intent" or from the fragment saved before the activity was
 * recreated. Back and the home button go through the current screen: the main list closes the
 * activity, the units and health reminder screens run their own change checks, and any other
 * screen returns to the main list. The save menu item stays hidden until a fragment shows it
 * through toggleSaveButton, and saving is handled only for the units screen.
 */
package com.dorlezo.transplantbuddy.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.settings.health_reminders.HealthRemindersFragment;
import com.dorlezo.transplantbuddy.tracker.UserAction;

public class SettingsActivity extends TrackableActivity {

    /**
     * Values of the "extra_intent" extra; any other value, or no extra at all, opens the main
     * settings list.
     */
    public static final int START_MEASUREMENT_FRAGMENT = 1;
    public static final int START_REMINDER_SETTINGS_FRAGMENT = 2;

    /**
     * Preference keys shared with the settings fragments; SettingsFragment matches taps against
     * several of them.
     */
    public static final String KEY_APP_CODE = "app_code";
    public static final String KEY_UNITS = "units";
    public static final String KEY_APP_VERSION = "app-version";
    public static final String KEY_REMINDER = "reminder";
    public static final String KEY_REMINDER_SOUND = "reminder-sound";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_CONTINUOUS_SOUND = "continuous";

    public static final String KEY_DATA_SOURCES_WITHINGS = "data-sources";
    public static final String KEY_DATA_SOURCES_FITBIT = "data-sources-fitbit";

    public static final String KEY_FITNESS_DATA_SOURCE = "fitness-data-source";

    public static final String KEY_HEALTH_REMINDERS = "health-reminders";

    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_PHOSPHATE = "phosphate";
    public static final String KEY_FLOW_RATE = "flow_rate";
    public static final String KEY_CREATININE = "creatinine";
    public static final String KEY_TEMPERATURE = "temperature";
    public static final String KEY_BLOOD_GLUCOSE = "blood_glucose";

    private Menu menu;
    /**
     * Bundle key under which onSaveInstanceState stores the current fragment and onCreate restores
     * it.
     */
    private static final String STATE_FRAGMENT = "fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // A fresh start reads the intent; a recreated activity shows the fragment it saved
        // instead, so the intent is not read a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            resolveUriIntent(intent);
        }
        else {
            Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, STATE_FRAGMENT);
            showFragment(fragment);
        }


    }

    private void resolveUriIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("extra_intent")) {
                int intentId = intent.getIntExtra("extra_intent", 0);
                switch (intentId) {
                    case START_MEASUREMENT_FRAGMENT: {
                        Fragment measurementFragment = new UnitsSettingsFragment();
                        showFragment(measurementFragment);
                        break;
                    }

                    case START_REMINDER_SETTINGS_FRAGMENT: {
                        Fragment reminderFragment = new ReminderSettingsFragment();
                        showFragment(reminderFragment);
                        break;
                    }

                    default: {
                        showDefaultFragment();
                    }

                }
            } else {
                showDefaultFragment();
            }
        } else {
            showDefaultFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.save_menu, menu);
        // Kept so toggleSaveButton can change the save item after the menu is built; until this
        // runs, toggleSaveButton does nothing.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Menu saveMenu = menu;
        // Hides the save item every time the menu is prepared; toggleSaveButton can show it again
        // afterwards.
        saveMenu.findItem(R.id.action_save).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The back action is recorded with the user tracker before the screen decides where to go.
        getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only the main list falls through to the default back handling; the units and health
        // reminder screens decide for themselves through checkChanges, and any other screen
        // returns to the main list.
        if (fragment instanceof SettingsFragment) {
            super.onBackPressed();
        } else if (fragment instanceof UnitsSettingsFragment) {
            ((UnitsSettingsFragment) fragment).checkChanges();
        } else if (fragment instanceof HealthRemindersFragment) {
            ((HealthRemindersFragment) fragment).checkChanges();
        } else {
            showDefaultFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button acts exactly like back.
                onBackPressed();
                break;
            case R.id.action_save:

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                // Save is acted on only for the units screen, which then hides the save item;
                // every menu item returns true as handled.
                if (fragment instanceof UnitsSettingsFragment) {
                    ((UnitsSettingsFragment) fragment).saveChanges();
                    toggleSaveButton(false);
                }

                break;
        }

        return true;
    }

    public void toggleProgress(boolean visible) {
        // Does nothing when the layout has no container view; otherwise it shows either the
        // container or the progress bar, never both.
        if (this.findViewById(R.id.container) != null) {
            if (visible) {
                this.findViewById(R.id.container).setVisibility(View.GONE);
                this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            } else {
                this.findViewById(R.id.container).setVisibility(View.VISIBLE);
                this.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        }
    }

    public void showDefaultFragment() {
        showFragment(new SettingsFragment());
    }

    public void showHealthRemindersFragment() {
        showFragment(new HealthRemindersFragment());
    }

    public void toggleSaveButton(boolean show) {
        if (menu != null) {
            menu.findItem(R.id.action_save).setVisible(show);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Stores the fragment in the container so onCreate can restore the same screen after
        // recreation.
        getSupportFragmentManager().putFragment(outState, STATE_FRAGMENT, fragment);
    }

    @Override
    public String toString() {
        return "Settings";
    }
}
