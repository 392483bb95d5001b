/*
 * Fetches the surveys still outstanding for the signed-in profile. Each call reads the current
 * profile token and builds an authenticated request that parses the body as Array<Survey>. The
 * request is enqueued on the shared Volley queue and also returned. Results and failures reach
 * only the listeners passed in.
 */
package com.dorlezo.transplantbuddy.survey_notifications

import com.android.volley.Response
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.tasks.survey.models.Survey
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.volley.ModelRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

class SurveyNotificationsRepository(private val transplantApplication: TransplantApplication) {
    fun makeSurveyNotificationRequest(
            responseListener: Response.Listener<Array<Survey>>,
            errorListener: Response.ErrorListener
    ): ModelRequest<Array<Survey>> {
        // Read on every call, so a token changed since the last request is the one sent.
        val token: String = transplantApplication.accountManager.profileToken
        val url = String.format(
                ApiConstants.OUTSTANDING_SURVEYS_API
        )

        val modelRequest = AuthRequest(
                url,
                token,
                Array<Survey>::class.java,
                responseListener,
                errorListener
        )
        (VolleySingleton.getInstance(transplantApplication)).add(modelRequest)
        // The returned request is the one already queued; the activity here does not keep it.
        return modelRequest
    }
}
