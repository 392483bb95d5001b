/*
 * Steps through parallel lists of consents and condition types carried in the intent. It shows the
 * consent at index and, on a tap, posts the answer together with the condition type at the same
 * index. The buttons stay disabled while a post is in flight. onResponse then moves to the next
 * consent or finishes, and onError re-enables the buttons so the same consent can be answered
 * again. index survives recreation through the saved state.
 */
package com.dorlezo.transplantbuddy.consents

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.ConditionType
import com.dorlezo.transplantbuddy.api.models.ConsentAgreement
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.tasks.survey.models.Consent
import com.dorlezo.transplantbuddy.tracker.UserAction

/**
 * Shows the outstanding consents one at a time and posts each answer as a ConsentAgreement.
 * RESULT_OK is set only when every consent is answered; refusing a mandatory one, or leaving,
 * ends it without, and the caller then logs out.
 */
class ConsentActivity : TrackableActivity(), View.OnClickListener, Response.Listener<ConsentAgreement> {

    private lateinit var consents: ArrayList<Consent>
    private lateinit var conditionTypes: ArrayList<ConditionType>
    /**
     * The position in both lists; it is restored in onCreate, so a rotation resumes at the same
     * consent.
     */
    private var index = 0
    /**
     * The last tapped answer, read in onResponse to tell a refusal from an agreement.
     */
    private var agreed = false
    private lateinit var btnAgree: Button
    private lateinit var btnDisagree: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)
        // Both extras are required; a missing one throws here.
        consents = intent.getParcelableArrayListExtra(EXTRA_CONSENTS)!!
        conditionTypes = intent.getParcelableArrayListExtra(EXTRA_CONDITION_TYPES)!!
        index = savedInstanceState?.getInt(STATE_INDEX) ?: 0

        btnAgree = findViewById(R.id.btnAgree)
        btnDisagree = findViewById(R.id.btnDisagree)
        btnAgree.setOnClickListener(this)
        btnDisagree.setOnClickListener(this)
        showConsent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_INDEX, index)
    }

    private fun showConsent() {
        val consent = consents[index]
        findViewById<TextView>(R.id.tvConsentName).text = consent.name
        findViewById<TextView>(R.id.tvConsent).text =
            HtmlCompat.fromHtml(consent.userText ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        enableButtons(true)
    }

    override fun onClick(v: View) {
        agreed = v.id == R.id.btnAgree
        transplantApplication.userTracker.recordAction(if (agreed) UserAction.AGREE else UserAction.DISAGREE)
        // The buttons are disabled before sending, so a second tap cannot post another answer for
        // the same index.
        enableButtons(false)
        val agreement = ConsentAgreement(consents[index], agreed, conditionTypes[index])
        val token = transplantApplication.accountManager.profileToken
        sendRequest(SubmitRequest(Request.Method.POST, ApiConstants.CONSENT_AGREEMENT_API, token, agreement, this, this))
    }

    override fun onResponse(response: ConsentAgreement) {
        // A refused mandatory consent ends the screen without setResult, so the caller sees
        // RESULT_CANCELED. A refused optional one moves on like an agreement.
        if (!agreed && consents[index].isMandatory) {
            Toast.makeText(this, R.string.must_agree_consent, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // With 3 consents, the answer to index 2 makes index 3, which equals the size, so
        // RESULT_OK is set.
        index++
        if (index < consents.size) {
            showConsent()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onError(errorMessage: String?, error: Exception?) {
        super.onError(errorMessage, error)
        // The server did not record the answer, so index is unchanged and the buttons come back
        // for a retry.
        enableButtons(true)
    }

    private fun enableButtons(enable: Boolean) {
        btnAgree.isEnabled = enable
        btnDisagree.isEnabled = enable
    }

    override fun toString(): String {
        return "Consents"
    }

    companion object {
        private const val EXTRA_CONSENTS = "consents"
        private const val EXTRA_CONDITION_TYPES = "condition_types"
        private const val STATE_INDEX = "index"

        /**
         * Each consent travels with its condition type, at the same index of two lists.
         */
        fun createIntent(context: Context, outstandingConsents: Collection<ConditionConsent>): Intent {
            return Intent(context, ConsentActivity::class.java)
                .putParcelableArrayListExtra(EXTRA_CONSENTS, ArrayList(outstandingConsents.map { it.consent }))
                .putParcelableArrayListExtra(EXTRA_CONDITION_TYPES, ArrayList(outstandingConsents.map { it.conditionType }))
        }
    }
}
