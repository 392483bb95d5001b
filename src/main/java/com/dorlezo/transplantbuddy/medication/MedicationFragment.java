/*
 * Shows the patient's drug schedules in a 30-page day pager with tabs, starting on page 15.
 * Schedules come from a StoredScheduleRequest built with the profile token and database manager.
 * The reply is copied into items, and the pager adapter is then notified. A progress layout covers
 * the pager during the first load and also shows error messages. The fragment listens on the event
 * bus while its view exists, and each MedicationUpdateEvent starts a new fetch.
 */
package com.dorlezo.transplantbuddy.medication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.utils.UiUtils;
import com.dorlezo.transplantbuddy.volley.StoredScheduleRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class MedicationFragment extends TrackableFragment {

    /**
     * The adapter gets 30 pages; FIRST_DAY_OFFSET of 15 puts the start near the middle, with 15
     * pages before it and 14 after.
     */
    public static final int NUM_DAYS = 30;
    public static final int FIRST_DAY_OFFSET = 15; // Pager position selected initially

    /**
     * Non-null only between onViewCreated and onDestroyView, which populateView checks before
     * notifying.
     */
    MedicationPagerAdapter pagerAdapter;

    private static final String STATE_ITEMS = "items";
    /**
     * Restored from saved state in onCreate. populateView clears and refills this same list in
     * place.
     */
    protected ArrayList<DrugSchedule> items;

    public MedicationFragment() {
        // Required empty public constructor
    }

    public static MedicationFragment newInstance() {
        return new MedicationFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the adapter exists; the reply comes later through the listener and reaches
        // the adapter in populateView.
        fetchDrugScheduleData();

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter is built with the current items, which may be empty or restored ones.
        pagerAdapter = new MedicationPagerAdapter(getChildFragmentManager(), items, NUM_DAYS, FIRST_DAY_OFFSET);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(FIRST_DAY_OFFSET);

        SmartTabLayout tabLayout = (SmartTabLayout) view.findViewById(R.id.tabs);
        tabLayout.setViewPager(viewPager);

        // Registered once per view and unregistered in onDestroyView, so update events arrive only
        // while the view exists.
        BusProvider.getInstance().register(this);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).selectMoreMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the list lets a re-created fragment show the old schedules at once, without the
        // progress layout.
        outState.putParcelableArrayList(STATE_ITEMS, items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // A fresh start gets an empty list so that isEmpty in fetchDrugScheduleData triggers the
        // progress layout.
        if (savedInstanceState == null) {
            items = new ArrayList<>();
        } else {
            items = savedInstanceState.getParcelableArrayList(STATE_ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_medication, container, false);
    }

    public void fetchDrugScheduleData() {
        // Fetch drug schedule
        if (items.isEmpty()) {
            setProgressVisible(true);
        }

        String profileToken = getTransplantApplication().getAccountManager().getProfileToken();
        DatabaseManager databaseManager = getTransplantApplication().getDatabaseManager();
        StoredScheduleRequest request = new StoredScheduleRequest(databaseManager, ApiConstants.SCHEDULE_API,
                new Response.Listener<DrugSchedule[]>() {
            @Override
            public void onResponse(DrugSchedule[] drugSchedules) {
                // The reply can arrive after the view is gone, and setProgressVisible needs
                // getView.
                if (getView() != null) {
                    setProgressVisible(false);
                }
                // Still runs without a view, so items stays up to date for the next view.
                populateView(drugSchedules);
            }
        }, this);
        // The profile token is set as authorization before sending. Errors go to onError, because
        // this fragment is the error listener.
        sendRequest(request.setAuthorizationToken(profileToken));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        BusProvider.getInstance().unregister(this);

        // Dropped so populateView does not notify an adapter whose pager is gone.
        pagerAdapter = null;
    }

    private void populateView(DrugSchedule[] drugSchedules) {
        // The reveal animation plays only on the first fill, while items is still empty.
        if (items.isEmpty() && isAdded() && getView() != null) {
            UiUtils.playRevealAnimation(getView().findViewById(R.id.pager));
        }

        items.clear();
        Collections.addAll(items, drugSchedules);

        // isAdded alone is not enough; pagerAdapter is null once the view has been destroyed.
        if (isAdded() && pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onError(String errorMessage) {
        // Errors that arrive after the view is gone are dropped, because showMessage needs
        // getView.
        if (isAdded() && getView() != null) {
            showMessage(errorMessage);
        }
    }

    /**
     * Progress and pager are swapped: one visible, the other gone. Showing progress also resets
     * the spinner on and the error text off, undoing showMessage.
     */
    void setProgressVisible(boolean visible) {
        getView().findViewById(R.id.layoutProgress).setVisibility(visible ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.pager).setVisibility(visible ? View.GONE : View.VISIBLE);

        if (visible) {
            getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvError).setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the progress layout as the error area, with the spinner hidden. The pager keeps
     * whatever visibility it had.
     */
    void showMessage(CharSequence message) {
        getView().findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        TextView tvError = (TextView) getView().findViewById(R.id.tvError);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(message);
    }

    /**
     * Otto calls this for each posted MedicationUpdateEvent while registered, and it reloads the
     * schedules.
     */
    @Subscribe
    public void triggerFetchData(MedicationUpdateEvent event) {
        fetchDrugScheduleData();
    }

    @Override
    public String toString() {
        return "Medication";
    }
}
