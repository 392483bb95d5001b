/*
 * Shows toasts one at a time: the toast from the previous call is cancelled before the new one
 * appears.
 */
package com.dorlezo.transplantbuddy.utils

import android.content.Context
import android.widget.Toast

class SingleToast {
    companion object {
        private var toast: Toast? = null

        @JvmStatic
        fun show(context: Context, stringResId: Int, duration: Int) {
            toast?.cancel()
            toast = Toast.makeText(context, stringResId, duration)
            toast?.show()
        }
    }

}
