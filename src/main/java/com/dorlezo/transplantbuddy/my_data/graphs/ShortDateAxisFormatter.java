/*
 * Reads an axis value as epoch milliseconds and formats it as day and short month name, with no
 * year, in the default locale. A new formatter is built on each call.
 */
package com.dorlezo.transplantbuddy.my_data.graphs;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShortDateAxisFormatter implements IAxisValueFormatter  {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Date date = new Date((long) value);
        String pattern = "dd MMM";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }
}
