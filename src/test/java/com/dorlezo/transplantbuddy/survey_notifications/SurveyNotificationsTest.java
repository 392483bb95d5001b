/*
 * Checks the route from the main screen's notifications button to a survey. A kidney-transplant
 * login shows the button with a count of "1". Its click starts the notifications screen, whose
 * first card is "Monthly wellbeing", and that card's button starts SurveysActivity with the same
 * survey in the "Survey" extra. Robolectric only records started activities, so each next screen
 * is built from the intent the previous one recorded.
 */
package com.dorlezo.transplantbuddy.survey_notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.tasks.survey.SurveysActivity;
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyNotificationsTest {
    @Test
    public void notificationsButtonOpensOutstandingSurveys() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button bell = main.findViewById(R.id.btnNotifications);
        // The count is read only once the bell is shown, because visibility is what this wait
        // polls for.
        TestBackend.await(() -> bell.getVisibility() == View.VISIBLE);
        assertEquals("1", bell.getText().toString());

        bell.performClick();
        // getNextStartedActivity consumes the recorded intent, which here is the one the bell's
        // click started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SurveyNotificationsActivity activity = Robolectric.buildActivity(SurveyNotificationsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestBackend.await(() -> list.getVisibility() == View.VISIBLE);
        // A RecyclerView attaches no children until it is measured and laid out, so without these
        // two calls getChildAt(0) would return null; the 1000 by 2000 bounds leave room for the
        // first card.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View card = list.getChildAt(0);
        assertEquals("Monthly wellbeing", ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());

        card.findViewById(R.id.btnCompleteSurvey).performClick();
        Intent survey = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveysActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("Monthly wellbeing", ((Survey) survey.getParcelableExtra("Survey")).getName());
    }
}
