/*
 * Hosts two tabs, steps and distance, each a FitnessActivitySummaryFragment given the same summary
 * and date. The summary is fetched with an authenticated request only when none is held. It is
 * kept in saved state, so a resume after a save rebuilds the tabs without fetching again. Tabs are
 * built on resume and cleared on pause. The selected tab goes through the event bus: a user tap
 * posts the tab tag, and selectTabEvent switches to any tag it receives.
 */
package com.dorlezo.transplantbuddy.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.ActivitySummary;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;
import com.dorlezo.transplantbuddy.user.NotLoggedInException;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

public class FitnessActivityTabFragment extends BaseFragment {

    /**
     * Tab tags that the summary fragment also reads back through getTag to pick its metric.
     */
    public static final String TAG_STEPS = "steps";
    public static final String TAG_DISTANCE = "distance";
    public static final String ARG_DATE = "date";
    public static final String ARG_SELECTED_TAB = "selected_tab";
    private static final String STATE_ACTIVITY_SUMMARY = "activity_summary";
    private static final String STATE_DATE = "date";
    private static final String STATE_SELECTED_TAB = "selected_tab";
    private View progressIndicator;
    private TextView tvError;
    private FragmentTabHost tabHost;
    private Calendar date;
    private ActivitySummary activitySummary;
    private String currentTab;

    protected final Handler handler = new Handler();

    /**
     * selectedTab may be null, in which case onCreate takes the tab from saved state or falls back
     * to steps.
     */
    public static FitnessActivityTabFragment create(Calendar date, String selectedTab) {
        FitnessActivityTabFragment tabFragment = new FitnessActivityTabFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, date);
        args.putString(ARG_SELECTED_TAB, selectedTab);
        tabFragment.setArguments(args);
        return tabFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take precedence, and saved state only fills a missing date or tab.
        date = (Calendar) getArguments().getSerializable(ARG_DATE);
        if (getArguments().getString(ARG_SELECTED_TAB) != null) {
            currentTab = getArguments().getString(ARG_SELECTED_TAB);
        }
        if (savedInstanceState != null) {
            activitySummary = savedInstanceState.getParcelable(STATE_ACTIVITY_SUMMARY);
            if (date == null) {
                date = (Calendar) savedInstanceState.getSerializable(STATE_DATE);
            }
            if (currentTab == null) {
                currentTab = savedInstanceState.getString(STATE_SELECTED_TAB);
            }
        }
        // Steps is the default tab when neither source names one.
        if (currentTab == null) {
            currentTab = TAG_STEPS;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_tab, container, false);
        progressIndicator = view.findViewById(R.id.activity_progress);
        tvError = (TextView) view.findViewById(R.id.tvErrorMessage);
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // Registered here and unregistered in onDestroyView, so bus events arrive only while the
        // view exists.
        BusProvider.getInstance().register(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A summary that is already held, whether restored or fetched earlier, is redrawn without
        // a new request.
        if (activitySummary == null) {
            fetchSummary();
        } else {
            displaySummary();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // getTabWidget is null until displaySummary has run setup, so pausing before the fetch
        // returns skips this.
        if (tabHost.getTabWidget() != null && tabHost.getTabWidget().getTabCount() > 0) {
            tabHost.clearAllTabs();  // tabs are added again by displaySummary on resume
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Afterwards the arguments hold no date or tab, so onCreate reads them from saved state.
        getArguments().clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (date != null) {
            outState.putSerializable(STATE_DATE, date);
        }
        if (activitySummary != null) {
            outState.putParcelable(STATE_ACTIVITY_SUMMARY, activitySummary);
        }
        if (currentTab != null) {
            outState.putString(STATE_SELECTED_TAB, currentTab);
        }
    }

    private void setProgressVisible(boolean visible) {
        progressIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Both tabs share one bundle. Existing tabs are cleared first so that running this again does
     * not add duplicates.
     */
    private void displaySummary() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(FitnessActivitySummaryFragment.ARG_FITNESS_SUMMARY, activitySummary);
        bundle.putSerializable(ARG_DATE, date);
        if (tabHost.getTabWidget() != null && tabHost.getTabWidget().getTabCount() > 0) {
            tabHost.clearAllTabs();
        }
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec(TAG_STEPS).setIndicator(getString(R.string.steps)),
                FitnessActivitySummaryFragment.class, bundle);
        tabHost.addTab(tabHost.newTabSpec(TAG_DISTANCE).setIndicator(getString(R.string.distance)),
                FitnessActivitySummaryFragment.class, bundle);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // only react to tab changes made by the user
                if (tabHost.getCurrentTabView().isPressed()) {
                    currentTab = tabId;
                    // Posts the tag so other subscribers can follow the selection.
                    BusProvider.getInstance().post(new ModelEvent<>(currentTab, 3));
                }
            }
        });
        // Changing the tab from code does not press the tab view, so the listener posts no event
        // here.
        tabHost.setCurrentTabByTag(currentTab);
        setProgressVisible(false);
    }

    private void fetchSummary() {
        setProgressVisible(true);
        String token;
        try {
            token = getTransplantApplication().getAccountManager().getProfileToken();
        } catch (NotLoggedInException e) {
            goToLogin();
            return;
        }
        // The data source preference defaults to "google-fit" and, together with the date, forms
        // the request URL.
        String source = getTransplantApplication().getSharedPreferences().getString("fitness-data-source",
                "google-fit");
        String api = ApiConstants.getFitnessSummaryApi(date, source);
        Request<ActivitySummary> request =
                new AuthRequest<>(api, token, ActivitySummary.class,

                        // success listener
                        new Response.Listener<ActivitySummary>() {
                            @Override
                            public void onResponse(final ActivitySummary response) {
                                // A response that arrives after the fragment is detached or its
                                // view is destroyed is dropped, and the summary is not stored.
                                if (!isAdded() || getView() == null) {
                                    return;
                                }
                                activitySummary = response;
                                // Rebuilds the tabs on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        displaySummary();
                                    }
                                });
                            }
                        },

                        // error listener
                        FitnessActivityTabFragment.this);
        sendRequest(request);
    }

    /**
     * Shows the message in place of the progress indicator.
     */
    void showMessage(CharSequence message) {
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(message);
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    protected void onError(String message) {
        // Errors that arrive after the view is gone are ignored.
        if (!isAdded() || getView() == null) {
            return;
        }
        showMessage(message);
    }

    @Subscribe
    public void selectTabEvent(ModelEvent<String> stringModelEvent) {
        if (stringModelEvent.item instanceof String) {
            String currentTabEvent = stringModelEvent.item;
            if (currentTab != currentTabEvent) {
                currentTab = stringModelEvent.item;
                tabHost.setCurrentTabByTag(currentTab);
            }
        }
    }
}
