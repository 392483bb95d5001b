/*
 * Exposes an underlying EditText so callers can reach it directly.
 */
package com.dorlezo.transplantbuddy.ui

import android.widget.EditText

interface CustomEditText {
    fun getEditText(): EditText
}
