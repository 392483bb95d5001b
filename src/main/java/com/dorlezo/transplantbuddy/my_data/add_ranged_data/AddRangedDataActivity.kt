/*
 * Hosts one AddRangedDataFragment and submits the measurement it produces. The fragment is chosen
 * from a type string in the intent extras. The Add button is enabled through onDataSet while the
 * fragment reports a measurement, and a click asks the fragment to submit. onDataSubmitted then
 * tries for a single location fix and posts the measurement with a SubmitRequest. On success it
 * shows a toast, posts a MeasurementUpdateEvent, records the addition with the tracker and
 * finishes. If the error handler reports the measurement as stored offline, the activity finishes
 * as well. Back and Up first reset a fragment that is not in its initial state, and only leave the
 * screen once it is.
 */
package com.dorlezo.transplantbuddy.my_data.add_ranged_data

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.calendar.MeasurementUpdateEvent
import com.dorlezo.transplantbuddy.event_bus.BusProvider
import com.dorlezo.transplantbuddy.home.DeviceLocationManager
import com.dorlezo.transplantbuddy.my_data.OnBackPressedListener
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementErrorHandler
import com.dorlezo.transplantbuddy.api.ApiConstants
import java.util.HashSet

class AddRangedDataActivity : TrackableActivity(), View.OnClickListener,
        PatientMeasurementRegisterFragment.PatientMeasurementRegisterListener,
        PatientMeasurementErrorHandler.OnPatientMeasurementErrorHandlerListener {

    companion object {
        private const val TYPE_BREATHLESSNESS = "breathlessness"
        private const val TYPE_DIARRHOEA = "diarrhoea"

        /**
         * Extras key for the type string that onCreate reads to pick the fragment.
         */
        const val ARG_ADD_RANGE_DATA_VIEW_MODEL = "arg_add_range_data_view_model"
        const val STATE_ADD_RANGE_DATA_VIEW_MODEL = "state_add_range_data_view_model"

        /**
         * Carries TYPE_BREATHLESSNESS, the only value onCreate maps to the breathlessness
         * fragment.
         */
        fun breathlessnessDataActivityIntent(context: Context): Intent {
            val intent = Intent(context, AddRangedDataActivity::class.java)
            val bundle = Bundle()
            bundle.putString(ARG_ADD_RANGE_DATA_VIEW_MODEL, TYPE_BREATHLESSNESS)
            intent.putExtras(bundle)
            return intent
        }

        fun diarrhoeaDataActivityIntent(context: Context): Intent {
            val intent = Intent(context, AddRangedDataActivity::class.java)
            val bundle = Bundle()
            bundle.putString(ARG_ADD_RANGE_DATA_VIEW_MODEL, TYPE_DIARRHOEA)
            intent.putExtras(bundle)
            return intent
        }
    }

    private val onBackPressedListeners = HashSet<OnBackPressedListener>(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ranged_data)

        // A missing or unknown type falls through to the diarrhoea fragment.
        val type = intent.getStringExtra(ARG_ADD_RANGE_DATA_VIEW_MODEL)
        val fragment = if (type == TYPE_BREATHLESSNESS) {
            AddRangedDataFragment.breathlessnessDataFragment()
        } else {
            AddRangedDataFragment.diarrhoeaDataFragment()
        }
        // On recreation the fragment manager already holds the restored fragment, so the one built
        // above is dropped and only the first creation adds it.
        if (savedInstanceState == null) {
            showFragment(fragment)
        }
        findViewById<Button>(R.id.btnAdd).setOnClickListener(this)
    }

    override fun onBackPressed() {
        // A first press in a non-initial state clears the entered data and disables Add. Only a
        // press while the fragment is in its initial state leaves the screen.
        if (currentFragment.isInitialState()) {
            super.onBackPressed()
        } else {
            val btnAdd = findViewById<Button>(R.id.btnAdd)
            btnAdd.isEnabled = false
            currentFragment.clear()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar Up button follows the same two-step rule as the back button.
            if (currentFragment.isInitialState()) {
                super.onOptionsItemSelected(item)
            } else {
                val button = findViewById<Button>(R.id.btnAdd)
                button.isEnabled = false
                currentFragment.clear()
            }
        }
        // Every menu item is reported as handled, not only home.
        return true
    }

    override fun onClick(v: View?) {
        if (v?.id == com.dorlezo.transplantbuddy.R.id.btnAdd) {
            currentFragment.submit()
        }
    }

    /**
     * Requires a fragment added under the tag "AddRangedDataFragment". The non-null cast throws if
     * none is attached.
     */
    private val currentFragment: AddRangedDataFragment
        get() = supportFragmentManager.findFragmentByTag("AddRangedDataFragment")
                as AddRangedDataFragment

    override fun onDataSet(patientMeasurement: PatientMeasurement?) {
        val btnAdd = findViewById<Button>(R.id.btnAdd)
        // A null measurement means the data is incomplete, so Add stays disabled until the
        // fragment reports a value.
        btnAdd.isEnabled = patientMeasurement != null
    }

    override fun onDataSubmitted(patientMeasurement: PatientMeasurement?) {
        // A null submission sends nothing and leaves the screen open.
        if (patientMeasurement != null) {
            getLocationAndSendMeasurement(patientMeasurement)
        }
    }

    fun addOnBackPressedListener(onBackPressedListener: OnBackPressedListener) {
        onBackPressedListeners.add(onBackPressedListener)
    }

    fun removeOnBackPressedListener(onBackPressedListener: OnBackPressedListener) {
        onBackPressedListeners.remove(onBackPressedListener)
    }

    private fun getLocationAndSendMeasurement(patientMeasurement: PatientMeasurement) {
        // Both callbacks end in sendPatientMeasurementAndClose, so a failed fix still sends the
        // measurement, just without coordinates.
        val deviceLocationManager = DeviceLocationManager(this, object : DeviceLocationManager.OnLastLocationListener {
            override fun onSuccess(location: Location) {
                patientMeasurement.locationCoordinates = DeviceLocationManager.getStringLocation(location)
                sendPatientMeasurementAndClose(patientMeasurement)
            }

            override fun onFailed() {
                sendPatientMeasurementAndClose(patientMeasurement)
            }
        })
        // Without fine-location permission, or with location turned off, no fix is attempted and
        // the measurement is sent at once.
        if (deviceLocationManager.hasAccessFineLocationPermission() && deviceLocationManager.isLocationEnabled()) {
            deviceLocationManager.requestSingleLocation()
        } else {
            sendPatientMeasurementAndClose(patientMeasurement)
        }
    }

    private fun sendPatientMeasurementAndClose(patientMeasurement: PatientMeasurement) {
        val authToken = transplantApplication.accountManager.getProfileToken()
        // Runs only when the POST succeeds. It shows the toast, notifies subscribers through the
        // bus, tracks the addition and closes the activity.
        val defaultListener = Response.Listener<PatientMeasurement> { response ->
            Toast.makeText(this@AddRangedDataActivity, R.string.data_added, Toast.LENGTH_LONG).show()
            BusProvider.getInstance().post(MeasurementUpdateEvent(response, 1))
            // Throws if the server response parses to null.
            transplantApplication.userTracker.measurementsAdded(response!!)
            finish()
        }

        // Failures go to PatientMeasurementErrorHandler, with this activity as its listener for
        // the sending and stored callbacks below.
        val request = SubmitRequest(
                com.android.volley.Request.Method.POST,
                ApiConstants.PATIENT_MEASUREMENT_API,
                authToken,
                patientMeasurement,
                defaultListener,
                PatientMeasurementErrorHandler(patientMeasurement, transplantApplication, this, this))

        sendRequest(request)
    }

    /**
     * No progress indication is shown while the request is in flight.
     */
    override fun onRequestSending() = Unit

    override fun onRequestSent() = Unit

    /**
     * Called when the measurement is kept for later instead of sent. The user sees the offline
     * toast and the screen closes, as it does on success.
     */
    override fun onPatientMeasurementStored(patientMeasurement: PatientMeasurement?) {
        Toast.makeText(this, R.string.offline_measurement, Toast.LENGTH_LONG).show()
        finish()
    }
}
