/*
 * Shows a haemodialysis session time on a button and lets the user pick a new one in a time
 * picker. The model keeps the time in 24-hour form, while the button shows it in the mode reported
 * by DateTimeFormatterHelper.is24TimeFormat(). populateFromModel has to run before the button can
 * open the picker, because it stores the model that the click handler checks. The button text is
 * carried across saved state as-is, and hasChanged and updateModel turn it back into 24-hour form
 * before comparing it or writing it.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Haemodialysis
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import com.dorlezo.transplantbuddy.utils.Utils
import java.util.Calendar

class MyProfileDialysisTimeComponent(context: Context, root : ViewGroup) :
MyProfileComponent<Haemodialysis, LinearLayout>(context, root), TimePickerDialog.OnTimeSetListener
{
    override val view: LinearLayout = LayoutInflater.from(context).inflate(R.layout.item_my_profile_dialysis_time, root, false) as LinearLayout
    override val modelType = Haemodialysis::class.java
    
    private val btnDialysisTime: Button = view.findViewById(R.id.btnDialysisTime)
    
    // Set only by populateFromModel. While it is null, a click shows the "no haemodialysis set"
    // dialog instead of the picker.
    private var haemodialysis: Haemodialysis? = null
    
    init
    {
        btnDialysisTime.setOnClickListener { v ->
            if (haemodialysis == null)
            {
                (context as MyProfileActivity).displayNoHaemodialysisSetDialog()
                return@setOnClickListener
            }
            
            val cal = Calendar.getInstance()
            // With empty text the calendar keeps the current time, so the picker opens at now.
            // Otherwise the text is parsed with the formatter that matches the current display
            // mode.
            if (btnDialysisTime.text.toString().isNotEmpty())
            {
                if (DateTimeFormatterHelper.is24TimeFormat()) {
                    cal.time = Utils.SIMPLE_TIME_FORMAT.parse(btnDialysisTime.text.toString())
                } else {
                    cal.time = Utils.SIMPLE_TIME_FORMAT_AM_PM.parse(btnDialysisTime.text.toString())
                }
            }
            TimePickerDialog(
                    context,
                    this,
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    DateTimeFormatterHelper.is24TimeFormat()
            ).show()
        }
    }
    
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int)
    {
        // The new text is built from the picker view by Utils, not from the hourOfDay and minute
        // arguments.
        btnDialysisTime.text = Utils.getTimeFromPicker(view)
    }
    
    override fun populateFromBundle(bundle: Bundle)
    {
        if (bundle.containsKey(STATE_DIALYSIS_TIME))
        {
            // The non-null assertion relies on the key being present. updateBundle always stores a
            // String under it.
            val dialysisTime = bundle.getString(STATE_DIALYSIS_TIME)!!
            btnDialysisTime.text = dialysisTime
        }
    }
    
    override fun populateFromModel(model: Haemodialysis)
    {
        haemodialysis = model
        val dialysisTime = model.time
        populate(dialysisTime)
    }
    
    override fun addViewsToFieldMap(map: MutableMap<String, TextView>)
    {
    }
    
    override fun hasChanged(model: Haemodialysis): Boolean
    {
        var time = btnDialysisTime.text.toString()
        if (!DateTimeFormatterHelper.is24TimeFormat() && time.isNotEmpty()) {
            time = DateTimeFormatterHelper.convert12HourTimeStringTo24Hour(time)
        }
        // Counts colons to decide whether seconds must be added. For example, "14:30" has one
        // colon, becomes "14:30:00" and is compared with model.time. "14:30:00" is compared
        // unchanged, and empty text stays "".
        val timeParts = time.split(':').size - 1
        val convertedTime = if (timeParts == 1) "$time:00" else time
        return model.time != convertedTime
    }
    
    
    override fun updateModel(model: Haemodialysis)
    {
        // Empty button text leaves model.time untouched, so this component cannot clear a stored
        // time.
        if (btnDialysisTime.text.toString().isNotEmpty())
        {
            if (DateTimeFormatterHelper.is24TimeFormat()) {
                model.time = btnDialysisTime.text.toString()
            } else {
                model.time = DateTimeFormatterHelper.convert12HourTimeStringTo24Hour(btnDialysisTime.text.toString())
            }
        }
    }
    
    override fun updateBundle(bundle: Bundle)
    {
        // The String is stored with putSerializable and read back by populateFromBundle with
        // getString.
        bundle.putSerializable(STATE_DIALYSIS_TIME, btnDialysisTime.text.toString())
    }
    
    private fun populate(dialysisTime: String)
    {
        var updatedTime = dialysisTime
        if (DateTimeFormatterHelper.is24TimeFormat()) {
            // Drop the seconds part of an "HH:mm:ss" value
            if (updatedTime.split(':').size - 1 == 2) {
                updatedTime = updatedTime.substringBeforeLast(':')
            }
        } else {
            // In 12-hour mode the whole stored value goes to the converter, and no seconds are
            // stripped here.
            updatedTime = DateTimeFormatterHelper.convert24HourTimeStringTo12Hour(updatedTime)
        }
        btnDialysisTime.text = updatedTime

    }
    
    companion object
    {
        private const val STATE_DIALYSIS_TIME = "dialysis-time"
    }
}
