/*
 * Tests that a data source can be linked and then unlinked, using Robolectric against the test
 * backend. The Withings preference on the settings screen starts AddSourceActivity for a result.
 * The test fetches the page the WebView was pointed at, pulls out its Allow link and passes that
 * link to the WebView client as a redirect. It then checks the result code, the toast and the
 * backend's authenticated token count. Opening the source a second time shows an unlink dialog,
 * and confirming it must bring the count back to zero.
 */
package com.dorlezo.transplantbuddy.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.OAuthToken;
import com.dorlezo.transplantbuddy.calendar.CalendarTest;
import com.dorlezo.transplantbuddy.settings.data_sources.AddSourceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

    /**
     * Clicks the Withings preference in the fragment that fills R.id.container. It then waits for
     * the start-for-result intent that the click records and builds AddSourceActivity from that
     * same intent. Each call takes one recorded intent off the queue.
     */
    private AddSourceActivity openSource(SettingsActivity settings) {
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(SettingsActivity.KEY_DATA_SOURCES_WITHINGS).performClick();
        TestBackend.await(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(AddSourceActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Counts the tokens returned by the data-sources endpoint that report isAuthenticated, so the
     * count is 0 before linking and 1 after.
     */
    private static int authenticatedTokens(TransplantApplication app) {
        int count = 0;
        for (OAuthToken token : CalendarTest.fetch(ApiConstants.DATA_SOURCES_TOKENS_API, OAuthToken[].class)) if (token.isAuthenticated()) count++;
        return count;
    }

    @Test
    public void withingsIsLinkedThroughTheProviderPageAndThenUnlinked() throws Exception {
        TestBackend.get();
        TransplantApplication app = TransplantApplication.getInstance();
        TestBackend.login("hypertension");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        AddSourceActivity source = openSource(settings);
        WebView web = source.findViewById(R.id.webView);
        TestBackend.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The provider's page: its "Allow" link is the redirect the WebView would be handed.
        String page;
        // The shadow WebView only records the URL it was asked to load, so the provider's page is
        // read over a plain URL stream.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?s) lets .* run across line breaks, so the whole page is replaced by the captured href.
        // Because the leading .* is greedy, the last anchor whose text starts with Allow wins. If
        // no such anchor exists, the page comes back unchanged.
        String allow = page.replaceAll("(?s).*<a href=\"([^\"]*)\">Allow.*", "$1");
        // A true result means the client handled the redirect itself instead of letting the
        // WebView navigate to it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow));
        TestBackend.await(source::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(source).getResultCode());
        assertEquals(app.getString(R.string.data_source_added, "withings"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, authenticatedTokens(app));

        AddSourceActivity linked = openSource(settings);
        AlertDialog unlink = (AlertDialog) ShadowDialog.getLatestDialog();
        unlink.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlinking counts as done only once the activity is finishing and the backend no longer
        // reports any authenticated token.
        TestBackend.await(() -> linked.isFinishing() && authenticatedTokens(app) == 0);
    }
}
