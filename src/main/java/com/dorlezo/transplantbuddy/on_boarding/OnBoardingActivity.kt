/*
 * Runs a multi-step on-boarding flow. It fetches condition types and countries from the server,
 * and once the types are loaded and a country is set it builds a step list, chosen from the
 * condition-selection config and the kind of registration data, and hands it to an
 * OnBoardingCoordinator. goToNextStep and goToPreviousStep ask the coordinator for a step, refresh
 * the header (counter, progress bar, title, button label) and show that step's fragment; when no
 * next step is left, MainActivity is opened. Next only records the click and calls
 * onNextClickListener, while Skip advances directly. Fragments share input through the formData
 * bundle via saveFormData and retrieveFormData.
 */
package com.dorlezo.transplantbuddy.on_boarding

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.MainActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.Condition
import com.dorlezo.transplantbuddy.api.models.ConditionType
import com.dorlezo.transplantbuddy.api.models.Country
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import com.dorlezo.transplantbuddy.on_boarding.data.SocialRegistrationData
import com.dorlezo.transplantbuddy.on_boarding.steps.AddMedicationStep
import com.dorlezo.transplantbuddy.on_boarding.steps.ConditionSelectionStep
import com.dorlezo.transplantbuddy.on_boarding.steps.ConsentStep
import com.dorlezo.transplantbuddy.on_boarding.steps.HealthGoalsStep
import com.dorlezo.transplantbuddy.on_boarding.steps.HealthRemindersStep
import com.dorlezo.transplantbuddy.on_boarding.steps.LastInjectionStep
import com.dorlezo.transplantbuddy.on_boarding.steps.NextInjectionStep
import com.dorlezo.transplantbuddy.on_boarding.steps.PersonalDetailsStep
import com.dorlezo.transplantbuddy.on_boarding.steps.SelectSymptomsStep
import com.dorlezo.transplantbuddy.on_boarding.steps.Step
import com.dorlezo.transplantbuddy.on_boarding.steps.StudyCodeStep
import com.dorlezo.transplantbuddy.on_boarding.steps.UserRegistrationStep
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.ux_service.configuration.ConditionSelectConfigLoader
import com.dorlezo.transplantbuddy.volley.ModelRequest
import com.dorlezo.transplantbuddy.api.ApiConstants
import java.sql.SQLException
import timber.log.Timber

class OnBoardingActivity : BaseActivity(), OnBoardingFragment.OnBoardingFragmentCommunicator, View.OnClickListener {
    /**
     * Filled by the condition types response; while it is empty, setupCoordinatorIfReady treats
     * the data as not ready.
     */
    var conditionTypes: Array<ConditionType> = arrayOf()

    var countries: ArrayList<Country> = ArrayList()

    /**
     * Built once by setupCoordinator; updateSteps, goToNextStep, goToPreviousStep and
     * showProgressBar(false) read it and throw if they run before it exists.
     */
    private lateinit var coordinator: OnBoardingCoordinator
    /**
     * Comes from the intent extras or the saved state; later code dereferences it with !!, so
     * those fetch callbacks need it non-null.
     */
    var registrationData: RegistrationData? = null
        private set

    private lateinit var btnNext: Button
    private lateinit var btnSkip: Button
    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvSteps: TextView
    private lateinit var pbSteps: ProgressBar
    private lateinit var container: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var content: ConstraintLayout

    /**
     * The Next button does nothing beyond tracking unless something sets this listener.
     */
    var onNextClickListener: OnNextClickListener? = null

    var patient: Patient? = null

