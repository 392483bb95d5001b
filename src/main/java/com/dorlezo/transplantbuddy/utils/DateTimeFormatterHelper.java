/*
 * Static helpers that turn Dates into display and API strings and parse such strings back. Display
 * time formats follow the device's 12- or 24-hour setting: init picks format strings from
 * resources and builds the shared formatters, and updateDateTimeFormat rebuilds them only when
 * that setting has changed. getFormattedTimeString and getFormattedDayTimeString need init to have
 * run first, since their formatters start null. Fixed-pattern conversions use the shared
 * ApiConstants formatters, and DateCreator parses strings into Dates, returning null on failure.
 */
package com.dorlezo.transplantbuddy.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.getsentry.raven.Raven;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class DateTimeFormatterHelper {

    private static String timeFormat;
    private static String dayTimeFormat;
    private static SimpleDateFormat simpleTimeFormat;
    private static SimpleDateFormat simpleDayTimeFormat;
    private static SimpleDateFormat simpleDateTimeFormat;
    /**
     * These patterns are built without an explicit locale, so the AM/PM marker follows the default
     * locale.
     */
    private static SimpleDateFormat simpleTimeFormatHHmmss = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat simpleTimeFormatWithAMPM = new SimpleDateFormat("h:mm a");
    /**
     * Holds the device setting as of the last init or update; DateCreator uses it to choose a
     * parser.
     */
    private static boolean is24TimeFormat = false;
    private static String dateShortFormat;

    public static void init(Context context) {
        Resources resource = context.getResources();
        // The time and day-time formatters take the default locale at the time of this call.
        prepareTimeFormat(DateFormat.is24HourFormat(context), resource);
        initSimpleDateTimeFormat();
    }

    private static void initSimpleDateTimeFormat(){
        simpleTimeFormat = new SimpleDateFormat(timeFormat, java.util.Locale.getDefault());
        simpleDayTimeFormat = new SimpleDateFormat(dayTimeFormat, java.util.Locale.getDefault());
    }
    private static void prepareTimeFormat(boolean is24HourFormat, Resources resource){
        if(is24HourFormat){
            timeFormat = resource.getString(R.string.text_time_24_format);
            dayTimeFormat = resource.getString(R.string.text_day_time_24_format);
            is24TimeFormat = true;
        }else{
            timeFormat = resource.getString(R.string.text_time_pm_am_format);
            dayTimeFormat = resource.getString(R.string.text_day_time_pm_am_format);
            is24TimeFormat = false;
        }
    }

    /**
     * Example: a date later today returns the today string, one tomorrow returns the tomorrow
     * string, and any other date, past dates included, returns its DAY_NAME_FORMATTER text.
     */
    public static String getFormattedDayString(Context context, Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if(Utils.isDateToday(calendar)){
            return context.getString(R.string.today);
        }else if(Utils.isDateTomorrow(calendar)){
            return context.getString(R.string.tomorrow);
        }else{
            return ApiConstants.DAY_NAME_FORMATTER.format(date);
        }
    }

    public static String getFormattedDateTimeString(final Date date) {
        // A new formatter is built on every call, so unlike the shared ones it follows locale
        // changes at once.
        final java.text.DateFormat dateFormatter = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.MEDIUM,
                Locale.getDefault());
        return dateFormatter.format(date);
    }

    @NonNull
    public static String getFormattedMediumDateString(final Date date) {
        // Medium and short instances use the default locale at call time.
        final java.text.DateFormat dateFormatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        return dateFormatter.format(date);
    }

    @NonNull
    public static String getFormattedShortDateString(final Date date) {
        final java.text.DateFormat dateFormatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        return dateFormatter.format(date);
    }

    public static String convert24HourTimeStringTo12Hour(String time24) throws ParseException {
        // Example: "14:30:00" parses to 14:30 and formats as "2:30 PM" in English after
        // upper-casing. Input not in HH:mm:ss form throws ParseException.
        Date date = simpleTimeFormatHHmmss.parse(time24);
        String convertedTime = simpleTimeFormatWithAMPM.format(date);
        return convertedTime.toUpperCase();
    }

    public static String convert12HourTimeStringTo24Hour(String time12) throws ParseException {
        // Reverse conversion: "2:30 PM" gives "14:30:00". The input must use the default locale's
        // AM/PM marker.
        Date date = simpleTimeFormatWithAMPM.parse(time12);
        return simpleTimeFormatHHmmss.format(date);
    }

    @NonNull
    public static String getFormattedShortTimeString(final Date date) {
        final java.text.DateFormat dateFormatter = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        return dateFormatter.format(date);
    }

    public static String getFormattedDateString(Date date){
        return ApiConstants.DATE_FORMATTER.format(date);
    }

    public static String getFormattedDateStringMonthAsText(Date date){
        return ApiConstants.DATE_FORMATTER_MONTH_STRING.format(date);
    }

    public static String getFormattedTimeString(Date date){
        // Throws NullPointerException if init has not run, because simpleTimeFormat is still null.
        return simpleTimeFormat.format(date);
    }

    public static String getFormattedDayTimeString(Date date){
        return simpleDayTimeFormat.format(date);
    }

    public static String getFormattedRawTimeString(Date date){
        return ApiConstants.TIME_FORMATTER.format(date);
    }

    public static boolean is24TimeFormat(){
        return is24TimeFormat;
    }

    public static void updateDateTimeFormat(Context context){
        // Comparing with the cached flag avoids rebuilding on every call; a locale change alone
        // does not trigger a rebuild.
        if(DateFormat.is24HourFormat(context)!=is24TimeFormat){
            prepareTimeFormat(DateFormat.is24HourFormat(context), context.getResources());
            initSimpleDateTimeFormat();
        }
    }

    public static String getFormattedDateTimeForCmsString(Date date){
        return ApiConstants.DATETIME_FORMATTER.format(date);
    }

    public static String getFormattedDateTimeUTCForCmsString(Date date){
        return ApiConstants.DATETIME_FORMATTER_UTC.format(date);
    }

    public static String getFormattedDateTimeMillisForCmsString(Date date){
        return ApiConstants.DATETIME_FORMATTER_MILLIS.format(date);
    }

    public static String getFormattedDateTimeMillisUTCForCmsString(Date date){
        return ApiConstants.DATETIME_FORMATTER_MILLIS_UTC.format(date);
    }

    public static class DateCreator {

        public static Date createDateFromDateAndTimeStrings(String dateString, String timeString) {
            Timber.d("Create Date object from date String '%s' and time String '%s'", dateString, timeString);
            // Uses the cached 12/24-hour flag, so the time string is expected in the device's
            // current display format.
            return createDateFromDateAndTimeStrings(DateTimeFormatterHelper.is24TimeFormat(), dateString, timeString);
        }

        private static Date createDateFromDateAndTimeStrings(boolean is24TimeFormat, String dateString, String timeString) {
            try {
                // Date and time are parsed separately and merged by combineDateAndTime.
                final Date date = ApiConstants.DATE_FORMATTER.parse(dateString);
                final Date timeOfDay;
                if(is24TimeFormat) {
                    // ":00" is appended before parsing with TIME_FORMATTER, so the time is passed
                    // without seconds, e.g. "14:30" becomes "14:30:00".
                    timeOfDay = ApiConstants.TIME_FORMATTER.parse(timeString + ":00");
                } else {
                    timeOfDay = ApiConstants.TIME_FORMATTER_AM_PM.parse(timeString);
                }
                return combineDateAndTime(date, timeOfDay);
            } catch(ParseException e) {
                Timber.w(e);
                // in case of error try alternate format
                try {
                    // sometimes is24TimeFormat could be false but time is still in 24hour format
                    final Date date = ApiConstants.DATE_FORMATTER.parse(dateString);
                    // The retry always uses the 24-hour parser; when is24TimeFormat was already
                    // true this repeats the same parse, and a bad date string fails again.
                    final Date timeOfDay = ApiConstants.TIME_FORMATTER.parse(timeString + ":00");
                    return combineDateAndTime(date, timeOfDay);
                } catch(ParseException e1) {
                    Timber.e(e1);
                    Raven.capture(e1);
                    // Both attempts failed; the second exception is logged and reported, and
                    // callers receive null.
                    return null;
                }
            }
        }

        private static Date combineDateAndTime(Date date, Date timeOfDay){
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);

            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(timeOfDay);

            // Starts from the current instant, so milliseconds are not reset and carry over from
            // now.
            Calendar combinedCalendar = Calendar.getInstance();

            combinedCalendar.set(Calendar.DAY_OF_MONTH, dateCalendar.get(Calendar.DAY_OF_MONTH));
            combinedCalendar.set(Calendar.MONTH, dateCalendar.get(Calendar.MONTH));
            combinedCalendar.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR));

            combinedCalendar.set(Calendar.HOUR, timeCalendar.get(Calendar.HOUR));
            // HOUR is set and then HOUR_OF_DAY; Calendar uses the hour field set last, so
            // HOUR_OF_DAY decides, e.g. 14:30 gives hour 14, not 2.
            combinedCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
            combinedCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            combinedCalendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));

            Timber.d("Date object created: %s", combinedCalendar.getTime());

            return combinedCalendar.getTime();
        }

        public static Date createDateFromCmsDateString(String date){
            try {
                // Returns null on ParseException instead of throwing, so callers must check the
                // result.
                return ApiConstants.DATE_FORMATTER.parse(date);
            } catch (ParseException e) {
                return null;
            }
        }

        public static Date createDateFromCmsDateTimeString(String datetime){
            try {
                // Same null-on-failure rule, using the date-time formatter.
                return ApiConstants.DATETIME_FORMATTER.parse(datetime);
            } catch (ParseException e) {
                return null;
            }
        }

        public static Date createDateFromDateStringMonthAsText(String date){
            try {
                return ApiConstants.DATE_FORMATTER_MONTH_STRING.parse(date);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
