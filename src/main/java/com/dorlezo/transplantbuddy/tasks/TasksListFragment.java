/*
 * Lists the surveys that still have outstanding forms. loadSurveys fetches all surveys with the
 * profile token, and onResponse keeps those with at least one outstanding form. displaySurveys
 * then shows them, or shows the empty state with the mascot. The list reloads on pull-to-refresh
 * and when a survey opened from the list returns RESULT_OK.
 */
package com.dorlezo.transplantbuddy.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.tasks.survey.SurveysActivity;
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.ArrayList;

public class TasksListFragment extends BaseFragment implements Response.Listener<Survey[]>, AdapterView.OnItemClickListener{

    private ListView listViewTasks;
    /**
     * This list backs the adapter and is indexed by onItemClick; each response clears and refills
     * it, and it is never replaced.
     */
    private final ArrayList<Survey> surveys = new ArrayList<>();

    private TasksListAdapter tasksListAdapter;

    /**
     * Request code that ties the survey launch in onItemClick to the reload in onActivityResult.
     */
    private static final int FINISH_SURVEY = 1;



    public TasksListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tasks_list, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listViewTasks = view.findViewById(R.id.lvTasks);

        // The first load starts as soon as the view exists; the swipe listener only covers later
        // manual refreshes.
        loadSurveys();

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSurveys();
            }
        });


    }

    public void loadSurveys() {
        // Both the initial load and each refresh go through this one request, whose response and
        // errors come back to this fragment.
        String profileToken = getTransplantApplication().getAccountManager().getProfileToken();
        sendRequest(new AuthRequest<>(
                ApiConstants.SURVEYS_API,
                profileToken, Survey[].class, this, this));

    }

    @Override
    public void onResponse(Survey[] surveys) {
        this.surveys.clear();
        // A survey with an empty outstanding forms array is dropped; for example, of three surveys
        // with 2, 0 and 1 forms left, two are shown.
        for (Survey survey : surveys)
            if (survey.getOutstandingForms().length > 0)
                this.surveys.add(survey);
        displaySurveys();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the survey screen reports RESULT_OK; a cancelled survey leaves the
        // list as it was.
        if (requestCode == FINISH_SURVEY && resultCode == Activity.RESULT_OK){
            loadSurveys();
        }

    }

    private void displaySurveys(){
        if (surveys.size() >0) {
            // A new adapter is built over the same list on every display, so list positions match
            // indexes in surveys.
            tasksListAdapter = new TasksListAdapter(getContext(), surveys);
            listViewTasks.setAdapter(tasksListAdapter);
            listViewTasks.setVisibility(View.VISIBLE);
            findViewById(R.id.ivMascot).setVisibility(View.GONE);
            findViewById(R.id.layoutCompleted).setVisibility(View.GONE);
            listViewTasks.setOnItemClickListener(this);
        } else {
            // With no outstanding surveys, the list is hidden and the mascot and completed layout
            // are shown instead.
            findViewById(R.id.ivMascot).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutCompleted).setVisibility(View.VISIBLE);
            listViewTasks.setVisibility(View.GONE);
        }
        hideProgress();
        // Stops the pull-to-refresh spinner in both branches and makes the container visible.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setVisibility(View.VISIBLE);


    }


    void hideProgress() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    void showProgress() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Survey survey = surveys.get(position);
        Intent intent = new Intent(getActivity(), SurveysActivity.class);
        // The selected survey is passed under the key "Survey", and the start is recorded with its
        // name before launch.
        intent.putExtra("Survey", surveys.get(position));
        getTransplantApplication().getUserTracker().recordAction(
                UserAction.START_SURVEY, survey.getName());
        startActivityForResult(intent, FINISH_SURVEY);

    }
}
