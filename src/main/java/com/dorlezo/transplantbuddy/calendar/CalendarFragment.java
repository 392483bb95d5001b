/*
 * Shows a month calendar above a list of appointment and journal-entry cards for the month in
 * focus. The calendar widget is inflated on a background task and then wired to this fragment's
 * month and date listeners. Each reload clears the shared item list, swaps in a new adapter and
 * sends two authenticated requests; their responses merge into that list and refresh the cards.
 * Comparing the adapter captured at send time with the current one lets late responses from an
 * earlier reload be dropped. The fragment is registered on the event bus only between
 * onViewCreated and onDestroyView, so appointment updates trigger a refetch only while a view
 * exists.
 */
package com.dorlezo.transplantbuddy.calendar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.api.models.JournalEntry;
import com.dorlezo.transplantbuddy.calendar.journal.JournalActivity;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.user.NotLoggedInException;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.UiUtils;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Calendar fragment where we show calendar items (appointments and
 * journal entries) below a calendar view.
 *
 */
public class CalendarFragment extends TrackableFragment implements OnItemClickListener<HomeCardItem>, OnMonthChangedListener, OnDateSelectedListener {

    /**
     * Created here and handed to each new CalendarCardAdapter; both response listeners append to
     * it, and onReload, onPause and the reloads clear it.
     */
    private ArrayList<HomeCardItem> calendarListItems;
    /**
     * Replaced on every reload; each response compares it with the adapter captured when its
     * request was sent to tell whether the response is stale.
     */
    private CalendarCardAdapter calendarCardAdapter;

    /**
     * Built from the appointments in the latest response and kept, so a calendar widget that
     * finishes inflating later still gets it in onCalendarShow.
     */
    private DayViewDecorator calendarViewDecorator = null;
    /**
     * Null until the background inflation finishes, and null again after onDestroyView;
     * triggerFetchData and setCalendarViewDecorator check it.
     */
    private MaterialCalendarView calendarView;
    public static final String STATE_SELECTED_DATE = "date";
    public static final String ARG_MONTH = "month";

    /**
     * The day in focus: restored from saved state in onCreate, otherwise derived from today and
     * the optional ARG_MONTH argument, and updated by both calendar listeners.
     */
    private CalendarDay calendarDay = null;

    public CalendarFragment() {
    }

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new list and adapter each time the view is created, so nothing from an earlier view
        // remains.
        calendarListItems = new ArrayList<>();
        calendarCardAdapter = new CalendarCardAdapter(calendarListItems);

        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the same day after the fragment is recreated.
        outState.putParcelable(STATE_SELECTED_DATE, calendarDay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            calendarDay = savedInstanceState.getParcelable(STATE_SELECTED_DATE);
        }

        // Covers both a first start and a saved state that holds no date.
        if (calendarDay == null) {
            calendarDay = new CalendarDay(getCalendar());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated, so bus events stop reaching a fragment
        // that has no view.
        BusProvider.getInstance().unregister(this);
        // With the reference cleared, triggerFetchData does nothing until a new view inflates its
        // calendar.
        calendarView = null;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpRecyclerView(view);

        BusProvider.getInstance().register(this);

        ViewGroup calendarContainer = (ViewGroup) view.findViewById(R.id.calendarContainer);
        // The calendar appears later; onCalendarShow runs only once the background inflation has
        // finished.
        loadCalendarViewAsync(calendarContainer);

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.selectMoreMenu();
        }

