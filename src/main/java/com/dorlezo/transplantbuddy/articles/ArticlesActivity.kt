/*
 * Shows article links fetched from the server, driven by a state machine held in an
 * activity-scoped StatefulViewModel. The observer reacts to each state. Initial moves on to
 * Fetching. Fetching starts an authenticated request whose response or error comes back to this
 * activity. Data shows ArticlesFragment, which reads the list from the same ViewModel. NoData and
 * Error show a NoDataView, and its reload button sets Fetching again. State changes are the only
 * way a fetch starts, so a retained ViewModel avoids refetching on rotation.
 */
package com.dorlezo.transplantbuddy.articles

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.api.models.ArticleLink
import com.dorlezo.transplantbuddy.no_data.NoDataView
import com.dorlezo.transplantbuddy.stateful_view.StatefulViewModel
import com.dorlezo.transplantbuddy.stateful_view.ViewState
import com.dorlezo.transplantbuddy.user.NotLoggedInException
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.api.ApiConstants

class ArticlesActivity : TrackableActivity(), Response.Listener<Array<ArticleLink>>, View.OnClickListener {

    /**
     * Shared with ArticlesFragment, which obtains the same instance through the activity scope.
     */
    private lateinit var statefulViewModel: StatefulViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_articles)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        statefulViewModel = ViewModelProviders.of(this).get(StatefulViewModel::class.java)
        // Every update re-enters this observer, so Initial leads to Fetching, and Fetching sends a
        // request on each delivery.
        statefulViewModel.state.observe(this, Observer {
            if (it != null) {
                when (it) {
                    is ViewState.Initial -> statefulViewModel.update(ViewState.Fetching)
                    is ViewState.Fetching -> fetchHomeFeed()
                    is ViewState.Data<*> -> presentArticles()
                    is ViewState.NoData -> presentNoDataView(it.message)
                    is ViewState.Error -> presentNoDataView(it.message)
                }
            } else {
                // A cleared state is reset to Initial, which then proceeds to Fetching.
                statefulViewModel.update(ViewState.Initial)
            }
        })

        // Only while the ViewModel holds no state: on a fresh start, or after the process was
        // killed. After a configuration change the retained ViewModel redelivers its state to the
        // new observer, so it is not reset here.
        if (statefulViewModel.state.value == null) {
            statefulViewModel.update(ViewState.Initial)
        }
    }

    /**
     * The progress bar shown here is hidden in onResponse or onError.
     */
    private fun fetchHomeFeed() {
        showProgressBar()
        try {
            val accountManager = transplantApplication!!.accountManager
            val authToken = accountManager.profileToken
            val request = AuthRequest(
                ApiConstants.ARTICLES_API,
                authToken,
                Array<ArticleLink>::class.java,
                this,
                this
            )
            sendRequest(request)
        } catch (e: NotLoggedInException) {
            goToLogin()
        }

    }

    override fun onError(errorMessage: String?, error: Exception?) {
        showProgressBar(false)
        // The message must be non-null; the !! throws otherwise.
        statefulViewModel.update(ViewState.Error(errorMessage!!))
    }


    override fun onResponse(articles: Array<ArticleLink>) {
        showProgressBar(false)
        // For example, zero articles yield NoData with the default message, and three yield Data
        // holding a list of three.
        if (articles.isNotEmpty()) {
            statefulViewModel.update(ViewState.Data(articles.toList()))
        } else {
            statefulViewModel.update(ViewState.NoData(getString(R.string.no_articles_to_display)))
        }
    }


    private fun presentArticles() {
        // No arguments are passed; the fragment reads the list from the shared ViewModel, so Data
        // must already be set.
        showFragment(ArticlesFragment.newInstance())
    }

    private fun presentNoDataView(message: String = getString(R.string.no_articles_to_display)) {
        val noDataView = findViewById<NoDataView>(R.id.layoutNoData)
        noDataView.visibility = View.VISIBLE
        noDataView.setText(message)
        // This activity is registered as the reload listener each time the view is shown; onClick
        // matches btnReload.
        noDataView.setOnReloadClickListener(this)
    }

    private fun hideNoDataView() {
        val noDataView = findViewById<NoDataView>(R.id.layoutNoData)
        noDataView.visibility = View.GONE
        // Detaching the listener keeps a hidden view from triggering another fetch.
        noDataView.setOnReloadClickListener(null)
    }

    private fun showProgressBar(show: Boolean = true) {
        if (show) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnReload -> {
                hideNoDataView()
                // Setting Fetching makes the observer call fetchHomeFeed again.
                statefulViewModel.update(ViewState.Fetching)
            }
        }
    }

    override fun toString(): String {
        return "FriendInfoDashboard"
    }
}
