/*
 * Drives the home feed end to end against the test backend: each test logs in as a patient with
 * some condition, stores readings over HTTP, opens MainActivity and checks which cards appear, in
 * what order and with what values. The static helpers are shared with other tests. post and send
 * write data as the logged-in patient, and launchHome waits for the card list. cardList forces a
 * layout, and cards and card then read it. Because cardList lays out one tall page, a child index
 * equals a card's position in the feed.
 */
package com.dorlezo.transplantbuddy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.calendar.CalendarFragment;
import com.dorlezo.transplantbuddy.home.card_view.adapter.InfoViewHolder;
import com.dorlezo.transplantbuddy.medication.MedicationFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity;
import com.dorlezo.transplantbuddy.activity.FitnessActivityFragment;
import com.dorlezo.transplantbuddy.my_data.data_flow.AddDataFlowActivity;
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class HomeFeedTest {
    /**
     * Set once per test in setUp, after the backend exists; it gives access to shared preferences
     * and the account manager.
     */
    private TransplantApplication app;

    @Before
    public void setUp() {
        // The backend has to be in place before anything reads the application instance or sends a
        // request.
        TestBackend.get();
        app = TransplantApplication.getInstance();
    }

    /** Stores data on the backend as the logged-in patient. */
    static void post(String path, String json) throws Exception {
        send("POST", path, json);
    }

    /**
     * The base URL comes from a system property and the token from the account manager, so a login
     * has to happen before the first call. The test fails on any response code of 300 or above.
     */
    static void send(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("transplantbuddy.base_url") + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Token " + TransplantApplication.getInstance().getAccountManager().getProfileToken());
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() < 300);
    }

    /** The home screen from the launcher, once its cards are shown. */
    static MainActivity launchHome() {
        // setup() takes the activity through create, start and resume. The wait then holds until
        // the home fragment has set an adapter on its list, which it does once the feed has
        // arrived.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> cardList(main).getAdapter() != null);
        return main;
    }

    static RecyclerView cardList(MainActivity main) {
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView rv = home.getView().findViewById(R.id.recyclerView);
        // Measuring and laying out by hand makes the RecyclerView bind its children now. The
        // height of 20000 leaves room for every card to become a child, so getChildAt(i) is the
        // card at feed position i.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        return rv;
    }

    /** Each card shown: the title of a value card, else the kind of card. */
    static List<String> cards(MainActivity main) {
        RecyclerView rv = cardList(main);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            // The expected lists therefore mix localized titles, for value cards, with view holder
            // class names, for every other kind of card.
            out.add(h instanceof InfoViewHolder ? ((TextView) h.itemView.findViewById(R.id.tvTitle)).getText().toString()
                    : h.getClass().getSimpleName());
        }
        return out;
    }

    /** The screen in the main container once pending transactions ran. */
    static Fragment shown(MainActivity main) {
        // Clicks commit fragment transactions without running them. Without this step the
        // container would still hold the home fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static View card(MainActivity main, int position) {
        return cardList(main).getChildAt(position);
    }

    @Test
    public void kidneyFeedShowsValuesTrendsAndUnitsInItsOrderAndRefreshes() throws Exception {
        String email = TestBackend.login("kidney-transplant");
        // Two readings let each card show a trend: weight falls from 80 to 78.5 and blood pressure
        // rises from 120/80 to 150/90.
        post("api/patient_measurement/", "{\"time\":\"2026-01-01T08:00:00\",\"weight\":80,\"bp_systolic\":120,\"bp_diastolic\":80}");
        post("api/patient_measurement/", "{\"time\":\"2026-01-02T08:00:00\",\"weight\":78.5,\"bp_systolic\":150,\"bp_diastolic\":90}");
        // With the pound preference, 78.5 kg is shown as 78.5 × 2.20462 ≈ 173.06, which rounds to
        // "173.1 lbs".
        app.getSharedPreferences().edit().putString("weight", "lb").apply();
        MainActivity main = launchHome();

        assertEquals(Arrays.asList(main.getString(R.string.blood_pressure), main.getString(R.string.weight),
                main.getString(R.string.temperature), main.getString(R.string.oxygen_saturation), "FitnessViewHolder",
                "MedicationViewHolder", "ArticleLinkViewHolder", "ArticleLinkViewHolder"), cards(main));
        TextView bp = card(main, 0).findViewById(R.id.tvInfo), weight = card(main, 1).findViewById(R.id.tvInfo);
        assertEquals("150/90", bp.getText().toString());
        // The rise in blood pressure is drawn in red with an up arrow on the left, and the fall in
        // weight with a down arrow.
        assertEquals(main.getColor(R.color.graph_red), bp.getCurrentTextColor());
        assertEquals(R.drawable.arrow_up, shadowOf(bp.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("173.1 lbs", weight.getText().toString());
        assertEquals(R.drawable.arrow_down, shadowOf(weight.getCompoundDrawables()[0]).getCreatedFromResId());

        // Pull to refresh: the feed is fetched again with the new reading.
        post("api/patient_measurement/", "{\"time\":\"2026-01-03T08:00:00\",\"weight\":78.5}");
        TextView notifications = main.findViewById(R.id.btnNotifications);
        TestBackend.await(() -> notifications.getText().length() > 0);
        // The current count is read only after the text is non-empty, so the check further down
        // can expect exactly one more.
        int before = Integer.parseInt(notifications.getText().toString());
        post("prom/api/studies/", "{\"study_code\":\"STUDY-2024\"}");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        // Calling setRefreshing(true) alone does not fire the listener. The shared pull helper is
        // what starts the refresh, and the wait ends when the fragment clears the spinner.
        MyDataGraphsTest.pull(swipe);
        TestBackend.await(() -> !swipe.isRefreshing());
        TextView w = card(main, 1).findViewById(R.id.tvInfo);
        // The third reading repeats 78.5, so the weight trend turns flat and shows the right
        // arrow.
        assertEquals(R.drawable.arrow_right, shadowOf(w.getCompoundDrawables()[0]).getCreatedFromResId());
        // ...and the notifications number too: the joined study's survey is now outstanding.
        TestBackend.await(() -> notifications.getText().toString().equals(String.valueOf(before + 1)));

        // A pull whose feed fails (a dateless appointment fails it on the server) stops too.
        TestBackend.records(email, "appointments").add(new com.google.gson.JsonObject());
        swipe.setRefreshing(true);
        MyDataGraphsTest.pull(swipe);
        TestBackend.await(() -> !swipe.isRefreshing());
    }

    @Test
    public void dialysisCardShowsNextSessionAndDryWeightBeforeAnyWeightIsRecorded() throws Exception {
        TestBackend.login("haemodialysis");
        post("haemodialysis/api/haemodialysis/", "{\"time\":\"08:00:00\",\"days\":[1,3,5]}"); // as the care team does
        // The dry weight is sent in kilograms as 170 / 2.20462, so that with the pound preference
        // the card shows it back as "170". No plain weight is sent, which is why the current
        // weight and its date stay hidden.
        post("api/patient_measurement/", "{\"time\":\"2026-01-01T08:00:00\",\"dry_weight\":" + 170 / 2.20462 + "}"); // 170 lb, no weight
        app.getSharedPreferences().edit().putString("weight", "lb").apply();
        MainActivity main = launchHome();

        View dialysis = card(main, cards(main).indexOf("DialysisViewHolder"));
        assertEquals("170", ((TextView) dialysis.findViewById(R.id.tvDryWeight)).getText().toString());
        assertTrue(((TextView) dialysis.findViewById(R.id.tvNextDialysis)).getText().length() > 0);
        assertEquals(View.GONE, dialysis.findViewById(R.id.tvCurrentWeight).getVisibility());
        assertEquals(View.GONE, dialysis.findViewById(R.id.tvLastWeightDate).getVisibility());
        assertEquals(View.INVISIBLE, dialysis.findViewById(R.id.ivNeedle).getVisibility());
    }

    @Test
    public void measurementFieldsSetByTheClinicReplaceTheConditionsCards() throws Exception {
        TestBackend.login("prostate-cancer");
        post("api/patient_measurement/", "{\"time\":\"2026-01-02T08:00:00\",\"bp_systolic\":120,\"bp_diastolic\":80}");
        // The clinic's list of fields replaces the condition's default cards. Only temperature
        // comes before fitness and medication, even though a blood pressure reading exists.
        send("PATCH", "api/patient/" + app.getAccountManager().getPatient().getId() + "/", "{\"measurement_fields\":[\"temperature\"]}");
        MainActivity main = launchHome();
        assertEquals(Arrays.asList(main.getString(R.string.temperature), "FitnessViewHolder", "MedicationViewHolder"),
                cards(main).subList(0, 3));
    }

    @Test
    public void cardsOpenTheirScreens() throws Exception {
        TestBackend.login("hypertension");
        post("api/patient_measurement/", "{\"time\":\"2026-01-02T08:00:00\",\"weight\":70}");
        // An appointment 40 days ahead puts the appointment card first in the feed.
        post("api/appointment/", "{\"date\":\"" + LocalDate.now().plusDays(40) + "T10:00:00\",\"doctor\":\"Dr Lee\",\"location\":\"Clinic\",\"description\":\"Review\"}");
        MainActivity main = launchHome();
        assertEquals("AppointmentViewHolder", cards(main).get(0));

        // An empty card opens the screen that adds its reading.
        card(main, cards(main).indexOf(main.getString(R.string.oxygen_saturation))).performClick();
        // This start is read from the application's shadow, not the activity's. The empty card
        // sends the patient to the screen that records the value.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PulseOxActivity.class.getName(), next.getComponent().getClassName());

        card(main, 0).performClick();
        Fragment calendar = shown(main);
        assertTrue(calendar instanceof CalendarFragment);
        // The month argument counts from zero, so an appointment falling in March would be passed
        // as 2.
        assertEquals(LocalDate.now().plusDays(40).getMonthValue() - 1, calendar.getArguments().getInt("month"));

        // Each click replaced the home fragment, so home is launched again to get a fresh card
        // list before the next card is tried.
        main = launchHome();
        // The medication and fitness cards react to an inner view, not to the card's root, so the
        // click goes to that inner view.
        card(main, cards(main).indexOf("MedicationViewHolder")).findViewById(R.id.card_view).performClick();
        assertTrue(shown(main) instanceof MedicationFragment);

        main = launchHome();
        card(main, cards(main).indexOf(main.getString(R.string.weight))).performClick();
        Fragment shownNow = shown(main);
        assertTrue(shownNow instanceof MyDataFragment);
        assertEquals("weight", shownNow.getArguments().getString(MyDataFragment.SELECTED_ITEM));

        main = launchHome();
        card(main, cards(main).indexOf("ArticleLinkViewHolder")).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        card(main, cards(main).indexOf("FitnessViewHolder")).findViewById(R.id.card__fitness_view).performClick();
        assertTrue(shown(main) instanceof FitnessActivityFragment);

        // Creatinine without a kidney function: the warning card asks for the profile's details.
        TestBackend.login("kidney-transplant");
        post("api/patient_measurement/", "{\"time\":\"2026-01-02T08:00:00\",\"creatinine\":120}");
        main = launchHome();
        card(main, cards(main).indexOf("WarnViewHolder")).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TestBackend.login("covid-19");
        main = launchHome();
        card(main, cards(main).indexOf("MeasurementFlowViewHolder")).performClick();
        assertEquals(AddDataFlowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedFeedShowsTheErrorAndEmptyFeedShowsPlaceholders() {
        TestBackend.login("covid-19");
        MainActivity main = launchHome();
        // Nothing stored: the always-shown cards carry the placeholder and no trend.
        TextView pulse = card(main, 1).findViewById(R.id.tvInfo);
        // A covid-19 patient with no stored readings still gets its fixed value cards. The one at
        // position 1 shows the placeholder text and no arrow drawable.
        assertEquals(HomeCardsFactory.EMPTY_CELL_PLACEHOLDER, pulse.getText().toString());
        assertEquals(null, pulse.getCompoundDrawables()[0]);

        // Overwriting the stored token makes the next feed request fail. The wait then holds until
        // the progress bar is gone and the error text is filled in.
        app.getSharedPreferences().edit().putString("token", "revoked").apply();
        MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = failed.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        TestBackend.await(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(failed.getString(R.string.error), ((TextView) home.findViewById(R.id.tvError)).getText().toString());
    }
}
