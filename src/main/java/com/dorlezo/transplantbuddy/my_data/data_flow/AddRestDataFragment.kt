/*
 * Shows inputs for only those measurements not already sent in the add-data flow, and posts the
 * entered values as one PatientMeasurement. onCreateView builds the input components from the
 * manual-entry config, minus the fields already sent. onViewCreated then fills them from saved
 * state, from the arguments, or starts a fresh measurement. When hosted by AddDataFlowActivity,
 * that activity supplies the date, the time and the already-sent fields, and acts as
 * registerDataListener from onAttach until onDetach. populateMeasurementObject copies the date,
 * time and inputs into the measurement; it runs on save, on back and before sending, so each path
 * reports current values.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.collection.ArrayMap
import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.home.DeviceLocationManager
import com.dorlezo.transplantbuddy.my_data.OnBackPressedListener
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataComponentManager
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStLbs
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStonesDialogFragment
import com.dorlezo.transplantbuddy.my_data.measurement_alerts.MeasurementAlertsService
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DatePickerDialogFragment
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler
import com.dorlezo.transplantbuddy.utils.TimePickerDialogFragment
import com.dorlezo.transplantbuddy.utils.Validator
import com.dorlezo.transplantbuddy.ux_service.configuration.AddHomeDataManuallyConfigLoader
import com.dorlezo.transplantbuddy.ux_service.configuration.PatientMeasurementLocationConfigLoader
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader
import com.dorlezo.transplantbuddy.api.ApiConstants

/**
 * Lets the user enter the measurements that were not already sent earlier in the add-data flow.
 */
