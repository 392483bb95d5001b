/*
 * Custom layout that shows a no-data message with a reload button. The constructor inflates the
 * layout into itself and takes the message from XML attributes. The setters later replace that
 * text or attach the reload listener.
 */
package com.dorlezo.transplantbuddy.no_data

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dorlezo.transplantbuddy.R

class NoDataView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.layout_no_data, this)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.NoDataView)
        val tvNoData = findViewById<TextView>(R.id.tvNoData)
        // Index 0 is the first attribute of the NoDataView styleable. If that attribute is absent,
        // getString returns null and the TextView shows empty text.
        tvNoData.text = attributes.getString(0)
        attributes.recycle()
    }

    fun setText(resourceID: Int) {
        val tvNoData = findViewById<TextView>(R.id.tvNoData)
        tvNoData.text = context.getString(resourceID)
    }

    fun setText(text: CharSequence) {
        val tvNoData = findViewById<TextView>(R.id.tvNoData)
        tvNoData.text = text
    }

    fun setOnReloadClickListener(listener: View.OnClickListener?) {
        val btnReload = findViewById<Button>(R.id.btnReload)
        btnReload.setOnClickListener(listener)
    }
}
