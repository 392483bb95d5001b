/*
 * Inflates a footer layout into this ConstraintLayout and wires its report-side-effects button to
 * open ReportSideEffectsDialogFragment. Both constructors run init, which inflates the layout and
 * attaches the click listener. The listener then shows the dialog through the hosting activity's
 * fragment manager.
 */
package com.dorlezo.transplantbuddy.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.on_boarding.dystonia.ReportSideEffectsDialogFragment

class DystoniaHomePageFooter : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val view = View.inflate(context, R.layout.layout_dystonia_home_page_footer, this)
        view.findViewById<Button>(R.id.btnReportSideEffects).setOnClickListener {
            showReportSideEffectsDialog(context)
        }
    }

    private fun showReportSideEffectsDialog(context: Context) {
        val dialogFragment = ReportSideEffectsDialogFragment.newInstance()
        // Requires the view's context to be an AppCompatActivity, because its support fragment
        // manager hosts the dialog, which is shown without a tag.
        dialogFragment.show((context as AppCompatActivity).supportFragmentManager, null)
    }
}
