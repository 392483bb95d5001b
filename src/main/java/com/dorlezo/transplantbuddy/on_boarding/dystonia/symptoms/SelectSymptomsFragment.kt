/*
 * Runs the onboarding step where the user picks up to three symptoms to track actively, then posts
 * the picks to the server. On view creation it restores the saved holder list from the activity's
 * form data, or loads the list through SymptomsRepository when nothing was saved, and hands it to
 * SymptomsAdapter. Row clicks come back through onItemClicked, which toggles the matching
 * SymptomHolder, enforces the limit and refreshes the rows. Back press saves the holders into the
 * form bundle before previousStep; Submit builds ActivelyTrackedSymptom entries from the selected
 * holders and calls nextStep once the POST succeeds.
 */
package com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.dorlezo.transplantbuddy.MainActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.ActivelyTrackedSymptom
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants
import timber.log.Timber

class SelectSymptomsFragment: OnBoardingFragment(), View.OnClickListener, OnItemClickListener<SymptomHolder> {
    private lateinit var tvSelectSymptomsInstruction: TextView
    private lateinit var rvSymptoms: RecyclerView
    private lateinit var btnSubmit: Button
    private lateinit var symptomsRepository: SymptomsRepository
    /**
     * Shared, by reference, with the adapter, so toggling or disabling a holder here changes what
     * the rows show on their next bind.
     */
    private var symptoms: MutableList<SymptomHolder> = mutableListOf()
    /**
     * Rebuilt from scratch from the current selection each time the form is saved or submitted; it
     * is never edited on its own.
     */
    private var activelyTrackSymptoms: MutableList<ActivelyTrackedSymptom> = mutableListOf()
    var mainActivityRef: SelectSymptomsFragmentDelegate? = null

