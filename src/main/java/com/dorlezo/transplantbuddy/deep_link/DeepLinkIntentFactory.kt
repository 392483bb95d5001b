/*
 * Builds the Intent for a deep link from the URL's last path segment alone. For example,
 * ".../Tasks" splits on "/" to give "Tasks", which opens MainActivity with action "Tasks".
 * Matching is exact and case-sensitive. A URL ending in "/" yields an empty segment, and a segment
 * with no branch (such as the "Dashboard" constant) also falls to the default MainActivity intent.
 */
package com.dorlezo.transplantbuddy.deep_link

import android.content.Context
import android.content.Intent
import com.dorlezo.transplantbuddy.MainActivity
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataActivity
import com.dorlezo.transplantbuddy.my_data.breathlessness.AddBreathlessnessActivity
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity

class DeepLinkIntentFactory {

    fun createIntent(context: Context, deepLinkURL: String): Intent =
            when (deepLinkURL.split("/").last()) {
                // Targets in MainActivity carry the link name as the intent action so that it can
                // pick a screen. Zalsaren and unknown links open it with no action.
                DeepLinkUtils.DL_ACTION_BLOOD_PRESSURE -> {
                    Intent(context, MainActivity::class.java).apply { action = DeepLinkUtils.DL_ACTION_BLOOD_PRESSURE }
                }
                DeepLinkUtils.DL_ACTION_TASKS -> {
                    Intent(context, MainActivity::class.java).apply { action = DeepLinkUtils.DL_ACTION_TASKS }
                }
                // These targets start their own activity and set no action, so the link name is
                // not passed on.
                DeepLinkUtils.DL_ACTION_ADD_DATA_MANUALLY -> {
                    Intent(context, AddDataActivity::class.java)
                }
                DeepLinkUtils.DL_ACTION_BREATHLESSNESS_SURVEY -> {
                    Intent(context, AddBreathlessnessActivity::class.java)
                }
                DeepLinkUtils.DL_ACTION_PULSE_OX -> {
                    Intent(context, PulseOxActivity::class.java)
                }
                DeepLinkUtils.DL_ACTION_ZALSAREN -> {
                    Intent(context, MainActivity::class.java)
                }
                DeepLinkUtils.DL_ACTION_MY_PROFILE -> {
                    Intent(context, MyProfileActivity::class.java)
                }
                else -> {
                    Intent(context, MainActivity::class.java)
                }
            }
}
