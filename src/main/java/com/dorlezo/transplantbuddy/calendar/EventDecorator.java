/*
 * Marks the calendar days that have at least one appointment with bold text and an event
 * background. The constructor parses each appointment's date into a CalendarDay and collects those
 * days in a set. The calendar then calls shouldDecorate for each day, which is a set lookup, and
 * calls decorate for the days that match.
 */
package com.dorlezo.transplantbuddy.calendar;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.StyleSpan;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * An event decorator for a calendar.
 */
public class EventDecorator implements DayViewDecorator {
    private final Set<CalendarDay> decoratedDays;
    private final Drawable eventDayDrawable;

    public EventDecorator(Resources resources, Appointment[] appointments) throws ParseException {
        // Sized to the number of appointments; several appointments on one day collapse into one
        // entry, since CalendarDay compares only year, month and day.
        decoratedDays = new HashSet<>(appointments.length);
        for (Appointment appointment : appointments) {
            // Throws ParseException at the first date that does not match
            // ApiConstants.DATETIME_FORMATTER, so no decorator is built.
            Calendar appointmentCal = Utils.getCalendarFromString(appointment.getDate(), ApiConstants.DATETIME_FORMATTER);
            CalendarDay day = new CalendarDay(appointmentCal);
            decoratedDays.add(day);
        }
        // Loaded once and reused for every decorated day.
        eventDayDrawable = resources.getDrawable(R.drawable.calendar_event);
    }


    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return decoratedDays.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new StyleSpan(Typeface.BOLD));
        view.setBackgroundDrawable(eventDayDrawable);
    }
}
