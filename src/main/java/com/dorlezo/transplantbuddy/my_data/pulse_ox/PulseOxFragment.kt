/*
 * Hosts the pulse-ox flow as a sequence of child fragments in one container and holds the
 * measurement that those children read. onViewCreated picks the starting child from the arguments:
 * a ready measurement goes straight to results, a measurement URI is parsed into a measurement,
 * and otherwise a connection screen waits for a measurement event on the Otto bus. The first event
 * starts a ten-second timer that then shows results or a summary and posts
 * MeasurementFinishedEvent. Child transactions requested while the fragment is paused are held in
 * pendingFragment and committed on the next onResume.
 */
package com.dorlezo.transplantbuddy.my_data.pulse_ox

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.event_bus.BusProvider
import com.dorlezo.transplantbuddy.event_bus.MeasurementFinishedEvent
import com.dorlezo.transplantbuddy.event_bus.ModelEvent
import com.dorlezo.transplantbuddy.my_data.OnBackPressedListener
import com.dorlezo.transplantbuddy.my_data.data_flow.AddDataFlowActivity
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementHolder
import com.squareup.otto.Subscribe

import java.util.Calendar
import java.util.concurrent.TimeUnit

open class PulseOxFragment : PatientMeasurementRegisterFragment(), PatientMeasurementHolder, OnBackPressedListener {
    companion object {
        const val ARG_MEASUREMENT_URI = "measurement_uri"
        private const val ARG_MEASUREMENT = "measurement"
        private const val STATE_MEASUREMENT = "measurement"

        fun createInstance(patientMeasurement: PatientMeasurement?): PulseOxFragment =
            PulseOxFragment().also { fragment ->
                fragment.arguments = Bundle().also { bundle ->
                    bundle.putParcelable(
                        ARG_MEASUREMENT,
                        patientMeasurement
                    )
                }
            }

        /**
         * Example: for a URI with heart_rate=72&pulse_ox=98 and no other parameters, the result
         * has the current formatted time, location "home", a null source, pulseOx 98 and heartRate
         * 72.
         */
        fun buildMeasurementObject(
            measurementUri: Uri,
            conditionName: String
        ): PatientMeasurement {
            val time = measurementUri.getQueryParameter("time")
                ?: ApiConstants.DATETIME_FORMATTER.format(Calendar.getInstance().time)
            val locationType =
                measurementUri.getQueryParameter("location_type")
                    ?: "home"
            val source = measurementUri.getQueryParameter("source")
            var heartRate: Int? = null
            // A parameter that is present but not numeric makes toInt throw NumberFormatException.
            if (measurementUri.getQueryParameter("heart_rate") != null) {
                heartRate =
                    measurementUri.getQueryParameter("heart_rate")!!
                        .toInt()
            }

            var pulseOx: Int? = null
            if (measurementUri.getQueryParameter("pulse_ox") != null) {
                pulseOx = measurementUri.getQueryParameter("pulse_ox")!!
                    .toInt()
            }

            // The id is null, and the pulse-ox value is passed before the heart rate.
            return PatientMeasurement(
                null,
                conditionName,
                time,
                locationType,
                pulseOx,
                heartRate,
                source
            )
        }
    }