    companion object {
        @JvmStatic
        fun newInstance(): SelectSymptomsFragment = SelectSymptomsFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The reference is set only when the host is MainActivity, so any other host leaves it
        // null and the toolbar calls here and in onDetach do nothing.
        if (context is MainActivity) {
            mainActivityRef = context
        }
        mainActivityRef?.showToolbarAndBottomNav(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_symptoms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showProgressBar(true)

        val profileToken = transplantApplication.accountManager.profileToken
        symptomsRepository = SymptomsRepository(profileToken, VolleySingleton.getInstance(transplantApplication))

        // This must run before initViews so the instruction count and the empty check below see
        // the restored holders rather than the initial empty list.
        retrieveFormData()

        initViews()

        // A restored, non-empty list skips the network, which keeps earlier ticks, disabled rows
        // and colours.
        if (symptoms.isEmpty()) {
            fetchSymptoms()
        } else {
            createCheckboxes()
        }
    }

    private fun initViews() {
        tvSelectSymptomsInstruction = findViewById(R.id.tvSelectSymptomsInstruction) as TextView
        updateInstructionText(numberOfCheckboxesSelected())
        btnSubmit = findViewById(R.id.btnSubmit) as Button
        btnSubmit.setOnClickListener(this)
        rvSymptoms = findViewById(R.id.rvSymptoms) as RecyclerView
        initBackButton()
    }

    private fun updateInstructionText(numberOfSymptomsSelected: Int) {
        val instructionText = getString(R.string.choose_symptoms, numberOfSymptomsSelected)
        tvSelectSymptomsInstruction.text = HtmlCompat.fromHtml(instructionText, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    private fun initBackButton() {
        // Tied to viewLifecycleOwner, so the callback is removed with the view, and re-registering
        // on a later view does not stack handlers.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(
            true
        ) {
            override fun handleOnBackPressed() {
                saveFormData()
                previousStep()
            }
        })
    }

    private fun fetchSymptoms() {
        symptomsRepository.makeSymptomsListRequest({ symptomsArray ->
            symptomsArray.forEach { symptom ->
                val symptomHolder = SymptomHolder(symptom)
                symptoms.add(symptomHolder)
            }
            // Freshly fetched holders start enabled already; this also resets colours before the
            // first bind.
            enableAllCheckboxes()
            createCheckboxes()
        }, this)
    }

    private fun createCheckboxes() {
        val adapter = SymptomsAdapter(requireActivity(), symptoms, this)
        rvSymptoms.layoutManager = LinearLayoutManager(requireActivity())
        rvSymptoms.adapter = adapter
        // This only turns Submit on when a restored holder is selected; it never turns it off
        // here.
        if (symptoms.any { it.isSelected() }) {
            btnSubmit.isEnabled = true
        }
        showProgressBar(false)
    }

    override fun onClick(view: View) {
        val userTracker = transplantApplication.userTracker
        when (view.id) {
            R.id.btnSubmit -> {
                // The action is recorded and the list built before the request, so nextStep runs
                // only from the success callback.
                super.onNextClick()
                userTracker.recordAction(UserAction.NEXT)
                saveSymptoms()
            }
        }
    }

    private fun saveSymptoms() {
        saveActivelyTrackedSymptomsList()
        sendSymptomsRequest()
    }

    private fun saveActivelyTrackedSymptomsList() {
        activelyTrackSymptoms.clear()
        // Each selected holder becomes one entry pairing the current patient id with the symptom
        // id.
        symptoms.filter { it.isSelected() }.forEach {
            activelyTrackSymptoms.add(ActivelyTrackedSymptom(transplantApplication.accountManager.patient.id, it.symptom.id))
        }
    }

    private fun saveFormData() {
        saveActivelyTrackedSymptomsList()
        val dataBundle = Bundle()
        // The whole holder list is stored, not just the selected ids, so selected and enabled
        // flags and text colours come back exactly on return.
        dataBundle.putParcelableArrayList("symptoms", ArrayList(symptoms))
        activityRef?.saveFormData(dataBundle)
    }

    private fun retrieveFormData() {
        val dataBundle = activityRef?.retrieveFormData()
        // Only replaces the list when the bundle has one under "symptoms"; otherwise the empty
        // list stays and triggers a fetch.
        dataBundle?.getParcelableArrayList<SymptomHolder>("symptoms")?.let { symptoms = it }
    }

    private fun sendSymptomsRequest() {
        val profileToken = transplantApplication.accountManager.profileToken
        // Sends the list built by saveActivelyTrackedSymptomsList as the body; the success
        // callback ignores the response and advances the flow.
        val request = SubmitRequest(Request.Method.POST, ApiConstants.ACTIVELY_TRACKED_SYMPTOMS_API, profileToken, activelyTrackSymptoms, { response ->
            Timber.d("Symptoms are being tracked")
            nextStep()
        }, this)
        sendRequest(request)
    }

    override fun onItemClicked(item: SymptomHolder?, view: View) {
        // Matches on symptom id, so a null item or an unknown id toggles nothing but still re-runs
        // the checks below.
        symptoms.find { it.symptom.id == item?.symptom?.id }?.toggleSelection()

        // At most three symptoms can be selected; the rest get disabled once the limit is reached
        if (numberOfCheckboxesSelected() == 3) {
            disableAllUncheckedCheckboxes()
            btnSubmit.isEnabled = true
        } else if (numberOfCheckboxesSelected() > 0) {
            enableAllCheckboxes()
            btnSubmit.isEnabled = true
        } else if (numberOfCheckboxesSelected() == 0) {
            enableAllCheckboxes()
            btnSubmit.isEnabled = false
        }

        updateInstructionText(numberOfCheckboxesSelected())
        // A full refresh is needed because enabling or disabling can change every row, not just
        // the one clicked.
        rvSymptoms.adapter?.notifyDataSetChanged()
    }

    private fun numberOfCheckboxesSelected(): Int {
        return symptoms.count {
            it.isSelected() == true
        }
    }

    private fun enableAllCheckboxes() {
        symptoms.forEach {
            it.enable()
        }
    }

    private fun disableAllUncheckedCheckboxes() {
        symptoms.forEach {
            if (!it.isSelected()) {
                it.disable()
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Restores the toolbar and bottom nav hidden in onAttach.
        mainActivityRef?.showToolbarAndBottomNav(true)
    }

    interface SelectSymptomsFragmentDelegate {
        fun showToolbarAndBottomNav(show: Boolean)
    }
}
