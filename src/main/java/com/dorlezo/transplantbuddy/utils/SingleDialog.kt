/*
 * Keeps at most one error dialog on screen through a shared companion field. Each showErrorDialog
 * call first dismisses the previous dialog, then builds and stores a new one, and dismiss clears
 * the field explicitly.
 */
package com.dorlezo.transplantbuddy.utils

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.dorlezo.transplantbuddy.R

class SingleDialog {
    companion object {
        private var alertDialog: AlertDialog? = null

        @JvmStatic
        fun dismiss() {
            alertDialog?.dismiss()
            alertDialog = null
        }

        @JvmStatic
        fun showErrorDialog(context: Context, stringResID: Int) {
            showErrorDialog(context, context.getString(stringResID), null)
        }

        @JvmStatic
        @JvmOverloads
        fun showErrorDialog(
            context: Context, message: String?,
            listener: DialogInterface.OnClickListener? = null
        ) {
            dismiss()
            // The dismiss listener clears the field only while it still holds this dialog, so a
            // late dismissal of an older dialog cannot wipe out a newer one.
            alertDialog = AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setOnDismissListener { if (alertDialog === it) alertDialog = null }
                .create()
            alertDialog?.show()
        }
    }
}
