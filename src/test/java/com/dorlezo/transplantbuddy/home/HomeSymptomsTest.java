package com.dorlezo.transplantbuddy.home;

import static com.dorlezo.transplantbuddy.home.HomeFeedTest.card;
import static com.dorlezo.transplantbuddy.home.HomeFeedTest.cards;
import static com.dorlezo.transplantbuddy.home.HomeFeedTest.launchHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.ReportSideEffectsDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeSymptomsTest {
    @Before
    public void setUp() {
        TestBackend.get();
    }

    @Test
    public void dystoniaPatientScoresEachTrackedSymptomAndReportsSideEffects() throws Exception {
        TestBackend.login("dystonia");
        HomeFeedTest.post("api/symptom-tracking/actively-tracked-symptoms/", "[{\"symptom\":1},{\"symptom\":2}]");
        MainActivity main = launchHome();
        assertEquals(Arrays.asList("SymptomScoreEntryViewHolder", "SymptomScoreViewHolder", "SymptomScoreViewHolder"), cards(main));
        TextView symptom = card(main, 0).findViewById(R.id.tvSymptom);
        assertEquals("Neck pain", symptom.getText().toString());

        ((SeekBar) card(main, 0).findViewById(R.id.seekBar)).setProgress(7);
        card(main, 0).findViewById(R.id.btnSubmitSymptomScore).performClick();
        TestBackend.await(() -> "Head tremor".equals(symptom.getText().toString()) && cards(main).size() == 3
                && "7".equals(((TextView) card(main, 1).findViewById(R.id.tvSymptomScore)).getText().toString()));
        assertEquals("Neck pain", ((TextView) card(main, 1).findViewById(R.id.tvSymptom)).getText().toString());

        ((SeekBar) card(main, 0).findViewById(R.id.seekBar)).setProgress(2);
        card(main, 0).findViewById(R.id.btnSubmitSymptomScore).performClick();
        TestBackend.await(() -> main.getString(R.string.great_job).equals(symptom.getText().toString()));

        main.findViewById(R.id.btnReportSideEffects).performClick();
        TestBackend.await(() -> true);
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ReportSideEffectsDialogFragment && f.isVisible()));
    }
}
