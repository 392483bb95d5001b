/*
 * Shows a dialog whose body text is rendered from HTML, with link clicks routed through a handler.
 * Links whose URL is in a fixed set first open a confirmation alert and, if the user continues,
 * launch in a Custom Tab. Any other link is handed back to the default handling.
 */
package com.dorlezo.transplantbuddy.on_boarding.dystonia

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableDialogFragment
import com.dorlezo.transplantbuddy.utils.applyTextViewHTML

import android.net.Uri

/**
 * A dialog that shows information on reporting dystonia side effects.
 * Links that leave the app show a warning before they are opened.
 */
class ReportSideEffectsDialogFragment : TrackableDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_fragment_report_side_effects, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambda returns false after showing the warning for listed URLs and true for every
        // other link. Matching is exact string equality, so a trailing slash or a different scheme
        // does not match.
        requireContext().applyTextViewHTML(
            view.findViewById<TextView>(R.id.tvReportSideEffectsBody),
            null,
            handleLinkClick = { URLSpan ->
                if (leavingAppUrls.contains(URLSpan.url)) {
                    showLeavingAppWarning(URLSpan.url)
                    false
                } else {
                    true
                }
            })

        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
    }

    override fun onResume() {
        super.onResume()
        // The dialog's window exists by this point, so clearing its background leaves only the
        // inflated layout visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun showLeavingAppWarning(url: String) {
        // Cancelling or dismissing the alert opens nothing; only the positive button launches the
        // URL.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.leaving_app_warning)
            .setPositiveButton(R.string.continue_option) { _, _ ->
                CustomTabsIntent.Builder()
                    .build()
                    .launchUrl(requireContext(), Uri.parse(url))
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener(null)
            .show()
    }

    companion object {

        // URLs that show the leaving the app dialog before being opened
        private val leavingAppUrls = setOf("https://www.hpra.ie")

        fun newInstance(): ReportSideEffectsDialogFragment {
            return ReportSideEffectsDialogFragment()
        }
    }
}
