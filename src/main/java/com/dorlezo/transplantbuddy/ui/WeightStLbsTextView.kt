/*
 * A compound view that inflates a text field with an edit icon and underline, and shows a
 * WeightStLbs value as stones and pounds through a formatted string resource. Both constructors
 * run init, which stores the context, inflates the layout and finds the child views. When
 * attributes are given, init also copies android:hint to the text view. Instance state is saved
 * and restored for this view only, not for its children.
 */
package com.dorlezo.transplantbuddy.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStLbs

class WeightStLbsTextView : ConstraintLayout {

    var textView: TextView? = null
    internal var ivEdit: ImageView? = null
    internal var vUnderline: View? = null

    /**
     * Freezing only itself keeps children's state out of the shared container. Child views with
     * the same ids in several copies of this layout then cannot overwrite one another's state.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    var text: CharSequence
        get() = textView!!.text
        set(text) {
            textView!!.text = text
        }

    /**
     * Must be assigned a non-null WeightStLbs, since the setter dereferences it to format stones,
     * then pounds, into the text view.
     */
    var value: WeightStLbs? = null
        set(value) {
            field = value
            textView!!.text = context!!.getString(R.string.weight_st_lbs,
                    field!!.stones.toString(), field!!.pounds.toString())
        }

    internal var context: Context? = null

    internal var rootView: View? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        this.context = context
        rootView = View.inflate(context, R.layout.layout_weight_st_lbs, this)
        textView = rootView!!.findViewById(R.id.textView)
        ivEdit = rootView!!.findViewById(R.id.ivEdit)
        vUnderline = rootView!!.findViewById(R.id.vUnderline)

        if (attrs != null) {
            val attrsArray = intArrayOf(
                    android.R.attr.hint
            )

            // Only android:hint is requested, so it sits at index 0. The sans-serif typeface is
            // applied only on this path, and the typed array is recycled once read.
            val ta = context.obtainStyledAttributes(attrs, attrsArray)
            textView!!.hint = ta.getText(0)
            textView!!.typeface = Typeface.SANS_SERIF
            ta.recycle()
        }
    }

    /**
     * Hides the soft keyboard using the window token of the view passed in, which need not be this
     * one.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun setHint(hint: CharSequence) {
        textView!!.hint = hint
    }
}
