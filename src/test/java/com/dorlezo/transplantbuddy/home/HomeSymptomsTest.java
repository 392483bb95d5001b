/*
 * Tests the symptom-scoring side of the home feed for dystonia patients. It reuses HomeFeedTest's
 * launch and card-reading helpers on a feed made of one entry card followed by a score card for
 * each scored symptom. The tests cover scoring each tracked symptom in turn, and the side-effects
 * dialog with its leaving-app warning. They also cover the symptom picker shown when nothing is
 * tracked, recovery by pull to refresh after a failed load, and a home screen that is left before
 * its requests are answered.
 */
package com.dorlezo.transplantbuddy.home;

import static com.dorlezo.transplantbuddy.home.HomeFeedTest.card;
import static com.dorlezo.transplantbuddy.home.HomeFeedTest.cards;
import static com.dorlezo.transplantbuddy.home.HomeFeedTest.launchHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.ReportSideEffectsDialogFragment;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms.SelectSymptomsFragment;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeSymptomsTest {
    @Before
    public void setUp() {
        TestBackend.get();
    }

    /**
     * Returns null while the feed has no card at that index, so await conditions can check cards
     * that do not exist yet without throwing.
     */
    private static String text(MainActivity main, int card, int id) {
        return cards(main).size() > card ? ((TextView) card(main, card).findViewById(id)).getText().toString() : null;
    }

    @Test
    public void dystoniaPatientScoresEachTrackedSymptomAndReportsSideEffects() throws Exception {
        TestBackend.login("dystonia");
        // Tracking symptoms 1 and 2 gives the entry card plus one score card for each of them.
        HomeFeedTest.post("api/symptom-tracking/actively-tracked-symptoms/", "[{\"symptom\":1},{\"symptom\":2}]");
        MainActivity main = launchHome();
        assertEquals(Arrays.asList("SymptomScoreEntryViewHolder", "SymptomScoreViewHolder", "SymptomScoreViewHolder"), cards(main));
        assertEquals("Neck pain", text(main, 0, R.id.tvSymptom));

        ((SeekBar) card(main, 0).findViewById(R.id.seekBar)).setProgress(7);
        card(main, 0).findViewById(R.id.btnSubmitSymptomScore).performClick();
        // Submitting moves the entry card on to the next outstanding symptom. The new score is
        // then shown on the first score card, which now carries the symptom just scored.
        TestBackend.await(() -> "Head tremor".equals(text(main, 0, R.id.tvSymptom)) && "7".equals(text(main, 1, R.id.tvSymptomScore)));
        assertEquals("Neck pain", text(main, 1, R.id.tvSymptom));

        ((SeekBar) card(main, 0).findViewById(R.id.seekBar)).setProgress(2);
        card(main, 0).findViewById(R.id.btnSubmitSymptomScore).performClick();
        TestBackend.await(() -> "2".equals(text(main, 2, R.id.tvSymptomScore)));
        // All scored: the refresh hands the entry card the now empty outstanding list, so it thanks.
        assertEquals(main.getString(R.string.great_job), text(main, 0, R.id.tvSymptom));
        // With nothing left to score, the submit button is hidden. The close button then hides the
        // thank-you text as well.
        assertFalse(card(main, 0).findViewById(R.id.btnSubmitSymptomScore).isShown());
        card(main, 0).findViewById(R.id.btnClose).performClick();
        assertFalse(card(main, 0).findViewById(R.id.tvSymptom).isShown());

        main.findViewById(R.id.btnReportSideEffects).performClick();
        TestBackend.await(() -> true);
        Fragment dialog = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportSideEffectsDialogFragment && f.isVisible()).findFirst().get();
        // The body's hpra.ie link warns before it leaves the app.
        Spanned body = (Spanned) ((TextView) dialog.requireView().findViewById(R.id.tvReportSideEffectsBody)).getText();
        // Clicks the first clickable span in the dialog body. The latest dialog should then be the
        // warning about leaving the app.
        body.getSpans(0, body.length(), ClickableSpan.class)[0].onClick(dialog.requireView());
        assertEquals(main.getString(R.string.leaving_app_warning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withNoTrackedSymptomHomeAsksForThemAndReturnsToScoreThem() {
        TestBackend.login("dystonia");
        // The activity is built directly instead of through launchHome, because with nothing
        // tracked the container holds the symptom picker, not a card list.
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelectSymptomsFragment);
        assertEquals(View.GONE, main.findViewById(R.id.navigationBar).getVisibility());
        RecyclerView symptoms = main.findViewById(R.id.rvSymptoms);
        TestBackend.await(() -> symptoms.getAdapter() != null && symptoms.getAdapter().getItemCount() > 0);
        // The list is laid out by hand so that its rows exist as children and the first checkbox
        // can be clicked.
        symptoms.measure(0, 0);
        symptoms.layout(0, 0, 480, 2000);
        // Submit starts disabled and only becomes usable once at least one symptom is checked.
        assertFalse(main.findViewById(R.id.btnSubmit).isEnabled());
        ((CheckBox) symptoms.getChildAt(0).findViewById(R.id.checkBox)).performClick();
        main.findViewById(R.id.btnSubmit).performClick();
        // After submitting, the home fragment comes back and its feed holds only the entry card
        // and one score card for the single symptom chosen.
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment
                && cards(main).equals(Arrays.asList("SymptomScoreEntryViewHolder", "SymptomScoreViewHolder")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigationBar).getVisibility());
        assertEquals("Neck pain", text(main, 0, R.id.tvSymptom));
    }

    @Test
    public void afterAFailedSymptomAnswerPullToRefreshBuildsTheCards() throws Exception {
        String email = TestBackend.login("dystonia");
        HomeFeedTest.post("api/symptom-tracking/actively-tracked-symptoms/", "[{\"symptom\":1}]");
        JsonObject unknown = new JsonObject();
        // The record is pushed straight into the backend's tracked list, bypassing the API call
        // used for symptom 1.
        unknown.addProperty("symptom", 999); // the server fails the outstanding list on it
        List<JsonObject> tracked = TestBackend.records(email, "tracked_symptoms");
        tracked.add(unknown);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView error = main.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.tvError);
        TestBackend.await(() -> error.length() > 0);
        // The unknown symptom is removed before the pull, so the refresh can succeed where the
        // first load failed.
        tracked.remove(unknown);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        MyDataGraphsTest.pull(swipe);
        TestBackend.await(() -> !swipe.isRefreshing());
        assertEquals(Arrays.asList("SymptomScoreEntryViewHolder", "SymptomScoreViewHolder"), cards(main));
    }

    @Test
    public void leavingHomeBeforeItsSymptomAnswersDropsThem() {
        TestBackend.login("dystonia");
        RequestQueue queue = VolleySingleton.getInstance(TransplantApplication.getInstance()).getRequestQueue();
        // With the queue stopped, home's requests stay pending while the test moves to My Data.
        // Starting the queue afterwards lets their answers arrive after home has gone.
        queue.stop(); // Home's requests wait until it has left
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMyData).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        queue.start();
        MyDataFragment myData = (MyDataFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        TestBackend.await(() -> myData.getChildFragmentManager().findFragmentByTag("week") != null
                && myData.requireView().findViewById(R.id.lProgress).getVisibility() == View.GONE);
        // The account tracks no symptoms, which would send home to the symptom picker, as the test
        // above shows. The container still holding My Data means the late answers did not move the
        // screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyDataFragment);
    }
}
