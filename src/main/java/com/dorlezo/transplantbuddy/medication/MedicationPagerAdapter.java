/*
 * Supplies one MedicationPageFragment per day, numDays pages in all. Each page receives the same
 * full schedule list and filters it by its own date. A page's date comes from
 * Utils.getDatePlusDayOffset with position minus firstDayOffset; for example, with firstDayOffset
 * 3, position 3 gives offset 0 and position 0 gives offset -3. Page titles show the formatted date
 * on one line and the short weekday name on the next.
 */
package com.dorlezo.transplantbuddy.medication;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MedicationPagerAdapter extends FragmentStatePagerAdapter {

    private final int numDays, firstDayOffset;
    protected ArrayList<DrugSchedule> items;

    public MedicationPagerAdapter(FragmentManager fm, ArrayList<DrugSchedule> schedules, int numDays, int firstDayOffset) {
        super(fm);
        this.items = schedules;
        this.numDays = numDays;
        this.firstDayOffset = firstDayOffset;
    }

    public Calendar getDayDate(int position) {
        return Utils.getDatePlusDayOffset(position - firstDayOffset);
    }

    @Override
    public Fragment getItem(int position) {
        return MedicationPageFragment.create(getDayDate(position).getTime(), items);
    }

    @Override
    public int getCount() {
        return numDays;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Calendar date = getDayDate(position);

        String formattedDateString = Utils.DAY_MONTH_DATE_FORMAT.format(date.getTime());
        String dayOfWeek = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

        return String.format(Locale.ENGLISH, "%s\n%s", formattedDateString, dayOfWeek);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged rebuilds all of them and each picks
        // up the current items list.
        return POSITION_NONE;
    }
}
