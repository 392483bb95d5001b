/*
 * Collects a patient's sex, date of birth, diagnosis date and first botulinum injection date for
 * an onboarding step, and sends them to the API. The stored patient is requested in onCreate, and
 * the form is filled from that response or from the bundle the activity keeps, with the kept
 * bundle winning. The Next button is enabled only once a sex is checked and a birth date is shown.
 * On Next, the form is read back into the patient and the injection, and the patient and its first
 * condition are PATCHed. The injection is then POSTed or PUT, and the bundle is saved and the flow
 * advances after that request succeeds, or at once when no injection date is set.
 */
package com.dorlezo.transplantbuddy.on_boarding.dystonia

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import com.android.volley.Request
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.DystoniaInjection
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.showInfoDialog
import com.dorlezo.transplantbuddy.volley.StoredPatientRequest

import timber.log.Timber

class PersonalDetailsFragment : OnBoardingFragment(), View.OnClickListener {
    private lateinit var rgSex: RadioGroup
    private lateinit var rbMale: RadioButton
    private lateinit var rbFemale: RadioButton
    private lateinit var tvDateOfBirth: TextView
    private lateinit var tvDateOfDiagnosis: TextView
    private lateinit var tvDateOfFirstBotulinumInjection: TextView
    private lateinit var btnNextStep: Button