    /**
     * saveFormData merges into this bundle, so a later value replaces an earlier one under the
     * same key; it is not written to the saved instance state.
     */
    var formData: Bundle = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)
        initViews()
        initToolbar()

        if (savedInstanceState != null) { // The activity is being re-created
            // Both lists are fetched again because they are not read back from the bundle; when
            // the responses arrive, setupCoordinatorIfReady returns early, since the coordinator
            // is built below before any callback can run.
            registrationData = savedInstanceState.getParcelable(STATE_REGISTRATION_DATA)
            fetchConditions()
            fetchCountries()
            patient = savedInstanceState.getParcelable(STATE_PATIENT)
            // No step is saved while the first fetches were loading; their callbacks build the
            // coordinator then.
            if (savedInstanceState.containsKey(STATE_STEP_INDEX)) {
                setupCoordinator()
                // Restores the number stored by onSaveInstanceState; only the header is refreshed
                // here, and showFragment is not called.
                coordinator.setStep(savedInstanceState.getInt(STATE_STEP_INDEX))
                updateLayout(coordinator.currentStep())
            }
        } else { // The activity is being created for the first time
            // With no extras, nothing is fetched and the coordinator is never built.
            if (intent.extras != null) {
                registrationData = intent.extras!!.getParcelable(ARG_REGISTRATION_DATA)
                fetchConditions()
                fetchCountries()
            }
        }

        // Next and Skip clicks are handled in onClick
        btnNext.setOnClickListener(this)
        btnSkip.setOnClickListener(this)

        // If the user clicks outside the EditText components, the keyboard must be hidden
        content.setOnClickListener {
            hideKeyboard(it)
        }
    }

    private fun initViews() {
        btnNext = findViewById(R.id.btnNext)
        btnSkip = findViewById(R.id.btnSkip)
        content = findViewById(R.id.content)
        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        tvSteps = findViewById(R.id.tvSteps)
        pbSteps = findViewById(R.id.pbSteps)
        container = findViewById(R.id.container)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The step title is shown in tvTitle, so the action bar title is blanked.
        supportActionBar?.title = ""
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Called by both fetch callbacks, so the later of the two does the work. Example: countries
     * arrive first and set the country, but conditionTypes is still empty, so it returns;
     * conditions arrive next, both checks pass, and the steps are built and the first one is
     * shown. If the conditions response is an empty array or no country was matched, the
     * coordinator is never built.
     */
    private fun setupCoordinatorIfReady() {
        if (registrationData!!.country != null && conditionTypes.isNotEmpty()) {
            // Guards against building a second coordinator, for example after re-creation when the
            // step list was already restored.
            if (::coordinator.isInitialized) return
            setupCoordinator()
            goToNextStep()
        }
    }

    /**
     * With exactly one config entry, its slug becomes the condition and no selection step is
     * offered: "dystonia" gets six steps with injection and symptom screens, and any other slug
     * gets the five-step goals, medication and reminders list. With zero or several entries, a
     * ConditionSelectionStep comes before those five steps.
     */
    private fun setupCoordinator() {
        val configLoader = ConditionSelectConfigLoader()
        val config = configLoader.loadConfig(this)

        var onBoardingSteps: ArrayList<Step> = if (config.size == 1) {
            registrationData?.condition = config[0].slug

            if (registrationData?.condition == "dystonia") {
                arrayListOf(
                    UserRegistrationStep(
                        this,
                        registrationData!!
                    ),
                    ConsentStep(registrationData!!),
                    PersonalDetailsStep(countries, registrationData!!),
                    LastInjectionStep(),
                    NextInjectionStep(),
                    SelectSymptomsStep()
                )
            } else {
                arrayListOf(
                        UserRegistrationStep(this, registrationData!!),
                        HealthGoalsStep(this),
                        AddMedicationStep(this),
                        HealthRemindersStep(this),
                        ConsentStep(registrationData!!)
                )
            }
        } else {
            arrayListOf(
                ConditionSelectionStep(
                    this,
                    registrationData!!,
                    config
                ),
                UserRegistrationStep(this, registrationData!!),
                HealthGoalsStep(this),
                AddMedicationStep(this),
                HealthRemindersStep(this),
                ConsentStep(registrationData!!)
            )
        }
        // If the user is registering with a social account, the study code entry step is done last.
        if (registrationData is SocialRegistrationData) {
            onBoardingSteps.add(StudyCodeStep(this))
        }

        // For a social account the StudyCodeStep is appended after ConsentStep, so a five-step
        // list becomes six and the counter shows a total of six.
        coordinator = OnBoardingCoordinator(onBoardingSteps)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Registration data and patient are stored only when non-null; the step number is stored
        // only once the coordinator exists, which onCreate checks to decide whether to rebuild it.
        registrationData?.let { outState.putParcelable(STATE_REGISTRATION_DATA, it) }
        outState.putParcelableArray(STATE_CONDITION_TYPES, conditionTypes)
        if (::coordinator.isInitialized) outState.putInt(STATE_STEP_INDEX, coordinator.currentStepNumber)
        patient?.let { outState.putParcelable(STATE_PATIENT, it) }
    }

    /**
     * Only a patient whose first condition is named "vasculitis" changes the flow; the header is
     * refreshed afterwards so the counter and progress reflect the changed steps. For any other
     * condition or a null patient nothing happens.
     */
    fun updateSteps() {
        val currentCondition: Condition? = patient?.conditions?.firstOrNull()
        if (currentCondition?.name == "vasculitis") {
            coordinator.injectRKD(this)
            updateLayout(coordinator.currentStep())
        }
    }

    /**
     * nextStep returns null past the last step, which ends the flow. Each new step starts with
     * Next disabled, so enableNextButton(true) has to be called before the user can go on.
     */
    fun goToNextStep() {
        coordinator.nextStep()?.let { step ->
            enableNextButton(false)
            updateLayout(step)
            showFragment(step.getFragment())
            btnSkip.visibility = if (step.skippable) VISIBLE else GONE
        } ?: run {
            completeOnboarding()
        }
    }

    private fun completeOnboarding() {
        Timber.d("OnBoarding completed")
        goToDashboard()
    }

    /**
     * At the first step previousStep returns null and nothing changes; unlike goToNextStep, this
     * does not disable Next.
     */
    fun goToPreviousStep() {
        coordinator.previousStep()?.let { previousStep ->
            updateLayout(previousStep)
            showFragment(previousStep.getFragment())
            btnSkip.visibility = if (previousStep.skippable) VISIBLE else GONE
        }
    }

    /**
     * The counter string is formatted with the current step number and the total; on the last step
     * the Next button reads Finish instead of Next.
     */
    private fun updateLayout(step: Step) {
        tvSteps.text = getString(R.string.step_of, coordinator.currentStepNumber, coordinator.totalSteps)
        pbSteps.progress = coordinator.progress
        tvTitle.text = step.title
        btnNext.text = if (coordinator.isLastStep) getString(R.string.finish) else getString(R.string.next)
        tvSubtitle.text = step.subtitle
    }

    private fun goToDashboard() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing here means Back from MainActivity does not return to on-boarding.
        finish()
    }

    fun enableNextButton(enable: Boolean) {
        btnNext.isEnabled = enable
    }

    /**
     * While loading, the titles, Next and Skip are all hidden. Hiding the loader reads the current
     * step to restore Skip, so it needs the coordinator, whereas showing it does not, which lets
     * fetchConditions call it before any steps exist.
     */
    fun showProgressBar(show: Boolean) {
        showTitles(!show)
        if (show) {
            container.visibility = GONE
            progressBar.visibility = VISIBLE
            btnSkip.visibility = GONE
        } else {
            container.visibility = VISIBLE
            progressBar.visibility = GONE
            btnSkip.visibility = if (coordinator.currentStep().skippable) VISIBLE else GONE
        }
    }

    /**
     * Next leaves advancing to onNextClickListener, while Skip moves on at once without asking the
     * step; both clicks are recorded first.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            val transplantApplication : TransplantApplication = transplantApplication
            val tracker = transplantApplication.userTracker

            when (v.id) {
                R.id.btnNext -> {
                    tracker.recordAction(UserAction.NEXT)
                    onNextClickListener?.onNextClick()
                }
                R.id.btnSkip -> {
                    tracker.recordAction(UserAction.SKIP)
                    goToNextStep()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the consent result is handled; any other request code is ignored.
        if (requestCode == REQUEST_CODE_CONSENT) {
            if (resultCode == Activity.RESULT_OK) { // The consent was given, so we move to the next step
                // On the last step the flow is completed directly instead of asking the
                // coordinator for another step.
                if (coordinator.isLastStep) {
                    completeOnboarding()
                } else {
                    goToNextStep()
                }
            } else {
                // A refused or cancelled consent clears the login; an SQLException is rethrown
                // unchecked, and then the step content is shown again.
                try {
                    transplantApplication.accountManager.clearLogin(this)
                } catch (ex: SQLException) {
                    throw RuntimeException(ex)
                }
                showProgressBar(false)
            }
        }
    }

    fun showTitles(visible: Boolean) {
        if (visible) {
            tvTitle.visibility = View.VISIBLE
            // An empty subtitle stays GONE so it takes no space.
            tvSubtitle.visibility = if (tvSubtitle.text.isEmpty()) GONE else VISIBLE
            pbSteps.visibility = View.VISIBLE
            tvSteps.visibility = View.VISIBLE
            btnNext.visibility = View.VISIBLE
        } else {
            tvTitle.visibility = GONE
            tvSubtitle.visibility = GONE
            pbSteps.visibility = GONE
            tvSteps.visibility = GONE
            btnNext.visibility = GONE
        }
    }

    /**
     * The patient is kept here for updateSteps and the saved state, and is also handed to the
     * account manager with the token.
     */
    fun savePatient(patient : Patient, token: String) {
        this.patient = patient
        transplantApplication.accountManager.setUserProfile(patient, token, false)
    }

    /** HTTP 412 on registration: shows the server's text; OK closes the on-boarding. */
    fun onAppNotSupported(message: String) {
        // Because the dialog cannot be cancelled, OK is the only way out, and it closes this
        // activity.
        androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
            .setCancelable(false).setPositiveButton(android.R.string.ok) { _, _ -> finish() }.show()
    }

    override fun saveFormData(bundle: Bundle) {
        formData.putAll(bundle)
    }

    /**
     * Returns the stored bundle itself, so any change a caller makes to it changes formData.
     */
    override fun retrieveFormData() : Bundle {
        return formData
    }

    private fun fetchConditions() {
        // The loader is shown before the request is sent, and the callback stores the types and
        // then checks readiness.
        showProgressBar(true)
        val conditionsRequest = ModelRequest(ApiConstants.CONDITION_TYPES_API, Array<ConditionType>::class.java,{
            conditionTypes = it
            setupCoordinatorIfReady()
        }, this)

        sendRequest(conditionsRequest)
    }

    private fun fetchCountries() {
        val countriesRequest = ModelRequest(
            ApiConstants.COUNTRY_API,
            Array<Country>::class.java,{
                countries = ArrayList(it.asList())
                // From API 24 the first locale in the list is used; older versions use the single
                // configuration locale.
                val userCountry: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        resources.configuration.locales[0].country
                    else
                        resources.configuration.locale.country

                // Matches each Country code against the locale's region code; for example, a
                // device region "DE" picks the country whose code is "DE", and if none matches,
                // the "US" entry is used. If neither is found, the id stays null and
                // setupCoordinatorIfReady will not build the steps.
                var userCountryId = it.find {
                        countryIt -> countryIt.code == userCountry
                }?.id


                if (userCountryId == null) {
                    userCountryId = it.find { countryIt -> countryIt.code == "US"}?.id
                }

                // This overwrites any country already in registrationData, including one restored
                // from saved state.
                registrationData!!.country = userCountryId

                setupCoordinatorIfReady()
            },
            this
        )

        sendRequest(countriesRequest)
    }

    /**
     * The ARG_ keys name intent extras and the STATE_ keys name saved-state entries; the two
     * registration data keys share a string but are read from different bundles.
     */
    companion object {
        const val ARG_REGISTRATION_DATA = "registration_data"
        const val ARG_PATIENT = "patient"
        const val ARG_FIRST_INJECTION = "first_injection"
        const val ARG_SYMPTOMS = "symptoms"
        const val ARG_COUNTRIES = "countries"
        const val ARG_LAST_INJECTION = "last_injection"
        const val ARG_NEXT_INJECTION = "next_injection"

        const val STATE_REGISTRATION_DATA = "registration_data"
        const val STATE_STEP_INDEX = "step_index"
        const val STATE_PATIENT = "patient"
        const val STATE_CONDITION_TYPES = "condition_types"

        /**
         * Must match the request code used when the consent screen is started for a result, since
         * onActivityResult acts only on this value.
         */
        const val REQUEST_CODE_CONSENT = 3
    }
}
