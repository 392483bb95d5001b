/*
 * Base for one profile field bound to a model type T and an inflated view V. Subclasses copy the
 * value between model, saved Bundle and widgets, and report edits.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView

import com.dorlezo.transplantbuddy.api.models.BaseModel

abstract class MyProfileComponent<T : BaseModel, V : ViewGroup>(val context: Context, val root: ViewGroup) {
    abstract val modelType: Class<T>

    abstract val view: V

    /** The call form of [view] that the manager and some components use. */
    @JvmName("viewOf") fun getView(): V = view

    abstract fun populateFromBundle(savedInstanceState: Bundle)

    abstract fun populateFromModel(model: T)

    /**
     * True when the widgets hold a value different from the one in model.
     */
    abstract fun hasChanged(model: T): Boolean

    abstract fun updateModel(model: T)

    abstract fun updateBundle(outState: Bundle)

    abstract fun addViewsToFieldMap(fieldMap: MutableMap<String, TextView>)
}
