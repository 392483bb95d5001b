/*
 * Hosts the task screen: a ViewPager filled by TasksPagerAdapter, with a TabLayout bound to it.
 * onViewCreated finds the views and asks a MainActivity host to select its surveys entry. It then
 * installs the adapter and records a tracking action on each page change. Finally it replaces
 * every tab's default view with the adapter's icon-and-title view.
 */
package com.dorlezo.transplantbuddy.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.tracker.UserAction;

public class TasksFragment extends TrackableFragment{

    private ViewPager viewPagerTasks;
    private TabLayout tabLayoutTasks;


    public TasksFragment() {
        // Required empty public constructor
    }

    public static TasksFragment newInstance() {
        return new TasksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPagerTasks = view.findViewById(R.id.vpTasks);
        tabLayoutTasks = view.findViewById(R.id.tlTasks);
        // Only a MainActivity host is told to select surveys; other hosts are left unchanged.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).selectSurveys();
        }

        // Uses the child fragment manager because the page fragments are nested inside this
        // fragment.
        TasksPagerAdapter tasksPagerAdapter = new TasksPagerAdapter(getChildFragmentManager(), getContext());
        viewPagerTasks.setAdapter(tasksPagerAdapter);
        viewPagerTasks.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is recorded as the to-do section; any other position counts as the
                // completed section.
                UserAction userAction = position == 0 ? UserAction.TO_DO_SECTION: UserAction.COMPLETED_SECTION;
                getTransplantApplication().getUserTracker().recordAction(userAction);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // setupWithViewPager builds the tabs from the adapter, so the custom views must be set
        // after it; the tab count follows the adapter's getCount.
        tabLayoutTasks.setupWithViewPager(viewPagerTasks);
        for (int i = 0; i < tabLayoutTasks.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayoutTasks.getTabAt(i);
            tab.setCustomView(tasksPagerAdapter.getTabView(i));
        }
    }

    @Override
    public String toString() {
        // Returns a fixed label instead of the fragment's default description.
        return "Survey";
    }
}
