/*
 * Builds a pager of day pages whose adapter turns each position into a day offset and hands each
 * new page the current selectedTab. The fragment listens on the event bus only while its view
 * exists, picking up tab choices, and keeps the choice in its saved state so that pages built
 * after re-creation still use it.
 */
package com.dorlezo.transplantbuddy.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Locale;

/**
 * Steps and distance day by day: one FitnessActivityTabFragment page per day, NUM_DAYS of them
 * ending with today, which is shown first. A page created later opens on the tab last chosen on
 * any page.
 */
public class FitnessActivityFragment extends TrackableFragment {

    /**
     * Number of pages; the last position, NUM_DAYS - 1, is today's page.
     */
    public static final int NUM_DAYS = 30;
    private static final String STATE_SELECTED_TAB = "selected_tab";
    /**
     * Read only when a page is built, so a change affects pages created afterwards, not those
     * already on screen.
     */
    private String selectedTab = FitnessActivityTabFragment.TAG_STEPS;

    public FitnessActivityFragment() {
        // Required empty public constructor
    }

    public static FitnessActivityFragment newInstance() {
        return new FitnessActivityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With saved state that has no tab, the steps default stays.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_SELECTED_TAB) != null) {
            selectedTab = savedInstanceState.getString(STATE_SELECTED_TAB);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fitness_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(new DaysPagerAdapter(getChildFragmentManager()));
        // Position 29 of 30 gives offset 29 - 29 = 0, the day that opens first.
        viewPager.setCurrentItem(NUM_DAYS - 1);
        ((SmartTabLayout) view.findViewById(R.id.tabs)).setViewPager(viewPager);
        // Paired with unregister in onDestroyView, so tab events reach the fragment only while its
        // pager exists.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SELECTED_TAB, selectedTab);
    }

    /**
     * The tab pages post their user's tab choice; other ModelEvents carry other items.
     */
    @Subscribe
    public void selectTabEvent(ModelEvent<?> event) {
        // Only String items count as tab choices; other ModelEvents on the bus are ignored here.
        if (event.item instanceof String) {
            selectedTab = (String) event.item;
        }
    }

    @Override
    public String toString() {
        // The name under which TrackableFragment records the visit, and the tag showFragment uses
        // for this fragment.
        return "Activity";
    }

    private class DaysPagerAdapter extends FragmentStatePagerAdapter {

        DaysPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Calendar getDayDate(int position) {
            // Offset is position - (NUM_DAYS - 1): position 0 gives -29, position 29 gives 0.
            return Utils.getDatePlusDayOffset(position - (NUM_DAYS - 1));
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may drop off-screen pages and call this again, so a
            // re-created page opens on the latest choice.
            return FitnessActivityTabFragment.create(getDayDate(position), selectedTab);
        }

        @Override
        public int getCount() {
            return NUM_DAYS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar date = getDayDate(position);
            // Two-line tab title: the day-month date, then the short weekday name in the device
            // locale; Locale.ENGLISH only formats the joining string.
            return String.format(Locale.ENGLISH, "%s\n%s", Utils.DAY_MONTH_DATE_FORMAT.format(date.getTime()),
                    date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
        }
    }
}
