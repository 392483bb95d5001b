/*
 * Builds and shows ready-made AlertDialogs: an info dialog with only OK, a variant with a
 * caller-chosen positive action plus Cancel, and a two-button dialog whose instance is handed
 * back.
 */
package com.dorlezo.transplantbuddy.utils

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.dorlezo.transplantbuddy.R

/**
 * OK gets a null listener, so tapping it only closes the dialog.
 */
fun showInfoDialog(
    context: Context,
    title: String?,
    message: String?
) {
    AlertDialog.Builder(context).setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.ok, null)
        .show()
}

/**
 * The caller's listener runs on the positive button, while Cancel, back or an outside tap just
 * close the dialog.
 */
fun Context.showInfoDialog(
    title: String?,
    message: String?,
    positiveButtonText: String,
    onPositiveClicked: DialogInterface.OnClickListener
) {
    AlertDialog.Builder(this).setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonText, onPositiveClicked)
        .setNegativeButton(R.string.cancel, null)
        .setCancelable(true)
        .show()
}

/**
 * Returns the shown dialog so the caller can dismiss it later; Close only closes it.
 */
fun showLogoutDialog(context: Context, title: String?, message: String?
                     , positiveButtonText: String, positiveButtonOnClickListener: DialogInterface.OnClickListener): androidx.appcompat.app.AlertDialog{
    return AlertDialog.Builder(context).setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonText, positiveButtonOnClickListener)
        .setNegativeButton(R.string.close, null)
        .show()
}
