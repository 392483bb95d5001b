/*
 * Builds a study-code check request for the server endpoint and queues it on the shared Volley
 * queue, returning the request already dispatched so the caller can keep a handle to it.
 */
package com.dorlezo.transplantbuddy.signup.study_code

import com.android.volley.Response
import com.dorlezo.transplantbuddy.api.models.StudyCodeValidatorResponse
import com.dorlezo.transplantbuddy.volley.ModelRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants
import java.net.URLEncoder

class StudyCodeRepository(
        private val volleySingleton: VolleySingleton)
{
    fun makeStudyCodeValidationRequest(code: String,
                                       responseListener: Response.Listener<Array<StudyCodeValidatorResponse>>,
                                       errorListener: Response.ErrorListener): ModelRequest<Array<StudyCodeValidatorResponse>>
    {
        // The code is form-encoded as UTF-8 before it is formatted into the endpoint template, so
        // spaces or symbols in user input cannot break the URL; for example "A B" becomes "A+B".
        val url = String.format(ApiConstants.STUDY_CODE_CHECK_API, URLEncoder.encode(code, "UTF-8"))
        val request = ModelRequest(
                url,
                Array<StudyCodeValidatorResponse>::class.java,
                responseListener,
                errorListener)
        // Once queued, the request runs on its own, and the listeners are called later with a
        // result typed as an array of StudyCodeValidatorResponse.
        volleySingleton.add(request)
        return request
    }
}
