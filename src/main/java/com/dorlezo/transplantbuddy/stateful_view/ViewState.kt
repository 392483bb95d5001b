/*
 * Closed set of screen states: initial, fetching, loaded data of any type, and no-data and error
 * cases that each carry a message.
 */
package com.dorlezo.transplantbuddy.stateful_view

sealed class ViewState {
    object Initial : ViewState()
    object Fetching : ViewState()
    data class Data<T>(val data: T): ViewState()
    data class NoData(val message: String) : ViewState()
    data class Error(val message: String) : ViewState()
}
