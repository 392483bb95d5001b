/*
 * Exercises ArticlesActivity for a kidney-transplant account. The launch intent is captured from
 * MainActivity's My Data screen and the activity is built from it, so it gets the same extras as
 * in the app. Its list fragment's RecyclerView is laid out before rows are read. One test follows
 * an article tap to a view intent, one rebuilds the activity from a saved Bundle, and one makes
 * the fetch fail by replacing the stored token and then retries. The articles field holds the
 * activity under test and is what list reads from, so it must be set before list is called.
 */
package com.dorlezo.transplantbuddy.articles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.TransplantApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyDataGraphsTest.TabIndicators.class)
public class ArticlesTest {
    private ArticlesActivity articles;

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
    }

    private Intent fromMyData() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMyData).performClick();
        // Idling runs the transaction that puts My Data in the container before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // My Data's own requests answer before the test goes on, so none is left for the next test.
        Fragment myData = main.getSupportFragmentManager().findFragmentById(R.id.container);
        TestBackend.await(() -> myData.getChildFragmentManager().findFragmentByTag("week") != null
                && main.findViewById(R.id.lProgress).getVisibility() == View.GONE);
        main.findViewById(R.id.btnArticles).performClick();
        // The intent MainActivity started for the Articles button is returned rather than
        // launched, so each test decides how to build the activity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    private void open(Intent intent) {
        articles = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
    }

    private RecyclerView list() {
        // The list fragment is added asynchronously, so this waits for it before laying out its
        // RecyclerView; the fragment is looked up on every call, so after a restore it finds
        // whichever one is in the container.
        TestBackend.await(() -> articles.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        Fragment fragment = articles.getSupportFragmentManager().findFragmentById(R.id.container);
        return MyDataGraphsTest.laidOut(fragment.requireView().findViewById(R.id.recyclerView));
    }

    @Test
    public void myDataOpensTheAccountsArticlesAndTappingOneOpensIt() {
        open(fromMyData());
        RecyclerView list = list();
        // The account has two articles; the first row's title and its link come from the backend's
        // data.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Living with a kidney transplant", ((TextView) first.findViewById(R.id.tvTitle)).getText().toString());
        // Tapping a row starts an ACTION_VIEW intent carrying the article's URL.
        first.performClick();
        Intent view = shadowOf(articles).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://articles.example/kidney-transplant", view.getDataString());
    }

    /** Android killed the app in the background; reopened, the screen comes back from its saved state. */
    @Test
    public void restoredAfterTheProcessEndedLoadsTheArticlesAgain() {
        Intent intent = fromMyData();
        ActivityController<ArticlesActivity> before = Robolectric.buildActivity(ArticlesActivity.class, intent).setup();
        articles = before.get();
        list();
        Bundle saved = new Bundle();
        // Pausing, saving state and stopping mirror what Android does before ending a background
        // process; the Bundle then seeds a new activity through setup(saved).
        before.pause().saveInstanceState(saved).stop();
        articles = Robolectric.buildActivity(ArticlesActivity.class, intent).setup(saved).get();
        // The restored screen has to load its articles again, so this waits until an adapter
        // exists before counting rows.
        TestBackend.await(() -> list().getAdapter() != null);
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void failedFetchShowsTheErrorOnceAndRetryLoadsTheArticles() {
        Intent intent = fromMyData();
        // The real token is kept so it can be written back before the retry.
        String token = TransplantApplication.getInstance().getAccountManager().getProfileToken();
        // commit writes synchronously, so the activity opened next reads the expired token and its
        // request fails.
        TransplantApplication.getInstance().getSharedPreferences().edit().putString("token", "expired").commit();
        open(intent);
        View noData = articles.findViewById(R.id.layoutNoData);
        TestBackend.await(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(articles.getString(R.string.error), ((TextView) noData.findViewById(R.id.tvNoData)).getText().toString());
        // Once the remaining queued work has run, the progress bar must be hidden.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, articles.findViewById(R.id.progressBar).getVisibility());

        TransplantApplication.getInstance().getSharedPreferences().edit().putString("token", token).commit();
        // With the token restored, Reload fetches again; the list fills with both articles and the
        // no-data layout hides.
        noData.findViewById(R.id.btnReload).performClick();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.GONE, noData.getVisibility());
    }
}
