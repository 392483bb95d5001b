/*
 * A RecyclerView that gives each child grid animation parameters when a GridLayoutManager and an
 * adapter are set, so a grid layout animation can stagger items by row and column. In any other
 * setup it falls back to the default per-item parameters.
 */
package com.dorlezo.transplantbuddy.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.GridLayoutAnimationController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun attachLayoutAnimationParameters(child: View, params: ViewGroup.LayoutParams,
                                                 index: Int, count: Int) {
        val layoutManager = layoutManager
        if (adapter != null && layoutManager is GridLayoutManager) {
            // Reuses parameters already attached to the child's layout params and creates them
            // only when absent.
            var animationParams = params.layoutAnimationParameters as? GridLayoutAnimationController.AnimationParameters
            if (animationParams == null) {
                animationParams = GridLayoutAnimationController.AnimationParameters()
                params.layoutAnimationParameters = animationParams
            }

            animationParams.count = count //item count
            animationParams.index = index //current item index

            val columns: Int = layoutManager.spanCount
            animationParams.columnsCount = columns
            // Rounding up keeps a partial row. For example, 7 items in 3 columns gives 3
            // rows.
            animationParams.rowsCount = (count + columns - 1) / columns

            // Positions are counted back from the last item, so the last item sits in the last
            // column of the last row and any partial row comes first. Example: with count 7 and 3
            // columns there are 3 rows. Index 0 gives invertedIndex 6, so column 2 and row 0.
            // Index 6 gives invertedIndex 0, so column 2 and row 2.
            val invertedIndex = count - 1 - index
            animationParams.column = columns - 1 - invertedIndex % columns
            animationParams.row = animationParams.rowsCount - 1 - invertedIndex / columns

        } else {
            super.attachLayoutAnimationParameters(child, params, index, count)
        }
    }
}
