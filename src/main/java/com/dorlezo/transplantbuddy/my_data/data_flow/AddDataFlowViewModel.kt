package com.dorlezo.transplantbuddy.my_data.data_flow

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.data_flow.steps.AddDataFlowStep
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import java.util.Date

/**
 * State of AddDataFlowActivity that outlives recreation: the steps from AddDataFlowFactory, the
 * current one, the measurement each step produced (null when skipped) and the date and time
 * chosen for the rest data.
 */
class AddDataFlowViewModel : ViewModel() {

    private val steps = AddDataFlowFactory.createAddDataFlow()
    private val measurements = arrayOfNulls<PatientMeasurement>(steps.size)
    private var index = -1

    val currentPage = MutableLiveData<AddDataFlowStep>()
    val allStepsCompleted = MutableLiveData<Boolean>()
    val currentProgress = MutableLiveData<Progress>()
    val fullDate = MutableLiveData<Date>(Date())
    val totalSteps = steps.size

    /** The measurement the current step produced before, so going back shows it again. */
    val storedPatientMeasurement: PatientMeasurement?
        get() = measurements.getOrNull(index)

    /** Past the last step, the flow is complete. */
    fun goToNextPage() {
        if (index + 1 < steps.size) showStep(index + 1) else allStepsCompleted.value = true
    }

    fun goToPreviousPage() {
        if (index > 0) showStep(index - 1)
    }

    fun isFirstStep() = index <= 0

    private fun showStep(step: Int) {
        index = step
        currentProgress.value = Progress(step + 1, totalSteps)
        currentPage.value = steps[step]
    }

    fun getAddedMeasurements(): Array<PatientMeasurement> = measurements.filterNotNull().toTypedArray()

    fun saveSubmittedMeasurement(patientMeasurement: PatientMeasurement?) {
        if (index in measurements.indices) measurements[index] = patientMeasurement
    }

    fun getDate(): String? = fullDate.value?.let { DateTimeFormatterHelper.getFormattedDateString(it) }

    fun getTime(): String? = fullDate.value?.let { DateTimeFormatterHelper.getFormattedTimeString(it) }

    /** Fields of the measurements added so far, so the rest-data step does not ask for them again. */
    fun getAlreadySentFields(): List<String> = getAddedMeasurements().flatMap { it.dataFields() }
}
