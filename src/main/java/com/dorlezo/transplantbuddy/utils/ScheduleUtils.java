package com.dorlezo.transplantbuddy.utils;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.dorlezo.transplantbuddy.api.models.DrugSchedule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleUtils {
    /** One day time in milliseconds */
    public static final long ALARMS_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * Returns timestamp of schedule that is not before current moment.
     * For schedule that is set as 01:00
     * function for 13:05 will return timestamp for next day.
     * @param schedule
     * @return
     */
    public static long getScheduleNextTimestamp(final DrugSchedule schedule) throws ParseException {
        Calendar today = GregorianCalendar.getInstance();
        Calendar scheduleCalendar = GregorianCalendar.getInstance();
        scheduleCalendar.setTime(schedule.getTimeParsed());
        scheduleCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        //if time is in the past - shift it by one day
        if (scheduleCalendar.before(today)) {
            scheduleCalendar.add(Calendar.DATE, 1);
        }
        return scheduleCalendar.getTimeInMillis();
    }

    /**
     * Returns timestamp of schedule for today.
     *
     * @param schedule
     * @return
     * @throws ParseException
     */
    public static long getScheduleTimestamp(final DrugSchedule schedule) throws ParseException {
        Calendar today = GregorianCalendar.getInstance();
        Calendar scheduleCalendar = GregorianCalendar.getInstance();
        scheduleCalendar.setTime(schedule.getTimeParsed());
        scheduleCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return scheduleCalendar.getTimeInMillis();
    }

    public static Uri createScheduleUri(final DrugSchedule drugSchedule) {
        return Uri.fromParts("transplant", drugSchedule.getTime(), null);
    }

    /**
     * Tells if DrugSchedule should be used on given day.
     * Based on schedule data - its startDate, interval and endDate - checks if value
     * for provided date should be accounted.
     *
     * Note: only DrugSchedule#startDate date field is used to calculate interval.
     *
     * @param date date for which check should be done - should be presented with 00:00:00 time
     *             otherwise IllegalArgumentException is thrown.
     * @return
     * @throws ParseException
     * @throws IllegalArgumentException if provided date contain time not equals to 00:00:00
     */
    public static boolean isItemScheduledForDay(final DrugSchedule item, final Date date)
            throws ParseException {
        final Date startDateParsed = item.getStartDateParsed();
        if (!(date.getHours() == 0 && date.getMinutes() == 0 && date.getSeconds() == 0)) {
            throw new IllegalArgumentException("Passed date should not contain time - time should be 00:00:00");
        }

        //check for startDate
        if (date.before(startDateParsed)) {
            return false;
        }

        //check for endDate if it is presented
        if (item.getEndDate() != null && date.after(item.getEndDateParsed())) {
            return false;
        }

        //check for proper interval
        final int interval = item.getInterval();
        if (interval > 1) {
            long startDateMillis = startDateParsed.getTime();
            long dateMillis = date.getTime();
            long millisDiff = dateMillis - startDateMillis;
            int daysDiff = (int) Math.round((double) millisDiff / ALARMS_INTERVAL);
            if (daysDiff % interval != 0) {
                return false;
            }

        }

        //if schedules passed all previous
        return true;
    }


    public static List<DrugSchedule> filterSchedules(final DrugSchedule[] items, final Date date)
            throws ParseException {
        final List<DrugSchedule> filteredItems = new ArrayList<>(items.length);
        for (final DrugSchedule item : items) {
            if (ScheduleUtils.isItemScheduledForDay(item, date)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    /**
     * Tells if schedule can be snoozed - less than 15 minutes passed since today's schedule time.
     */
    public static boolean canSnooze(@NonNull final DrugSchedule schedule) throws ParseException {
        return System.currentTimeMillis() - getScheduleTimestamp(schedule) < 15 * 60 * 1000;
    }
}
