/*
 * Callback for list item clicks, giving the item, its view and position.
 */
package com.dorlezo.transplantbuddy.utils

import android.view.View

interface OnListItemClickListener<T> {
    fun onListItemClicked(item: T, view : View, position: Int)
}
