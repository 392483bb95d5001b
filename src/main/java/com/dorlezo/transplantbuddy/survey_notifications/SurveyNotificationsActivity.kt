/*
 * Shows the surveys still waiting for the user and lets them start one. onCreate sets up the
 * toolbar, then the adapter and list, then fetches. The adapter must exist before fetchSurveys
 * reads it. The response callback, or onError, switches the screen between three exclusive states:
 * the list, the empty message and the progress layout. Tapping a survey opens the survey screen
 * for a result. A RESULT_OK return shows a thank-you message and fetches again, and a pull to
 * refresh also fetches again.
 */
package com.dorlezo.transplantbuddy.survey_notifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.utils.Utils
import com.dorlezo.transplantbuddy.utils.routing.FlavourBasedActivityRouter

import kotlinx.android.synthetic.main.activity_survey_notifications.*

class SurveyNotificationsActivity : BaseActivity(), View.OnClickListener,
    OnItemClickListener<Survey> {

    private val router = FlavourBasedActivityRouter()
    // lazy defers construction until fetchSurveys first runs inside onCreate, after the activity
    // has been attached to its application.
    private val surveyNotificationsRepository by lazy {
        SurveyNotificationsRepository(transplantApplication)
    }

    // Assigned in setupRecyclerView; fetchSurveys and the response callback read it, so setup must
    // come first.
    private lateinit var adapter: SurveyNotificationsAdapter

    companion object {
        /**
         * Request code that lets onActivityResult recognise a return from the survey screen.
         */
        private const val FINISH_SURVEY = 1
        /**
         * Screen name passed to the user tracker on each onCreate.
         */
        private const val TRACKING_IDENTIFIER = "first-name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_notifications)
        initToolbar()
        setupRecyclerView()
        fetchSurveys()
        transplantApplication?.userTracker?.screenVisited(TRACKING_IDENTIFIER)
    }


    private fun initToolbar() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
        // The empty title leaves the toolbar without text.
        supportActionBar!!.title = ""

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)
    }

    // btnBack is the only view registered with this listener; any other id falls through and does
    // nothing.
    override fun onClick(view: View?) {
        when (view?.id) {
            com.dorlezo.transplantbuddy.R.id.btnBack -> {
                finish()
            }
        }
    }

    override fun onItemClicked(
            item: Survey?,
            view: View?
    ) {
        // A null item is ignored, so nothing is tracked or launched.
        if (item != null) {
            val intent = Intent(this,router.getSurveysActivityClass())
            // The cast requires Survey to implement Parcelable, or it throws when the item is
            // clicked.
            intent.putExtra("Survey", item as Parcelable)
            transplantApplication.userTracker.recordAction(
                UserAction.START_SURVEY,
                item.name
            )
            // The result comes back to onActivityResult under FINISH_SURVEY.
            startActivityForResult(intent, FINISH_SURVEY)
        }
    }

    private fun setupRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter =
                SurveyNotificationsAdapter()
        adapter.setOnItemClickListener(this)
        recyclerView.adapter = adapter

        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchSurveys()
            }
        })
    }

    private fun fetchSurveys() {
        // The progress layout replaces the list only when nothing is shown yet. On a pull to
        // refresh with surveys already listed, the old list stays visible under the swipe spinner.
        if (!adapter.hasItems()) {
            showProgress()
        }
        surveyNotificationsRepository.makeSurveyNotificationRequest(Response.Listener<Array<Survey>> {
            // Clears the pull-to-refresh spinner whether the fetch came from a swipe or not.
            swipeContainer.isRefreshing = false
            // The setter redraws every row. The new array then decides the view: an empty
            // response, for example, gives hasItems() false and shows the empty message.
            adapter.notifications = it
            if (adapter.hasItems()) {
                showSurveys()
            } else {
                showNoSurveys()
            }
        }, this)
    }

    private fun showSurveys() {
        recyclerView.visibility = View.VISIBLE
        tvNoNotifications.visibility = View.GONE
        layoutProgress.visibility = View.GONE
    }

    private fun showNoSurveys() {
        recyclerView.visibility = View.GONE
        tvNoNotifications.visibility = View.VISIBLE
        layoutProgress.visibility = View.GONE
    }

    private fun showProgress() {
        recyclerView.visibility = View.GONE
        tvNoNotifications.visibility = View.GONE
        layoutProgress.visibility = View.VISIBLE
    }

    // The activity itself is passed as the error listener. On failure, the empty message replaces
    // the list or progress, and the spinner is stopped so a swipe does not stay stuck.
    override fun onError(errorMessage: String?, error: Exception?) {
        super.onError(errorMessage, error)
        showNoSurveys()
        swipeContainer.isRefreshing = false
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FINISH_SURVEY -> {
                // A cancelled or other result leaves the current list untouched. Only a completed
                // survey triggers the message and a refetch, so finished surveys drop out of the
                // list.
                if (resultCode == Activity.RESULT_OK) {
                    Utils.showMessage(
                        this,
                        findViewById(android.R.id.content),
                        resources.getString(R.string.thank_you_for_answering)
                    )
                    fetchSurveys()
                }
            }
        }
    }


}
