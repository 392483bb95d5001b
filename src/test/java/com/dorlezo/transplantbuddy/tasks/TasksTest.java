/*
 * Checks the main screen's surveys tab for two conditions. A kidney-transplant login lists one
 * survey, "Monthly wellbeing", and a click on its row starts SurveysActivity with that survey in
 * the "Survey" extra. An asthma login shows the mascot and the completed layout and hides the
 * list. Each test goes through openSurveysTab, which logs in, builds MainActivity, clicks the
 * surveys button and waits for either outcome.
 */
package com.dorlezo.transplantbuddy.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.tasks.survey.SurveysActivity;
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    @Before
    public void setUp() {
        TestBackend.get();
    }

    private MainActivity openSurveysTab(String condition) {
        TestBackend.login(condition);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSurveys).performClick();
        // The wait ends on either outcome, an adapter on the list or a visible mascot, so one
        // helper serves both tests; lvTasks is null-checked first because the list may not be in
        // the view tree yet.
        TestBackend.await(() -> main.findViewById(R.id.lvTasks) != null && (((ListView) main.findViewById(R.id.lvTasks)).getAdapter() != null
                || main.findViewById(R.id.ivMascot).getVisibility() == View.VISIBLE));
        return main;
    }

    @Test
    public void surveysTabListsOutstandingSurveysAndStartsOne() {
        MainActivity main = openSurveysTab("kidney-transplant");
        ListView list = main.findViewById(R.id.lvTasks);
        // Builds the first row straight from the adapter, with no view to reuse, so no layout pass
        // is needed before its name is read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getCount());
        assertEquals("Monthly wellbeing", ((TextView) row.findViewById(R.id.tvTaskName)).getText().toString());

        // Calls the list's item click listener for position 0 with id 0, as a tap on that row
        // would.
        list.performItemClick(row, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SurveysActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Monthly wellbeing", ((Survey) intent.getParcelableExtra("Survey")).getName());
    }

    @Test
    public void noOutstandingSurveyShowsTheMascot() {
        MainActivity main = openSurveysTab("asthma");
        // For asthma no survey is outstanding, so the mascot and the completed layout show and the
        // list is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivMascot).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCompleted).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lvTasks).getVisibility());
    }
}
