package com.dorlezo.transplantbuddy.consents

import com.dorlezo.transplantbuddy.api.models.ConditionType
import com.dorlezo.transplantbuddy.tasks.survey.models.Consent

/**
 * A consent still to be given for one condition type. Equal pairs are listed once.
 */
data class ConditionConsent(val conditionType: ConditionType, val consent: Consent)
