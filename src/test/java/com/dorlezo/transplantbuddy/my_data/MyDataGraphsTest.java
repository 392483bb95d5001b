package com.dorlezo.transplantbuddy.my_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.my_data.table.MeasurementsTableFragment;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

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

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class MyDataGraphsTest {

    /** Robolectric's TabHost keeps no indicator views; the real one has one per tab. */
    @Implements(TabHost.class)
    public static class TabIndicators extends ShadowTabHost {
        @Implementation
        protected View getCurrentTabView() {
            return new View(RuntimeEnvironment.getApplication());
        }
    }

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
    }

    /** Stores a reading on the backend as the manual entry does; returns it as stored. */
    static PatientMeasurement post(String source, Float weight, Float systolic) {
        PatientMeasurement m = new PatientMeasurement();
        m.setTime(ApiConstants.DATETIME_FORMATTER.format(new Date(System.currentTimeMillis() - 3_600_000)));
        m.setSource(source);
        m.setLocationType("home");
        m.setWeight(weight);
        m.setBpSystolic(systolic);
        m.setBpDiastolic(systolic == null ? null : 80f);
        TransplantApplication app = TransplantApplication.getInstance();
        AtomicReference<Object> result = new AtomicReference<>();
        VolleySingleton.getInstance(app).add(new SubmitRequest<>(Request.Method.POST, ApiConstants.PATIENT_MEASUREMENT_API,
                app.getAccountManager().getProfileToken(), m, result::set, result::set));
        TestBackend.await(() -> result.get() != null);
        return (PatientMeasurement) result.get();
    }

    static MyDataFragment openMyData(MainActivity activity) {
        activity.findViewById(R.id.btnMyData).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyDataFragment myData = (MyDataFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TestBackend.await(() -> !myData.getPatientMeasurements().isEmpty()
                && myData.getChildFragmentManager().findFragmentByTag("week") != null);
        return myData;
    }

    /** Opens the FAB menu of the main screen and taps the item with the given title. */
    static void tapFabItem(MainActivity activity, int title) {
        activity.findViewById(R.id.btnFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = laidOut(activity.getSupportFragmentManager().findFragmentById(R.id.navigationBar)
                .getChildFragmentManager().findFragmentByTag("FabMenuFragment").requireView().findViewById(R.id.rvMenuGrid));
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (find(grid.getChildAt(i), activity.getString(title)) != null) grid.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text view under root whose text or hint contains the given text. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && (((TextView) root).getText() + "|" + ((TextView) root).getHint()).contains(text)) {
            return (TextView) root;
        }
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

    static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** Opens the table of the weight graph from the week tab. */
    static MeasurementsTableFragment openWeightTable(MainActivity activity) {
        MyDataFragment myData = openMyData(activity);
        RecyclerView graphs = list(myData.getChildFragmentManager().findFragmentByTag("week").requireView());
        int weight = -1;
        for (int i = 0; i < graphs.getChildCount(); i++) {
            if (((TextView) graphs.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().contains("Weight")) weight = i;
        }
        graphs.getChildAt(weight).findViewById(R.id.btnTable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MeasurementsTableFragment table = (MeasurementsTableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TestBackend.await(() -> list(table.requireView()).getChildCount() > 0
                && table.requireView().findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        return table;
    }

    @Test
    public void myDataTabShowsGraphsOfRecentReadingsAndTheirTable() {
        post("pMp-app-manual", 81.5f, null);
        post("pMp-app-manual", null, 150f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        MeasurementsTableFragment table = openWeightTable(activity);

        RecyclerView rows = list(table.requireView());
        assertEquals(1, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tvMeasurement)).getText().toString().contains("81.5"));
    }

    @Test
    public void removingAManualReadingDeletesItFromTheTable() {
        post("pMp-app-manual", 70f, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeasurementsTableFragment table = openWeightTable(activity);

        list(table.requireView()).getChildAt(0).findViewById(R.id.btnRemove).performClick();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> list(table.requireView()).getChildCount() == 0);
    }
}
