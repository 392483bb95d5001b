/*
 * Shows the "more" menu screen and routes a tap on any of its eight cards to a destination. Each
 * tap first records a tracking action. Most cards then ask the host activity to show a new
 * fragment. Support instead opens the Intercom messenger, and Settings launches its own activity.
 * The host must implement MoreMenuFragmentDelegate. onAttach stores the host in activityRef, and
 * the fragment lifecycle runs onAttach before onViewCreated, so activityRef is set before
 * onViewCreated and onClick use it.
 */
package com.dorlezo.transplantbuddy.more_menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableFragment
import com.dorlezo.transplantbuddy.activity.FitnessActivityFragment
import com.dorlezo.transplantbuddy.add_friend.FriendsFragment
import com.dorlezo.transplantbuddy.bluetooth.device_list.DeviceListFragment
import com.dorlezo.transplantbuddy.calendar.CalendarFragment
import com.dorlezo.transplantbuddy.medication.MedicationFragment
import com.dorlezo.transplantbuddy.more.MoreFragment
import com.dorlezo.transplantbuddy.settings.SettingsActivity
import com.dorlezo.transplantbuddy.tracker.UserAction

import io.intercom.android.sdk.Intercom

class MoreMenuFragment : TrackableFragment(), View.OnClickListener {

    companion object {
        /**
         * Takes no arguments and sets none, so it behaves the same as calling the constructor
         * directly.
         */
        fun newInstance() : MoreMenuFragment {
            return MoreMenuFragment()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would attach it twice.
        return inflater.inflate(R.layout.fragment_more_menu, container, false)
    }

    /**
     * Contract the host activity must fulfil: selectMoreMenu is called when the menu's view is
     * created, and showFragment receives the destination fragment for each navigation card.
     */
    interface MoreMenuFragmentDelegate {
        fun selectMoreMenu()

        fun showFragment(fragment: Fragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tells the host that the menu is now the active screen; this relies on activityRef having
        // been set in onAttach.
        activityRef.selectMoreMenu()

        // getView() returns the view just created here; the null-safe calls skip any card id
        // missing from the layout instead of crashing.
        val cardView = getView()?.findViewById<CardView>(R.id.cvActivity)
        cardView?.setOnClickListener(this)

        getView()?.findViewById<CardView>(R.id.cvMedications)?.setOnClickListener(this)
        getView()?.findViewById<CardView>(R.id.cvCalendar)?.setOnClickListener(this)
        getView()?.findViewById<CardView>(R.id.cvVideosMore)?.setOnClickListener(this)
        getView()?.findViewById<CardView>(R.id.cvBluetooth)?.setOnClickListener(this)
        getView()?.findViewById<CardView>(R.id.cvFriends)?.setOnClickListener(this)
        getView()?.findViewById<CardView>(R.id.cvSupport)?.setOnClickListener(this)
        getView()?.findViewById<CardView>(R.id.cvSettings)?.setOnClickListener(this)
    }

    /**
     * Dispatches on the clicked view's id; a null view or an unlisted id matches no branch and
     * does nothing.
     */
    override fun onClick(view: View?) {
        if (view?.id == R.id.cvActivity) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_ACTIVITY)
            activityRef.showFragment(FitnessActivityFragment.newInstance())
        } else if (view?.id == R.id.cvMedications) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_MEDICATION)
            activityRef.showFragment(MedicationFragment.newInstance())
        } else if (view?.id == R.id.cvCalendar) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_CALENDAR)
            activityRef.showFragment(CalendarFragment.newInstance())
        } else if (view?.id == R.id.cvVideosMore) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_VIDEOS_AND_MORE)
            activityRef.showFragment(MoreFragment.newInstance())
        } else if (view?.id == R.id.cvBluetooth) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_DEVICES)
            activityRef.showFragment(DeviceListFragment.newInstance())
        } else if (view?.id == R.id.cvFriends) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_MY_FRIENDS)
            activityRef.showFragment(FriendsFragment.newInstance())
        } else if (view?.id == R.id.cvSupport) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_SUPPORT)
            // Support opens the Intercom messenger directly instead of going through the host
            // delegate.
            Intercom.client().displayMessenger()
        } else if (view?.id == R.id.cvSettings) {
            getTransplantApplication().userTracker.recordAction(UserAction.GO_TO_SETTINGS)
            // Settings is a separate activity started from this fragment's context, so it bypasses
            // showFragment.
            val launchSettings = Intent(context, SettingsActivity::class.java)
            startActivity(launchSettings)
        }
    }

    /**
     * Accessing this before onAttach has run throws UninitializedPropertyAccessException.
     */
    private lateinit var activityRef: MoreMenuFragmentDelegate

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the delegate fails fast at attach time, with a message
        // naming the host class.
        if (context is MoreMenuFragmentDelegate) {
            activityRef = context
        } else
            throw RuntimeException(context.javaClass.name + " must implement " + MoreMenuFragmentDelegate::class.simpleName)
    }

    private fun dismissContactSupport() {
    }

    override fun toString(): String {
        // Returns the fixed label "More" regardless of state.
        return "More"
    }
}
