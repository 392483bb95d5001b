/*
 * Callback that receives the start and end of a chosen date period.
 */
package com.dorlezo.transplantbuddy.utils.period_picker;

import java.util.Calendar;

public interface OnPeriodSelectedListener {
    void onPeriodSelected(Calendar fromDate, Calendar toDate);
}
