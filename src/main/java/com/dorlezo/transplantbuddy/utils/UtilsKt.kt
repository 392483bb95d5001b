/*
 * Helpers for symptom scores, connectivity and leaving the app. They pick the latest score per
 * patient and symptom, check for an active network, and send the user to the launcher.
 */
package com.dorlezo.transplantbuddy.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build

import androidx.fragment.app.Fragment

import com.dorlezo.transplantbuddy.api.models.SymptomScore

/**
 * Each score triggers a full scan for the same patient and symptom, so work grows with the square
 * of the list; contains stops a winner being added twice. A null time throws at !!.
 */
fun getMostRecentSymptomScores(symptomScores: ArrayList<SymptomScore>): ArrayList<SymptomScore> {
    val ret = arrayListOf<SymptomScore>()
    for (s in symptomScores) {
        val scores =
            symptomScores.filter { s2: SymptomScore -> s.patient == s2.patient && s.symptom == s2.symptom }
        val mostRecentScore: SymptomScore? = scores.maxByOrNull { it.time!! }
        if (mostRecentScore != null && !ret.contains(mostRecentScore))
            ret.add(mostRecentScore)
    }
    return ret;
}

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From API 23, any capabilities on the active network count as available; older versions ask
    // NetworkInfo whether it is connected or connecting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) != null
    } else
        return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnectedOrConnecting
}

fun goToAndroidHomeScreen(fragment: Fragment) {
    val startMain = Intent(Intent.ACTION_MAIN)
    startMain.addCategory(Intent.CATEGORY_HOME)
    startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    fragment.startActivity(startMain)
}
