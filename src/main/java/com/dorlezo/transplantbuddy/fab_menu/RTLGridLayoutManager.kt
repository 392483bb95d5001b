/*
 * Grid layout manager that reports the reverse of its real layout direction, so spans are filled
 * from the other side of the screen.
 */
package com.dorlezo.transplantbuddy.fab_menu

import android.content.Context
import android.util.AttributeSet

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager

class RTLGridLayoutManager : GridLayoutManager {
    /**
     * All three constructors pass their arguments straight to GridLayoutManager.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    }

    constructor(context: Context, spanCount: Int) : super(context, spanCount) {
    }

    constructor(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) : super(context, spanCount, orientation, reverseLayout) {
    }

    // Inverts the layout direction so the grid fills from the opposite side
    override fun getLayoutDirection(): Int {
        // An LTR parent direction gives RTL. Any other value, including RTL, gives LTR.
        return if (super.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_LTR) ViewCompat.LAYOUT_DIRECTION_RTL else ViewCompat.LAYOUT_DIRECTION_LTR
    }
}