    /**
     * Stays null until the fetch or the saved bundle supplies a patient; while null, getFormData
     * skips its patient writes and updatePatient sends nothing.
     */
    private var patient: Patient? = null
    /**
     * A null id means the injection has not been created on the server yet;
     * createOrUpdateFirstInjection uses that to choose between POST and PUT.
     */
    private var firstInjection = DystoniaInjection()
    /**
     * Read from the fragment arguments in onCreateView; only its email is used, when logging out
     * from the back-button dialog.
     */
    private var registrationData: RegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The patient is fetched before the view exists. The response fills the form if the view
        // exists by then; otherwise onViewCreated fills it.
        this.fetchPatient()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        arguments?.let { args ->
            registrationData = args.getParcelable("registration_data")
        }
        return inflater.inflate(
            R.layout.fragment_personal_details, container, false
        )
    }

    /**
     * initViews must run before populateForm, because populateForm writes to the lateinit view
     * fields and would throw if they were still unassigned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initViews()
        this.populateForm()
        this.showProgressBar(false)
    }

    private fun fetchPatient() {
        val token = transplantApplication.accountManager.profileToken
        val databaseManager = transplantApplication.databaseManager
        val request = StoredPatientRequest(
            databaseManager,
            ApiConstants.PATIENT_API,
            { response ->
                if (response.isNotEmpty()) {
                    // Only the first patient of the response is used; an empty response leaves the
                    // current patient unchanged.
                    patient = response[0]
                    // populateForm writes to views, so it is skipped until the view exists;
                    // onViewCreated fills the form in that later case.
                    if (view != null) populateForm()
                }
            },
            this
        ).also {
            it.setAuthorizationToken(token);
        }
        this.sendRequest(request)
    }

    private fun initViews() {
        rgSex = findViewById(R.id.rgSex)
        rbMale = findViewById(R.id.rbMale)
        rbFemale = findViewById(R.id.rbFemale)
        tvDateOfBirth = findViewById(R.id.tvDateOfBirth)
        tvDateOfDiagnosis = findViewById(R.id.tvDateOfDiagnosis)
        tvDateOfFirstBotulinumInjection =
            findViewById(R.id.tvDateOfFirstBotulinumInjection)
        btnNextStep = findViewById(R.id.btnNextStep)

        btnNextStep.setOnClickListener(this)

        initBackButton()

        // Each picker writes its chosen date back into the tapped TextView through
        // CustomOnDateSetListener. Only the diagnosis picker sets disableFutureDates, and the
        // injection picker uses the defaults.
        tvDateOfBirth.setOnClickListener {
            showDatePickerDialog(
                requireContext(), it as TextView, CustomOnDateSetListener(it),
                18
            )
        }
        tvDateOfDiagnosis.setOnClickListener {
            showDatePickerDialog(
                requireContext(), it as TextView,
                CustomOnDateSetListener(it), disableFutureDates = true
            )
        }
        tvDateOfFirstBotulinumInjection.setOnClickListener {
            showDatePickerDialog(
                requireContext(), it as TextView,
                CustomOnDateSetListener(it)
            )
        }

        // Only the sex group and the birth-date text re-check the Next button, which matches the
        // two fields that requiredFieldsHaveInput tests.
        rgSex.setOnCheckedChangeListener(radioWatcher)
        tvDateOfBirth.addTextChangedListener(textWatcher)
    }

    private fun initBackButton() {
        // The callback is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        // Confirming the dialog disables the callback before logging out, so later back presses
        // are not caught again.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, object
                : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requireContext().showInfoDialog(
                        getString(R.string.get_logged_out),
                        getString(R.string.auto_logout),
                        getString(R.string.logout),
                        onPositiveClicked = { _, _ ->
                            this.isEnabled = false
                            logout(registrationData?.email)
                        }
                    )
                }
            })
    }

    /**
     * Created during construction, but btnNextStep is only read when the listener fires, which
     * happens after initViews has assigned it.
     */
    private val radioWatcher = RadioGroup.OnCheckedChangeListener { _, _ ->
        btnNextStep.isEnabled = requiredFieldsHaveInput()
    }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {

        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            btnNextStep.isEnabled = requiredFieldsHaveInput()
        }
    }

    private val spinnerWatcher = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            btnNextStep.isEnabled = requiredFieldsHaveInput()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * A checkedRadioButtonId of -1 means no button in the group is checked. The diagnosis and
     * injection dates are optional and never block the button.
     */
    private fun requiredFieldsHaveInput(): Boolean =
        rgSex.checkedRadioButtonId != -1 &&
                tvDateOfBirth.text.isNotBlank()

    private fun populateForm() {
        // The saved bundle is read on every call, so when the fetch response arrives after
        // onViewCreated, a kept patient or injection still replaces the fetched one.
        val formData = this.activityRef?.retrieveFormData()
        formData.apply {
            this?.getParcelable<Patient>("patient")?.let {
                this@PersonalDetailsFragment.patient = it
            }

        }
        formData.apply {
            this?.getParcelable<DystoniaInjection>("first_injection")?.let {
                this@PersonalDetailsFragment.firstInjection = it
            }
        }

        this.patient?.let {
            // "m" checks Male, and any other non-null value checks Female; a null sex leaves both
            // buttons as they are.
            it.sex?.let { sex ->
                when (sex) {
                    "m" -> rbMale.isChecked = true
                    else -> rbFemale.isChecked = true
                }
            }
            it.dob?.let {
                // Dates arrive as CMS date strings and are parsed, then shown with the month as
                // text. getFormData reverses this conversion.
                tvDateOfBirth.text =
                    DateTimeFormatterHelper.getFormattedDateStringMonthAsText(
                        DateTimeFormatterHelper.DateCreator.createDateFromCmsDateString(
                            it
                        )
                    )
            }
            // Only the first condition's diagnosis date is shown and edited.
            val condition = it.conditions[0];
            condition.diagnosisDate?.let {
                tvDateOfDiagnosis.text =
                    DateTimeFormatterHelper.getFormattedDateStringMonthAsText(
                        DateTimeFormatterHelper.DateCreator.createDateFromCmsDateString(
                            it
                        )
                    )
            }
        }

        this.firstInjection.date?.let {
            tvDateOfFirstBotulinumInjection.text =
                DateTimeFormatterHelper.getFormattedDateStringMonthAsText(
                    DateTimeFormatterHelper.DateCreator.createDateFromCmsDateString(
                        it
                    )
                )
        }
    }

    /**
     * getFormData runs first so that every request carries the edited values. The patient and
     * condition PATCHes are sent without waiting, and only the injection request holds back
     * navigation.
     */
    private fun savePersonalDetails() {
        getFormData()
        updatePatient()

        val updatedCondition = this.patient?.conditions?.get(0)
        // getFormData sets the diagnosis date to null when the field is blank, so a blank
        // diagnosis field sends no condition PATCH.
        if (updatedCondition != null && updatedCondition.diagnosisDate != null) {
            updateCondition()
        }

        // When a date is set, the bundle is saved in the success callback, so it holds the
        // server's copy of the injection with its id, and a later pass sends a PUT instead of a
        // POST.
        if(this.firstInjection.date != null) {
            this.createOrUpdateFirstInjection()
        } else {
            saveFormData()
            nextStep()
        }
    }

    /**
     * Each displayed date is parsed from its month-as-text form and reformatted. The patient's
     * birth date and diagnosis date use getFormattedDateString, and the injection date uses
     * getFormattedDateTimeForCmsString. A blank field yields null, which clears any earlier value.
     */
    private fun getFormData() {
        val sex: String? = when {
            rbMale.isChecked -> "m"
            rbFemale.isChecked -> "f"
            else -> null
        }
        val dob =
            if (tvDateOfBirth.text.isNullOrBlank()) null
            else DateTimeFormatterHelper.DateCreator
                .createDateFromDateStringMonthAsText(tvDateOfBirth.text.toString())
        val dateOfDiagnosis =
            if (tvDateOfDiagnosis.text.isNullOrBlank()) null
            else DateTimeFormatterHelper.DateCreator
                .createDateFromDateStringMonthAsText(tvDateOfDiagnosis.text.toString())
        val firstInjectionDate =
            if (tvDateOfFirstBotulinumInjection.text.isNullOrBlank()) null
            else DateTimeFormatterHelper.DateCreator
                .createDateFromDateStringMonthAsText(tvDateOfFirstBotulinumInjection.text.toString())

        this.patient?.sex = sex
        this.patient?.dob =
            if (dob != null) DateTimeFormatterHelper.getFormattedDateString(
                dob
            ) else null
        this.patient?.conditions?.get(0)?.diagnosisDate =
            if (dateOfDiagnosis != null) DateTimeFormatterHelper.getFormattedDateString(
                dateOfDiagnosis
            ) else null
        // When the patient is null, the injection's patient link becomes null as well.
        this.firstInjection.patient = this.patient?.id
        this.firstInjection.date =
            if (firstInjectionDate != null) DateTimeFormatterHelper.getFormattedDateTimeForCmsString(
                firstInjectionDate
            ) else null
    }

    private fun saveFormData() {
        // These are the same keys that populateForm reads back, so returning to this step restores
        // what was entered.
        val scheduleData = Bundle().apply {
            putParcelable("patient", this@PersonalDetailsFragment.patient)
            putParcelable("first_injection", this@PersonalDetailsFragment.firstInjection)
        }
        this.activityRef?.saveFormData(scheduleData)
    }

    private fun updatePatient() {
        val token = transplantApplication.accountManager.profileToken
        // Nothing is sent if neither the fetch nor the saved form data supplied a patient.
        val patientId = this.patient?.id ?: return
        val url = ApiConstants.getPatientApi(patientId)

        val request = SubmitRequest(
            Request.Method.PATCH, url, token, this.patient,
            {
                Timber.d("Patient details updated")
                // The early return above meant the patient was non-null when the request was
                // built; on success, the user tracker receives the updated patient.
                this.getUserTracker().updatePatient(this.patient!!)
            }, this
        )
        this.sendRequest(request)
    }

    private fun updateCondition() {
        // The !! relies on savePersonalDetails calling this only when the first condition exists
        // and has a diagnosis date.
        val updatedCondition = this.patient?.conditions?.get(0)!!
        val token = transplantApplication.accountManager.profileToken
        val conditionId = updatedCondition.id
        val url = ApiConstants.getConditionApi(conditionId)

        val request = SubmitRequest(
            Request.Method.PATCH, url, token, updatedCondition,
            { Timber.d("Patient condition details updated") }, this
        )
        this.sendRequest(request)
    }

    private fun createOrUpdateFirstInjection() {
        // With no id, the injection is POSTed to the collection URL. Otherwise it is PUT to that
        // URL with the id and a slash appended, so an id of 7 gives DYSTONIA_INJECTIONS_API +
        // "7/".
        val method = if (this.firstInjection.id == null)
            Request.Method.POST else Request.Method.PUT
        val url = if (this.firstInjection.id == null)
            ApiConstants.DYSTONIA_INJECTIONS_API
        else ApiConstants.DYSTONIA_INJECTIONS_API + this.firstInjection.id + "/"

        val token = transplantApplication.accountManager.profileToken

        val request = SubmitRequest(
            method, url, token, this.firstInjection, { injection ->
                Timber.d(
                    "Dystonia injection ${
                        if (method == Request.Method.POST)
                            "created" else "updated"
                    }"
                )

                // The injection returned by the server replaces the local one, so its id is kept
                // for the PUT on the next save.
                this.firstInjection = injection
                saveFormData()
                nextStep()
            }, this
        )

        this.sendRequest(request)
    }

    /**
     * Only btnNextStep is handled. The base onNextClick and the NEXT tracking run before saving,
     * so they happen even if the requests fail.
     */
    override fun onClick(view: View) {
        val tracker = transplantApplication.userTracker
        when (view.id) {
            R.id.btnNextStep -> {
                super.onNextClick()
                tracker.recordAction(UserAction.NEXT)

                savePersonalDetails()
            }
        }
    }
}