    override var patientMeasurement: PatientMeasurement? = null
    /**
     * The child that was last requested while transactions were unsafe; it is replayed in
     * onResume.
     */
    private var pendingFragment: Fragment? = null
    /**
     * Becomes false in onPause and true again in onResume.
     */
    private var isTransactionSafe: Boolean = true
    /**
     * Both the handler and the runnable are set to null in cancelTasks, and every later post
     * checks for null first, so the timer cannot fire after onDestroy.
     */
    private var measurementHandler: Handler? = Handler()
    private var measurementRunnable: Runnable? = Runnable {
        // Inside the add-data flow the user goes on to results, which can be submitted; in any
        // other host a summary is shown instead.
        if (activity is AddDataFlowActivity) {
            showResultsFragment()
        } else {
            showChildFragment(SummaryFragment())
        }
        BusProvider.getInstance().post(MeasurementFinishedEvent())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pulse_ox, container, false)
    }

    override fun submit() {
        val measurementFragment =
            childFragmentManager.findFragmentById(R.id.container)
        // Only the results child can submit; on any other screen this call does nothing.
        if (measurementFragment is ResultsFragment) {
            measurementFragment.submit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered on every view creation and unregistered only in onDestroy.
        BusProvider.getInstance().register(this)
        // The starting child is chosen only on a fresh start; after recreation, the child fragment
        // manager has already restored the shown child.
        if (savedInstanceState == null) {
            val measurement = arguments?.getParcelable<PatientMeasurement>(ARG_MEASUREMENT)
            if (measurement != null) {
                patientMeasurement = measurement
                showResultsFragment()
            } else {
                val uri = arguments?.getString(ARG_MEASUREMENT_URI)
                if (uri != null) {
                    val measurementUri = Uri.parse(uri)
                    val accountManager = transplantApplication.accountManager
                    val conditionName = accountManager.conditionName
                    patientMeasurement =
                        buildMeasurementObject(measurementUri, conditionName)
                    // The measurement is already complete here, so no timer is posted on this
                    // path.
                    showChildFragment(MeasurementFragment())
                } else {
                    showChildFragment(ConnectionFragment())
                }
            }
        } else {
            // The child fragment manager restores the shown child itself; the measurement is
            // restored here, and the timer is started again if measuring was still in progress.
            patientMeasurement = savedInstanceState.getParcelable(STATE_MEASUREMENT)
            // The timer is restarted only for event-driven measuring that was still in progress;
            // in the URI path it never ran.
            if (patientMeasurement != null && arguments?.getString(ARG_MEASUREMENT_URI) == null &&
                childFragmentManager.findFragmentById(R.id.container) is MeasurementFragment &&
                measurementHandler != null && measurementRunnable != null
            ) {
                measurementHandler!!.postDelayed(
                    measurementRunnable!!,
                    TimeUnit.SECONDS.toMillis(10)
                )
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity is AddDataFlowActivity) {
            // The host activity must implement the register listener interface, because this cast
            // has no type check.
            registerDataListener =
                activity as PatientMeasurementRegisterFragment.PatientMeasurementRegisterListener
            (activity as AddDataFlowActivity).addOnBackPressedListener(this)
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (activity is AddDataFlowActivity) {
            (activity as AddDataFlowActivity).removeOnBackPressedListener(this)
        }
        // Cleared for every host, even though it is set only for AddDataFlowActivity.
        registerDataListener = null
    }

    override fun onDestroy() {
        // Stops a pending ten-second timer so that it cannot switch children on a destroyed
        // fragment.
        cancelTasks()
        BusProvider.getInstance().unregister(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (patientMeasurement != null) {
            outState.putParcelable(STATE_MEASUREMENT, patientMeasurement)
        }
    }

    override fun onPause() {
        super.onPause()
        isTransactionSafe = false
    }

    override fun onResume() {
        super.onResume()
        isTransactionSafe = true
        if (pendingFragment != null) {
            showChildFragment(pendingFragment!!)
        }
    }

    private fun cancelTasks() {
        if (measurementHandler != null && measurementRunnable != null) {
            measurementHandler!!.removeCallbacks(measurementRunnable!!)
            measurementHandler = null
            measurementRunnable = null
        }
    }

    /**
     * Builds an intent for PulseOxActivity carrying the given URI and uses none of this fragment's
     * state.
     */
    fun createIntent(context: Context?, data: Uri?): Intent {
        val intent = Intent(context, PulseOxActivity::class.java)
        intent.data = data
        return intent
    }

    @Subscribe
    fun pulseOxMeasurementAvailable(event: ModelEvent<PatientMeasurement>) {
        // Only the first event starts measuring: once a measurement is held, later events just
        // replace it, and after cancelTasks no timer is posted.
        if (patientMeasurement == null && measurementHandler != null && measurementRunnable != null) {
            showChildFragment(MeasurementFragment())
            measurementHandler!!.postDelayed(
                measurementRunnable!!,
                TimeUnit.SECONDS.toMillis(10)
            )
        }

        patientMeasurement = event.item
    }

    /**
     * Does nothing when the fragment is not added, and leaves any earlier pending child in place
     * in that case.
     */
    fun showChildFragment(fragment: Fragment) {
        if (isAdded) {
            // Kept as pending until the next onResume when a transaction is not safe
            var tempFragment: Fragment? = fragment

            if (isTransactionSafe) {
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                // Replaces whatever child is in the container, using the fragment's toString() as
                // its tag.
                transaction.replace(R.id.container, fragment, fragment.toString())
                transaction.commit()
                tempFragment = null
            }

            // This is null after a commit, so a committed child is not replayed on resume.
            pendingFragment = tempFragment
        }
    }

    override fun onBackPressed(): Boolean {
        activity?.onBackPressed()
        // Always reports the back press as handled after passing it to the activity.
        return true
    }

    private fun showResultsFragment() {
        val fragment = ResultsFragment().also { resultsFragment ->
            resultsFragment.registerDataListener = registerDataListener
        }
        showChildFragment(fragment)
    }
}
