/*
 * Fetches the patient's conditions with an authenticated Volley request and reduces them to the
 * outstanding consents still to show. Nothing is returned: the parsed Condition array is passed to
 * ConsentUtils.extractOutstandingConsents and the result goes to responseListener, while request
 * failures go straight to errorListener.
 */
package com.dorlezo.transplantbuddy.consents

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.Condition
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

class ConsentRepository(private val context: Context) {

    fun fetchOutstandingConsents(
        patientIsRkdUser: Boolean,
        responseListener: (Collection<ConditionConsent>) -> Unit = {},
        errorListener: Response.ErrorListener,
        priority: Request.Priority = Request.Priority.LOW) {

        val volleySingleton = VolleySingleton.getInstance(context)
        // The cast throws ClassCastException unless the application object is a
        // TransplantApplication.
        val accountManager = (context.applicationContext as TransplantApplication).accountManager
        val url = ApiConstants.CONDITION_API
        val profileToken = accountManager.profileToken
        val conditionsRequest = AuthRequest(url, profileToken, Array<Condition>::class.java, { response ->
            val consents = ConsentUtils.extractOutstandingConsents(patientIsRkdUser, response)
            responseListener(consents)
        }, errorListener)

        // Set before add so the queue orders the request by this priority.
        conditionsRequest.priority = priority
        volleySingleton.add(conditionsRequest)
    }
}
