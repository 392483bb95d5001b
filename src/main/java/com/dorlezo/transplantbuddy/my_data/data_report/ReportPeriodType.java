/*
 * Lists the preset report windows, plus CUSTOM, whose dates are set directly rather than derived.
 */
package com.dorlezo.transplantbuddy.my_data.data_report;

public enum ReportPeriodType {
    LAST_WEEK,
    LAST_MONTH,
    LAST_THREE_MONTHS,
    LAST_YEAR,
    CUSTOM
}
