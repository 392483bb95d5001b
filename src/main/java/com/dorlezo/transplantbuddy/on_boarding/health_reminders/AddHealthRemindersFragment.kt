/*
 * Runs the health-reminders step of on-boarding by embedding HealthRemindersFragment as a child
 * fragment. When Next is pressed, it finds that child by tag and asks it to update its reminders.
 * The Next button is enabled from the start, so this step never blocks progress.
 */
package com.dorlezo.transplantbuddy.on_boarding.health_reminders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.settings.health_reminders.HealthRemindersFragment

class AddHealthRemindersFragment: OnBoardingFragment() {
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_add_health_reminders, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		// The child is added only on first creation; after a restore, the child fragment manager
		// brings back the existing child, and adding it again would create a second copy.
		if (savedInstanceState == null) {
			showFragment(HealthRemindersFragment(), HEALTH_REMINDERS_FRAGMENT_TAG)
		}
		else {
			showProgressBar(false)
		}
		(activity as OnBoardingActivity).enableNextButton(true)
	}

	private fun showFragment(fragment: Fragment, tag: String) {
		// Guards against committing a transaction while this fragment is not attached to an
		// activity.
		if (isAdded) {
			val transaction = childFragmentManager.beginTransaction()
			transaction.replace(com.dorlezo.transplantbuddy.R.id.container, fragment, tag)
			transaction.commit()
		}
	}
	
	override fun onNextClick() {
		super.onNextClick()
		// The tag lookup only works because showFragment registered the child under this same tag.
		val fragment = childFragmentManager.findFragmentByTag(HEALTH_REMINDERS_FRAGMENT_TAG)
		(fragment as HealthRemindersFragment).updateReminders()
	}

	override fun toString(): String {
		return "AddHealthReminerOnboard"
	}

	/**
	 * Kept as an instance property, so both showFragment and the lookup in onNextClick use one
	 * shared string.
	 */
	@Suppress("PrivatePropertyName")
	private val HEALTH_REMINDERS_FRAGMENT_TAG = "HealthRemindersFragment"
}
