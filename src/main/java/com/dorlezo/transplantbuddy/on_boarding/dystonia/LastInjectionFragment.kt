/*
 * Records a dystonia patient's last injection during onboarding: it loads injection types from the
 * server, builds one radio button per type, restores any saved answer, and sends the answer as a
 * create or an update. onViewCreated shows the progress bar, wires the views and requests the
 * types. The response builds the buttons, then populateForm restores values and the progress bar
 * is hidden, so restoring must wait until the buttons exist. Next stays enabled only while a type
 * is checked and a date is present. Back keeps the form in the activity without sending it, while
 * Next submits it and moves on after the server replies.
 */
package com.dorlezo.transplantbuddy.on_boarding.dystonia

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.DystoniaInjection
import com.dorlezo.transplantbuddy.api.models.InjectionType
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.appendAsterisk
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.api.ApiConstants

import timber.log.Timber

class LastInjectionFragment : OnBoardingFragment(), View.OnClickListener {

    private lateinit var rgInjectionType: RadioGroup
    private lateinit var labelDateOfLastInjection: TextView
    private lateinit var tvDateOfLastInjection: TextView
    private lateinit var tvReportSideEffects: TextView
    private lateinit var btnNextStep: Button
    private var injectionTypes: List<InjectionType> = arrayListOf()
    /**
     * Starts as an empty injection and is later replaced by the restored bundle entry or by the
     * server's reply; whether its id is null decides between POST and PUT.
     */
    private var lastInjection: DystoniaInjection? = DystoniaInjection()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_last_injection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showProgressBar(true)
        initViews()
        // Runs after initViews because the response callback adds buttons to rgInjectionType.
        fetchInjectionTypes()
    }

    private fun initViews() {
        labelDateOfLastInjection =
            findViewById(R.id.labelDateOfLastInjection)
        labelDateOfLastInjection.appendAsterisk(
            ContextCompat.getColor(
                requireContext(),
                R.color.required_field_asterisk
            )
        )

        rgInjectionType = findViewById(R.id.rgInjectionType)
        tvDateOfLastInjection = findViewById(R.id.tvDateOfLastInjection)
        btnNextStep = findViewById(R.id.btnNextStep)
        tvReportSideEffects = findViewById(R.id.tvReportSideEffects)

        initBackButton()

        btnNextStep.setOnClickListener(this)
        tvReportSideEffects.setOnClickListener(this)

        // Future dates are disabled in the picker; any change to this text fires textWatcher,
        // which rechecks whether Next may be enabled.
        tvDateOfLastInjection.setOnClickListener {
            val dateView = it as TextView
            showDatePickerDialog(
                requireContext(),
                dateView,
                CustomOnDateSetListener(dateView),
                disableFutureDates = true
            )
        }

        rgInjectionType.setOnCheckedChangeListener(radioWatcher)
        tvDateOfLastInjection.addTextChangedListener(textWatcher)
    }

    private fun fetchInjectionTypes() {
        sendRequest(
            AuthRequest(
                ApiConstants.DYSTONIA_INJECTION_TYPES_API,
                getTransplantApplication().accountManager.getProfileToken(),
                Array<InjectionType>::class.java,
                {
                    // The response array becomes the list that createRadioButtons walks.
                    injectionTypes = it.asList()
                    createRadioButtons()
                },
                this
            )
        )
    }

    private fun populateForm() {
        // Restore a previously saved injection, if the activity kept one
        lastInjection = activityRef?.retrieveFormData()?.getParcelable<DystoniaInjection>("last_injection") ?: lastInjection

        // The stored date is a CMS date string and is shown with the month as text; getFormData
        // parses that display text back.
        lastInjection?.date?.let {
            tvDateOfLastInjection.text =
                DateTimeFormatterHelper.getFormattedDateStringMonthAsText(
                    DateTimeFormatterHelper.DateCreator.createDateFromCmsDateString(
                        it
                    )
                )
        }

        // Radio button ids were set to the type ids in createRadioButtons, so the matching button
        // is found by id; checking it fires radioWatcher.
        lastInjection?.injectionType?.id?.let { injectionTypeId ->
            (0 until rgInjectionType.childCount).forEach { index ->
                (rgInjectionType.getChildAt(index) as RadioButton).apply {
                    if (id == injectionTypeId) {
                        isChecked = true
                    }
                }
            }
        }
    }

    private fun initBackButton() {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                // Saves the unsent answers so they can be restored when this step is shown again,
                // then steps back without any network request.
                override fun handleOnBackPressed() {
                    getFormData()
                    saveFormData()
                    previousStep()
                }
            })
    }

    private fun createRadioButtons() {
        injectionTypes.forEach {
            val injectionTypeButton =
                AppCompatRadioButton(requireActivity(), null, R.attr.dystoniaRadioButton)
            injectionTypeButton.text = it.name
            // Giving each button its type's id lets populateForm and getFormData map between
            // buttons and types.
            it.id?.let { typeId ->
                injectionTypeButton.id = typeId
            }

            injectionTypeButton.setPadding(
                resources.getDimension(R.dimen.radio_button_margin).toInt(),
                0,
                0,
                resources.getDimension(R.dimen.radio_button_margin).toInt()
            )

            rgInjectionType.addView(injectionTypeButton)
        }
        rgInjectionType.invalidate()

        // Restoring here, after all buttons are added, lets the saved type be checked.
        populateForm()

        showProgressBar(false)
    }

    /**
     * A checkedRadioButtonId of -1 means no type is selected.
     */
    private fun requiredFieldsHaveInput() =
        rgInjectionType.checkedRadioButtonId != -1 &&
                tvDateOfLastInjection.text.isNotBlank()

    private val radioWatcher = RadioGroup.OnCheckedChangeListener { _, _ ->
        btnNextStep.isEnabled = requiredFieldsHaveInput()
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            btnNextStep.isEnabled = requiredFieldsHaveInput()
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    private fun saveLastInjection() {
        getFormData()
        createOrUpdateLastInjection()
    }

    private fun getFormData() {
        // Reads the date back from the label text, so it must stay in the format populateForm and
        // the picker write.
        val date = if (!tvDateOfLastInjection.text.isNullOrBlank()) {
            DateTimeFormatterHelper.DateCreator.createDateFromDateStringMonthAsText(
                tvDateOfLastInjection.text.toString()
            )
        } else {
            null
        }

        // Stays null, so the saved type becomes null when no button is checked.
        var injectionType: InjectionType? = null
        val selectedRadioButton = if (rgInjectionType.checkedRadioButtonId != -1) {
            findViewById<RadioButton>(rgInjectionType.checkedRadioButtonId)
        } else {
            null
        }

        // The patient id is read from the account manager on every call.
        lastInjection?.patient = getTransplantApplication().accountManager.getPatient().id
        lastInjection?.date = date?.let {
            DateTimeFormatterHelper.getFormattedDateTimeForCmsString(it)
        }
        // The type is rebuilt from the checked button's id and label rather than looked up in
        // injectionTypes.
        lastInjection?.injectionType = selectedRadioButton?.let {
            InjectionType(it.id, it.text.toString())
        } ?: injectionType
    }

    private fun saveFormData() {
        activityRef?.saveFormData(Bundle().apply {
            putParcelable("last_injection", lastInjection)
        })
    }

    private fun createOrUpdateLastInjection() {
        // With no id yet the injection is created by a POST to the collection URL; with an id, for
        // example 7, it is updated by a PUT to DYSTONIA_INJECTIONS_API + "7/".
        val method = if (lastInjection?.id == null)
            Request.Method.POST
        else
            Request.Method.PUT

        val url = if (lastInjection?.id == null)
            ApiConstants.DYSTONIA_INJECTIONS_API
        else
            ApiConstants.DYSTONIA_INJECTIONS_API + lastInjection?.id + "/"

        sendRequest(
            SubmitRequest(
                method,
                url,
                getTransplantApplication().accountManager.getProfileToken(),
                lastInjection,
                {
                    Timber.d("Dystonia injection ${if (method == Request.Method.POST) "created" else "updated"}")
                    // The reply replaces the local copy, so it carries the server id; saving it to
                    // the activity makes a later submit from this step a PUT.
                    lastInjection = it
                    saveFormData()
                    nextStep()
                },
                this
            )
        )
    }

    override fun onClick(view: View) {
        val userTracker = getTransplantApplication().getUserTracker()
        when (view.id) {
            R.id.btnNextStep -> {
                // The base handler runs before the action is tracked and the request is sent.
                super.onNextClick()

                userTracker.recordAction(UserAction.NEXT)

                saveLastInjection()
            }
            R.id.tvReportSideEffects -> {
                ReportSideEffectsDialogFragment.newInstance().show(childFragmentManager, null)
            }
        }
    }
}
