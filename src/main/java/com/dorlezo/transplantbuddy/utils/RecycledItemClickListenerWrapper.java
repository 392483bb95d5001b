package com.dorlezo.transplantbuddy.utils;

import android.view.View;

/**
 * Provide way to change onClickListener for recycled view.
 * If only one listener attached to recycled view - it should be wrapper
 * that don't hold reference to outer object but to click listener
 *
 */
public class RecycledItemClickListenerWrapper<T> implements View.OnClickListener {
    private final OnItemClickListener<T> onItemClickListener;
    private final T object;

    public RecycledItemClickListenerWrapper(final T object, final OnItemClickListener<T> onItemClickListener) {
        this.object = object;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(final View v) {
        onItemClickListener.onItemClicked(object, v);
    }
}
