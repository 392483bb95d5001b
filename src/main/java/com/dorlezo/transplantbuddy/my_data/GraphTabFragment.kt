/*
 * Shows graphs of the patient's measurements for one period, picked by the fragment's tag ("day",
 * "week", "month" or "year"), in a refreshable list. On resume, updateView copies the measurements
 * and the selected item from the parent MyDataFragment, then displayGraphs filters them to the
 * period, builds graph items with GraphsFactory and hands them to PatientMeasurementGraphAdapter.
 * Tapping a graph opens a MeasurementsTableFragment for that graph's measurements. A swipe or the
 * no-data reload button asks the parent to reload, so the parent must be a MyDataFragment. Event
 * bus registration runs from onViewCreated to onDestroyView.
 */
package com.dorlezo.transplantbuddy.my_data

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.event_bus.BusProvider
import com.dorlezo.transplantbuddy.my_data.graphs.GraphItem
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementGraphAdapter
import com.dorlezo.transplantbuddy.my_data.table.MeasurementsTableFragment
import com.dorlezo.transplantbuddy.no_data.NoDataView
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.UiUtils
import com.dorlezo.transplantbuddy.utils.Utils
import com.dorlezo.transplantbuddy.R
import java.text.ParseException
import java.util.Calendar
import java.util.Date

