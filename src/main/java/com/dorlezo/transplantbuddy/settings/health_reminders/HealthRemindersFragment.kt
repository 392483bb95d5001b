/*
 * Shows the user's health reminders by merging two server responses: reminder action aggregates
 * first become default reminders, then the user's saved reminders overwrite the entries with the
 * same actionId and are marked enabled. The single healthReminders list is shared by the adapter,
 * the edit result handler and the save task, so in-place edits show in the list and are what gets
 * saved. Saving runs SaveHealthRemindersTask, queues alarm rescheduling, then either advances the
 * parent onboarding fragment or finishes the activity. When the fragment is embedded in a parent,
 * progress display and navigation go through that parent.
 */
package com.dorlezo.transplantbuddy.settings.health_reminders

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.JobIntentService
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.Response
import com.getsentry.raven.android.Raven
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableFragment
import com.dorlezo.transplantbuddy.api.models.HealthReminder
import com.dorlezo.transplantbuddy.api.models.HealthReminderActionAggregate
import com.dorlezo.transplantbuddy.notifications.HealthRemindersScheduleService
import com.dorlezo.transplantbuddy.on_boarding.health_reminders.AddHealthRemindersFragment
import com.dorlezo.transplantbuddy.settings.SettingsActivity
import com.dorlezo.transplantbuddy.settings.health_reminders.edit.EditHealthReminderActivity
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants
import kotlinx.android.synthetic.main.fragment_health_reminders.view.*
import java.util.Date

