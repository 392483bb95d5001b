/*
 * Callback that receives a clicked item together with the view that was clicked.
 */
package com.dorlezo.transplantbuddy.utils;

import android.view.View;

public interface OnItemClickListener<T> {
    public void onItemClicked(T item, View view);
}
