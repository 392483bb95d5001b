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

import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.DystoniaInjection
import com.dorlezo.transplantbuddy.api.models.InjectionType
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.api.ApiConstants

import timber.log.Timber

/**
 * On-boarding step where the patient enters the date and the type of their next dystonia injection.
 * The entered [DystoniaInjection] is created or updated on the server when moving to the next step.
 *
 * [tvDateOfNextInjection] shows a date picker dialog upon a user click event and
 * is updated with the user-selected date.
 */
class NextInjectionFragment : OnBoardingFragment(), View.OnClickListener {

    private lateinit var rgInjectionType: RadioGroup
    private lateinit var tvDateOfNextInjection: TextView
    private lateinit var btnNextStep: Button
    private var injectionTypes = listOf<InjectionType>()
    private var nextInjection = DystoniaInjection()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_next_injection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The progress bar stays visible until the injection types arrive; createRadioButtons
        // hides it once the buttons are built.
        showProgressBar(true)
        initViews()
        fetchInjectionTypes()
    }

    private fun initViews() {
        rgInjectionType = findViewById(R.id.rgInjectionType)
        tvDateOfNextInjection = findViewById(R.id.tvDateOfNextInjection)
        btnNextStep = findViewById(R.id.btnNextStep)

        initBackButton()
        btnNextStep.setOnClickListener(this)

        // If the patient clicks on the date, show the date picker dialog as a popup
        // and let them choose a date and finally listen on the changed event
        tvDateOfNextInjection.setOnClickListener {
            requireContext().showDatePickerDialog(
                it as TextView, CustomOnDateSetListener(it), allowFutureDates = true
            )
        }

        // Register listeners to update the next button state
        rgInjectionType.setOnCheckedChangeListener(radioWatcher)
        tvDateOfNextInjection.addTextChangedListener(textWatcher)
    }

    private fun fetchInjectionTypes() {
        val accountManager = transplantApplication.accountManager
        val request = AuthRequest(ApiConstants.DYSTONIA_INJECTION_TYPES_API,
            accountManager.getProfileToken(),
            Array<InjectionType>::class.java,
            Response.Listener {
                injectionTypes = it.asList()
                createRadioButtons()
            },
            this
        )

        sendRequest(request)
    }

    private fun populateForm() {
        val bundle = activityRef?.retrieveFormData()
        // The restored object keeps its server id, so submitting it later sends a PUT instead of a
        // second POST. With no saved bundle, the current object is kept.
        nextInjection = bundle?.getParcelable(NEXT_INJECTION) ?: nextInjection

        // Pre-select the date of the next injection
        nextInjection.date?.let {
            // The date is stored in the CMS string format but shown with the month as text.
            // saveFormData converts it back.
            val nextInjectionDate = DateTimeFormatterHelper.DateCreator.createDateFromCmsDateString(it)
            tvDateOfNextInjection.text =
                DateTimeFormatterHelper.getFormattedDateStringMonthAsText(nextInjectionDate)
        }

        // Pre-select the injection type
        nextInjection.injectionType?.id?.let { injectionTypeId ->
            for (i in 0 until rgInjectionType.childCount) {
                // This cast assumes the group only ever holds the RadioButtons added in
                // createRadioButtons.
                val button = rgInjectionType.getChildAt(i) as RadioButton
                if (button.id == injectionTypeId) {
                    button.isChecked = true
                }
            }
        }
    }

    /**
     * Prevents the back button from popping the current fragment. Instead, the form data is saved
     * and it goes back to the previous step via the Communicator Interface
     */
    private fun initBackButton() {
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                saveFormData()
                previousStep()
            }
        }
        // The callback is tied to viewLifecycleOwner, so it is removed when this view is destroyed
        // and won't catch back presses on other steps.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, onBackPressedCallback
        )
    }

    private fun createRadioButtons() {
        // Create radio buttons for the various injection types
        for (injectionType in injectionTypes) {
            // Apply dystonia style to the radio button via the default style attribute
            val radioButton = AppCompatRadioButton(
                requireActivity(),
                null,
                R.attr.dystoniaRadioButton
            )
            radioButton.text = injectionType.name
            // The button id is set to the injection type id, so checkedRadioButtonId is that type
            // id. populateForm and saveFormData both rely on this match.
            injectionType.id?.let { radioButton.id = it }
            radioButton.setPadding(
                resources.getDimension(R.dimen.radio_button_margin).toInt(),
                0,
                0,
                resources.getDimension(R.dimen.radio_button_margin).toInt()
            )
            rgInjectionType.addView(radioButton)
        }
        rgInjectionType.invalidate()
        // This must run after the buttons are added, because pre-selecting the type searches the
        // group for a button with the saved type id.
        populateForm()

        showProgressBar(false)
    }

    private val radioWatcher =
        RadioGroup.OnCheckedChangeListener { _, _ -> btnNextStep.isEnabled = requiredFieldsHaveInput() }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(charSequenceInput: Editable?) = Unit

        override fun beforeTextChanged(
            charSequenceInput: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) = Unit

        override fun onTextChanged(
            charSequenceInput: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // This also fires when populateForm writes a restored date, so the button is enabled
            // for a restored entry.
            btnNextStep.isEnabled = requiredFieldsHaveInput()
        }
    }

    /**
     * Only the date is required. The injection type may stay unchecked and is then saved as null.
     */
    private fun requiredFieldsHaveInput(): Boolean {
        return !(tvDateOfNextInjection.text.isNullOrBlank())
    }

    override fun onClick(view: View) {
        val userTracker = transplantApplication.userTracker

        if (view.id == R.id.btnNextStep) {
            super.onNextClick()

            userTracker.recordAction(UserAction.NEXT)
            saveNextInjection()
        }
    }

    private fun saveNextInjection() {
        // This copies the current form values into nextInjection before it is submitted, and also
        // stores them for the back navigation.
        saveFormData()
        createOrUpdateNextInjection(nextInjection)
    }

    private fun saveFormData() {
        val date =
            if (!tvDateOfNextInjection.text.isNullOrBlank()) {
                DateTimeFormatterHelper.DateCreator.createDateFromDateStringMonthAsText(
                    tvDateOfNextInjection.text.toString()
                )
            } else {
                null
            }
        val radioButton =
            if (rgInjectionType.checkedRadioButtonId != -1) {
                this.findViewById<RadioButton>(rgInjectionType.checkedRadioButtonId)
            } else {
                null
            }
        val accountManager = transplantApplication.accountManager

        // Retrieve and set values in the nextInjection object
        nextInjection.patient = accountManager.getPatient().id
        // A blank field gives a null date, not an empty string.
        nextInjection.date = date?.let { DateTimeFormatterHelper.getFormattedDateTimeForCmsString(it) }
        nextInjection.injectionType = radioButton?.let {
            InjectionType(id = radioButton.id, name = radioButton.text.toString())
        }

        val formData = Bundle().apply {
            // The activity keeps this bundle, and populateForm reads it back under the same key
            // when the step is shown again.
            putParcelable(NEXT_INJECTION, nextInjection)
        }

        activityRef?.saveFormData(formData)
    }

    private fun createOrUpdateNextInjection(nextInjection: DystoniaInjection) {
        // Check if we're creating a Dystonia Injection or updating an existing one
        val requestMethod = if (this.nextInjection.id == null) {
            Request.Method.POST
        } else {
            Request.Method.PUT
        }

        val url = if (this.nextInjection.id == null) {
            ApiConstants.DYSTONIA_INJECTIONS_API
        } else {
            "${ApiConstants.DYSTONIA_INJECTIONS_API}${this.nextInjection.id}/"
        }

        val accountManager = transplantApplication.accountManager
        val request = SubmitRequest(
            requestMethod,
            url,
            accountManager.getProfileToken(),
            nextInjection,
            Response.Listener {
                Timber.d("Dystonia injection created")
                // The server's response keeps its id, so a return to this step sends a PUT.
                this.nextInjection = it
                saveFormData()
                // Continue to the next on-boarding step
                super@NextInjectionFragment.nextStep()
            },
            this
        )
        sendRequest(request)
    }

    companion object {
        private val NEXT_INJECTION = "next_injection"
    }
}