class AddRestDataFragment : PatientMeasurementRegisterFragment(), View.OnClickListener,
        FieldErrorHandler.OnFieldErrorHandledListener, OnBackPressedListener, WeightStonesDialogFragment.OnWeightEnteredListener {

  /**
   * Null until onViewCreated assigns it; later code uses !! or requireNotNull, so those paths
   * assume onViewCreated has already run.
   */
  private var patientMeasurements: PatientMeasurement? = null
  /**
   * Owns the dynamically built inputs; createComponents in onCreateView must run before any
   * populate, update or hasChanges call gives meaningful results.
   */
  private val inputs = AddDataComponentManager()
  private val addHomeDataManuallyConfigLoader = AddHomeDataManuallyConfigLoader()
  /**
   * Its Boolean result decides whether a device location lookup happens before sending.
   */
  private val patientMeasurementLocationConfigLoader: UxServiceConfigLoader<Boolean> = PatientMeasurementLocationConfigLoader()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  )
          : View? {

    val view = inflater.inflate(R.layout.fragment_add_rest_data, container, false)
    // Inputs are built only under AddDataFlowActivity; under any other host llMeasurements stays
    // empty.
    if (activity?.let { it is AddDataFlowActivity } == true) {
      val addDataManuallyConfig = addHomeDataManuallyConfigLoader.loadConfig(activity!!)
      val alreadySentFields = (activity!! as AddDataFlowActivity).getAlreadySentFields()
      // Already-sent measurement keys are turned into config keys so they can be removed from the
      // config; e.g. "bp_systolic" alone maps to "add_data_blood_pressure" and removes the whole
      // blood pressure input.
      val alreadySentUxServiceFields = alreadySentFields.map { MeasurementKeyToUxServiceKeyMapper.map(it) }
      // subtract yields a set, so a field listed twice in the config gets a single input.
      val filteredConfig = addDataManuallyConfig.subtract(alreadySentUxServiceFields)
      val rlMeasurements = view.findViewById<LinearLayout>(R.id.llMeasurements)
      inputs.createComponents(filteredConfig, activity!! as BaseActivity, this@AddRestDataFragment, rlMeasurements)
    }

    return view

  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    if (activity == null) {
      return
    }

    val arguments = arguments
    // Saved state is checked before arguments. A fragment made by createInstance is therefore
    // refilled from the saved bundle after recreation, and the original measurement is used only once.
    val argument = arguments?.getParcelable<PatientMeasurement>(ARG_MEASUREMENTS)
    if (savedInstanceState != null) {
      patientMeasurements = savedInstanceState.getParcelable(STATE_MEASUREMENTS)
      inputs.populateComponentsFromBundle(savedInstanceState)
    } else if (argument != null) {
      patientMeasurements = argument
      inputs.populateComponentsFromPatientMeasurement(requireNotNull(patientMeasurements))
    } else {
      // A new measurement takes the account's first condition, or null if there is none, and
      // location type "home".
      patientMeasurements = PatientMeasurement()
      val condition = transplantApplication.accountManager.conditions.firstOrNull()
      patientMeasurements?.setConditionName(condition)
      patientMeasurements?.setLocationType("home")
    }

    requireView().findViewById<Button>(R.id.btnDate).setOnClickListener(this)
    requireView().findViewById<Button>(R.id.btnTime).setOnClickListener(this)

    val activity = activity
    // The buttons only display the flow's date and time; populateMeasurementObject reads both back
    // from the activity, not from these buttons.
    if (activity is AddDataFlowActivity) {
      requireView().findViewById<Button>(R.id.btnDate).text = activity.getDate()
      requireView().findViewById<Button>(R.id.btnTime).text = activity.getTime()
    }

    // The listener receives the measurement object itself each time the view is created.
    registerDataListener?.onDataSet(patientMeasurements)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // When not added there is no host to read date and time from, so the last filled measurement
    // is saved as it stands.
    if (isAdded) {
      populateMeasurementObject(requireNotNull(this.patientMeasurements))
    }
    outState.putParcelable(STATE_MEASUREMENTS, patientMeasurements)
    inputs.updateBundle(outState)
  }

  override fun onBackPressed(): Boolean {
    // Copies the current inputs into the measurement and reports it before leaving, so edits that
    // were never sent still reach the listener; returning true marks the press as handled.
    this.patientMeasurements?.let { this.populateMeasurementObject(it) }
    registerDataListener?.onDataSet(patientMeasurements)
    hideKeyboard(requireView())
    activity?.onBackPressed()
    return true
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    val activity = activity
    if (activity is AddDataFlowActivity) {
      registerDataListener = activity
      activity.addOnBackPressedListener(this)
    }
  }

  override fun onDetach() {
    super.onDetach()

    val activity = activity
    if (activity is AddDataFlowActivity) {
      activity.removeOnBackPressedListener(this)
    }

    registerDataListener = null
  }

  private fun populateMeasurementObject(patientMeasurement: PatientMeasurement) {
    val activity = activity
    if (activity is AddDataFlowActivity) {
      // The time sent is built from the activity's date and time strings and formatted for CMS;
      // outside AddDataFlowActivity the measurement's time is left unchanged.
      val dateCreator = DateTimeFormatterHelper.DateCreator.createDateFromDateAndTimeStrings(activity.getDate(), activity.getTime())
      patientMeasurement.setTime(DateTimeFormatterHelper.getFormattedDateTimeForCmsString(dateCreator))
    }
    inputs.updatePatientMeasurement(patientMeasurement)
    // The source is stamped on every populate, whatever the measurement held before.
    patientMeasurement.setSource("pMp-app-manual")
  }

  override fun submit() {
    // Nothing is sent unless the inputs report changes; otherwise only a toast is shown.
    if (isFormChanged()) {

      setMenuVisibility(false)
      transplantApplication.userTracker.recordAction(UserAction.SAVE)

      updateMeasurementLocationAndSend()
    } else {
      Toast.makeText(activity, R.string.no_data_introduced, Toast.LENGTH_SHORT).show()
    }
  }

  private fun updateMeasurementLocationAndSend() {
    val context = activity
    // Each branch below ends in exactly one call to sendPatientMeasurementAndClose, either
    // directly or from a location callback.
    if (null != context && patientMeasurementLocationConfigLoader.loadConfig(context)) {
      val deviceLocationManager = DeviceLocationManager(
              context, object : DeviceLocationManager.OnLastLocationListener {
        override fun onSuccess(location: Location) {
          // Coordinates are set before sending so the POST carries them; onFailed sends without
          // coordinates.
          patientMeasurements!!.setLocationCoordinates(DeviceLocationManager.getStringLocation(location))
          sendPatientMeasurementAndClose()
        }

        override fun onFailed() {
          sendPatientMeasurementAndClose()
        }
      }
      )

      // Without fine-location permission, or with location turned off, no lookup is made and the
      // send happens at once.
      if (deviceLocationManager.hasAccessFineLocationPermission() && deviceLocationManager.isLocationEnabled()) {
        deviceLocationManager.requestSingleLocation()
      } else {
        sendPatientMeasurementAndClose()
      }
    } else {
      sendPatientMeasurementAndClose()
    }
  }

  private fun sendPatientMeasurementAndClose() {

    // Invalid inputs stop here, after any location lookup has finished, and before
    // onRequestSending, so no sending state begins.
    if (!isInputTextFieldsValidate()) {
      return
    }

    hideKeyboard(requireView())

    // Each onRequestSending is paired with an onRequestSent, called on success, in onError and in
    // onFieldErrorsHandled.
    registerDataListener?.onRequestSending()
    populateMeasurementObject(requireNotNull(this.patientMeasurements))

    val profileToken = transplantApplication.accountManager.profileToken

    // POSTs the filled measurement with the profile token; server field errors go to a
    // FieldErrorHandler that is given the field map and this fragment as its listeners.
    sendRequest(
            SubmitRequest<PatientMeasurement>(
                    Request.Method.POST,
                    ApiConstants.PATIENT_MEASUREMENT_API,
                    profileToken,
                    patientMeasurements,
                    Response.Listener { response ->
                      transplantApplication.userTracker.measurementsAdded(response!!)
                      MeasurementAlertsService.run(activity, response)
                      registerDataListener?.onRequestSent()
                      // Success reports onRequestSent first, then onDataSubmitted with null rather
                      // than the sent measurement.
                      registerDataListener?.onDataSubmitted(null)
                    },
                    FieldErrorHandler(
                            this.getFieldMap(),
                            this@AddRestDataFragment,
                            this@AddRestDataFragment)))
  }

  /**
   * Returns false once the view is gone, e.g. when a location callback arrives late, so nothing is
   * sent.
   */
  private fun isInputTextFieldsValidate(): Boolean =
          if (view == null) {
            false
          } else {
            Validator.validateGroup(requireView().findViewById<ViewGroup>(R.id.llMeasurements))
          }

  /**
   * Ends the sending state that onRequestSending started.
   */
  override fun onError(errorMessage: String?) {
    super.onError(errorMessage)

    registerDataListener?.onRequestSent()
  }

  override fun onClick(view: View) {

    if (activity != null) {
      // Only the date and time buttons are handled; any other id is ignored.
      when (view.id) {
        R.id.btnDate -> {
          val dialogFragment = DatePickerDialogFragment()
          dialogFragment.show(activity!!.fragmentManager, "datePickerDialogFragment")
        }
        R.id.btnTime -> {
          val timePickerDialogFragment = TimePickerDialogFragment()
          timePickerDialogFragment.show(activity!!.fragmentManager, "timePickerDialogFragment")
        }
      }
    }
  }

  /**
   * Keys are the input fields from the component manager plus "date" and "time"; the later puts
   * replace any component entry with those keys.
   */
  private fun getFieldMap(): Map<String, TextView> = ArrayMap<String, TextView>().apply {
    this@AddRestDataFragment.inputs.addViewsToFieldMap(this)
    put("date", requireView().findViewById<Button>(R.id.btnDate))
    put("time", requireView().findViewById<Button>(R.id.btnTime))
  }

  private fun isFormChanged(): Boolean = inputs.hasChanges()

  /**
   * Only changes the label; the time that is sent comes from the activity in
   * populateMeasurementObject.
   */
  fun onDateEntered(date: String?) {
    requireView().findViewById<Button>(R.id.btnDate).text = date
  }

  fun onTimeEntered(time: String?) {
    requireView().findViewById<Button>(R.id.btnTime).text = time
  }

  override fun onFieldErrorsHandled() {
    registerDataListener?.onRequestSent()
  }

  override fun onWeightEntered(mode: String?, weightStLbs: WeightStLbs?) {
    inputs.onWeightEntered(mode, weightStLbs)
  }

  override fun toString(): String {
    return TAG
  }

  companion object {

    const val TAG = "AddRestDataFragment"

    /**
     * Both keys are "measurements", but one is read from arguments and the other from the
     * saved-state bundle, so they never clash.
     */
    private const val ARG_MEASUREMENTS = "measurements"
    private const val STATE_MEASUREMENTS = "measurements"

    /**
     * A null measurement is allowed; onViewCreated then takes the fresh-measurement branch.
     */
    fun createInstance(patientMeasurement: PatientMeasurement?): AddRestDataFragment {
      return AddRestDataFragment().apply {
        arguments = Bundle().apply {
          putParcelable(ARG_MEASUREMENTS, patientMeasurement)
        }
      }
    }
  }
}
