/*
 * Holds the link names matched against a deep link's last path segment. A constant's name can
 * differ from its value, as with BLOOD_PRESSURE, which matches "MyData".
 */
package com.dorlezo.transplantbuddy.deep_link

class DeepLinkUtils {

    companion object {
        const val DL_ACTION_BLOOD_PRESSURE = "MyData"
        const val DL_ACTION_WEIGHTING_SCALES = "Dashboard"
        const val DL_ACTION_TASKS = "Tasks"
        const val DL_ACTION_ADD_DATA_MANUALLY = "AddDataManually"
        const val DL_ACTION_BREATHLESSNESS_SURVEY = "BreathlessnessSurvey"
        const val DL_ACTION_PULSE_OX = "PulseOxInstruction"
        const val DL_ACTION_ZALSAREN = "SpirometerInstruction"
        const val DL_ACTION_MY_PROFILE = "Profile"
    }
}
