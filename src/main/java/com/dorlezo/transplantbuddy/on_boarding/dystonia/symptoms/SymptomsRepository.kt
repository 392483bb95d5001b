/*
 * Wraps the backend's symptom endpoints as authenticated Volley requests that return typed model
 * arrays. Each public method picks an endpoint from ApiConstants and builds an AuthRequest
 * carrying the stored token and the expected array class. It then adds the request to the shared
 * VolleySingleton queue before returning it, so results reach the caller only through the supplied
 * listeners. The token and queue are fixed at construction and shared by every request this
 * instance makes.
 */
package com.dorlezo.transplantbuddy.on_boarding.dystonia.symptoms

import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.api.models.ActivelyTrackedSymptom
import com.dorlezo.transplantbuddy.api.models.Symptom
import com.dorlezo.transplantbuddy.api.models.SymptomScore
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.volley.ModelRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

class SymptomsRepository(private val authToken: String, private val volleySingleton: VolleySingleton) {

    /**
     * Shared by the two endpoints that both decode into Array<Symptom>; only the URL differs
     * between them.
     */
    private fun makeSymptomsRequest(requestUrl: String, responseListener: Response.Listener<Array<Symptom>>, errorListener: Response.ErrorListener): ModelRequest<Array<Symptom>> {
        val request = AuthRequest(
                requestUrl,
                authToken,
                Array<Symptom>::class.java,
                responseListener,
                errorListener
        )
        // The request is queued here, before it is returned, so the caller receives an
        // already-dispatched request that it can keep, for example to cancel it.
        volleySingleton.add(request)

        return request
    }

    fun makeSymptomsListRequest(responseListener: Response.Listener<Array<Symptom>>, errorListener: Response.ErrorListener): ModelRequest<Array<Symptom>> {
        val requestUrl = ApiConstants.SYMPTOMS_API
        return makeSymptomsRequest(requestUrl, responseListener, errorListener)
    }

    fun makeOutstandingSymptomsRequest(responseListener: Response.Listener<Array<Symptom>>, errorListener: Response.ErrorListener): ModelRequest<Array<Symptom>> {
        val requestUrl = ApiConstants.OUTSTANDING_SYMPTOMS_API
        return makeSymptomsRequest(requestUrl, responseListener, errorListener)
    }

    /**
     * Built inline rather than through makeSymptomsRequest because the response decodes into a
     * different model array type.
     */
    fun makeActivelyTrackedSymptomsRequest(responseListener: Response.Listener<Array<ActivelyTrackedSymptom>>, errorListener: Response.ErrorListener): ModelRequest<Array<ActivelyTrackedSymptom>> {
        val requestUrl = ApiConstants.ACTIVELY_TRACKED_SYMPTOMS_API
        val request = AuthRequest(
                requestUrl,
                authToken,
                Array<ActivelyTrackedSymptom>::class.java,
                responseListener,
                errorListener
        )
        volleySingleton.add(request)

        return request
    }

    /**
     * Follows the same build, queue and return steps as the other requests, decoding into
     * Array<SymptomScore>.
     */
    fun makeSymptomScoresRequest(responseListener: Response.Listener<Array<SymptomScore>>, errorListener: Response.ErrorListener): ModelRequest<Array<SymptomScore>> {
        val requestUrl = ApiConstants.SYMPTOM_SEVERITY_SCORES_API
        val request = AuthRequest(
                requestUrl,
                authToken,
                Array<SymptomScore>::class.java,
                responseListener,
                errorListener
        )
        volleySingleton.add(request)

        return request
    }
}
