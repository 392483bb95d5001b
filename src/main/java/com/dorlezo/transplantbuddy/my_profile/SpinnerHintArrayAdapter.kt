/*
 * Spinner adapter that treats item 0 as a hint. The closed spinner shows the hint, recoloured if a
 * colour is set, while the drop-down list hides it so it cannot be picked.
 */
package com.dorlezo.transplantbuddy.my_profile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * A null context or list throws here at construction.
 */
class SpinnerHintArrayAdapter(context: Context?, resource: Int, objects: ArrayList<*>?) : ArrayAdapter<Any>(context!!, resource, objects!!) {

    /**
     * Colour resource id applied to the hint text; null keeps the default colour.
     */
    var hintTextColourResId: Int? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View

        if (position == 0) {
            // hint view
            val textView = super.getView(position, null, parent) as TextView
            val colour = hintTextColourResId
            if (colour != null) {
                textView.setTextColor(getContext().resources.getColor(colour))
            }
            view = textView
        } else {
            // not hint view
            view = super.getView(position, null, parent)
        }

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View

        parent.isVerticalScrollBarEnabled = false

        if (position == 0) {
            // prompt in drop down
            val tv: TextView = TextView(getContext())
            tv.height = 0
            tv.visibility = View.GONE
            view = tv
        } else {
            // not hint view
            view = super.getDropDownView(position, null, parent)
        }

        return view
    }

}
