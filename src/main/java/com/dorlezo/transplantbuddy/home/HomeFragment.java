/*
 * Shows the signed-in patient's home screen as a list of cards in a RecyclerView with
 * pull-to-refresh, in one of two modes chosen by the loaded home feed configuration. When the
 * configuration lists "home_feed_symptom_scores", four symptom requests run side by side, and a
 * shared counter tracks how many are still open; the cards are built only after the last one
 * returns. Otherwise the patient record is fetched first and the home feed second, and the feed's
 * cards come from HomeCardsFactory. The last home feed is kept in the saved state so a recreated
 * view can show it at once, and taps on cards are routed by card type to other screens.
 */
package com.dorlezo.transplantbuddy.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.activity.FitnessActivityFragment;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.ActivelyTrackedSymptom;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.api.models.ArticleLink;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.models.HomeFeed;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.api.models.Symptom;
import com.dorlezo.transplantbuddy.api.models.SymptomScore;
import com.dorlezo.transplantbuddy.calendar.CalendarFragment;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.home.card_view.adapter.HomeCardAdapter;
import com.dorlezo.transplantbuddy.home.card_view.items.FitnessCard;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.MeasurementFlowCard;
import com.dorlezo.transplantbuddy.home.card_view.items.MedicationCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.MyDataSummaryCard;
import com.dorlezo.transplantbuddy.home.card_view.items.SymptomScoreCard;
import com.dorlezo.transplantbuddy.home.card_view.items.SymptomScoreEntryCard;
import com.dorlezo.transplantbuddy.home.card_view.items.WarnCard;
import com.dorlezo.transplantbuddy.medication.MedicationFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.data_flow.AddDataFlowActivity;
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity;
import com.dorlezo.transplantbuddy.notifications.DrugReminderNotificationHandler;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms.SelectSymptomsFragment;
import com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms.SymptomsRepository;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.user.NotLoggedInException;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.utils.SubmitClickListener;
import com.dorlezo.transplantbuddy.utils.UiUtils;
import com.dorlezo.transplantbuddy.utils.UtilsKtKt;
import com.dorlezo.transplantbuddy.ux_service.configuration.HomeFeedConfigLoader;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.StoredPatientRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own card click listener and as the success listener of the home feed request; the
 * host activity must implement HomeFragmentDelegate or attaching fails.
 */
