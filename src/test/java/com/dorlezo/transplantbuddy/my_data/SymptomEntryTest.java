/*
 * Drives the two symptom-entry screens through Robolectric. Each screen is built from the intent
 * that the main screen's floating-action menu starts for an account of a given condition. The test
 * submits an answer, waits for the screen to finish, and reads the saved value back with
 * AddDataTest.stored.
 */
package com.dorlezo.transplantbuddy.my_data;

import static com.dorlezo.transplantbuddy.my_data.AddDataTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.my_data.add_ranged_data.AddRangedDataActivity;
import com.dorlezo.transplantbuddy.my_data.breathlessness.AddBreathlessnessActivity;
import com.dorlezo.transplantbuddy.utils.NonScrollableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SymptomEntryTest {

    /**
     * Gets TestBackend first, then logs a fresh account in with the condition and taps the menu
     * item with the given title. It returns the intent that tap started, and the caller builds its
     * activity from that intent.
     */
    private static Intent fromFab(String condition, int title) {
        TestBackend.get();
        TestBackend.login(condition);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyDataGraphsTest.tapFabItem(main, title);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void mmrcGradeIsStoredOnlyOnceOneIsPicked() {
        AddBreathlessnessActivity activity = Robolectric.buildActivity(AddBreathlessnessActivity.class,
                fromFab("lung-transplant", R.string.breathlessness)).setup().get();
        // With nothing picked, Submit must only show a toast and leave the screen open.
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.select_an_option), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        NonScrollableListView options = activity.findViewById(R.id.lvBreathOptions);
        // Clicks row 2 (id 2). The stored dyspnea value is then expected to equal that position.
        options.performItemClick(null, 2, 2);
        activity.findViewById(R.id.btnSubmit).performClick();

        // Saving is asynchronous, so the test waits until the screen finishes before it reads the
        // stored record.
        TestBackend.await(activity::isFinishing);
        assertEquals(2, stored("dyspnea").get(0).getDyspnea().intValue());
    }

    @Test
    public void covidBreathlessnessOnTheSliderIsStoredAndBackClearsTheAnswerFirst() {
        AddRangedDataActivity activity = Robolectric.buildActivity(AddRangedDataActivity.class,
                fromFab("covid-19", R.string.add_breathlessness)).setup().get();
        assertEquals(activity.getString(R.string.add_ranged_breathless_question),
                ((android.widget.TextView) activity.findViewById(R.id.tvQuestion)).getText().toString());
        // Ticking yes and moving the slider to 6 gives an answer, which enables Add.
        activity.findViewById(R.id.cbYes).performClick();
        ((SeekBar) activity.findViewById(R.id.slider)).setProgress(6);
        assertTrue(activity.findViewById(R.id.btnAdd).isEnabled());
        // Back with an answer present clears the answer instead of closing the screen, so Add is
        // disabled again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(activity.findViewById(R.id.btnAdd).isEnabled());

        activity.findViewById(R.id.cbYes).performClick();
        ((SeekBar) activity.findViewById(R.id.slider)).setProgress(3);
        activity.findViewById(R.id.btnAdd).performClick();

        TestBackend.await(activity::isFinishing);
        // Progress 3 is stored as 4, so the saved breathlessness is the slider progress plus one.
        assertEquals(4, stored("breathlessness").get(0).getBreathlessness().intValue());
    }
}
