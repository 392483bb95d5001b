/*
 * Gathers the details for a new account and hands them to on-boarding as RegistrationData, either
 * from the form once signUp's checks pass or from a Google sign-in. The first password field is
 * checked against the requirements as the user types, using the same validator that gates
 * submission. When on-boarding sends the user back, intent extras refill the form and put an error
 * on the study code. Each path ends in startOnBoarding, which closes this screen.
 */
package com.dorlezo.transplantbuddy.signup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.data.ManualRegistrationData
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import com.dorlezo.transplantbuddy.on_boarding.data.SocialRegistrationData
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.password_validation.PasswordRequirementsValidator
import signin.GoogleSignIn

/**
 * Account details of a manual sign-up. They go to OnBoardingActivity, whose registration step
 * sends them; condition and country are filled in there.
 */
class SignUpActivity : TrackableActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etFirstName: EditText
    private lateinit var etPassword1: EditText
    private lateinit var etPassword2: EditText
    private lateinit var etStudyCode: EditText
    /**
     * One instance serves both the live feedback and the check in signUp, so the two agree.
     */
    private lateinit var passwordValidator: PasswordRequirementsValidator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        etEmail = findViewById(R.id.etEmail)
        etFirstName = findViewById(R.id.etFirstName)
        etPassword1 = findViewById(R.id.etPassword1)
        etPassword2 = findViewById(R.id.etPassword2)
        etStudyCode = findViewById(R.id.etStudyCode)
        passwordValidator = PasswordRequirementsValidator(this)

        // The requirements are shown from the start, each turning green once the password meets it.
        val tvPasswordRequirements = findViewById<TextView>(R.id.tvPasswordRequirements)
        tvPasswordRequirements.text = passwordValidator.validate(this, "").feedback
        etPassword1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the first password is watched; whether the second one matches is checked
                // just on submit.
                tvPasswordRequirements.text = passwordValidator.validate(this@SignUpActivity, s.toString()).feedback
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Back from on-boarding after the server refused the study code: the form is refilled
        // (passwords aside) and the server's message is shown on the code.
        intent.getParcelableExtra<RegistrationData>("registration_data")?.let {
            etEmail.setText(it.email)
            etFirstName.setText(it.firstName)
            // A social registration has no code, so the cast yields null and the field is left
            // empty.
            etStudyCode.setText((it as? ManualRegistrationData)?.code)
        }
        // Runs after the registration data, so a study_code extra overrides the code set from it.
        intent.getStringExtra("study_code")?.let { etStudyCode.setText(it) }
        intent.getStringExtra("code_error")?.let { etStudyCode.error = it }

        findViewById<Button>(R.id.btnSignUp).setOnClickListener { signUp() }
        // A Google sign-up needs no password: the account's token goes with the registration.
        findViewById<Button>(R.id.btnGoogle).setOnClickListener {
            // Recorded before sign-in starts, so an attempt counts even if it does not complete.
            transplantApplication.userTracker.recordAction(UserAction.GOOGLE_SIGN_IN)
            GoogleSignIn.signIn(this) { email, firstName, token ->
                startOnBoarding(SocialRegistrationData(email, firstName, null, null, token))
            }
        }
    }

    private fun signUp() {
        // Recorded on every tap, before any check.
        transplantApplication.userTracker.recordAction(UserAction.SIGN_UP)
        val email = etEmail.text.toString().trim()
        val firstName = etFirstName.text.toString().trim()
        // Passwords are not trimmed, unlike the other fields, so spaces stay part of them.
        val password1 = etPassword1.text.toString()
        val password2 = etPassword2.text.toString()
        val code = etStudyCode.text.toString().trim()
        val passwordCheck = passwordValidator.validate(this, password1)

        // Only the first failing check gets an error: with an empty email and an empty name, just
        // the email field is marked.
        when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() ->
                etEmail.error = getString(if (email.isEmpty()) R.string.field_required else R.string.login_invalid_email)
            firstName.isEmpty() -> etFirstName.error = getString(R.string.field_required)
            !passwordCheck.valid -> etPassword1.error = passwordCheck.feedback
            // Compared only once the first password meets every requirement.
            password1 != password2 -> etPassword2.error = getString(R.string.sign_up_passwords_differ)
            else -> {
                // A blank study code is sent as null: "" gives null, and " A1 " was already
                // trimmed to "A1".
                startOnBoarding(ManualRegistrationData(
                    email, firstName, null, null, password1, password2, code.ifEmpty { null }))
            }
        }
    }

    private fun startOnBoarding(registrationData: RegistrationData) {
        // This local intent hides the activity's own intent within this method.
        val intent = Intent(this, OnBoardingActivity::class.java)
        intent.putExtra(OnBoardingActivity.ARG_REGISTRATION_DATA, registrationData)
        startActivity(intent)
        // On-boarding returns here only through a new sign-up screen.
        finish()
    }

    /**
     * A fixed screen name instead of the default class-and-hash text.
     */
    override fun toString(): String {
        return "SignUp"
    }
}
