/*
 * Tests the My Data screen: the graphs on each period tab, the table behind a graph, removing
 * rows, reloading and the toolbar. Each test logs in a seeded account on TestBackend and stores
 * readings through post before it builds MainActivity. It then clicks views, idles the main looper
 * so transactions and posted work run, and polls TestBackend.await until the asynchronous loads
 * land. RecyclerViews have no child views until they are measured and laid out, so the helpers
 * pass them through laidOut before counting or reading rows. ReportTest reuses post, openMyData
 * and the TabIndicators shadow.
 */
package com.dorlezo.transplantbuddy.my_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.calendar.CalendarTest;
import com.dorlezo.transplantbuddy.articles.ArticlesActivity;
import com.dorlezo.transplantbuddy.calendar.MeasurementUpdateEvent;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.login.LoginTest;
import com.dorlezo.transplantbuddy.my_data.graphs.CustomLineChart;
import com.dorlezo.transplantbuddy.my_data.table.MeasurementsTableFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Installs the TabIndicators shadow for every test here, so tab switching in MyDataFragment finds
 * an indicator view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class MyDataGraphsTest {

    /** Robolectric's TabHost keeps no indicator views; the real one has one per tab. */
    @Implements(TabHost.class)
    public static class TabIndicators extends ShadowTabHost {
        /**
         * Returns a new plain View on every call, so code that reads the current tab's indicator
         * never gets null.
         */
        @Implementation
        protected View getCurrentTabView() {
            return new View(RuntimeEnvironment.getApplication());
        }
    }

    private String email;

    @Before
    public void setUp() {
        TestBackend.get();
        // Every test starts as the seeded kidney-transplant patient, and tests that need another
        // condition log in again on top of it.
        email = TestBackend.login("kidney-transplant");
    }

    static PatientMeasurement post(String source, Float weight, Float systolic) {
        // The default age is 3,600,000 ms, so the reading is stamped one hour before now.
        return post(source, weight, systolic, 3_600_000);
    }

    /** Stores a reading taken msAgo on the backend as the manual entry does; returns it as stored. */
    static PatientMeasurement post(String source, Float weight, Float systolic, long msAgo) {
        PatientMeasurement m = new PatientMeasurement();
        // The time goes through the API's own formatter. For example, msAgo 60,000 stamps the
        // reading one minute before the current clock.
        m.setTime(ApiConstants.DATETIME_FORMATTER.format(new Date(System.currentTimeMillis() - msAgo)));
        m.setSource(source);
        m.setLocationType("home");
        m.setWeight(weight);
        m.setBpSystolic(systolic);
        // Diastolic is only set together with systolic, so a weight-only reading carries no
        // pressure at all.
        m.setBpDiastolic(systolic == null ? null : 80f);
        // Posts to the measurement endpoint through CalendarTest's submit and hands back the
        // record the backend stored.
        return CalendarTest.submit(ApiConstants.PATIENT_MEASUREMENT_API, m);
    }

    /**
     * Clicking the My Data button commits a fragment transaction, and idling runs it before the
     * container is read. The await below needs at least one stored reading, because it waits for a
     * non-empty list.
     */
    static MyDataFragment openMyData(MainActivity activity) {
        activity.findViewById(R.id.btnMyData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyDataFragment myData = (MyDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Both conditions are needed because callers read the graphs from the week tab's child
        // fragment, which may appear after the data.
        TestBackend.await(() -> !myData.getPatientMeasurements().isEmpty()
                && myData.getChildFragmentManager().findFragmentByTag("week") != null);
        return myData;
    }

    /** Opens the FAB menu of the main screen and taps the item with the given title. */
    public static void tapFabItem(MainActivity activity, int title) {
        activity.findViewById(R.id.btnFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The FAB menu fragment is a child of the navigation bar fragment. Its grid is laid out so
        // its item views exist before they are searched.
        RecyclerView grid = laidOut(activity.getSupportFragmentManager().findFragmentById(R.id.navigationBar)
                .getChildFragmentManager().findFragmentByTag("FabMenuFragment").requireView().findViewById(R.id.rvMenuGrid));
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every grid item whose text or hint holds the title is clicked, not only the first
            // match.
            if (find(grid.getChildAt(i), activity.getString(title)) != null) grid.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text view under root whose text or hint contains the given text. */
    static TextView find(View root, String text) {
        // Text and hint are joined with "|", so a match in either counts, and the match is a
        // substring. For example, "79" matches "79.0 kg". A null hint joins as "null".
        if (root instanceof TextView && (((TextView) root).getText() + "|" + ((TextView) root).getHint()).contains(text)) {
            return (TextView) root;
        }
        // The search is depth first in child order, so the earliest match in the tree wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static RecyclerView list(View root) {
        return laidOut(root.findViewById(R.id.recyclerView));
    }

    /**
     * Measures at exactly 1080 by 4000 pixels and lays out at the origin. A RecyclerView then
     * creates child views only for the rows that fit that height.
     */
    public static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** The weight card of a tab's graphs. */
    static View weightCard(MyDataFragment myData, String tab) {
        RecyclerView graphs = list(myData.getChildFragmentManager().findFragmentByTag(tab).requireView());
        // Starts at -1 and keeps the last card whose title contains "Weight". If no card matches,
        // getChildAt(-1) returns null and callers fail on the null.
        int weight = -1;
        for (int i = 0; i < graphs.getChildCount(); i++) {
            if (((TextView) graphs.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().contains("Weight")) weight = i;
        }
        return graphs.getChildAt(weight);
    }

    /** Opens the table of the weight graph from the week tab. */
    static MeasurementsTableFragment openWeightTable(MainActivity activity) {
        // Needs a stored weight reading that falls inside the week period, or there is no weight
        // card to click.
        weightCard(openMyData(activity), "week").findViewById(R.id.btnTable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MeasurementsTableFragment table = (MeasurementsTableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Waits for both rows and a hidden progress layout, so the first page has finished
        // loading.
        TestBackend.await(() -> list(table.requireView()).getChildCount() > 0
                && table.requireView().findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        return table;
    }

    @Test
    public void myDataTabShowsGraphsOfRecentReadingsAndTheirTable() {
        // One reading has only a weight and the other only a blood pressure, so the weight table
        // holds exactly one row.
        post("pMp-app-manual", 81.5f, null);
        post("pMp-app-manual", null, 150f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        MeasurementsTableFragment table = openWeightTable(activity);

        RecyclerView rows = list(table.requireView());
        assertEquals(1, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tvMeasurement)).getText().toString().contains("81.5"));
    }

    @Test
    public void theCovid19BreathlessnessGraphOpensTheTableOfItsReadings() {
        // Switches to the covid-19 account, whose graphs include breathlessness. The reading below
        // carries only that value.
        TestBackend.login("covid-19");
        PatientMeasurement m = new PatientMeasurement();
        m.setTime(ApiConstants.DATETIME_FORMATTER.format(new Date(System.currentTimeMillis() - 3_600_000)));
        m.setSource("pMp-app-manual");
        m.setLocationType("home");
        m.setBreathlessness(3);
        CalendarTest.submit(ApiConstants.PATIENT_MEASUREMENT_API, m);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView graphs = list(openMyData(activity).getChildFragmentManager().findFragmentByTag("week").requireView());
        for (int i = 0; i < graphs.getChildCount(); i++) {
            View card = graphs.getChildAt(i);
            // The card title must equal the string resource exactly, unlike the substring match in
            // weightCard.
            if (activity.getString(R.string.breathlessness).equals(((TextView) card.findViewById(R.id.tvTitle)).getText().toString())) {
                card.findViewById(R.id.btnTable).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        MeasurementsTableFragment table = (MeasurementsTableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TestBackend.await(() -> table.requireView().findViewById(R.id.layoutProgress).getVisibility() == View.GONE);

        RecyclerView rows = list(table.requireView());
        assertEquals(1, rows.getChildCount());
        // The integer breathlessness value 3 shows as plain "3", with no decimals or unit.
        assertEquals("3", ((TextView) rows.getChildAt(0).findViewById(R.id.tvMeasurement)).getText().toString());
    }

    @Test
    public void theTableLoadsTheNextPageNearItsEnd() {
        // i = 0 stores 50 kg one hour ago, and each later reading is one minute older and 1 kg
        // heavier, up to 79 kg at 1 h 29 min ago. The assert on row 29 finding "79" means the
        // oldest reading is listed last.
        for (int i = 0; i < 30; i++) post("pMp-app-manual", 50f + i, null, 3_600_000 + i * 60_000);
        MeasurementsTableFragment table = openWeightTable(Robolectric.buildActivity(MainActivity.class).setup().get());

        // 25 rows a page: the first screenful asks for the rest.
        RecyclerView rows = list(table.requireView());
        // Calling list again re-lays out the rows, so views for the newly bound items exist. A
        // count of 30 means the second page has arrived.
        TestBackend.await(() -> list(rows).getAdapter().getItemCount() == 30);
        assertNotNull(find(rows.getChildAt(29), "79"));
    }

    @Test
    public void aGraphPickedOnHomeOpensOnTheShortestPeriodHoldingIt() {
        // A reading twenty days old is outside the week tab but inside the month tab.
        post("pMp-app-manual", 70f, null, 20 * 86_400_000L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString(MyDataFragment.SELECTED_ITEM, "weight"); // as the home feed's weight card does
        MyDataFragment myData = new MyDataFragment();
        myData.setArguments(args);
        // The fragment is shown directly with its arguments, instead of through the My Data
        // button, so SELECTED_ITEM reaches it.
        activity.showFragment(myData);
        TestBackend.await(() -> myData.getChildFragmentManager().findFragmentByTag("month") != null
                && myData.requireView().findViewById(R.id.lProgress).getVisibility() == View.GONE);
        // Reads the tab that MyDataFragment selected itself after loading, without any tab click.
        assertEquals("month", ((TabHost) myData.requireView().findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void eachTabGraphsTheReadingsOfItsPeriod() {
        long day = 86_400_000L;
        // Ages pair with tags by index: 2 s with day, 3 days with week, 20 days with month, 200
        // days with year. In each period the paired reading is the oldest one that falls inside
        // it.
        long[] ago = {2_000, 3 * day, 20 * day, 200 * day};
        for (long msAgo : ago) post("pMp-app-manual", 70f, null, msAgo);
        MyDataFragment myData = openMyData(Robolectric.buildActivity(MainActivity.class).setup().get());
        TabHost tabs = myData.requireView().findViewById(android.R.id.tabhost);
        String[] tags = {"day", "week", "month", "year"};
        for (int i = 0; i < tags.length; i++) {
            tabs.setCurrentTabByTag(tags[i]);
            shadowOf(Looper.getMainLooper()).idle();
            // Switches tab and idles before each lookup. The assert allows 600,000 ms, ten
            // minutes, between the stored time and the axis minimum.
            CustomLineChart chart = weightCard(myData, tags[i]).findViewById(R.id.lineChart);
            // The oldest point drawn is the oldest reading of the period.
            assertEquals(tags[i], System.currentTimeMillis() - ago[i], chart.getXAxis().getAxisMinimum(), 600_000);
        }
    }

    /** Taps remove on the table row showing the text; returns the dialog that answers. */
    private static AlertDialog remove(MeasurementsTableFragment table, String text) {
        // Keeps the latest dialog from before the tap, so the await below ends only when the tap
        // shows a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        RecyclerView rows = list(table.requireView());
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), text) != null) rows.getChildAt(i).findViewById(R.id.btnRemove).performClick();
        }
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void removingAReadingClearsItUnpublishesItOrSendsToSupportByItsSource() {
        // Three weight readings with different sources. The manual one also has a pressure of 150,
        // and only the manual one has a diastolic value.
        post("pMp-app-manual", 80.5f, 150f);
        post("bodytrace-scale", 90.5f, null);
        post("pMp-app-QRcode", 60.5f, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeasurementsTableFragment table = openWeightTable(activity);

        // Confirming removal of the manual reading takes 80.5 out of the table. The same happens
        // for the device reading two lines below.
        remove(table, "80.5").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> find(list(table.requireView()), "80.5") == null);
        remove(table, "90.5").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> find(list(table.requireView()), "90.5") == null);
        // The QR-code reading opens the contact-support alert instead, and its row stays in the
        // table.
        AlertDialog support = remove(table, "60.5");
        assertEquals(activity.getString(R.string.contact_support_alert_text),
                ((TextView) support.findViewById(android.R.id.message)).getText().toString());
        support.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The manual reading keeps its blood pressure; the device reading is hidden whole.
        assertEquals(60.5f, AddDataTest.stored("weight").get(0).getWeight(), 0f);
        assertEquals(1, AddDataTest.stored("weight").size());
        assertEquals(150f, AddDataTest.stored("bp_systolic").get(0).getBpSystolic(), 0f);
        assertNotNull(find(list(table.requireView()), "60.5"));
    }

    /** What SwipeRefreshLayout does once the user's pull ends past its threshold (its spinner animation ends on draw). */
    public static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls it directly.
        // If the field is not found, getDeclaredField throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void reloadButtonPullToRefreshAndAMeasurementEventFetchTheReadingsAgain() throws Exception {
        String patient = TestBackend.login("dystonia"); // no graphs: the no-data message with its reload button
        JsonObject tracked = new JsonObject();
        tracked.addProperty("symptom", 1);
        TestBackend.records(patient, "tracked_symptoms").add(tracked); // picked at on-boarding
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = activity.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.recyclerView);
        TestBackend.await(() -> home.getAdapter() != null && home.getAdapter().getItemCount() >= 2); // the symptom cards
        activity.findViewById(R.id.btnMyData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyDataFragment myData = (MyDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        BooleanSupplier loaded = () -> myData.getChildFragmentManager().findFragmentByTag("week") != null
                && myData.requireView().findViewById(R.id.lProgress).getVisibility() == View.GONE;
        TestBackend.await(loaded);
        View week = myData.getChildFragmentManager().findFragmentByTag("week").requireView();

        // Each trigger comes after a new reading is posted, so the size checks of 1, 2 and 3 show
        // that a fresh fetch happened.
        post("pMp-app-manual", 70f, null);
        week.findViewById(R.id.layoutNoData).findViewById(R.id.btnReload).performClick();
        TestBackend.await(() -> loaded.getAsBoolean() && myData.getPatientMeasurements().size() == 1);
        post("pMp-app-manual", 71f, null);
        pull(week.findViewById(R.id.swipeContainer));
        TestBackend.await(() -> loaded.getAsBoolean() && myData.getPatientMeasurements().size() == 2);
        post("pMp-app-manual", 72f, null);
        // Posts a measurement update on the app's event bus. The fragment refetches without any
        // click.
        BusProvider.getInstance().post(new MeasurementUpdateEvent(null, 1));
        TestBackend.await(() -> myData.getPatientMeasurements().stream().anyMatch(m -> Float.valueOf(72f).equals(m.getWeight())));
        assertEquals(3, myData.getPatientMeasurements().size()); // each reading held once
    }

    @Test
    public void friendOpensArticlesAndLogsOutFromTheMyDataToolbar() throws Exception {
        // Kept so the account manager's login state can be checked after each logout choice.
        TransplantApplication app = TransplantApplication.getInstance();
        // The backend's seeded friend, who follows the seeded patient, logs in on the login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginTest.logIn(login, "friend@example.com", "Friend-pass-2024");
        // The login screen finishing marks a successful login as the friend account.
        TestBackend.await(login::isFinishing);
        post("pMp-app-manual", 70f, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View view = openMyData(activity).requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.toolbar).getVisibility());

        // Clears earlier starts, so the next started activity is the one the articles button
        // launches.
        shadowOf(activity).clearNextStartedActivities();
        view.findViewById(R.id.btnArticles).performClick();
        assertEquals(ArticlesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first logout is answered with the negative button and must keep the session. The
        // second, answered with the positive button, logs out and finishes MainActivity.
        view.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(app.getAccountManager().isLoggedIn());
        view.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getAccountManager().isLoggedIn());
        assertTrue(activity.isFinishing());
    }
}