class HealthRemindersFragment : TrackableFragment(), OnItemClickListener<HealthReminder>, View.OnClickListener {
    /**
     * One entry per action aggregate; the adapter receives this same list instance, so edits to
     * its objects show after notifyDataSetChanged.
     */
    private var healthReminders = arrayListOf<HealthReminder>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_health_reminders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // Restoring from the bundle skips both network requests; the !! expects
            // onSaveInstanceState to have stored the list under this key.
            healthReminders = savedInstanceState.getParcelableArrayList(STATE_HEALTH_REMINDER)!!
            setProgressVisible(false)
            displayHealthReminders()
        } else {
            fetchRemindersTemplates()
        }
    }

    /**
     * First of two chained requests: the list is cleared and rebuilt from templates, and only on
     * success is fetchUserReminders called, so saved user values are applied after the defaults.
     */
    private fun fetchRemindersTemplates() {
        setProgressVisible(true)

        val token = transplantApplication!!.accountManager.getProfileToken()
        val request = AuthRequest(ApiConstants.REMINDER_AGGREGATE, token, Array<HealthReminderActionAggregate>::class.java,
                Response.Listener { item ->
                    healthReminders.clear()
                    for (aggregate in item) {
                        val action = aggregate.healthReminderAction
                        // Only the first entry of times is used, and first() throws if that list
                        // is empty.
                        val healthReminder = HealthReminder(action = action, actionId = aggregate.healthReminderAction.id!!,
                                time = aggregate.times.first(), interval = aggregate.interval)

                        // Missing fields fall back to defaults: a template with no time gets the
                        // current time formatted by DateTimeFormatterHelper, no start date gets
                        // today, and no interval becomes 1.
                        if (healthReminder.time == null)
                            healthReminder.time = DateTimeFormatterHelper.getFormattedTimeString(Date())

                        if (healthReminder.startDate == null)
                            healthReminder.startDate = DateTimeFormatterHelper.getFormattedDateString(Date())

                        if (healthReminder.interval == null)
                            healthReminder.interval = 1
                        healthReminders.add(healthReminder)
                    }
                    fetchUserReminders()
                },
                this)

        sendRequest<Array<HealthReminderActionAggregate>>(request)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelableArrayList(STATE_HEALTH_REMINDER, healthReminders)
    }


    /**
     * Each reminder returned here is one the user saved, so each is flagged enabled before
     * merging; templates with no saved match keep their own enabled value.
     */
    private fun fetchUserReminders() {
        val token = transplantApplication!!.accountManager.getProfileToken()
        val request = AuthRequest(ApiConstants.REMINDER, token, Array<HealthReminder>::class.java,
                Response.Listener { item ->
                    val loadedReminders = arrayListOf<HealthReminder>()
                    for (rem in item) {
                        rem.enabled = true
                        loadedReminders.add(rem)
                    }
                    processReminders(loadedReminders)
                },
                this)

        sendRequest<Array<HealthReminder>>(request)

    }

    /**
     * Copies id, interval, start date, time and enabled from each saved reminder onto the first
     * template with the same actionId. Saved reminders without a template are dropped, and if two
     * share an actionId the later one's values remain.
     */
    private fun processReminders(loadedReminders: List<HealthReminder>) {
        for (reminder in loadedReminders) {
            //find corresponding healthReminder
            val matches = healthReminders.filter { it.actionId == reminder.actionId }
            if (matches.isNotEmpty()) {
                val match = matches.first()
                match.apply {
                    id = reminder.id
                    interval = reminder.interval
                    startDate = reminder.startDate
                    time = reminder.time
                    enabled = reminder.enabled
                }
            }
        }
        displayHealthReminders()
    }

    /**
     * Builds a new adapter on each call. The update button is shown and wired only when there is
     * no parent fragment.
     */
    private fun displayHealthReminders() {
        setProgressVisible(false)

        view!!.btnUpdate.visibility = if (parentFragment == null) {
            view!!.btnUpdate.setOnClickListener(this)
            View.VISIBLE
        } else View.GONE

        view!!.rvReminders.layoutManager = LinearLayoutManager(activity)
        val adapter = HealthRemindersAdapter(activity!!, healthReminders, ReminderIntervalProvider(activity!!))
        adapter.setOnItemClickListener(this)
        view!!.rvReminders.adapter = adapter
    }

    /**
     * The progress overlay and the list are shown alternately; the safe calls make this do nothing
     * when the view no longer exists.
     */
    private fun setProgressVisible(progressVisible: Boolean) {
        view?.layoutProgress?.visibility = if (progressVisible) View.VISIBLE else View.GONE
        view?.rvReminders?.visibility = if (progressVisible) View.GONE else View.VISIBLE
    }


    /**
     * Saves the whole list through SaveHealthRemindersTask using the profile token and the shared
     * Volley queue; the host activity must be a BaseActivity, or the cast throws.
     */
    fun updateReminders() {

        showProgressbar(true)

        val activity = activity as BaseActivity
        val token = activity.transplantApplication.accountManager.getProfileToken()
        object : SaveHealthRemindersTask(healthReminders, token, VolleySingleton.getInstance(activity).requestQueue) {
            // Alarm rescheduling is queued first on both paths. When embedded, the parent, which
            // must be an AddHealthRemindersFragment, moves to its next step; when standalone, a
            // toast is shown and the activity finishes.
            override fun onPostExecute(remindersList: List<HealthReminder>) {
                super.onPostExecute(remindersList)

                updateAlarms()

                val parent = parentFragment
                if (parent != null)
                    (parent as AddHealthRemindersFragment).nextStep()
                else {
                    Toast.makeText(activity, R.string.reminder_saved, Toast.LENGTH_LONG).show()
                    activity.finish()
                }
            }

            // On failure the progress indicator is hidden, and any exception is reported to Raven
            // even when it has no message.
            override fun onCancelled(remindersList: List<HealthReminder>?) {
                super.onCancelled(remindersList)
                val exception = exception
                showProgressbar(false)
                // onError runs only when there is an exception with a
                // non-null message.
                if (exception != null) {
                    Raven.capture(exception)
                    if (exception.message != null) {
                        this@HealthRemindersFragment.onError(exception.message!!)
                    }
                }
            }
        }.execute(healthReminders)
    }

    /**
     * When embedded, the parent's progress bar is used instead of this fragment's overlay; a
     * parent of any other type makes the cast throw.
     */
    private fun showProgressbar(progressVisible: Boolean) {
        val parent = parentFragment
        if (parent != null) {
            (parent as AddHealthRemindersFragment).showProgressBar(progressVisible)
        } else
            setProgressVisible(progressVisible)
    }

    /**
     * Only enabled reminders open the editor, and the reminder is passed under the same extra key
     * the result is later read from.
     */
    override fun onItemClicked(item: HealthReminder?, view: View?) {
        if (item != null && item.enabled) {
            val intent = Intent(activity!!, EditHealthReminderActivity::class.java)
            intent.putExtra("health_reminder", item)
            startActivityForResult(intent, EditHealthReminderActivity.REQUEST_CODE_EDIT_HEALTH_REMINDER)
        }
    }

    /**
     * Copies an edited reminder's start date, time and interval back onto the entry with the same
     * actionId and sets modified, which checkChanges uses to warn before leaving. Results without
     * modified are ignored, and other request codes go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == EditHealthReminderActivity.REQUEST_CODE_EDIT_HEALTH_REMINDER) {
            if (resultCode == Activity.RESULT_OK)
                if (data != null) {

                    val reminder: HealthReminder = data.getParcelableExtra("health_reminder") ?: return


                    if (reminder.modified) {
                        val potentialMatch = healthReminders.filter { it.actionId == reminder.actionId }
                        if (potentialMatch.isNotEmpty()) {
                            val match = potentialMatch.first()
                            match.apply {
                                startDate = reminder.startDate
                                time = reminder.time
                                interval = reminder.interval
                                modified = true
                            }
                            //notify data set change
                            view!!.rvReminders.adapter?.notifyDataSetChanged()
                        }
                    }
                }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnUpdate -> updateReminders()
        }
    }

    /**
     * If any reminder has unsaved edits, the user is asked before leaving; both buttons record an
     * action with the user tracker, but only Quit goes back.
     */
    fun checkChanges() {
        if (healthReminders.any { it.modified }) {
            AlertDialog.Builder(activity!!)
                    .setTitle(R.string.sure_quit)
                    .setMessage(R.string.unsaved_changes_update)
                    .setPositiveButton(R.string.quit,
                            DialogInterface.OnClickListener { di, i -> transplantApplication!!.userTracker.recordAction(UserAction.QUIT);goBack() })

                    .setNegativeButton(R.string.cancel,
                            DialogInterface.OnClickListener { di, i -> transplantApplication!!.userTracker.recordAction(UserAction.CANCEL) })
                    .show()
        } else
            goBack()
    }

    /**
     * Requires the host activity to be a SettingsActivity.
     */
    private fun goBack() {
        (activity as SettingsActivity).showDefaultFragment()
        (activity as SettingsActivity).toggleProgress(false)
    }

    override fun toString(): String {
        return "HealthRemindersSettings"
    }

    /**
     * Queues HealthRemindersScheduleService through JobIntentService with its fixed JOB_ID and an
     * intent that carries no extras.
     */
    internal fun updateAlarms() {
        val intent = Intent(activity, HealthRemindersScheduleService::class.java)
        JobIntentService.enqueueWork(activity!!, HealthRemindersScheduleService::class.java, HealthRemindersScheduleService.JOB_ID, intent)
    }

    /**
     * Adds hiding the progress indicator, parent's or own, to the base error handling.
     */
    override fun onError(errorMessage: String) {
        super.onError(errorMessage)
        showProgressbar(false)
    }

    companion object {
        /**
         * Key for the saved list in the bundle; the same string is also used as the intent extra
         * key for editing.
         */
        const val STATE_HEALTH_REMINDER = "health_reminder"
        const val TAG = "HealthRemindersFragment"

    }

}
