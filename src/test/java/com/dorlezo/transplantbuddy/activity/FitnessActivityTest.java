/*
 * Robolectric tests of the fitness screen: each logs in a new kidney-transplant account on the
 * test backend, opens the screen from MainActivity through the more menu, then reads the step and
 * distance summaries on the day pages and changes goals through the goal dialog. Answers come
 * through Volley on other threads, so every read that depends on them goes through
 * TestBackend.await, which idles the main looper until the view shows what the test expects or 30
 * seconds pass.
 */
package com.dorlezo.transplantbuddy.activity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.more_menu.MoreMenuTest;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.login.GoogleSignInTest;
import com.dorlezo.transplantbuddy.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class FitnessActivityTest {
    /**
     * Set again before each test; its child fragment manager holds the day pages that summary
     * searches.
     */
    private FitnessActivityFragment fitness;

    @Before
    public void setUp() throws Exception {
        // The framework's clock (DateUtils.isToday) on today's date, as the app's calendar is.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The first call in each test resets the static state that earlier tests left behind,
        // because Robolectric gives each test a new Application.
        TestBackend.get();
        // Each test uses its own new account, since the e-mail includes nanoTime, so no goals or
        // records carry over from another test.
        TestBackend.login("kidney-transplant");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast fails if that menu entry opens any fragment other than the fitness screen.
        fitness = (FitnessActivityFragment) MoreMenuTest.open(main, R.id.cvActivity);
    }

    /** The summary on the tab of the page for the day the given number of days back. */
    private Fragment summary(int daysAgo, String tab) {
        // The negative offset turns days back into a date: 0 is today, 1 is yesterday.
        Calendar day = Utils.getDatePlusDayOffset(-daysAgo);
        Fragment[] found = new Fragment[1];
        TestBackend.await(() -> {
            for (Fragment page : fitness.getChildFragmentManager().getFragments()) {
                Calendar date = (Calendar) page.getArguments().getSerializable(FitnessActivityTabFragment.ARG_DATE);
                // Only the day of the year is compared; a page for the same day number in another
                // year would also match.
                if (date != null && date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    found[0] = page.getChildFragmentManager().findFragmentByTag(tab);
                }
            }
            // Pages and their tab fragments appear only as the pager and its data load, so the
            // search repeats until the tab exists and has a view.
            return found[0] != null && found[0].getView() != null;
        });
        return found[0];
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void todaysStepsAgainstTheGoalAndTheGoalChanged() {
        Fragment today = summary(0, FitnessActivityTabFragment.TAG_STEPS);
        // A new account has no steps, and the 8,000 goal is shown with a thousands separator.
        assertEquals("0 Steps", text(today, R.id.tvActivityTotalValue));
        assertEquals("8,000 Steps", text(today, R.id.tvActivityDesiredValue));
        assertEquals(today.getString(R.string.activity_progress_zero_today), text(today, R.id.tvActivityFeedback));

        // Tapping the goal opens an AlertDialog, and getLatestDialog returns the one just shown.
        today.requireView().findViewById(R.id.tvActivityDesiredValue).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GoogleSignInTest.editText(dialog.getWindow().getDecorView()).setText("5000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label is waited for rather than checked at once, because it may change only after
        // more main-looper work runs.
        TestBackend.await(() -> text(today, R.id.tvActivityDesiredValue).equals("5,000 Steps"));
    }

    @Test
    public void distanceInTheChosenUnitAndAPastDayBehindItsGoal() {
        // commit writes the setting synchronously, so the unit is stored before the summary pages
        // read it.
        TransplantApplication.getInstance().getSharedPreferences().edit().putString("distance", "mi").commit();
        Fragment today = summary(0, FitnessActivityTabFragment.TAG_STEPS);
        ((androidx.fragment.app.FragmentTabHost) today.requireParentFragment().requireView()
                .findViewById(android.R.id.tabhost)).setCurrentTabByTag(FitnessActivityTabFragment.TAG_DISTANCE);
        Fragment distance = summary(0, FitnessActivityTabFragment.TAG_DISTANCE);
        assertEquals("6.21 mi", text(distance, R.id.tvActivityDesiredValue));
        assertEquals(distance.getString(R.string.total_distance), text(distance, R.id.tvActivityTotalTitle));
        // A goal typed with a decimal comma, which the field allows, keeps its fraction.
        distance.requireView().findViewById(R.id.tvActivityDesiredValue).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a decimal comma, the expected 2.5 mi shows that the fraction survives parsing
        // instead of being dropped.
        GoogleSignInTest.editText(dialog.getWindow().getDecorView()).setText("2,5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait only looks for a change away from the old goal; the exact assertion after it
        // means a wrong value fails with a clear mismatch instead of a timeout.
        TestBackend.await(() -> !text(distance, R.id.tvActivityDesiredValue).equals("6.21 mi"));
        assertEquals("2.5 mi", text(distance, R.id.tvActivityDesiredValue));

        Fragment yesterday = summary(1, FitnessActivityTabFragment.TAG_STEPS);
        // Yesterday has no activity on the new account, so its step summary gives the not-reached
        // feedback.
        assertEquals(yesterday.getString(R.string.activity_target_not_reached), text(yesterday, R.id.tvActivityFeedback));
    }
}
