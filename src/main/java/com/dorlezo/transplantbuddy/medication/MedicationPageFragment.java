/*
 * Shows one day's medication list. The fragment is built with a date and the full schedule list
 * packed into its arguments, and onCreate unpacks them. onViewCreated keeps only the schedules due
 * that day, puts a formatted time header before each run of equal times, and hands the mixed list
 * to a card adapter. Tapping a card's drug image opens a drug info dialog; tapping anywhere else
 * opens the edit screen with every schedule in that card's group. Pull-to-refresh and the
 * empty-state reload button both hide the message and ask the parent MedicationFragment to fetch
 * the data again.
 */
package com.dorlezo.transplantbuddy.medication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.medication.adapter.MedicationCardAdapter;
import com.dorlezo.transplantbuddy.medication.edit.UpdateMedicationActivity;
import com.dorlezo.transplantbuddy.no_data.NoDataView;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.ScheduleUtils;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MedicationPageFragment extends BaseFragment
        implements OnItemClickListener<DrugSchedule>, View.OnClickListener {

    /**
     * The date is passed as a string made with ApiConstants.DATE_FORMATTER, so onCreate has to
     * parse it with that same formatter.
     */
    public static final String ARG_SCHEDULES = "schedules", ARG_DATE = "date";

    private ArrayList<DrugSchedule> schedules;
    private Date date;

    public static MedicationPageFragment create(Date date, ArrayList<DrugSchedule> schedules) {
        MedicationPageFragment instance = new MedicationPageFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_SCHEDULES, schedules);
        args.putString(ARG_DATE, ApiConstants.DATE_FORMATTER.format(date));

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This relies on the arguments set by create; if the fragment is built any other way, they
        // are not there.
        schedules = getArguments().getParcelableArrayList(ARG_SCHEDULES);
        try {
            String dateString = getArguments().getString(ARG_DATE);
            date = ApiConstants.DATE_FORMATTER.parse(dateString);
        } catch (ParseException ex) {
            // A parse failure can only come from an argument that create did not write. onCreate
            // cannot throw a checked exception, so it is wrapped in an unchecked one.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refresh_recycler_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        List<Object> dataItems;
        try {
            // The filter reads the date field, so onCreate must already have run.
            dataItems = getFilteredItemsWithHeaders(schedules);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        view.findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.GONE);
        // The list is empty both when there are no schedules at all and when none of them is due
        // on this page's date.
        if (dataItems.isEmpty()) {
            showMessage(R.string.schedule_empty);
        } else {
            hideMessage();
        }

        RecyclerView.Adapter adapter = new MedicationCardAdapter(
                dataItems, VolleySingleton.getInstance(getActivity()).getImageLoader()
        );
        ((MedicationCardAdapter) adapter).setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // Lookup the swipe container view
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(com.dorlezo.transplantbuddy.R.id.swipeContainer);
        // Clears any refresh spinner that is still showing, since this page's data is already in
        // hand.
        mSwipeRefreshLayout.setRefreshing(false);

        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onReload();
            }
        });
    }

    @Override
    public void onItemClicked(DrugSchedule medication, View view) {
        // A tap on the drug image shows that drug's details. A tap on any other part of the card
        // opens the editor.
        if (view.getId() != R.id.imgDrug) {
            Intent intent = new Intent(getActivity(), UpdateMedicationActivity.class);

            // Gathers every schedule that shares the tapped one's drug id, interval, start date
            // and end date, so the editor gets the whole group and not just one card. End dates
            // are compared through Utils.equals.
            ArrayList<DrugSchedule> schedules = new ArrayList<>(1);
            for (DrugSchedule schedule : this.schedules) {
                if (medication.getDrugId() == schedule.getDrugId() &&
                    medication.getInterval() == schedule.getInterval() &&
                    medication.getStartDate().equals(schedule.getStartDate()) &&
                    Utils.equals(medication.getEndDate(), schedule.getEndDate())
                ) {
                    schedules.add(schedule);
                }
            }

            intent.putExtra(ARG_SCHEDULES, schedules);
            startActivity(intent);
        } else {
            DrugInfoDialogFragment.newInstance(medication.getDrug()).show(getActivity().getSupportFragmentManager(), "drug-info");
        }
    }

    /**
     * Returns headers and schedules interleaved, in input order. For example, schedules due at
     * 08:00, 08:00 and 20:00 give [header 08:00, s1, s2, header 20:00, s3]. A header appears only
     * when the time differs from the last schedule that was kept, so equal times share one header
     * only if they sit next to each other in the input. The capacity size*2 covers the case where
     * every item gets its own header.
     */
    public List<Object> getFilteredItemsWithHeaders(List<DrugSchedule> schedules) throws ParseException {
        List<Object> items = new ArrayList<>(schedules.size() * 2);

        if (schedules.isEmpty()) {
            // Returns an immutable empty list, so callers must not add to the result.
            return Collections.emptyList();
        }

        String previousTime = "";
        for (int i = 0; i < schedules.size(); i++) {
            if (!ScheduleUtils.isItemScheduledForDay(schedules.get(i), date)) {
                continue;
            }

            if (!schedules.get(i).getTime().equals(previousTime)) {
                items.add(DateTimeFormatterHelper.getFormattedTimeString(schedules.get(i).getTimeParsed()));
            }

            items.add(schedules.get(i));

            // The previous time is updated only for kept items, so schedules not due that day do
            // not break up a run of equal times.
            previousTime = schedules.get(i).getTime();
        }

        return items;
    }

    /**
     * The cast fails unless this page is hosted inside a MedicationFragment.
     */
    public void onReload() {
        hideMessage();
        ((MedicationFragment) getParentFragment()).fetchDrugScheduleData();
    }

    /**
     * Needs the view to exist already. This fragment is registered as the reload click listener,
     * and hideMessage removes it again.
     */
    void showMessage(int messageResId) {
        NoDataView noDataView = (NoDataView) getView().findViewById(R.id.layoutNoData);
        noDataView.setVisibility(View.VISIBLE);
        noDataView.setText(messageResId);
        noDataView.setOnReloadClickListener(this);
    }

    void hideMessage() {
        NoDataView noDataView = (NoDataView) getView().findViewById(R.id.layoutNoData);
        noDataView.setVisibility(View.GONE);
        noDataView.setOnReloadClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // Only the empty-state reload button is handled; clicks from other views are ignored.
        if (v.getId() == com.dorlezo.transplantbuddy.R.id.btnReload) {
            onReload();
        }
    }
}
