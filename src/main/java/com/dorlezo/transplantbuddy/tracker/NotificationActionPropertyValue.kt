/*
 * Groups fixed string values for notification actions and categories as compile-time constants.
 * The first four strings equal their constant names, while the last three carry different category
 * strings.
 */
package com.dorlezo.transplantbuddy.tracker

class NotificationActionPropertyValue {

    companion object {

        const val TAKEN_ACTION: String = "TAKEN_ACTION"

        const val OPEN_ACTION: String = "OPEN_ACTION"

        const val VIEW_ACTION: String = "VIEW_ACTION"

        const val SNOOZE_ACTION: String = "SNOOZE_ACTION"

        const val HEALTH_ACTION: String = "actionReminderCategoryKey"

        const val MULTI_DRUG: String = "multiDrugAdherenceCategory"

        const val SINGLE_DRUG: String = "singleDrugAdherenceCategory"
    }
}
