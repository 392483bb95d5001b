/*
 * Builds one result row holding a label, a value and an info button, filled in as soon as it is
 * constructed. Tapping the button opens a dialog that shows the info text, with an OK button that
 * only closes it.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorlezo.transplantbuddy.R

class ZalsarenResultComponent(
    context: Context,
    root: ViewGroup,
    label: String,
    value: String,
    info: String
) {
    /**
     * Inflated with attachToRoot set to false, so the caller must add view to a parent itself. The
     * cast requires the layout's root element to be a LinearLayout.
     */
    val view = LayoutInflater.from(context).inflate(R.layout.layout_zalsaren_result, root, false) as LinearLayout

    init {
        view.findViewById<TextView>(R.id.tvLabel).text = label
        view.findViewById<TextView>(R.id.tvValue).text = value
        view.findViewById<Button>(R.id.btnInfo).setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle(R.string.information)
                .setMessage(info)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }
}