@Suppress("HasPlatformType")
class GraphTabFragment : BaseFragment(), View.OnClickListener {
    /**
     * Local copy of the parent's measurements, cleared and refilled on each updateView.
     */
    private val patientMeasurements = ArrayList<PatientMeasurement>()
    /**
     * Tracking identifier of the graph to scroll to after the graphs are drawn, taken from the
     * parent.
     */
    private var selectedItem: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The progress layout stays visible until displayGraphs hides it.
        showProgress(view)
        // Paired with the unregister in onDestroyView, so registration lasts only as long as the
        // view.
        BusProvider.getInstance().register(this)
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener { onReload() }
    }

    override fun onResume() {
        super.onResume()
        updateView()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        BusProvider.getInstance().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.dorlezo.transplantbuddy.R.layout.fragment_refresh_recycler_progress, container, false)
    }

    override fun onClick(v: View?) {
        // Only the reload button reacts; showMessage sets this fragment as its listener and
        // hideMessage clears it.
        if (v != null && v.id == R.id.btnReload) {
            onReload()
        }
    }

    private fun showMessage(view: View, message: CharSequence) {
        val layout = view.findViewById<NoDataView>(com.dorlezo.transplantbuddy.R.id.layoutNoData)
        layout.visibility = View.VISIBLE
        layout.setText(message)
        layout.setOnReloadClickListener(this)
    }

    private fun hideMessage(view: View) {
        val layout = view.findViewById<NoDataView>(com.dorlezo.transplantbuddy.R.id.layoutNoData)
        layout.visibility = View.GONE
        layout.setOnReloadClickListener(null)
    }

    private fun showProgress(view: View) {
        view.findViewById<ConstraintLayout>(R.id.layoutProgress).visibility = View.VISIBLE
    }

    private fun dismissProgress(view: View) {
        view.findViewById<ConstraintLayout>(R.id.layoutProgress).visibility = View.GONE
    }

    private fun displayGraphs() {
        // The method can run while the view or activity is gone, so it returns early rather than
        // touching views.
        if (view == null || activity == null) {
            return
        }
        requireView().let { showProgress(it) }
        val filteredData = filterPatientMeasurementsToPeriod()
        val rootView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val graphFactory = GraphsFactory()
        val graphItems = graphFactory.createGraphs(filteredData, transplantApplication)
        if (graphItems.isEmpty()) {
            rootView.visibility = View.GONE
            // The tag is passed as a format argument to the no_graphs text, so the message names
            // the period.
            requireView().let { showMessage(it, getString(com.dorlezo.transplantbuddy.R.string.no_graphs, tag)) }
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        } else {
            requireView().let { hideMessage(it) }
            rootView.visibility = View.VISIBLE
            // The last argument, tag == "year", is true only for the year tab.
            val adapter = PatientMeasurementGraphAdapter(activity, graphItems, PatientMeasurementGraphAdapter.GraphAdapterListener { _: View?, position: Int ->
                val fragment = MeasurementsTableFragment()
                val arguments = Bundle()
                val graphItem = graphItems[position]
                arguments.putStringArray("requested-measurements", graphItem.requestedMeasurements)

                val requestedMeasurements = graphItems[position].requestedMeasurements

                // Records the list view under the first requested measurement name.
                transplantApplication.userTracker.recordAction(UserAction.LIST_VIEW, requestedMeasurements[0])

                arguments.putString("screenName", graphItem.trackingIdentifier)

                arguments.putStringArray("requested-measurements", requestedMeasurements)
                fragment.arguments = arguments
                // The table fragment is added over the container and put on the back stack, so
                // back returns to the graphs.
                requireActivity().supportFragmentManager.beginTransaction().add(com.dorlezo.transplantbuddy.R.id.container, fragment).addToBackStack(null).commit()
            }, tag == "year")
            rootView.adapter = adapter

            UiUtils.playRevealAnimation(rootView)
            requireView().let { dismissProgress(it) }
            if (selectedItem != null) {
                scrollToSelectedItem(rootView, graphItems)
            }
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        }
        // Runs on both branches, so the progress layout is hidden even when no graphs exist.
        requireView().let { dismissProgress(it) }
    }

    /**
     * Linear search for the first graph whose tracking identifier equals selectedItem; e.g. a
     * match at index 2 scrolls to position 2, and no match leaves position at -1 and skips the
     * scroll.
     */
    private fun scrollToSelectedItem(recyclerView: RecyclerView, graphItems: List<GraphItem>) {
        var position = -1

        for (i in graphItems.indices) {
            if (graphItems[i].trackingIdentifier == selectedItem) {
                position = i
                break
            }
        }
        if (position != -1) {
            recyclerView.layoutManager?.scrollToPosition(position)
        }
    }

    /**
     * Maps a period tag to a date by passing a day offset to Utils.getDatePlusDayOffset: 0 for
     * "day", -7 for "week", -30 for "month". Any other tag gets the current time, so only
     * measurements after that moment pass the filter.
     */
    private fun getStartDate(toDateString: String): Date {
        when (toDateString) {
            "day" -> {
                return Utils.getDatePlusDayOffset(0).time
            }
            "week" -> {
                val datePlusDayOffset = Utils.getDatePlusDayOffset(-7)
                return datePlusDayOffset.time
            }
            "month" -> {
                val datePlusDayOffset = Utils.getDatePlusDayOffset(-30)
                return datePlusDayOffset.time
            }
            else -> return Calendar.getInstance().time
        }
    }

    private fun filterPatientMeasurementsToPeriod(): ArrayList<PatientMeasurement> {
        // With no tag there is no period, so no graphs are built and the no-graphs message is
        // shown.
        if (tag == null) {
            return ArrayList()
        }
        if (tag == "year") {
            // The year tab uses the whole list unfiltered, and returns the backing list itself
            // rather than a copy.
            return patientMeasurements
        }

        try {
            val globalStartDate = getStartDate(tag!!)
            val newData = ArrayList<PatientMeasurement>()
            for (patientMeasurement in patientMeasurements) {
                // Strictly after: a measurement timed exactly at the start date is dropped.
                if (patientMeasurement.timeParsed.after(globalStartDate)) {
                    newData.add(patientMeasurement)
                }
            }

            return newData
        } catch (e: ParseException) {
            // A ParseException raised while filtering is rethrown as an unchecked
            // RuntimeException.
            throw RuntimeException(e)
        }
    }

    private fun onReload() {
        if (view == null || parentFragment == null) return
        (parentFragment as MyDataFragment).reloadMeasurements()
        requireView().let { hideMessage(it) }

    }

    override fun toString(): String {
        // Appends the period tag, e.g. "...-week".
        return super.toString() + "-" + tag
    }

    fun updateView() {
        // Skips the update when the fragment is not attached or has no parent to read data from.
        if (!isAdded || parentFragment == null) {
            return
        }
        val fragment = parentFragment as MyDataFragment
        patientMeasurements.clear()
        patientMeasurements.addAll(fragment.patientMeasurements)
        selectedItem = fragment.selectedItem
        displayGraphs()

    }
}
