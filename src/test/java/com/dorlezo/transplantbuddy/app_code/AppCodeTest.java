/*
 * Checks that a study code can be entered from settings. A preference click with the app-code key
 * opens AppCodeFragment in the settings container. An unknown code gets an error and an analytics
 * event, and a known one returns to the settings list with a toast.
 */
package com.dorlezo.transplantbuddy.app_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.settings.SettingsActivity;
import com.dorlezo.transplantbuddy.settings.SettingsFragment;
import com.dorlezo.transplantbuddy.ui.PMPClearEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppCodeTest {
    @Test
    public void aStudyCodeIsAddedFromSettingsAndAnUnknownOneRefused() {
        TestBackend.get();
        TestBackend.login("asthma");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment list = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        // A new Preference carrying KEY_APP_CODE is handed straight to onPreferenceTreeClick,
        // which is enough to open the code screen without tapping a row.
        Preference appCode = new Preference(settings);
        appCode.setKey(SettingsActivity.KEY_APP_CODE);
        list.onPreferenceTreeClick(appCode);
        TestBackend.await(() -> settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppCodeFragment);
        Fragment fragment = settings.getSupportFragmentManager().findFragmentById(R.id.container);
        PMPClearEditText etCode = fragment.requireView().findViewById(R.id.etCode);
        // Done starts disabled while the field is empty, yet it is laid out with a non-zero
        // height.
        assertFalse(fragment.requireView().findViewById(R.id.btnDone).isEnabled());
        assertTrue(fragment.requireView().findViewById(R.id.btnDone).getHeight() > 0);

        etCode.setText("NO-SUCH-CODE");
        fragment.requireView().findViewById(R.id.btnDone).performClick();
        // The backend refuses the code: the error lands on the inner EditText of PMPClearEditText,
        // and an Analytics log line names IncorrectStudyId.
        TestBackend.await(() -> etCode.getEditText().getError() != null);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("IncorrectStudyId")));

        etCode.setText("RESEARCH1");
        fragment.requireView().findViewById(R.id.btnDone).performClick();
        // An accepted code replaces the fragment with the settings list again and shows the
        // code_added toast.
        TestBackend.await(() -> settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(settings.getString(R.string.code_added), ShadowToast.getTextOfLatestToast());
    }
}
