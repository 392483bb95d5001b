/*
 * Shows the welcome pager, with a first page and then one page per highlight, and dot tabs that
 * track it. Each page selection is reported to the user tracker by page name, and the log in and
 * sign up buttons start the matching screen and close this one.
 */
package com.dorlezo.transplantbuddy.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.login.LoginActivity
import com.dorlezo.transplantbuddy.utils.routing.FlavourBasedActivityRouter

class WelcomeActivity : TrackableActivity(), View.OnClickListener {

    /**
     * Picks the sign up entry screen class for the current build flavour.
     */
    val flavourBaseActivityRouter = FlavourBasedActivityRouter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Three highlights, so the pager has four pages with the first page.
        val appHighlights = listOf(
            AppHighlight(R.drawable.oxygen, getString(R.string.sync_with_connected_health_devices)),
            AppHighlight(R.drawable.notifications, getString(R.string.track_medication_usage_and_get_reminders)),
            AppHighlight(R.drawable.doc, getString(R.string.share_progress_with_your_health_team))
        )

        findViewById<ViewPager>(R.id.viewPager).adapter = WelcomePagerAdapter(appHighlights, supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Positions start at zero, so selecting position 2 reports "WelcomePage3"; no
                // selection event fires for the page shown at start.
                sendPageVisited(position + 1)
            }
        })
        // Creates one tab per pager page, kept in step with swipes.
        findViewById<TabLayout>(R.id.tlDots).setupWithViewPager(findViewById(R.id.viewPager))

        findViewById<Button>(R.id.btnLogIn).setOnClickListener(this)
        findViewById<Button>(R.id.btnSignUp).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // A null view or another id matches no branch and does nothing.
        when (view?.id) {
            R.id.btnLogIn -> showLogin()
            R.id.btnSignUp -> showSignUp()
        }
    }

    private fun showLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes the welcome screen from the back stack.
        finish()
    }

    private fun showSignUp() {
        val signUpActivityClass = flavourBaseActivityRouter.getSignUpEntryClass()
        startActivity(Intent(this, signUpActivityClass))
        finish()
    }

    private fun sendPageVisited(page: Int) {
        val userTracker = (application as TransplantApplication).getUserTracker()
        val welcomePageName = String.format("WelcomePage%d", page)
        userTracker.screenVisited(welcomePageName)
    }

    override fun toString(): String {
        // Gives the same name that page one would be reported under.
        return String.format("WelcomePage%d", 1)
    }
}
