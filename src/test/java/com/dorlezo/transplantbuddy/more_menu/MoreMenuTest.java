/*
 * Robolectric tests for the launcher's More menu. Each one opens a card, either through the More
 * tab or straight from the menu, and checks what the card shows or starts. The static open helper
 * is shared with other tests, such as MedicationTest, to reach a screen. setUp logs in, builds a
 * fresh MainActivity for every test and binds the device service before any card is opened.
 */
package com.dorlezo.transplantbuddy.more_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.activity.FitnessActivityFragment;
import com.dorlezo.transplantbuddy.add_friend.FriendsFragment;
import com.dorlezo.transplantbuddy.bluetooth.device_list.DeviceListFragment;
import com.dorlezo.transplantbuddy.calendar.CalendarFragment;
import com.dorlezo.transplantbuddy.medication.MedicationFragment;
import com.dorlezo.transplantbuddy.more.InfoActivity;
import com.dorlezo.transplantbuddy.more.MoreFragment;
import com.dorlezo.transplantbuddy.navigation_bar.NavigationBarTest;
import com.dorlezo.transplantbuddy.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class MoreMenuTest {
    /**
     * Rebuilt in setUp, so no screen state carries over between tests.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationBarTest.bindDeviceService();
    }

    /** Launcher's More tab, then the card: the screen it shows. */
    public static Fragment open(MainActivity main, int card) {
        main.findViewById(R.id.btnMore).performClick();
        // Idling after each click lets the fragment transaction commit before the next view
        // lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(card).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // For cards that start an activity or stay on the menu, this is still the menu fragment,
        // as the Support and Settings checks rely on.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachCardOpensItsDestination() {
        // Pairs each card id with the fragment class it should put in the container.
        Object[][] cards = {{R.id.cvActivity, FitnessActivityFragment.class}, {R.id.cvMedications, MedicationFragment.class},
                {R.id.cvCalendar, CalendarFragment.class}, {R.id.cvVideosMore, MoreFragment.class},
                {R.id.cvBluetooth, DeviceListFragment.class}, {R.id.cvFriends, FriendsFragment.class}};
        for (Object[] card : cards) {
            Fragment shown = open(main, (int) card[0]);
            assertEquals(card[1], shown.getClass());
            // The videos screen loads its list asynchronously; waiting here keeps that load from
            // overlapping the next card.
            if (shown instanceof MoreFragment) TestBackend.await(() -> ((MoreFragment) shown).getListAdapter() != null);
            // The More tab stays selected whichever card was opened.
            assertTrue(main.findViewById(R.id.btnMore).isSelected());
        }
        // Support leaves the menu in place and only logs a GoToSupport event under the Analytics
        // tag.
        assertTrue(open(main, R.id.cvSupport) instanceof MoreMenuFragment);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("GoToSupport")));
        open(main, R.id.cvSettings);
        // Settings opens as a separate activity rather than as a fragment.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videosAndMoreListsTheInformationPagesAndOpensOne() {
        ListView list = ((MoreFragment) open(main, R.id.cvVideosMore)).getListView();
        TestBackend.await(() -> list.getAdapter() != null);
        // The list holds three information pages, and position 1 is the Privacy page.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("Privacy", info.getSupportActionBar().getTitle().toString());
        // The page's text view is set only after its content arrives, so the test waits for it to
        // be non-null.
        TestBackend.await(() -> info.tvContent != null);
        assertEquals("Your data is only shared with the care team you choose.", info.tvContent.getText().toString().trim());
    }
}
