/*
 * Robolectric tests of the settings screens against the test backend. Each test starts logged in
 * as a kidney-transplant account, with a fresh SettingsActivity. Sub-screens are opened by
 * clicking a preference in the fragment in R.id.container and waiting until that fragment is no
 * longer SettingsFragment. Leaving a sub-screen is confirmed by waiting for SettingsFragment to
 * come back. The tests cover deep links into the unit and reminder settings, a fitness source that
 * a new activity reads back from the account, saving and discarding unit edits, and the reminder
 * sound and vibration that NotificationUtils reports.
 */
package com.dorlezo.transplantbuddy.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.notifications.NotificationUtils;
import com.dorlezo.transplantbuddy.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TransplantApplication app;
    /**
     * The deep-link test reassigns this field, so shown() always reads from whichever activity was
     * built last.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() {
        TestBackend.get();
        app = TransplantApplication.getInstance();
        // The activity is built only after login, so it loads this account's settings.
        TestBackend.login("kidney-transplant");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Returns whatever fragment currently fills the container. The cast fails if that fragment is
     * not a PreferenceFragmentCompat.
     */
    private PreferenceFragmentCompat shown() {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Expects SettingsFragment to be showing when called; otherwise the wait ends at once and the
     * current fragment is returned unchanged.
     */
    private PreferenceFragmentCompat open(String key) {
        shown().findPreference(key).performClick();
        TestBackend.await(() -> !(settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment));
        return shown();
    }

    @Test
    public void unitAndReminderLinksOpenTheirSettingsDirectly() {
        // Each pair holds the path segment appended to the deep link and the fragment class that
        // SettingsActivity must show for it.
        Object[][] links = {{"measurement_unit", UnitsSettingsFragment.class}, {"reminder_settings", ReminderSettingsFragment.class}};
        for (Object[] link : links) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("transplantbuddy://open/app/" + link[0]))).setup().get();
            // Idling the main looper lets MainActivity handle the link and start SettingsActivity,
            // so the next line can take that intent.
            shadowOf(Looper.getMainLooper()).idle();
            settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            assertEquals(link[1], shown().getClass());
        }
    }

    @Test
    public void theFitnessSourceChoiceIsSavedToTheAccount() {
        ListPreference source = shown().findPreference(SettingsActivity.KEY_FITNESS_DATA_SOURCE);
        // The summary is read only after the preference becomes enabled.
        TestBackend.await(source::isEnabled);
        assertEquals("Google Fit", source.getSummary());
        // callChangeListener runs the listener as a user's pick would, without setting the
        // preference value. That is why the new choice is checked through a second
        // SettingsActivity, which has to load the value from the account.
        source.callChangeListener("fitbit");
        TestBackend.await(() -> app.getString(R.string.fitness_source_updated).equals(ShadowToast.getTextOfLatestToast()));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference reloaded = ((PreferenceFragmentCompat) again.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(SettingsActivity.KEY_FITNESS_DATA_SOURCE);
        TestBackend.await(reloaded::isEnabled);
        assertEquals("Fitbit", reloaded.getSummary());
    }

    @Test
    public void aUnitChangeIsSavedAndQuittingUnsavedEditsRestoresTheSavedUnits() {
        PreferenceFragmentCompat units = open(SettingsActivity.KEY_UNITS);
        ListPreference weight = units.findPreference("weight");
        // Entries are set only once the unit options have loaded, so the visibility checks below
        // wait for them.
        TestBackend.await(() -> weight.getEntries() != null);
        // For this account, weight and creatinine are shown, while phosphate and flow rate stay
        // hidden.
        assertTrue(weight.isVisible() && units.findPreference("creatinine").isVisible());
        assertFalse(units.findPreference("phosphate").isVisible() || units.findPreference("flow_rate").isVisible());
        assertEquals("kg", app.getSharedPreferences().getString("weight", null));

        // The save action stays hidden until a unit has an unsaved edit, and appears as soon as
        // one is made.
        assertFalse(shadowOf(settings).getOptionsMenu().findItem(R.id.action_save).isVisible());
        weight.setValue("lb");
        assertEquals("Pounds", weight.getSummary());
        assertTrue(shadowOf(settings).getOptionsMenu().findItem(R.id.action_save).isVisible());
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        TestBackend.await(() -> app.getString(R.string.units_updated).equals(ShadowToast.getTextOfLatestToast()));

        // An unsaved change followed by back opens a confirmation dialog. Confirming it returns to
        // the main list, and the stored weight stays at the last saved value, lb, rather than st.
        weight.setValue("st");
        settings.onBackPressed();
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> shown() instanceof SettingsFragment);
        assertEquals("lb", app.getSharedPreferences().getString("weight", null));
    }

    @Test
    public void theChosenReminderSoundAndVibrationAreWhatNotificationsUse() {
        PreferenceFragmentCompat reminder = open(SettingsActivity.KEY_REMINDER);
        ExtraRingtonePreference sound = reminder.findPreference(SettingsActivity.KEY_REMINDER_SOUND);
        assertEquals("Origin", sound.getSummary());
        assertEquals(Utils.uriFromRaw(app, "origin").toString(), new NotificationUtils(app).getNotificationSound());

        // Gives every media source a 500 ms duration with no preparation delay, so the sound
        // picker can play its preview under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        reminder.findPreference(SettingsActivity.KEY_REMINDER_SOUND).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first item in the list is expected to be Chime, as the summary check below shows.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work posted by the dialog's button run before the summary and stored sound are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chime", sound.getSummary());
        assertEquals(Utils.uriFromRaw(app, "chime").toString(), new NotificationUtils(app).getNotificationSound());

        ((SwitchPreferenceCompat) reminder.findPreference(SettingsActivity.KEY_VIBRATE)).performClick();
        // A single click on the vibrate switch must be enough for NotificationUtils to stop
        // reporting vibration.
        assertFalse(new NotificationUtils(app).shouldVibrate());
        settings.onBackPressed();
        TestBackend.await(() -> shown() instanceof SettingsFragment);
    }
}
