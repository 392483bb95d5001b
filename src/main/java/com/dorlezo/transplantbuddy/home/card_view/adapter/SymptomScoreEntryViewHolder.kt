/*
 * Drives the home-screen card that asks the patient to score one symptom at a time on a seek bar
 * and posts each score to the server. bind chooses between the input state and a thank-you state
 * based on whether the card still has symptoms. The submit button's listener builds a SymptomScore
 * from the current symptom and the seek bar position, then sends it through Volley. On success the
 * card's symptom list shrinks, the views move to the next symptom or to the thank-you message, and
 * the adapter's refresh listener is called. The close button only hides the card layout in this
 * view.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.SymptomScore
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem
import com.dorlezo.transplantbuddy.home.card_view.items.SymptomScoreEntryCard
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.SingleDialog
import com.dorlezo.transplantbuddy.utils.Utils
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants
import timber.log.Timber
import java.util.Calendar

class SymptomScoreEntryViewHolder(
    val adapter: HomeCardAdapter,
    val context: Context,
    itemView: View
) : HomeCardViewHolder(itemView) {

    private val symptomScoreEntryCardLayout = itemView.findViewById<ConstraintLayout>(R.id.symptomScoreEntryCardLayout)
    private val inputViews = itemView.findViewById<ConstraintLayout>(R.id.inputViews)
    private val symptomNameTextView = itemView.findViewById<TextView>(R.id.tvSymptom)
    private val symptomControlledTextView = itemView.findViewById<TextView>(R.id.tvSymptomControlled)
    /**
     * Captured once at construction from the layout's text, so bind can restore it after
     * displayThankYouMessage has replaced it on a recycled holder.
     */
    private val defaultSymptomControlledText: CharSequence? = symptomControlledTextView.text
    private val minLabelTextView = itemView.findViewById<TextView>(R.id.tvMinLabel)
    private val maxLabelTextView = itemView.findViewById<TextView>(R.id.tvMaxLabel)
    private val seekBar = itemView.findViewById<TextThumbSeekBar>(R.id.seekBar)
    private val submitSymptomScoreButton = itemView.findViewById<Button>(R.id.btnSubmitSymptomScore)
    private val closeButton = itemView.findViewById<ImageButton>(R.id.btnClose)

    override fun bind(item: HomeCardItem, context: Context?) {
        val symptomScoreEntryCard = item as SymptomScoreEntryCard
        // Input branch: layout and inputs are made visible again, because a recycled holder may
        // have been closed or switched to the thank-you state.
        if (symptomScoreEntryCard.hasRemainingSymptoms()) {
            symptomScoreEntryCardLayout.visibility = View.VISIBLE
            inputViews.visibility = View.VISIBLE
            symptomControlledTextView.text = defaultSymptomControlledText
            symptomNameTextView.text = symptomScoreEntryCard.currentSymptomName()
            updateLabels(symptomScoreEntryCard)
            setUpSubmitButton(symptomScoreEntryCard)
        } else {
            // Recorded on every bind that finds no remaining symptoms, including rebinds of the
            // same card.
            TransplantApplication.getInstance()?.userTracker?.screenVisited("DashboardThankyou")
            displayThankYouMessage(symptomScoreEntryCard)
        }
        // Set in both branches, since the close button is made visible by displayThankYouMessage.
        setUpCloseButton()
    }

    override fun bindWithListener(item: HomeCardItem, context: Context?, onClickListener: View.OnClickListener) {
        bind(item, context)
        itemView.setOnClickListener(onClickListener)
    }

    fun updateLabels(symptomScoreEntryCard: SymptomScoreEntryCard) {
        minLabelTextView.text = symptomScoreEntryCard.currentSymptom()?.minLabel
        maxLabelTextView. text = symptomScoreEntryCard.currentSymptom()?.maxLabel
    }

    /**
     * The listener captures this card, so scores always act on the item from the latest bind.
     */
    fun setUpSubmitButton(symptomScoreEntryCard: SymptomScoreEntryCard) {
        submitSymptomScoreButton.setOnClickListener { view ->
            TransplantApplication.getInstance()?.userTracker?.recordAction(UserAction.SUBMIT_SYMPTOM_SCORE)
            // If the current symptom or its id is null, nothing is sent, although the submit
            // action was already recorded.
            val symptomScoreData = getSymptomScoreData(symptomScoreEntryCard)
            symptomScoreData?.let {
                saveSymptomScore(it, symptomScoreEntryCard, view)
            }
        }
    }

    private fun getSymptomScoreData(symptomScoreEntryCard: SymptomScoreEntryCard): SymptomScore? {
        val accountManager = TransplantApplication.getInstance().accountManager
        val patientId = accountManager.patient.id
        // The score is the seek bar's raw progress; the offset only changes the number drawn on
        // the thumb.
        return symptomScoreEntryCard.currentSymptom()?.id?.toInt()?.let { symptomId ->
            SymptomScore(
                patientId, symptomId,
                seekBar.progress, DateTimeFormatterHelper.getFormattedDateTimeForCmsString(Calendar.getInstance().time)
            )
        }
    }

    private fun saveSymptomScore(symptomScoreData: SymptomScore, symptomScoreEntryCard: SymptomScoreEntryCard, view: View) {
        val accountManager = TransplantApplication.getInstance().accountManager
        val profileToken = accountManager.profileToken
        val request = SubmitRequest(
            Request.Method.POST,
            ApiConstants.SYMPTOM_SEVERITY_SCORES_API,
            profileToken,
            symptomScoreData,
            Response.Listener { response ->
                Timber.d("Symptom score saved: $symptomScoreData")
                TransplantApplication.getInstance()?.userTracker?.symptomScoreAdded()
                // With 3 symptoms, the scored head is removed, leaving 2, and the views show the
                // next one. With exactly 1, the list is left as is and the thank-you state is
                // shown.
                if (symptomScoreEntryCard.symptoms.size > 1) {
                    // Move on to the next symptom
                    symptomScoreEntryCard.symptoms.removeAt(0)
                    symptomNameTextView.text = symptomScoreEntryCard.currentSymptomName()
                    updateLabels(symptomScoreEntryCard)
                    // Clears the label and returns to the inactive thumb, so the next symptom
                    // starts at 0 until the user touches the bar.
                    seekBar.reset()
                    adapter.refreshClickListener.onSubmitClicked(view)
                } else {
                    displayThankYouMessage(symptomScoreEntryCard)
                    adapter.refreshClickListener.onSubmitClicked(view)
                }
            },
            Response.ErrorListener { error ->
                Timber.e(error)
                // The card's list and views are unchanged on error, so the same symptom can be
                // submitted again.
                SingleDialog.showErrorDialog(context, Utils.getHumanReadableError(error, context.resources))
            })
        // Tagging the request with this holder lets the Volley queue cancel it by that tag.
        VolleySingleton.getInstance(TransplantApplication.getInstance()).add(request.setTag(this))
    }

    /**
     * Shared by bind and the success callback. It reuses the name and subtitle views for the
     * message and hides the inputs instead of swapping layouts.
     */
    fun displayThankYouMessage(symptomScoreEntryCard: SymptomScoreEntryCard) {
        symptomNameTextView.text = symptomScoreEntryCard.context.resources.getString(R.string.great_job)
        symptomControlledTextView.text = symptomScoreEntryCard.context.resources.getString(R.string.symptoms_tracked)
        closeButton.visibility = View.VISIBLE
        inputViews.visibility = View.GONE
    }

    fun setUpCloseButton() {
        closeButton.setOnClickListener {
            // Only the view is hidden; the card item and its symptom list are untouched, so a
            // later bind with remaining symptoms shows it again.
            symptomScoreEntryCardLayout.visibility = View.GONE
        }
    }

    companion object {
        const val LAYOUT_ID = R.layout.card_symptom_score_entry
    }
}