        // Pull-to-refresh reloads the stored calendarDay with a fresh adapter.
        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) findViewById(com.dorlezo.transplantbuddy.R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onReload();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches on every resume; onPause empties the list, so each return to the screen requests
        // the month again.
        this.onReload();
    }

    /**
     * Creates and initializes a calendar.
     */
    private Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();

        // Only the month changes; the year stays at today, and the day stays at today but is
        // limited to the last day of that month. Calendar.MONTH is zero-based.
        if (getArguments() != null && getArguments().containsKey(ARG_MONTH)) {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Setting day 1 before the month keeps a day such as 31 from rolling over into the
            // following month when the month changes.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, getArguments().getInt(ARG_MONTH));
            // For example, on the 31st with ARG_MONTH 1: day is 31, the date goes to the 1st, then
            // to February 1st, then to min(31, 28 or 29), ending on February's last day.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        return calendar;
    }

    /**
     * Loads and inflates the calendar layout in the background.
     */
    void loadCalendarViewAsync(final ViewGroup calendarContainer) {
        // Uses the serial executor, so inflation tasks from repeated view creations run one at a
        // time and in order.
        new AsyncTask<ViewGroup, Void, MaterialCalendarView>() {
            @Override
            protected MaterialCalendarView doInBackground(ViewGroup... params) {
                // Skips inflation once the fragment has left its activity, because getActivity
                // would then give no context to inflate with.
                if (!isAdded()) {
                    cancel(true);
                    return null;
                }
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                return (MaterialCalendarView) inflater.inflate(R.layout.calendar_view, params[0], false);
            }

            @Override
            protected void onPostExecute(MaterialCalendarView calendarView) {
                super.onPostExecute(calendarView);

                // The fragment may have been detached while inflation ran; in that case the widget
                // is not attached and onCalendarShow is not called.
                if (!isAdded()) {
                    return;
                }
                calendarContainer.setVisibility(View.VISIBLE);
                calendarContainer.addView(calendarView);
                UiUtils.playRevealAnimation(calendarContainer);

                // Stored before onCalendarShow so that later decorator updates and bus events can
                // find the widget.
                CalendarFragment.this.calendarView = calendarView;
                CalendarFragment.this.onCalendarShow(calendarView);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, calendarContainer);
    }

    /**
     * Called when calendar fragment is shown/loaded.
     */
    void onCalendarShow(MaterialCalendarView calendarView) {
        // The listeners are attached after this call, so this fragment is not notified of its own
        // restored selection.
        calendarView.setSelectedDate(calendarDay);
        calendarView.setOnMonthChangedListener(this);
        calendarView.setOnDateChangedListener(this);

        // Applies a decorator that a response may have delivered before the widget existed.
        if (calendarViewDecorator != null) {
            calendarView.addDecorator(calendarViewDecorator);
        }
    }

    public void setCalendarViewDecorator(DayViewDecorator calendarViewDecorator) {
        this.calendarViewDecorator = calendarViewDecorator;

        if (calendarView != null) {
            // Clears every decorator on a live widget before adding the new one, so only the days
            // from the latest appointments response stay marked.
            calendarView.removeDecorators();
            calendarView.addDecorator(calendarViewDecorator);
        }
    }

    private void setUpRecyclerView(View rootView) {
        // When the fragment is detached, the list keeps its default setup and no layout manager is
        // set.
        if (isAdded()) {
            RecyclerView calendarRecyclerView = rootView.findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView);
            calendarRecyclerView.setHasFixedSize(true);
            calendarRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            calendarRecyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }

    /**
     * Shows the progress view, detaches the adapter, then sends the appointments and journal-entry
     * requests for the given month. The adapter is attached again right away and fills in as each
     * response merges its items and calls updateCalendarList, in whichever order they arrive.
     */
    private void fetchCalendarItems(CalendarDay calendar) {
        if (getView() == null) {
            return;
        }
        final RecyclerView calendarList = (RecyclerView) getView().findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView);

        setProgressVisible(true);
        hideMessage();
        calendarList.setAdapter(null);  // Clear the list.
        // Captured so each response can check that no newer reload has replaced
        // calendarCardAdapter since this request was sent.
        final CalendarCardAdapter requestAdapter = calendarCardAdapter;

        final String userToken;
        try {
            userToken = getTransplantApplication().getAccountManager().getProfileToken();
        } catch (NotLoggedInException e) {
            // The user is not logged in, so the app should show login screen
            goToLogin();
            return;
        }

        // Get Appointments
        String requestAppointmentsUrl = ApiConstants.getAppointmentsFiltered(calendar.getYear(), calendar.getMonth() + 1, 0);

        AuthRequest<Appointment[]> appointmentsRequest = new AuthRequest<>(requestAppointmentsUrl, userToken, Appointment[].class,
                new Response.Listener<Appointment[]>() {
                    @Override
                    public void onResponse(Appointment[] objects) {
                        // avoid crashes when navigating quickly
                        if (!isAdded() || getView() == null || requestAdapter != calendarCardAdapter) {
                            // Also reached when a newer reload has swapped in another adapter, so
                            // late data from one month cannot mix into another month's list.
                            return;
                        }

                        for (Appointment a : objects) {
                            // Skips items already in the list, as judged by the model's equals.
                            if (!calendarListItems.contains(a)) {
                                calendarListItems.add(a);
                            }
                        }
                        try {
                            // A ParseException from any appointment date is rethrown unchecked, so
                            // updateCalendarList is not reached for this response.
                            setCalendarViewDecorator(new EventDecorator(getResources(), objects));
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }

                        // Update list
                        updateCalendarList();
                    }
                }, this);


        // Get Journal Entries
        String requestJournalEntryUrl = ApiConstants.getJournalEntryFiltered(calendar.getYear(), calendar.getMonth() + 1,0);

        AuthRequest<JournalEntry[]> journalEntriesRequest = new AuthRequest<>(requestJournalEntryUrl, userToken, JournalEntry[].class,
                new Response.Listener<JournalEntry[]>() {
                    @Override
                    public void onResponse(JournalEntry[] objects) {
                        // avoid crashes when navigating quickly
                        if (!isAdded() || getView() == null || requestAdapter != calendarCardAdapter) {
                            return;
                        }

                        // Journal entries merge the same way but leave the calendar decorator
                        // alone; only appointments mark days.
                        for (JournalEntry a : objects) {
                            if (!calendarListItems.contains(a)) {
                                calendarListItems.add(a);
                            }
                        }

                        // Update list
                        updateCalendarList();
                    }
                }, this);

        // Each response refreshes the list on its own, so the cards from whichever response
        // arrives first show before the other set is merged.
        sendRequest(appointmentsRequest);
        sendRequest(journalEntriesRequest);

        calendarCardAdapter.setOnItemClickListener(this);
        // Attached before any response arrives, backed by the now-empty list; responses fill it
        // through notifyDataSetChanged.
        calendarList.setAdapter(calendarCardAdapter);
        calendarList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Emptying the list on pause keeps stale cards from showing while onResume fetches again.
        calendarListItems.clear();
        calendarCardAdapter.notifyDataSetChanged();
    }


    /**
     * Shows or hides the loading progress indicator.
     */
    void setProgressVisible(boolean visible) {
        if (getView() == null) {
            return;
        }

        // When hiding, only the container is changed; the inner bar and error text keep their
        // state.
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(visible ? View.VISIBLE : View.GONE);
        // If we're showing the progress, show the progress indicator and hide the message
        if (visible) {
            getView().findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvError).setVisibility(View.GONE);
        }
    }

    /**
     * Shows an error message.
     */
    void showMessage(CharSequence msg) {
        if (getView() == null) {
            return;
        }

        // The error shares the progress container, which is shown with the spinner hidden.
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.VISIBLE);
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.GONE);
        TextView txtError = getView().findViewById(R.id.tvError);
        txtError.setVisibility(View.VISIBLE);
        txtError.setText(msg);
    }

    /**
     * Hides the error message.
     */
    void hideMessage() {
        if (getView() == null) {
            return;
        }

        getView().findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.GONE);
        getView().findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.GONE);
        getView().findViewById(R.id.tvError).setVisibility(View.GONE);
    }

    @Override
    protected void onError(String error) {
        // A request can fail after the fragment has left its activity; the message is shown only
        // while a view exists.
        if (!isAdded() || getView() == null) {
            return;
        }
        showMessage(error);
    }

    @Override
    public void onItemClicked(HomeCardItem item, View v) {

        // Uses an exact class match, so any item that is not exactly an Appointment is cast to
        // JournalEntry and opens the journal screen.
        if (item.getClass().equals(Appointment.class)) {
            Intent viewAppointment = new Intent(getActivity(), AppointmentActivity.class);
            viewAppointment.putExtra("appointment", (Appointment) item);
            startActivity(viewAppointment);
        } else {
            Intent viewAppointment = new Intent(getActivity(), JournalActivity.class);
            viewAppointment.putExtra("health_journal", (JournalEntry) item);
            startActivity(viewAppointment);
        }
    }

    @Subscribe
    public void triggerFetchData(final AppointmentUpdateEvent ignore) {
        if (calendarView != null) {
            onReload(calendarDay);
        }
    }

    @Override
    public void onMonthChanged(final MaterialCalendarView widget, final CalendarDay date) {
        // Moving to another month reloads that month's items and decorators.
        calendarDay = date;
        onReload(calendarDay);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // Selecting a day only records it; the list still covers the whole month and no fetch is
        // made.
        calendarDay = date;
    }

    /**
     * Uses the stored calendarDay; each call swaps in a new adapter over the same cleared list,
     * which makes responses from earlier fetches stale.
     */
    private void onReload() {
        calendarListItems.clear();
        calendarCardAdapter = new CalendarCardAdapter(calendarListItems);
        fetchCalendarItems(calendarDay);
    }

    /**
     * Same as the no-argument reload, but fetches the day that is passed in.
     */
    private void onReload(CalendarDay day) {
        calendarListItems.clear();
        calendarCardAdapter = new CalendarCardAdapter(calendarListItems);
        fetchCalendarItems(day);
    }

    private void updateCalendarList() {

        // Stops the pull-to-refresh spinner as soon as the first response finishes.
        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) findViewById(com.dorlezo.transplantbuddy.R.id.swipeContainer);
        swipeContainer.setRefreshing(false);

        calendarCardAdapter.notifyDataSetChanged();
        setProgressVisible(false);

        if (getView() == null) {
            return;
        }

        RecyclerView calendarRecyclerView = getView().findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView);

        // Runs after each response, so if the first response to arrive is empty, the no-items
        // message can show until the second response adds entries.
        if (calendarListItems.isEmpty()) {
            // Names the month in English whatever the device locale.
            showMessage(getString(R.string.no_appointments,
                    calendarDay.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)));
            calendarRecyclerView.setVisibility(View.GONE);

        } else {
            hideMessage();
            calendarRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String toString() {
        return "Calendar";
    }
}
