/*
 * Checks how a push message becomes either a notification or an on-screen message, and where its
 * OK leads. Each test builds the receiver's intent with push(), hands it to a new
 * PushNotificationHandler, then reads the shadow notification manager or the next started
 * activity. Whether an activity is set up decides the path: with none, a notification with two
 * actions is posted; with SettingsActivity running, PushNotificationActivity is started directly.
 * Notification actions are followed by replaying their saved intents into the handler.
 */
package com.dorlezo.transplantbuddy.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.notifications.push.PushNotificationActivity;
import com.dorlezo.transplantbuddy.notifications.push.PushNotificationHandler;
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity;
import com.dorlezo.transplantbuddy.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private TransplantApplication app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestBackend.get();
        app = TransplantApplication.getInstance();
        // Logs in before each test; the returned email is not needed here.
        TestBackend.login("asthma");
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The push service's message, as the intent the receiver reads. */
    private Intent push(String message, String deepLink) {
        // mp_message carries the text and "^d" the deep link; the tests pass null for either to
        // check how each is handled.
        return new Intent(app, PushNotificationHandler.class).putExtra("mp_message", message).putExtra("^d", deepLink);
    }

    @Test
    public void aPushWhileClosedIsANotificationWhoseOkOpensItsLink() {
        // Nothing is in the foreground, so a notification on the push_notification channel is
        // posted.
        new PushNotificationHandler().onReceive(app, push("Your results are ready", "app://open/MyData"));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("push_notification", n.getChannelId());
        assertEquals(2, n.actions.length);
        assertEquals(PushNotificationActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The analytics log line names the link's target.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("Link") && l.msg.contains("MyData")));

        new PushNotificationHandler().onReceive(app, shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertEquals(0, notifications.size());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("MyData", opened.getAction());
    }

    @Test
    public void aPushWhileOpenShowsTheMessageOnlyOkWithoutALinkAndNoMessageIsDropped() {
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // A push with no message is dropped: nothing is started, even with a link.
        new PushNotificationHandler().onReceive(app, push(null, "app://open/MyData"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without a link the screen hides its cancel button, and OK only closes it without
        // starting anything.
        new PushNotificationHandler().onReceive(app, push("Clinic closed on Friday", null));
        PushNotificationActivity screen = Robolectric.buildActivity(PushNotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Clinic closed on Friday", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btnCancel).getVisibility());
        screen.findViewById(R.id.btnOK).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, notifications.size());

        // Turned, the screen keeps its message and link.
        new PushNotificationHandler().onReceive(app, push("Your results are ready", "app://open/MyData"));
        // recreate() rebuilds the activity from its saved state, and the visible cancel button
        // shows the link came through as well as the title.
        PushNotificationActivity turned = Robolectric.buildActivity(PushNotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().recreate().get();
        assertEquals("Your results are ready", ((TextView) turned.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, turned.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void eachOfTwoPushesOpensItsOwnMessageAndLink() {
        new PushNotificationHandler().onReceive(app, push("Please check your profile", "app://open/Profile"));
        // The clock moves 5 ms between the two pushes; both notifications are then present.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        new PushNotificationHandler().onReceive(app, push("Your results are ready", "app://open/AddDataManually"));
        assertEquals(2, notifications.size());
        // The first push's notification is picked by its text rather than by its position in the
        // list.
        Notification first = notifications.getAllNotifications().stream()
                .filter(n -> "Please check your profile".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
        assertEquals("Please check your profile",
                shadowOf(first.contentIntent).getSavedIntent().getStringExtra(PushNotificationActivity.ARG_MESSAGE));

        // The profile link opens MyProfileActivity, and only this notification is cleared while
        // the other stays.
        new PushNotificationHandler().onReceive(app, shadowOf(first.actions[1].actionIntent).getSavedIntent());
        assertEquals(MyProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, notifications.size());
    }
}
