/*
 * Lets the user edit one health reminder's interval, time of day and start date, then hands it
 * back to the caller as an activity result. The reminder comes from the launching intent or from
 * saved state, and a missing time or start date defaults to now. Each control's tag holds the
 * value it started with. isModified compares the reminder against those tags to decide whether
 * leaving needs confirmation and whether the returned reminder is flagged modified. The picker
 * dialogs report back through onTimeSet and onDateSet, which write the reminder and refresh the
 * button labels.
 */
package com.dorlezo.transplantbuddy.settings.health_reminders.edit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog

import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.HealthReminder
import com.dorlezo.transplantbuddy.settings.health_reminders.ReminderIntervalProvider
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DatePickerDialogFragment
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.TimePickerDialogFragment
import com.dorlezo.transplantbuddy.utils.Utils

import java.util.Date

class EditHealthReminderActivity : BaseActivity(), View.OnClickListener, TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener {
  /**
   * The reminder being edited; every control writes into this object, and the save button returns
   * it.
   */
  var healthReminder: HealthReminder? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_edit_health_reminder)

    // Both keys hold the same string, so the saved state and the launching extra are read under
    // one name.
    if (savedInstanceState != null) {
      healthReminder = savedInstanceState.getParcelable(STATE_HEALTH_REMINDER)
    } else {
      this.healthReminder = intent.getParcelableExtra(ARG_HEALTH_REMINDER)
    }

    assert(healthReminder != null)

    if (healthReminder?.time == null) {
      healthReminder?.time = DateTimeFormatterHelper.getFormattedTimeString(Date())
    }

    if (healthReminder?.startDate == null) {
      healthReminder?.startDate = DateTimeFormatterHelper.getFormattedDateString(Date())
    }

    // The spinner must be set up before the time and date tags are assigned, because it sets its
    // own original-value tag.
    initSpinner()

    (findViewById(R.id.btnTime) as View).setOnClickListener(this)
    (findViewById(R.id.btnTime) as View).tag = healthReminder?.time
    updateTimeLabel()

    (findViewById(R.id.btnStartDate) as View).setOnClickListener(this)
    (findViewById(R.id.btnStartDate) as View).tag = healthReminder?.startDate
    updateStartDateLabel()

    (findViewById(R.id.btnAdd) as View).setOnClickListener(this)

    // After recreation the tags take back the values from the first entry, not the edited ones.
    if (savedInstanceState != null) {
      (findViewById(R.id.spFrequency) as Spinner).tag = savedInstanceState.getInt(STATE_ORIGINAL_INTERVAL)
      (findViewById(R.id.btnTime) as View).tag = savedInstanceState.getString(STATE_ORIGINAL_TIME)
      (findViewById(R.id.btnStartDate) as View).tag = savedInstanceState.getString(STATE_ORIGINAL_START_DATE)
    }

  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putParcelable(STATE_HEALTH_REMINDER, healthReminder)
    // Stores the original values so the restore branch in onCreate can put them back. The spinner
    // tag is always an Int, set in initSpinner.
    outState.putInt(STATE_ORIGINAL_INTERVAL, (findViewById(R.id.spFrequency) as Spinner).tag as Int)
    outState.putString(STATE_ORIGINAL_TIME, (findViewById(R.id.btnTime) as View).tag as String?)
    outState.putString(STATE_ORIGINAL_START_DATE, (findViewById(R.id.btnStartDate) as View).tag as String?)
  }

  override fun onBackPressed() {
    transplantApplication.userTracker.recordAction(UserAction.BACK)

    if (isModified) {
      displayExitConfirmationDialog()
    } else {
      super.onBackPressed()
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        if (isModified) {
          displayExitConfirmationDialog()
        } else {
          finish()
        }

        return true
      }
    }

    return super.onOptionsItemSelected(item)
  }

  /**
   * Quit discards the edits and returns RESULT_CANCELED. Cancel only records the action and leaves
   * the screen open.
   */
  private fun displayExitConfirmationDialog() {
    AlertDialog.Builder(this).setTitle(R.string.sure_quit)
        .setMessage(R.string.unsaved_changes_update)
        .setPositiveButton(R.string.quit) { _, _ ->
          transplantApplication.userTracker.recordAction(UserAction.QUIT)
          setResult(Activity.RESULT_CANCELED)
          finish()
        }
        .setNegativeButton(R.string.cancel) { _, _ -> transplantApplication.userTracker.recordAction(UserAction.CANCEL) }
        .show()
  }

  /*
   *  Health reminder frequency
   */

  private fun initSpinner() {
    // Spinner position p holds interval p + 1, since the choices run 1..30.
    val dataAdapter = ArrayAdapter(this, R.layout.spinner_title, ReminderIntervalProvider(this).intervals())
    dataAdapter.setDropDownViewResource(R.layout.spinner_item)
    (findViewById(R.id.spFrequency) as Spinner).adapter = dataAdapter

    // An unset interval shows as every day. Example: interval 7 is selected at position 6.
    val selectedFreq = if (healthReminder?.interval != null) {
      healthReminder!!.interval!!
    } else {
      1
    }

    (findViewById(R.id.spFrequency) as Spinner).tag = selectedFreq
    (findViewById(R.id.spFrequency) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        // A null view is skipped, so the reminder keeps its interval.
        if (view != null && healthReminder != null) {
          healthReminder!!.interval = pos + 1
        }
      }

      override fun onNothingSelected(parent: AdapterView<*>) {
        // Do nothing.
      }
    }

    (findViewById(R.id.spFrequency) as Spinner).setSelection(selectedFreq - 1)
  }

  private fun updateTimeLabel() {
    (findViewById(R.id.btnTime) as Button).text = DateTimeFormatterHelper.getFormattedTimeString(healthReminder?.getTimeParsed())
  }

  private fun updateStartDateLabel() {
    (findViewById(R.id.btnStartDate) as Button).text = DateTimeFormatterHelper.getFormattedMediumDateString(healthReminder?.getStartDateParsed())
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.btnAdd -> {
        // The save task in this package sends a PATCH only for enabled reminders that have an id
        // and this flag set.
        healthReminder?.modified = isModified

        val data = Intent()
        data.putExtra(ARG_HEALTH_REMINDER, healthReminder)
        setResult(Activity.RESULT_OK, data)
        finish()
      }
      R.id.btnTime -> {
        val timePickerDialogFragment = TimePickerDialogFragment()
        // The time picker gets the button's displayed label, not the stored time string.
        val time = (findViewById(R.id.btnTime) as Button).text.toString()
        val bundle = Bundle()
        bundle.putString("time", time)
        timePickerDialogFragment.arguments = bundle
        timePickerDialogFragment.show(fragmentManager, "timePickerDialogFragment")
      }
      R.id.btnStartDate -> {
        val datePickerDialogFragment = DatePickerDialogFragment()
        // The date picker gets the stored date string, or today's date if none is set.
        val startDate = healthReminder?.startDate ?: DateTimeFormatterHelper.getFormattedDateString(Date())
        val arguments = Bundle()
        arguments.putString("date", startDate)
        datePickerDialogFragment.arguments = arguments
        datePickerDialogFragment.show(fragmentManager, "reminderStartDate")
      }
    }
  }

  /**
   * The time is read from the picker view through Utils; hourOfDay and minute are not used.
   */
  override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
    if (healthReminder != null) {
      healthReminder!!.time = Utils.getRawTimeFromPicker(view)
    }

    updateTimeLabel()
  }

  /**
   * As in onTimeSet, the date comes from the picker view, not from the year, month and day
   * arguments.
   */
  override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
    if (healthReminder != null) {
      val date = Utils.getDateFromPicker(view)
      healthReminder!!.startDate = DateTimeFormatterHelper.getFormattedDateString(date.time)
    }

    updateStartDateLabel()
  }

  /**
   * True when any current value differs from its control's tag. The interval is compared as a
   * boxed Int with the Spinner tag. Changing a value and then setting it back counts as
   * unmodified.
   */
  private val isModified: Boolean
    get() = healthReminder?.interval != (findViewById(R.id.spFrequency) as Spinner).tag
        || healthReminder?.time != (findViewById(R.id.btnTime) as Button).tag
        || healthReminder?.startDate != (findViewById(R.id.btnStartDate) as Button).tag

  companion object {
    const val ARG_HEALTH_REMINDER = "health_reminder"
    /**
     * Request code used when this activity is started for a result.
     */
    const val REQUEST_CODE_EDIT_HEALTH_REMINDER = 11
    const val STATE_HEALTH_REMINDER = "health_reminder"
    private const val STATE_ORIGINAL_INTERVAL = "original_interval"
    private const val STATE_ORIGINAL_TIME = "original_time"
    private const val STATE_ORIGINAL_START_DATE = "original_start_date"
  }
}
