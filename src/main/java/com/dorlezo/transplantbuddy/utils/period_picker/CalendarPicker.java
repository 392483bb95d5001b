/*
 * A fragment whose only behaviour is to inflate the calendar picker layout as its view, without
 * attaching it to the container.
 */
package com.dorlezo.transplantbuddy.utils.period_picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlezo.transplantbuddy.BaseFragment;
import com.dorlezo.transplantbuddy.R;

public class CalendarPicker extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_picker, container, false);
    }
}
