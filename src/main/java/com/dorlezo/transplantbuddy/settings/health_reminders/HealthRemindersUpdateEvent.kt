/*
 * Event that carries an array of health reminders and an integer action code, passing both
 * unchanged to ModelEvent.
 */
package com.dorlezo.transplantbuddy.settings.health_reminders

import com.dorlezo.transplantbuddy.api.models.HealthReminder
import com.dorlezo.transplantbuddy.event_bus.ModelEvent

class HealthRemindersUpdateEvent(items: Array<HealthReminder>, action: Int) : ModelEvent<HealthReminder>(items, action) {
}
