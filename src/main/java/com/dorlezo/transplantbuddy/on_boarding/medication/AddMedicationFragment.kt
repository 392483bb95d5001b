/*
 * Runs the medication step of on-boarding: the user picks a drug from an autocomplete list and
 * then sets its dosing schedules in a separate activity. Picking a drug without an id first sends
 * the user to a create-drug activity, and the result comes back through onActivityResult. The
 * selected drug and the schedule list are the shared state; both survive recreation through the
 * saved instance state bundle. Schedules are uploaded in one POST either when the schedule
 * activity returns OK or when Next is pressed, and a successful response advances on-boarding.
 */
package com.dorlezo.transplantbuddy.on_boarding.medication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Drug
import com.dorlezo.transplantbuddy.api.models.DrugSchedule
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.medication.create.CreateMedicationActivity
import com.dorlezo.transplantbuddy.medication.edit.DrugAutocompleteAdapter
import com.dorlezo.transplantbuddy.medication.edit.UpdateMedicationActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.ui.PMPClearAutoComplete
import com.dorlezo.transplantbuddy.ui.PMPClearAutoCompleteListener
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

class AddMedicationFragment : OnBoardingFragment() {
	/**
	 * Holds the schedules being edited; all of them point at the current selectedDrug after
	 * updateSchedules runs.
	 */
	var schedules = ArrayList<DrugSchedule>()

	private var selectedDrug: Drug? = null
		set(drug) {
			field = drug
			val input = requireView().findViewById<PMPClearAutoComplete>(R.id.tvMedication)
			input.setText(drug?.term)
			(activity as OnBoardingActivity).enableNextButton(drug != null)
		}

