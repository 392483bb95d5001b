/*
 * Holds a screen's current ViewState as observable LiveData; update assigns value directly, so
 * callers must be on the main thread.
 */
package com.dorlezo.transplantbuddy.stateful_view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class StatefulViewModel : ViewModel() {
    val state = MutableLiveData<ViewState>()

    fun update(newState: ViewState) {
        state.value = newState
    }
}
