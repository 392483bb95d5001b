/*
 * Runs a multi-step wizard for entering patient measurements and uploads the results, keeping its
 * state in AddDataFlowViewModel. LiveData observers do the work: currentPage swaps the step
 * fragment, currentProgress updates the step bar, fullDate passes date and time to
 * AddRestDataFragment, and allStepsCompleted starts the upload. Step fragments report through
 * onDataSet and onDataSubmitted, which store the measurement in the model. The upload may first
 * attach one device location, then sends one POST per measurement. It counts completions in
 * requestsLeft and finishes the activity when the count runs out.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.home.DeviceLocationManager
import com.dorlezo.transplantbuddy.my_data.OnBackPressedListener
import com.dorlezo.transplantbuddy.my_data.measurement_alerts.MeasurementAlertsService
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementErrorHandler
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.api.ApiConstants
import kotlinx.android.synthetic.main.activity_add_data_flow.*
import java.util.HashSet
import java.util.Locale

class AddDataFlowActivity : TrackableActivity(), View.OnClickListener,
    PatientMeasurementRegisterFragment.PatientMeasurementRegisterListener,
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    PatientMeasurementErrorHandler.OnPatientMeasurementErrorHandlerListener,
    Response.Listener<PatientMeasurement> {

    /**
     * Assigned in onCreate. The members that use model!! (uploadMeasurements, hasUnsavedChanges,
     * getAlreadySentFields) must not run before onCreate.
     */
    private var model: AddDataFlowViewModel? = null
    /**
     * A HashSet, so a listener added twice is called once. Only clicks on btnBack reach these
     * listeners; the system back key goes through onBackPressed instead.
     */
    private val onBackPressedListeners = HashSet<OnBackPressedListener>()
    /**
     * Set to the batch size when sending starts and lowered by uploadRequestFinished. The activity
     * closes once it drops to zero or below.
     */
    private var requestsLeft = 0

    private fun uploadMeasurements() {
        showProgressBar()
        val addedMeasurements: Array<PatientMeasurement> =
            model!!.getAddedMeasurements()
        // When every step was skipped there is nothing to send, so the activity closes at once.
        if (addedMeasurements.isEmpty()) {
            finish()
            return
        }

        addLocationToMeasurementAndSend(addedMeasurements)
    }

    /**
     * Both location callbacks go on to sending, so a failed lookup never holds back the upload.
     * Without permission or with location off, the lookup is not tried at all.
     */
    private fun addLocationToMeasurementAndSend(measurements: Array<PatientMeasurement>) {
        val deviceLocationManager =
            DeviceLocationManager(
                this,
                object : DeviceLocationManager.OnLastLocationListener {
                    override fun onSuccess(location: Location) {
                        for (patientMeasurement in measurements) {
                            // The same location string is written to every measurement in the
                            // batch.
                            patientMeasurement.locationCoordinates = DeviceLocationManager.getStringLocation(location)
                        }
                        sendPatientMeasurements(measurements)
                    }

                    override fun onFailed() {
                        sendPatientMeasurements(measurements)
                    }
                })

        if (deviceLocationManager.hasAccessFineLocationPermission() && deviceLocationManager.isLocationEnabled)
            deviceLocationManager.requestSingleLocation()
        else
            sendPatientMeasurements(measurements)
    }

    private fun sendPatientMeasurements(measurements: Array<PatientMeasurement>) {
        // For example, three measurements set the counter to 3, and the third completion closes
        // the activity.
        requestsLeft = measurements.size
        val accountManager = transplantApplication.accountManager
        val token = accountManager.getProfileToken()
        for (patientMeasurement in measurements) {
            // Tracking and MeasurementAlertsService run as each request is queued, not after its
            // response arrives.
            transplantApplication.userTracker.measurementsAdded(patientMeasurement)
            // A success goes to this activity's onResponse. A PatientMeasurementErrorHandler is
            // built for this measurement, with this activity passed as its listener.
            val request = SubmitRequest(
                Request.Method.POST, ApiConstants.PATIENT_MEASUREMENT_API, token, patientMeasurement, this,
                PatientMeasurementErrorHandler(
                    patientMeasurement, transplantApplication,
                    this, this
                )
            )
            sendRequest(request)
            MeasurementAlertsService.run(this, patientMeasurement)
        }
    }

    private fun uploadRequestFinished() {
        // The test is <= rather than ==, so a count that has gone below zero still closes the
        // activity.
        requestsLeft--
        if (requestsLeft <= 0) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_data_flow)
        setSupportActionBar(toolbar)
        btnNext.setOnClickListener(this)
        btnSkip.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        // The view model outlives configuration changes. For this reason the first page is opened
        // only on a fresh start, so a restore does not move forward a page.
        model = ViewModelProviders.of(this).get(AddDataFlowViewModel::class.java)
        model?.run {
            currentPage.observe(this@AddDataFlowActivity, Observer { page ->
                btnNext.isEnabled = false
                showFragment(page.getFragment(storedPatientMeasurement))
                // Restore the step controls once the new page has been shown
                Handler().postDelayed({
                    hideProgressBar()
                }, 500)
            })
            allStepsCompleted.observe(this@AddDataFlowActivity, Observer { stepsCompleted ->
                if (stepsCompleted) {
                    uploadMeasurements()
                }
            })
            currentProgress.observe(this@AddDataFlowActivity, Observer { progress ->
                pbSteps.progress = progress.value
                tvSteps.text = getString(R.string.step_of, progress.value, progress.maxValue)
            })
            // The fragment is looked up by tag. If AddRestDataFragment is not shown, the cast
            // gives null and both calls are skipped.
            fullDate.observe(this@AddDataFlowActivity, Observer {
                val supportFragment =
                    supportFragmentManager.findFragmentByTag("AddRestDataFragment") as? AddRestDataFragment
                supportFragment?.onDateEntered(this@AddDataFlowActivity.getDate())
                supportFragment?.onTimeEntered(this@AddDataFlowActivity.getTime())
            })
            // The progress bar is scaled to the model's total step count, so each progress.value
            // from the observer fills its share of it.
            pbSteps.max = totalSteps

            if (savedInstanceState == null) {
                goToNextPage()
            }
        }
    }

    /**
     * On the first step, back asks before leaving. On later steps it returns to the previous page.
     * Without a model, the default back handling applies.
     */
    override fun onBackPressed() {
        val model = model
        if (model != null) {
            if (model.isFirstStep()) saveExit()
            else model.goToPreviousPage()
        } else super.onBackPressed()
    }

    private fun saveExit() {
        // Changes count as unsaved when at least one measurement has been added. Otherwise the
        // activity leaves without a prompt.
        if (hasUnsavedChanges()) {
            AlertDialog.Builder(this).setTitle(R.string.sure_quit)
                .setMessage(R.string.measurement_flow_exit_message)
                .setPositiveButton(R.string.quit) { _, _ ->
                    transplantApplication.userTracker.recordAction(UserAction.QUIT)
                    finish()
                }.setNegativeButton(R.string.cancel) { _, _ ->
                    transplantApplication.userTracker.recordAction(UserAction.CANCEL)
                }.show()
        } else super.onBackPressed()
    }

    private fun hasUnsavedChanges() = model!!.getAddedMeasurements().isNotEmpty()

    /**
     * The measurement is stored even when it is null, which also clears the draft. Next is enabled
     * only for a non-null value.
     */
    override fun onDataSet(patientMeasurement: PatientMeasurement?) {
        store(patientMeasurement)
        btnNext.isEnabled = patientMeasurement != null
    }

    /**
     * Stores the measurement and moves to the next page in one step.
     */
    override fun onDataSubmitted(patientMeasurement: PatientMeasurement?) {
        store(patientMeasurement)
        goToNexPage()
    }

    override fun onRequestSending() {
        showProgressBar()
    }

    override fun onRequestSent() {
        hideProgressBar()
    }

    private fun goToNexPage() {
        model?.goToNextPage()
    }

    private fun store(patientMeasurement: PatientMeasurement?) {
        model?.saveSubmittedMeasurement(patientMeasurement)
    }

    /**
     * The reverse of showProgressBar. It shows the step controls and the fragment container again
     * and hides the spinner.
     */
    fun hideProgressBar(){
        btnSkip.visibility = View.VISIBLE
        btnBack.visibility = View.VISIBLE
        tvSteps.visibility = View.VISIBLE
        container.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    private fun showProgressBar() {
        btnSkip.visibility = View.GONE
        btnBack.visibility = View.GONE
        tvSteps.visibility = View.GONE
        container.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    fun addOnBackPressedListener(onBackPressedListener: OnBackPressedListener) {
        onBackPressedListeners.add(onBackPressedListener)
    }

    fun removeOnBackPressedListener(onBackPressedListener: OnBackPressedListener) {
        onBackPressedListeners.remove(onBackPressedListener)
    }

    fun getTime() = model?.getTime()

    fun getDate() = model?.getDate()

    fun getAlreadySentFields() = model!!.getAlreadySentFields()

    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when (v?.id) {
            btnNext.id -> {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
                // A PatientMeasurementRegisterFragment page is asked to submit. Any other page
                // moves forward directly.
                if (currentFragment is PatientMeasurementRegisterFragment)
                    currentFragment.submit()
                else model?.goToNextPage()
            }
            btnSkip.id -> {
                // Skipping stores null for the current step before moving on.
                model?.saveSubmittedMeasurement(null)
                model?.goToNextPage()
            }
            btnBack.id -> {
                for (listener in onBackPressedListeners) {
                    listener.onBackPressed()
                }
            }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        model?.run {
            // DatePicker months count from zero, hence the +1. For example, monthOfYear 0 with
            // dayOfMonth 5 gives the "-01-05" part.
            val dateString = String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)
            // Only the date half is replaced. The time half of the current fullDate is kept.
            fullDate.value = DateTimeFormatterHelper.DateCreator.createDateFromDateAndTimeStrings(
                dateString,
                DateTimeFormatterHelper.getFormattedTimeString(fullDate.value)
            )
        }
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        model?.run {
            // For example, hourOfDay 9 and minute 5 give "09:05". The date half of fullDate is
            // kept.
            val timeString = String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute)
            fullDate.value = DateTimeFormatterHelper.DateCreator.createDateFromDateAndTimeStrings(
                DateTimeFormatterHelper.getFormattedDateString(fullDate.value),
                timeString
            )
        }
    }

    /**
     * Each successful response counts as one finished upload.
     */
    override fun onResponse(response: PatientMeasurement) {
        uploadRequestFinished()
    }

    /**
     * The error handler's stored callback also counts as a finished upload, so that path can close
     * the activity too.
     */
    override fun onPatientMeasurementStored(patientMeasurement: PatientMeasurement) {
        uploadRequestFinished()
    }
}