public class HomeFragment extends TrackableFragment
        implements OnItemClickListener<HomeCardItem>, Response.Listener<HomeFeed> {

    /**
     * Bundle key under which the last home feed is saved and restored.
     */
    private static final String STATE_HOME_FEED = "home-feed";

    /**
     * Set in onAttach from the host context and used to ask the host to reload the notification
     * count on each pull-to-refresh.
     */
    private HomeFragmentDelegate activityRef;
    private SymptomsRepository symptomsRepository;
    /**
     * Cards of the symptom mode, rebuilt from the four lists below and handed to the adapter only
     * as a copy.
     */
    private final ArrayList<HomeCardItem> cardsToDisplay = new ArrayList<>();
    /**
     * Each of these four lists is cleared and refilled by its own request's response, so each
     * holds only the latest answer.
     */
    private final ArrayList<Symptom> symptoms = new ArrayList<>();
    private final ArrayList<Symptom> outstandingSymptoms = new ArrayList<>();
    private final ArrayList<ActivelyTrackedSymptom> activelyTrackedSymptoms = new ArrayList<>();
    private final ArrayList<SymptomScore> symptomScores = new ArrayList<>();
    /**
     * Number of symptom requests made but not yet answered or failed. Each fetch raises it after
     * its request is created, and each response or error lowers it. Cards are shown only when a
     * response brings it back to zero. Example: a refresh makes four requests (0 to 4); the first
     * three responses leave it at 3, 2 and 1, and only the fourth, reaching 0, displays the cards.
     */
    private int activeSymptomRequestCount = 0;
    /**
     * Error listener of the symptom requests: a failed request is counted down too, then reported
     * as any other error.
     */
    private final Response.ErrorListener symptomErrorListener = error -> {
        // Lowered on failure as well, so the count stays balanced for the next round of requests.
        activeSymptomRequestCount--;
        onErrorResponse(error);
    };
    /**
     * Last home feed received or restored; onResume checks it before fetching again.
     */
    private HomeFeed homeFeed;
    private RecyclerView recyclerView;
    /**
     * While true, each symptom response clears all cards and rebuilds the entry card. The score
     * submit button sets it to false so the entry card stays while score cards are rebuilt, and
     * displayCards sets it back to true.
     */
    private boolean refreshSymptomEntryCard = true;

    /**
     * Host callback; onAttach rejects any context that does not implement it.
     */
    public interface HomeFragmentDelegate {
        void fetchNotificationsNumber();
    }

    /**
     * Creates a new instance of this fragment.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here, before onViewCreated, so the home feed mode can show the saved cards
            // instead of fetching.
            homeFeed = savedInstanceState.getParcelable(STATE_HOME_FEED);
        }
        // The repository gets the profile token read at creation time and serves all four symptom
        // requests.
        symptomsRepository = new SymptomsRepository(
                getTransplantApplication().getAccountManager().getProfileToken(),
                VolleySingleton.getInstance(getTransplantApplication())
        );
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, in which case the next onCreate finds no feed and onViewCreated
        // fetches again.
        outState.putParcelable(STATE_HOME_FEED, homeFeed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refresh_recycler_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Read once per view creation and captured by the refresh listener below, so a pull uses
        // the same mode as the first load.
        List<String> cardsToCreate = new HomeFeedConfigLoader().loadConfig(requireActivity());

        SwipeRefreshLayout swipeRefreshLayout =
                (SwipeRefreshLayout) findViewById(com.dorlezo.transplantbuddy.R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull in symptom mode reruns the four symptom requests; in feed mode it fetches
                // only the home feed, skipping the patient request that the first load makes.
                if (cardsToCreate.contains("home_feed_symptom_scores")) {
                    fetchSymptomData();
                } else {
                    fetchHomeFeed();
                }
                fetchNotificationsNumber();
            }
        });

        if (cardsToCreate.contains("home_feed_symptom_scores")) {
            fetchSymptomData();
        } else {
            // fetch home feed unless it was restored from saved state
            if (this.homeFeed == null) {
                // Patient first; the home feed is fetched from the patient response.
                fetchPatient();
            } else {
                // restore state of recycler view
                updateRecyclerView(recyclerView, makeCards(homeFeed));
                // No request is pending in this branch, so the progress view is hidden right away.
                view.findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.GONE);
            }
        }
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).selectHome();
        }
    }

    /**
     * Ends both loading indicators and reveals the list. It does nothing once the view is gone or
     * the fragment is detached, since the responses that call it can arrive after that.
     */
    void dismissProgress() {
        View rootView = getView();
        if (rootView == null)
            return;
        if (isAdded()) {
            findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.GONE);
            SwipeRefreshLayout swipeRefreshLayout =
                    (SwipeRefreshLayout) findViewById(com.dorlezo.transplantbuddy.R.id.swipeContainer);
            swipeRefreshLayout.setRefreshing(false);
            UiUtils.playRevealAnimation(rootView.findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView));
        }
    }

    /**
     * Refreshes the home feed when this fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null)
            return;
        // The refetch runs only once a home feed has been received or restored; on a first start
        // homeFeed is null and onViewCreated has already started the fetch.
        if (isAdded() && homeFeed != null) {
            // The list stays hidden behind the progress view until the home feed response redraws
            // it and dismissProgress reveals it.
            getView().findViewById(com.dorlezo.transplantbuddy.R.id.layoutProgress).setVisibility(View.VISIBLE);
            getView().findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView).setVisibility(View.GONE);
            fetchPatient();
        }
    }

    @Override
    protected void onError(String message) {
        View rootView = getView();
        if (rootView == null)
            return;
        if (isAdded()) {
            // The progress bar and a pull's refresh indicator are stopped here. The error text is
            // set only while the fragment is still added.
            rootView.findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.GONE);
            ((SwipeRefreshLayout) rootView.findViewById(com.dorlezo.transplantbuddy.R.id.swipeContainer)).setRefreshing(false);
            TextView tvError = rootView.findViewById(R.id.tvError);
            tvError.setText(message);
        }
    }

    /**
     * Fetches the authenticated user's Patient details, updates the tracker
     * with the fetched data and then fetches the home feed
     */
    private void fetchPatient() {
        try {
            TransplantApplication app = getTransplantApplication();
            String token = app.getAccountManager().getProfileToken();

            DatabaseManager db = app.getDatabaseManager();

            // Success and failure both come back here: patients go to the listener below, and
            // errors go to this fragment's error handling.
            StoredPatientRequest patientsReq = new StoredPatientRequest(
                    db,
                    ApiConstants.PATIENT_API,
                    new Response.Listener<Patient[]>() {
                        @Override
                        public void onResponse(Patient[] patients) {
                            // An empty array skips the tracker update and registration, but the
                            // home feed is still fetched.
                            if (patients.length > 0) {
                                getUserTracker().updatePatient(patients[0]);
                                app.getAccountManager().registerIntercomUser();
                            }
                            fetchHomeFeed();

                        }
                    }, HomeFragment.this
            );
            patientsReq
                    .setAuthorizationToken(token);
            sendRequest(patientsReq);
        } catch (NotLoggedInException e) {
            // Without a login the user is sent to log in and no request is made.
            goToLogin();
        }
    }

    /**
     * Fetches the authenticated user's home feed
     */
    private void fetchHomeFeed() {
        try {
            String token = getTransplantApplication().getAccountManager().getProfileToken();
            // This fragment is both listener and error listener, so the result arrives in
            // onResponse.
            AuthRequest<HomeFeed> req = new AuthRequest<>(
                    ApiConstants.HOME_API,
                    token, HomeFeed.class, this, this);
            sendRequest(req);
        } catch (NotLoggedInException e) {
            goToLogin();
        }
    }

    /**
     * Starts the four symptom requests of one round. Their responses may arrive in any order; each
     * one calls createSymptomScoreCards, which waits on activeSymptomRequestCount.
     */
    private void fetchSymptomData() {
        // Each request is tagged with this fragment, so that cancelRequests drops its answer.
        fetchSymptoms();
        fetchOutstandingSymptoms();
        fetchActivelyTrackedSymptoms();
        fetchSymptomScores();
    }

    private void fetchSymptoms() {
        try {
            symptomsRepository.makeSymptomsListRequest(symptoms -> {
                activeSymptomRequestCount--;

                this.symptoms.clear();
                Collections.addAll(this.symptoms, symptoms);

                // Called after every response, even while others are still open, so the card list
                // is reset each time; display waits for the counter.
                createSymptomScoreCards();
            }, symptomErrorListener).setTag(this);
            // Raised only after the request was created without an exception, so a login failure
            // leaves the count unchanged.
            activeSymptomRequestCount++;
        } catch (NotLoggedInException exception) {
            goToLogin();
        }
    }

    private void fetchOutstandingSymptoms() {
        try {
            symptomsRepository.makeOutstandingSymptomsRequest(symptoms -> {
                activeSymptomRequestCount--;

                this.outstandingSymptoms.clear();
                Collections.addAll(this.outstandingSymptoms, symptoms);

                createSymptomScoreCards();
            }, symptomErrorListener).setTag(this);
            activeSymptomRequestCount++;
        } catch (NotLoggedInException exception) {
            goToLogin();
        }
    }

    private void fetchActivelyTrackedSymptoms() {
        symptomsRepository.makeActivelyTrackedSymptomsRequest(symptoms -> {
            // An empty tracked list pushes the symptom selection screen onto the back stack. The
            // response is still stored and counted below, and it yields no score cards.
            if (symptoms.length == 0) {
                showFragmentAddToBackStack(SelectSymptomsFragment.newInstance());
            }

            activeSymptomRequestCount--;

            this.activelyTrackedSymptoms.clear();
            Collections.addAll(this.activelyTrackedSymptoms, symptoms);

            createSymptomScoreCards();
        }, symptomErrorListener).setTag(this);
        activeSymptomRequestCount++;

    }

    private void fetchSymptomScores() {
        symptomsRepository.makeSymptomScoresRequest(symptomScores -> {
            activeSymptomRequestCount--;

            this.symptomScores.clear();
            Collections.addAll(this.symptomScores, symptomScores);

            createSymptomScoreCards();
        }, symptomErrorListener).setTag(this);
        activeSymptomRequestCount++;
    }

    private void fetchNotificationsNumber() {
        // Relies on onAttach having set activityRef.
        activityRef.fetchNotificationsNumber();
    }

    private void createSymptomScoreCards() {
        // Normal path: start from an empty list and put the entry card first, built from the
        // outstanding symptoms known so far.
        if (refreshSymptomEntryCard) {
            cardsToDisplay.clear();
            createSymptomScoreEntryCard();
        } else {
            // After a score submit: keep the entry card and any other cards, and drop only the
            // score cards, which are rebuilt below.
            List<HomeCardItem> toRemove = new ArrayList<>();
            for (HomeCardItem homeCardItem : cardsToDisplay) {
                if (homeCardItem instanceof SymptomScoreCard) {
                    toRemove.add(homeCardItem);
                }
            }
            cardsToDisplay.removeAll(toRemove);
        }

        // Only the response that closes the round builds and shows the cards; earlier responses
        // stop after the reset above.
        if (activeSymptomRequestCount == 0) {
            // Keeps the order of the tracked list and takes, for each entry, the first symptom
            // whose id equals the entry's symptom id; entries with no match are dropped. Example:
            // tracked ids 3 then 1 against symptoms 1, 2 and 3 give cards for 3, then 1.
            ArrayList<Symptom> activeTrackedSymptoms = new ArrayList<>();
            for (ActivelyTrackedSymptom activelyTrackedSymptom : activelyTrackedSymptoms) {
                for (Symptom symptom : symptoms) {
                    if (activelyTrackedSymptom.getSymptom().equals(symptom.getId())) {
                        activeTrackedSymptoms.add(symptom);
                        break;
                    }
                }
            }

            for (Symptom symptom : activeTrackedSymptoms) {
                SymptomScoreCard symptomScoreCard = new SymptomScoreCard(symptom.getName());
                // The first of the most recent scores carrying this symptom's id gives the card's
                // text; a symptom with no score gets a card without one.
                for (SymptomScore symptomScore : UtilsKtKt.getMostRecentSymptomScores(symptomScores)) {
                    if (symptom.getId() == symptomScore.getSymptom()) {
                        symptomScoreCard.setSymptomScore(String.valueOf(symptomScore.getScore()));
                        break;
                    }
                }
                cardsToDisplay.add(symptomScoreCard);
            }

            displayCards();
        }
    }

    private void createSymptomScoreEntryCard() {
        // No entry card is added when nothing is outstanding. Index 0 puts it above every other
        // card.
        if (!outstandingSymptoms.isEmpty()) {
            SymptomScoreEntryCard symptomScoreEntryCard = new SymptomScoreEntryCard(requireContext(), outstandingSymptoms);
            cardsToDisplay.add(0, symptomScoreEntryCard);
        }
    }

    private void displayCards() {
        // A copy is passed so that later clears and removals on cardsToDisplay leave the adapter's
        // list unchanged.
        updateRecyclerView(recyclerView, new ArrayList<>(cardsToDisplay));
        dismissProgress();
        // Turns the full rebuild back on for the next round after a submit-triggered one.
        refreshSymptomEntryCard = true;
    }

    /**
     * This method updates our recycler view adapter with provided
     * response
     *
     * @param recyclerView to notify
     * @param itemList     HomeCardItem list
     */
    private void updateRecyclerView(
            @NonNull RecyclerView recyclerView,
            final @NonNull ArrayList<HomeCardItem> itemList) {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A new adapter is created on every update, and it holds a reference to the list passed
        // in. For symptom cards that is a copy of the cardsToDisplay field.
        HomeCardAdapter adapter = new HomeCardAdapter(
                itemList, getFragmentManager());
        adapter.setRefreshClickListener(new SubmitClickListener() {
            @Override
            public void onSubmitClicked(View view) {
                // Only the symptom score submit button starts a new round; other views reported
                // here are ignored.
                if (view.getId() == R.id.btnSubmitSymptomScore) {
                    // Set before the fetch so every response of the round keeps the entry card.
                    refreshSymptomEntryCard = false;
                    fetchSymptomData();
                }
            }
        });
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Processes Home Feed response from API and creates array of HomeCardItems
     *
     * @param response Home Feed response {@link HomeFeed} model
     * @return ArrayList of {@link HomeCardItem}
     */
    public ArrayList<HomeCardItem> makeCards(HomeFeed response) {
        // Returns an empty list once detached, since the factory needs the hosting activity.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity == null)
            return new ArrayList<>();
        HomeCardsFactory factory = new HomeCardsFactory(baseActivity, response);
        return factory.createCards();
    }

    /**
     * Called when {@link HomeCardItem} is clicked
     *
     * @param item selected item from recycler view
     */
    @Override
    public void onItemClicked(@NonNull HomeCardItem item, View view) {
        if (item instanceof MyDataSummaryCard) {
            // The action is recorded before the activity check, so it is logged even when no
            // screen opens.
            getUserTracker()
                    .recordAction(UserAction.MEASUREMENT_CELL);
            Bundle args = new Bundle();
            args.putString(MyDataFragment.SELECTED_ITEM,
                    ((MyDataSummaryCard) item).getGraphIdentifier());

            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity == null)
                return;
            // An empty summary card runs its own empty action with the application context and
            // opens no screen.
            if (((MyDataSummaryCard) item).isEmpty()) {
                ((MyDataSummaryCard) item).onEmptyClick(
                        ((TransplantApplication) baseActivity.getApplicationContext())
                                .getApplicationContext()
                );
                return;
            }
            MyDataFragment myDataFragment = new MyDataFragment();
            myDataFragment.setArguments(args);
            // goto measurement
            baseActivity.showFragment(myDataFragment);
        } else if (item instanceof Appointment) {
            // goto calendar
            getUserTracker()
                    .recordAction(UserAction.CALENDAR_CELL);
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity == null)
                return;
            CalendarFragment fragment = new CalendarFragment();
            Bundle args = new Bundle(1);
            // Calendar.MONTH is zero-based, so an appointment in March passes 2 under "month".
            int month;
            try {
                Calendar calendar = Calendar.getInstance();
                Date date =
                        ApiConstants.DATETIME_FORMATTER
                                .parse(((Appointment) item).getDate());
                calendar.setTime(date);
                month = calendar.get(Calendar.MONTH);
            } catch (ParseException e) {
                // An unparseable appointment date is rethrown unchecked, and the calendar is not
                // opened.
                throw new RuntimeException(e);
            }
            args.putInt("month", month);
            fragment.setArguments(args);
            baseActivity.showFragment(fragment);
        } else if (item instanceof MedicationCardItem) {
            getUserTracker()
                    .recordAction(UserAction.MEDICATIONS_CELL);
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity == null)
                return;
            // A tap on the time view sends the reminder broadcast instead of navigating; a card
            // with no schedules does nothing.
            if (view.getId() == R.id.tvTime) {
                // send broadcast to the drug reminder notification handler
                DrugSchedule[] schedulesArr = ((MedicationCardItem) item).getSchedules();
                if (schedulesArr.length > 0) {
                    Intent intent = new Intent(getActivity(),
                            DrugReminderNotificationHandler.class);
                    Bundle args = new Bundle(1);
                    // The schedules go inside a bundle under the key "schedules", and that bundle
                    // goes in the intent under "schedules-bundle".
                    args.putParcelableArray("schedules",
                            schedulesArr);
                    intent.putExtra("schedules-bundle",
                            args);
                    baseActivity.sendBroadcast(intent);
                }
            } else {
                // goto medication
                baseActivity.showFragment(new MedicationFragment());
            }
        } else if (item instanceof ArticleLink) {
            getUserTracker()
                    .recordAction(UserAction.LINK_CELL);
            String url = ((ArticleLink) item).getUrl();
            // The URL is opened by whichever activity handles ACTION_VIEW for it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } else if (item instanceof WarnCard) {
            // Warning cards open the profile screen, started from the tapped view; no tracker
            // action is recorded for them.
            Intent myDataIntent = new Intent(getActivity(), MyProfileActivity.class);
            UiUtils.startActivityFromView(getActivity(), myDataIntent, view);
        } else if (item instanceof FitnessCard) {
            // goto fitness activity
            getUserTracker()
                    .recordAction(UserAction.ACTIVITY_CELL);
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity == null)
                return;
            baseActivity.showFragment(new FitnessActivityFragment());
        } else if (item instanceof MeasurementFlowCard) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity == null)
                return;
            // Measurement flow cards start the add-data flow activity; no tracker action is
            // recorded for them.
            Intent intent = new Intent(baseActivity, AddDataFlowActivity.class);
            startActivity(intent);
        } else if (item instanceof SymptomScoreCard) {
            // Score cards only record the tap with the symptom name; no screen opens.
            getUserTracker()
                    .recordAction(UserAction.SYMPTOM_CARD, ((SymptomScoreCard) item).getSymptomName());
        }
    }

    @Override
    public void onResponse(HomeFeed response) {
        // Stored before any checks, so the saved state and the onResume refetch see it even when
        // the view is gone.
        homeFeed = response;
        dismissProgress();
        // Cards are built only while the fragment is added and the user is still logged in;
        // otherwise the response ends after the indicators stop.
        if (isAdded() && getTransplantApplication().getAccountManager().isLoggedIn()) {
            View rootView = getView();
            if (rootView == null)
                return;
            RecyclerView recyclerView = rootView.findViewById(com.dorlezo.transplantbuddy.R.id.recyclerView);
            updateRecyclerView(recyclerView, makeCards(response));

            // After the cards are set, the tracker may show a pending in-app message over the
            // activity.
            getTransplantApplication().getUserTracker()
                    .displayInAppMessageIfAvailable(getActivity());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time, so later calls through activityRef can rely on the host
        // implementing the delegate.
        if (!(context instanceof HomeFragmentDelegate))
            throw new RuntimeException(context.getClass().getName()
                    + " must implement HomeFragmentDelegate");
        this.activityRef = (HomeFragmentDelegate) context;
    }

    @Override
    public String toString() {
        return "Dashboard";
    }
}
