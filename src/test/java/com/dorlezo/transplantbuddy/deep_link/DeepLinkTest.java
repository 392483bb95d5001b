package com.dorlezo.transplantbuddy.deep_link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.calendar.journal.JournalActivity;
import com.dorlezo.transplantbuddy.home.HomeFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataActivity;
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity;
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity;
import com.dorlezo.transplantbuddy.tasks.TasksFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class DeepLinkTest {
    private TransplantApplication app;

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
        app = TransplantApplication.getInstance();
    }

    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Fragment transactions posted during setup are committed only once the main looper is
        // idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        // The screen on show is whatever fragment is held in R.id.container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String target(String link) {
        // Returns the class name of the activity that the factory's intent for link would start.
        return new DeepLinkIntentFactory().createIntent(app, link).getComponent().getClassName();
    }

    @Test
    public void deepLinksOpenTheirScreens() {
        DeepLinkIntentFactory factory = new DeepLinkIntentFactory();
        assertTrue(shown(start(factory.createIntent(app, "app://open/Tasks"))) instanceof TasksFragment);
        // Both a full path and a bare name work, and the factory goes by the link's final segment.
        assertTrue(shown(start(factory.createIntent(app, "MyData"))) instanceof MyDataFragment);

        // Earlier segments are ignored, so "a/b/Profile" opens the profile screen.
        assertEquals(MyProfileActivity.class.getName(), target("a/b/Profile"));
        assertEquals(AddDataActivity.class.getName(), target("AddDataManually"));
        assertEquals(PulseOxActivity.class.getName(), target("PulseOxInstruction"));
        // A trailing slash still falls back to MainActivity, with no action set.
        assertEquals(MainActivity.class.getName(), target("Tasks/"));
        assertNull(factory.createIntent(app, "Tasks/").getAction());
        // The lowercase "tasks" also yields an intent with no action.
        assertNull(factory.createIntent(app, "tasks").getAction());
    }

    @Test
    public void uriLinksOpenTheNamedScreen() {
        // The URI's second path segment, "tasks", selects the tasks tab inside MainActivity.
        assertTrue(shown(start(new Intent(Intent.ACTION_VIEW, Uri.parse("transplantbuddy://open/app/tasks")))) instanceof TasksFragment);

        MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("transplantbuddy://open/app/add_journal")));
        // add_journal starts JournalActivity on top of MainActivity instead of changing its tab.
        assertEquals(JournalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // MainActivity behind the journal keeps the home tab.
        assertTrue(shown(main) instanceof HomeFragment);

        // Only the second path segment names the screen.
        assertTrue(shown(start(new Intent(Intent.ACTION_VIEW, Uri.parse("transplantbuddy://open/tasks")))) instanceof HomeFragment);
    }
}
