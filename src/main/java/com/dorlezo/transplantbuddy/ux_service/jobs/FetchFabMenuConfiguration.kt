/*
 * Runs as a background job that fetches the menu item list from an authenticated endpoint, keeps
 * only each item's slug, and stores those slugs through FabMenuItemsConfigLoader. The request is
 * queued on the shared Volley queue and the worker thread blocks on a RequestFuture until the
 * response, an error or the timeout arrives.
 */
package com.dorlezo.transplantbuddy.ux_service.jobs

import android.content.Intent

import androidx.core.app.JobIntentService

import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.getsentry.raven.android.Raven
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.fab_menu.FabMenuItemDto
import com.dorlezo.transplantbuddy.ux_service.configuration.FabMenuItemsConfigLoader
import com.dorlezo.transplantbuddy.volley.AuthRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

import java.util.concurrent.TimeUnit

class FetchFabMenuConfiguration: JobIntentService() {
    companion object {
        /**
         * Unique job ID for this service.
         */
        const val JOB_ID = 7
        /**
         * Upper bound, in seconds, that the worker waits for the response before giving up.
         */
        const val REQUEST_TIMEOUT_SEC = 60
    }

    /**
     * Called on the service's worker thread, so blocking on the future here does not stall the UI.
     */
    override fun onHandleWork(intent: Intent) {
        try {
            val fabMenuConfig = fetchFabMenuConfiguration()
                .map { fabMenuItemDto -> fabMenuItemDto.slug }
            FabMenuItemsConfigLoader().storeConfig(this, fabMenuConfig)
        } catch (error: Exception) {
            Raven.capture(error)
            error.printStackTrace()
        }
    }

    private fun fetchFabMenuConfiguration(): Array<FabMenuItemDto> {
        val application = application as TransplantApplication
        val accountManager = application.accountManager
        val token = accountManager.getProfileToken()

        val future = RequestFuture.newFuture<Array<FabMenuItemDto>>()
        val request = AuthRequest(
                url = ApiConstants.FAB_MENU_CONFIGURATION_API,
                token = token,
                clazz = Array<FabMenuItemDto>::class.java,
                listener = future,
                errorListener = future
        )
        request.priority = Request.Priority.LOW

        val volleySingleton = VolleySingleton.getInstance(this)
        volleySingleton.requestQueue.add(request)

        // Throws TimeoutException after 60 seconds, or ExecutionException wrapping the Volley
        // error.
        return future.get(REQUEST_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
    }
}
