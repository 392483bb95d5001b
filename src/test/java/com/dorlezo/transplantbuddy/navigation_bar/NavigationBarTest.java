/*
 * Robolectric tests for the bottom navigation bar and its floating action menu in MainActivity.
 * They run against TestBackend and use the shadow class from MyDataGraphsTest. Each test logs in a
 * patient of a given condition and launches the main screen. Tabs, the FAB and menu items are
 * tapped by view id or title. The tests then check the fragment in R.id.container, the selected
 * state of the buttons, any activity started, and analytics events read from the "Analytics" log
 * tag. The shown helper idles the main looper first, so fragment transactions committed by a tap
 * are applied before the container is read.
 */
package com.dorlezo.transplantbuddy.navigation_bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothDeviceService;
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils;
import com.dorlezo.transplantbuddy.bluetooth.device_list.DeviceListFragment;
import com.dorlezo.transplantbuddy.calendar.AppointmentActivity;
import com.dorlezo.transplantbuddy.home.HomeFragment;
import com.dorlezo.transplantbuddy.more_menu.MoreMenuFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity;
import com.dorlezo.transplantbuddy.my_symptoms.MySymptomsFragment;
import com.dorlezo.transplantbuddy.tasks.TasksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class NavigationBarTest {
    /**
     * Set by launch and read by every helper, so launch must run first in each test.
     */
    private MainActivity main;

    private void launch(String condition) {
        TestBackend.get();
        TestBackend.login(condition);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    private static boolean tracked(String key) {
        // An event counts as tracked when any log line under the "Analytics" tag contains its key.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains(key));
    }

    @Test
    public void eachTabShowsItsScreenSelectedAndTracked() {
        launch("kidney-transplant");
        assertTrue(shown() instanceof HomeFragment);
        // Each row holds a tab button id, the fragment class it must show, and the analytics key
        // it must log. Home comes last, which is why More is deselected at the end.
        Object[][] tabs = {{R.id.btnMySymptoms, MySymptomsFragment.class, "TabMySymptoms"},
                {R.id.btnMyData, MyDataFragment.class, "TabMy Data"}, {R.id.btnSurveys, TasksFragment.class, "TabSurveys"},
                {R.id.btnMore, MoreMenuFragment.class, "TabMore"}, {R.id.btnHome, HomeFragment.class, "TabHome"}};
        for (Object[] tab : tabs) {
            tap((int) tab[0]);
            assertEquals(tab[1], shown().getClass());
            assertTrue(main.findViewById((int) tab[0]).isSelected());
            // The key is the failure message, so a failing run names the untracked tab.
            assertTrue((String) tab[2], tracked((String) tab[2]));
        }
        assertFalse(main.findViewById(R.id.btnMore).isSelected());
    }

    @Test
    public void mySymptomsShowsItsCardAndToolbarAndBackGoesHome() {
        launch("kidney-transplant");
        tap(R.id.btnMySymptoms);
        View screen = shown().requireView();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        MyDataGraphsTest.laidOut(list);
        assertEquals(main.getString(R.string.my_symptoms_none_title),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvMySymptomsTitle)).getText().toString());
        // My Symptoms hides the default toolbar. Back must bring it back along with Home.
        assertEquals(View.GONE, main.findViewById(R.id.toolbarDefault).getVisibility());

        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarDefault).getVisibility());
    }

    @Test
    public void fabMenuShowsTheDefaultItemsAndOpensTheTappedOne() {
        launch("hypertension");
        tap(R.id.btnFab);
        RecyclerView grid = openGrid();
        // A hypertension patient's menu holds five items by default.
        assertEquals(5, grid.getAdapter().getItemCount());
        tapItem(grid, R.string.add_appointment);
        assertEquals(AppointmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening an item closes the FAB menu, so the FAB is no longer selected.
        assertFalse(main.findViewById(R.id.btnFab).isSelected());
        assertTrue(tracked("FABAddAppointment"));
    }

    @Test
    public void pulseOxItemNeedsAPairedOximeter() {
        launch("lung-transplant");
        // Lets the device list bind the app's Bluetooth service when it opens.
        bindDeviceService();
        tap(R.id.btnFab);
        tapItem(openGrid(), R.string.pulse_ox_measurement);
        assertEquals(main.getString(R.string.must_have_paired), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof DeviceListFragment);
        // Empties the queue of started activities, so the check at the end sees the activity
        // started by the second tap rather than an earlier one.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the device list asks for Bluetooth to be switched on
        }

        // With the Nonin identifier set, an oximeter counts as paired and the same item opens the
        // measurement.
        TransplantApplication.getInstance().getSharedPreferences().edit()
                .putBoolean(BluetoothUtils.DEVICE_IDENTIFIER_NONIN, true).commit();
        tap(R.id.btnFab);
        tapItem(openGrid(), R.string.pulse_ox_measurement);
        assertEquals(PulseOxActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private RecyclerView openGrid() {
        shown();
        // The FAB menu lives in the navigation bar fragment's child fragment manager under the tag
        // "FabMenuFragment", not in the activity's own manager.
        Fragment navigationBar = main.getSupportFragmentManager().findFragmentById(R.id.navigationBar);
        RecyclerView grid = navigationBar.getChildFragmentManager().findFragmentByTag("FabMenuFragment")
                .requireView().findViewById(R.id.rvMenuGrid);
        MyDataGraphsTest.laidOut(grid);
        return grid;
    }

    /**
     * Checks only rows that exist as children of the grid, matches them by title text, and fails
     * the test when no row matches.
     */
    private void tapItem(RecyclerView grid, int title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (main.getString(title).equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
                row.performClick();
                shown();
                return;
            }
        }
        throw new AssertionError("no item " + main.getString(title));
    }

    /** The system's binding of the app's own Bluetooth service, which the device list uses. */
    public static void bindDeviceService() {
        TransplantApplication app = TransplantApplication.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDeviceService.class),
                Robolectric.buildService(BluetoothDeviceService.class).create().get().onBind(null));
    }
}
