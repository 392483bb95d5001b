package com.dorlezo.transplantbuddy.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.android.volley.VolleyError
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.MainActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.password_reset.PasswordResetDialogFragment
import com.dorlezo.transplantbuddy.tracker.TrackableEvent
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.user.AccountManager
import com.dorlezo.transplantbuddy.utils.Utils
import java.sql.SQLException
import signin.GoogleSignIn
import timber.log.Timber

/**
 * E-mail and password login. On success the profile is stored, "has-logged-in" is set, and the
 * user goes on to the main screen, or to the intent handed to makeIntent.
 */
class LoginActivity : TrackableActivity(), View.OnClickListener {

    private lateinit var etEmail: AutoCompleteTextView
    private lateinit var etPassword: EditText
    private lateinit var btnLogIn: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogIn = findViewById(R.id.btnLogIn)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)

        // The e-mail handed over on logout, else the last one (logging out keeps it), is filled
        // in; earlier accounts are suggested.
        etEmail.setText(intent.getStringExtra(BaseActivity.EXTRA_EMAIL)
            ?: transplantApplication.sharedPreferences.getString(AccountManager.PREF_USERNAME, ""))
        try {
            val usernames = transplantApplication.accountManager.usernames
            etEmail.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, usernames))
        } catch (e: SQLException) {
            Timber.e(e)
        }

        btnLogIn.setOnClickListener(this)
        findViewById<View>(R.id.btnForgotPassword).setOnClickListener(this)
        findViewById<View>(R.id.btnGoogle).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnLogIn -> logIn()
            R.id.btnForgotPassword -> PasswordResetDialogFragment.newInstance()
                .show(supportFragmentManager, "ForgotPassword")
            R.id.btnGoogle -> {
                transplantApplication.userTracker.recordAction(UserAction.GOOGLE_SIGN_IN)
                // The Google account's token logs in an account registered with it.
                GoogleSignIn.signIn(this) { _, _, token ->
                    showProgress(true)
                    sendRequest(SocialLoginRequest({ onLoggedIn(it) }, { onLoginError(it) }, token, null))
                }
            }
        }
    }

    private fun logIn() {
        val tracker = transplantApplication.userTracker
        tracker.recordAction(UserAction.LOGIN)
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        tvError.visibility = View.GONE

        // Fields that cannot be right are refused before anything is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tracker.recordEvent(TrackableEvent.INCORRECT_EMAIL_LOGIN)
            etEmail.error = getString(if (email.isEmpty()) R.string.field_required else R.string.login_invalid_email)
        } else if (password.isEmpty()) {
            tracker.recordEvent(TrackableEvent.INCORRECT_CREDENTIALS)
            etPassword.error = getString(R.string.field_required)
        } else {
            hideKeyboard(etPassword)
            showProgress(true)
            sendRequest(LoginRequest(email, password, { onLoggedIn(it) }, { onLoginError(it) }))
        }
    }

    private fun onLoggedIn(response: LoginResponse) {
        val application = transplantApplication
        try {
            // A friend's login returns the patient they follow, stored as a friend account.
            application.accountManager.setUserProfile(response.patient, response.token, response.friend != null)
        } catch (e: SQLException) {
            onError(Utils.getHumanReadableError(e, resources), e)
            return
        }
        application.sharedPreferences.edit().putBoolean(BaseActivity.PREF_HAS_LOGGED_IN, true).apply()
        application.userTracker.signIn(this, response.patient)
        application.accountManager.registerIntercomUser()

        startActivity(intent.getParcelableExtra<Intent>(EXTRA_NEXT_INTENT) ?: Intent(this, MainActivity::class.java))
        finish()
    }

    private fun onLoginError(error: VolleyError) {
        val status = error.networkResponse?.statusCode
        // The server refuses an unknown e-mail and password pair as a bad request.
        if (status == 400 || status == 401) {
            transplantApplication.userTracker.recordEvent(TrackableEvent.INCORRECT_CREDENTIALS)
            val loginError = LoginError(error.networkResponse, getString(R.string.login_incorrect_credentials))
            onError(loginError.message, loginError)
        } else {
            onErrorResponse(error)
        }
    }

    override fun onError(errorMessage: String?, error: Exception?) {
        showProgress(false)
        tvError.text = errorMessage
        tvError.visibility = View.VISIBLE
    }

    /**
     * Called when the password reset dialog goes back to log in, with the address it was sent to.
     */
    fun updateEmail(email: String) {
        etEmail.setText(email)
        etPassword.text.clear()
        etPassword.requestFocus()
    }

    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnLogIn.isEnabled = !show
    }

    override fun toString(): String {
        return "LogIn"
    }

    companion object {
        private const val EXTRA_NEXT_INTENT = "next_intent"

        /**
         * Login screen that continues with the given intent, instead of the main screen, once the
         * user is logged in.
         */
        fun makeIntent(context: Context, intent: Intent): Intent {
            return Intent(context, LoginActivity::class.java).putExtra(EXTRA_NEXT_INTENT, intent)
        }
    }
}
