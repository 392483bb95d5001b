/*
 * Checks the first-launch route. Without a login, MainActivity starts WelcomeActivity, and moving
 * its tour pager to the second page logs an analytics event for that page. The Log In and Sign Up
 * buttons start LoginActivity and SignUpActivity.
 */
package com.dorlezo.transplantbuddy.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.signup.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test
    public void launcherShowsTheWelcomeTourThenLogInAndSignUp() {
        TestBackend.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent welcomeIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        ((ViewPager) welcome.findViewById(R.id.viewPager)).setCurrentItem(1);
        // ShadowLog keeps what was written to android.util.Log; page index 1 is the second page,
        // so its event carries "WelcomePage2" under the "Analytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("WelcomePage2")));

        welcome.findViewById(R.id.btnLogIn).performClick();
        // getNextStartedActivity consumes the intent it returns, so the check after the second
        // click sees only the sign-up intent.
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.findViewById(R.id.btnSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
