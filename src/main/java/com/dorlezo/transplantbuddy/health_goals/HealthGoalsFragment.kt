/*
 * Onboarding step where the patient picks health goals. On view creation the goals come either
 * from saved state or from an authenticated fetch, and are then bound to the list. Each click
 * toggles a goal and enables Next only while at least one goal is selected. Next sends a PATCH
 * with the selected goal ids to the patient endpoint and advances once it succeeds. The
 * healthGoals field is the state shared by restore, fetch, display, click handling and saving.
 */
package com.dorlezo.transplantbuddy.health_goals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.HealthGoal
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.api.ApiConstants

class HealthGoalsFragment : OnBoardingFragment(), OnItemClickListener<HealthGoal> {

    /**
     * Starts empty, which makes onViewCreated fetch from the server.
     */
    private var healthGoals = listOf<HealthGoal>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_health_goals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The progress bar is shown before both paths, and both hide it once goals are bound.
        showProgressBar(true)
        savedInstanceState?.let {
            // A saved bundle without the key resets the list to empty, which triggers a fetch.
            healthGoals =
                if (it.containsKey(STATE_HEALTH_GOALS)) it.getParcelableArrayList(
                    STATE_HEALTH_GOALS
                )!!
                else listOf()
        }

        // A restored but empty list is fetched again, the same as a first start.
        if (healthGoals.isEmpty()) {
            fetchHealthGoals()
        } else {
            displayGoals()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The list is copied into an ArrayList because putParcelableArrayList takes an ArrayList.
        // The goals' selection state is saved with it.
        outState.putParcelableArrayList(STATE_HEALTH_GOALS, ArrayList(healthGoals))
    }

    private fun fetchHealthGoals() {
        val profileToken = getTransplantApplication()!!.accountManager.profileToken
        // The response is parsed as an array of goals and replaces the whole list, which drops any
        // earlier selections.
        val request = AuthRequest(HEALTH_GOALS_URL, profileToken, Array<HealthGoal>::class.java,
            Response.Listener {
                showProgressBar(false)
                healthGoals = it.asList()
                displayGoals()
            }, this)
        sendRequest(request)
    }

    private fun displayGoals() {
        // If the fragment has no activity, nothing is bound and the progress bar stays visible.
        activity?.let { context ->
            val adapter = HealthGoalsAdapter(context, healthGoals, this)
            // The layout manager is set before the adapter is attached.
            requireView().findViewById<RecyclerView>(R.id.rvGoals).apply {
                layoutManager = LinearLayoutManager(context)
            }
            requireView().findViewById<RecyclerView>(R.id.rvGoals).adapter = adapter
            showProgressBar(false)
        }
    }

    private fun sendSelectedGoals() {
        showProgressBar(true)
        val patient = Patient().apply {
            // Only the ids of selected goals are sent. For example, goals 3, 5 and 8 with 5 and 8
            // selected give [5, 8].
            healthGoals = this@HealthGoalsFragment.healthGoals.filter { it.isSelected }
                .map { it.id }.toIntArray()
        }
        // The target URL is PATIENT_URL followed by the current patient's id and a slash.
        with(getTransplantApplication()!!.accountManager.patient) {
            sendRequest(
                SubmitRequest(
                    Request.Method.PATCH,
                    "$PATIENT_URL${this.id}/",
                    getTransplantApplication()!!.accountManager.profileToken,
                    patient,
                    Response.Listener { this@HealthGoalsFragment.nextStep() },
                    this@HealthGoalsFragment
                )
            )
        }
    }

    override fun onNextClick() {
        sendSelectedGoals()
    }

    override fun toString(): String {
        return "GoalsSelectOnboard"
    }

    /**
     * The goal is looked up by id in healthGoals and toggled there, and a click with a null item
     * changes nothing.
     */
    override fun onItemClicked(item: HealthGoal?, view: View?) {
        item?.let { clicked ->
            healthGoals.firstOrNull { it.id == clicked.id }?.toggleSelection()
        }
        // The cast throws if the hosting activity is not an OnBoardingActivity.
        val activity = (activity as OnBoardingActivity)
        var anySelected: HealthGoal? = null
        // The loop stops at the first selected goal, so Next is enabled exactly when one or more
        // goals are selected.
        for (goal in healthGoals) {
            if (goal.isSelected) {
                anySelected = goal
                break
            }
        }
        if (anySelected != null) {
            activity.enableNextButton(true)
        } else {
            activity.enableNextButton(false)
        }
    }

    companion object {
        /**
         * Bundle key under which the goal list is saved and restored.
         */
        private const val STATE_HEALTH_GOALS = "health-goals"
        private val HEALTH_GOALS_URL = ApiConstants.HEALTH_GOALS_API
        private val PATIENT_URL = ApiConstants.PATIENT_API
    }
}
