/*
 * Pairs an action, read from the JSON key "action", with an interval and a list of time strings.
 */
package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class HealthReminderActionAggregate(@SerializedName("action") var healthReminderAction: HealthReminderAction, var interval: Int, var times: ArrayList<String>)
