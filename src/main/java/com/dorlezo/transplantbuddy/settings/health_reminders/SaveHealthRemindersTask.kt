/*
 * Sends a user's health reminder changes to the server on a background thread through a Volley
 * queue. Reminders are sorted by id and flags into deletes, updates and adds, all queued at once.
 * The worker then blocks until every response arrives. A Volley error or a thrown exception is
 * stored in exception, and the task is cancelled, so callers must check exception or the cancelled
 * state rather than the result.
 */
package com.dorlezo.transplantbuddy.settings.health_reminders

import android.os.AsyncTask

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.dorlezo.transplantbuddy.api.models.HealthReminder
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.api.ApiConstants

import java.util.concurrent.ExecutionException

private val REMINDER_URL = ApiConstants.REMINDER

open class SaveHealthRemindersTask(private val reminders: ArrayList<HealthReminder>,
                              private val authToken: String,
                              private val requestQueue: RequestQueue)
  : AsyncTask<List<HealthReminder>, Void, List<HealthReminder>>(), Response.ErrorListener {

  var exception: Exception? = null
    private set

  @Throws(ExecutionException::class, InterruptedException::class)
  private fun sendRequests(schedules: List<HealthReminder>): List<HealthReminder> {
    val responseFutures = ArrayList<RequestFuture<HealthReminder>>()
    // With no id it has never been saved; with an id and enabled=false it is deleted, and enabled
    // reminders with an id are sent only if modified.
    val addReminders = reminders.filter { it.id == null && it.enabled }
    val updateReminders = reminders.filter { it.id != null && it.enabled && it.modified }
    val deleteReminders = reminders.filter { it.id != null && !it.enabled }

    for (reminder in deleteReminders) {
      val future = RequestFuture.newFuture<HealthReminder>()
      // Example: id 5 gives REMINDER_URL followed by "5/".
      val url = String.format("%s%s/", REMINDER_URL, reminder.id!!)
      val request = AuthRequest(Request.Method.DELETE, url, authToken, HealthReminder::class.java, future, this)
      requestQueue.add(request)
      responseFutures.add(future)
    }

    for (reminder in updateReminders) {
      val future = RequestFuture.newFuture<HealthReminder>()
      val url = String.format("%s%s/", REMINDER_URL, reminder.id!!)
      val request = SubmitRequest(Request.Method.PATCH, url, authToken, reminder, future, this)
      requestQueue.add(request)
      responseFutures.add(future)
    }

    for (reminder in addReminders) {
      val future = RequestFuture.newFuture<HealthReminder>()
      val request = SubmitRequest(Request.Method.POST, REMINDER_URL, authToken, reminder, future, this)
      requestQueue.add(request)
      responseFutures.add(future)
    }

    // Requests run in parallel; waiting on each future in turn only returns once all have
    // finished. A failure makes get() throw, or the cancel(true) in onErrorResponse interrupts
    // this thread.
    for (future in responseFutures) {
      // Await completion.
      // Response methods will be executed in the parent thread, but this will ensure synchronous behavior within this thread.
      future.get()
    }

    // Returns the list passed to execute unchanged; the response bodies are awaited but not read.
    return schedules
  }

  override fun doInBackground(vararg remindersList: List<HealthReminder>): List<HealthReminder>? {
    val result: List<HealthReminder>? = null
    try {
      return sendRequests(remindersList[0])
    } catch (e: Exception) {
      e.printStackTrace()
      // Keeps an error already stored by onErrorResponse instead of the exception it caused here.
      if (this.exception == null) this.exception = e
      this.cancel(true)
    }

    return result
  }

  override fun onErrorResponse(error: VolleyError) {
    error.printStackTrace()
    this.exception = error
    this.cancel(true)
  }
}