	companion object {
		const val REQUEST_CREATE_DRUG = 100
		const val REQUEST_SET_SCHEDULE = 101
		const val STATE_SCHEDULES = "schedules"
		const val STATE_DRUG = "drug"
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_add_medication, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		if (savedInstanceState != null) {
			// The non-null assertion relies on onSaveInstanceState always writing this list.
			schedules = savedInstanceState.getParcelableArrayList(STATE_SCHEDULES)!!
			// When no drug was saved, this returns null, so the setter clears the text and
			// disables Next.
			selectedDrug = savedInstanceState.getParcelable(STATE_DRUG)
		}
		showProgressBar(false)
		setupMedicationTextInput()
		view.setOnClickListener {
			hideKeyboard(it)
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putParcelableArrayList(STATE_SCHEDULES, schedules)
		// The drug is written only when one is selected, which is why the restore step can read it
		// back as null.
		selectedDrug?.let {
			outState.putParcelable(STATE_DRUG, it)
		}
	}

	private fun onDrugSelected(drug: Drug) {
		selectedDrug = drug
		updateSchedules()
		showUpdateMedicationActivity()
	}

	private fun showCreateDrugActivity(newDrug: Drug) {
		getTransplantApplication().userTracker.recordAction(UserAction.CUSTOM_MED)
		val bundle = Bundle()
		bundle.putParcelable("drug", newDrug)

		// The custom drug is passed under the "drug" key, and the result comes back under that
		// same key in onActivityResult.
		val intent = Intent(activity!!, CreateMedicationActivity::class.java)
		intent.putExtras(bundle)
		startActivityForResult(intent, REQUEST_CREATE_DRUG)
	}

	private fun showUpdateMedicationActivity() {
		val intent = Intent(activity, UpdateMedicationActivity::class.java)
		// The extra is omitted when the list is empty, so the schedule activity then starts
		// without prefilled schedules.
		if (schedules.isNotEmpty()) {
			intent.putExtra("schedules", schedules)
		}
		startActivityForResult(intent, REQUEST_SET_SCHEDULE)
	}

	/**
	 * With no schedules, this creates one for the drug. Otherwise it rebinds each existing
	 * schedule: for example, two schedules for drug A become two schedules for drug B that carry
	 * B's id. It expects selectedDrug to be set.
	 */
	private fun updateSchedules() {
		if (schedules.isEmpty()) {
			schedules = arrayListOf(DrugSchedule(selectedDrug!!))
		}
		else {
			for (schedule in schedules) {
				schedule.drug = selectedDrug
				schedule.drugId = selectedDrug!!.id
			}
		}
	}

	override fun onNextClick() {
		getTransplantApplication().userTracker.recordAction(UserAction.ADD_REMINDERS)
		saveSchedules()
	}

	/**
	 * The schedules are copied into fresh objects so that a drug with an id is sent only as
	 * drugId, while a drug without an id is embedded in full.
	 */
	private fun saveSchedules() {
		showProgressBar(true)

		val drugSchedules = ArrayList<DrugSchedule>(schedules.size)

		for (schedule in schedules) {
			val drugSchedule = DrugSchedule()
			val drug = schedule.drug
			if (drug.id != null) {
				drugSchedule.drugId = drug.id
			}
			else {
				drugSchedule.drug = schedule.drug
			}

			drugSchedule.time = schedule.time
			drugSchedule.amount = schedule.amount
			drugSchedule.endDate = schedule.endDate
			drugSchedule.startDate = schedule.startDate
			drugSchedule.interval = schedule.interval
			drugSchedules.add(drugSchedule)
		}

		val authToken = getTransplantApplication().accountManager.profileToken
		// On success, the progress bar is hidden and on-boarding advances; errors go to this
		// fragment, which is passed as the error listener.
		sendRequest(SubmitRequest(Request.Method.POST, ApiConstants.SCHEDULE_API,
						authToken, ArrayList(drugSchedules),
						object : Response.Listener<ArrayList<DrugSchedule>> {
							override fun onResponse(response: ArrayList<DrugSchedule>) {
								showProgressBar(false)
								nextStep()
							}
						}, this))
	}

	private fun setupMedicationTextInput() {
		val requestQueue = VolleySingleton.getInstance(activity!!).requestQueue
		val accountManager = getTransplantApplication().accountManager
		val medicationAdapter = DrugAutocompleteAdapter(activity!!, this, requestQueue, accountManager)
		val autocompleteTextView = requireView().findViewById<PMPClearAutoComplete>(R.id.tvMedication)
		autocompleteTextView.setAdapter(medicationAdapter)

		requireView().findViewById<PMPClearAutoComplete>(R.id.tvMedication).setOnItemClickListener(object : AdapterView.OnItemClickListener {
			override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// A drug without an id is not yet known to the backend, so it goes through the
				// create-drug flow instead.
				selectedDrug = adapterView!!.getItemAtPosition(position) as Drug
				if (selectedDrug?.id == null) {
					showCreateDrugActivity(selectedDrug!!)
				}
				else {
					onDrugSelected(selectedDrug!!)
				}
				requireView().findViewById<PMPClearAutoComplete>(R.id.tvMedication).clearFocus()
			}
		})

		// The titles are hidden while the input has focus and shown again when focus leaves.
		requireView().findViewById<PMPClearAutoComplete>(R.id.tvMedication).onFocusChangeListener = object : View.OnFocusChangeListener {
			override fun onFocusChange(view: View?, hasFocus: Boolean) {
				(activity as OnBoardingActivity).showTitles(!hasFocus)
			}
		}

		requireView().findViewById<PMPClearAutoComplete>(R.id.tvMedication).setClearAutoCompleteListener(object : PMPClearAutoCompleteListener {
			override fun onClearClick() {
				// Going through the setter also empties the text and disables Next.
				selectedDrug = null
			}
		})
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			// On OK, the created drug becomes the selection and the schedule editor opens for it.
			// On any other result, the selection is cleared.
			REQUEST_CREATE_DRUG -> if (resultCode == Activity.RESULT_OK) {
				selectedDrug = data?.getParcelableExtra("drug")
				updateSchedules()
				showUpdateMedicationActivity()
				enableNextButton(true)
			}
			else {
				selectedDrug = null
			}
			REQUEST_SET_SCHEDULE -> {
				// On OK, the returned schedules replace the local ones and are uploaded
				// immediately. The drug is taken from the first schedule, but only if the list is
				// not empty.
				if (resultCode == Activity.RESULT_OK) {
					//take over the returned schedules and upload them
					schedules = data!!.getParcelableArrayListExtra("schedules")!!
					if (schedules.size > 0) {
						selectedDrug = schedules[0].drug
					}
					enableNextButton(true)
					saveSchedules()
				}
				else {
					// On cancel, both Next and the selection are cleared, so the user must pick a
					// drug again.
					enableNextButton(false)
					selectedDrug = null
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun toString(): String {
		return "AddMedOnboard"
	}

}
