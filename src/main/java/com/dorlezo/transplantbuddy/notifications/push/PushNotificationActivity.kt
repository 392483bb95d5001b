/*
 * Shows a push message on a small screen, opened either directly by PushNotificationHandler while
 * the app is open or from a tap on the notification. intent() packs the message, the optional deep
 * link and the notification tag. onCreate restores the message and link from saved state first,
 * then from the intent. When a deep link exists, OK records a select action and opens the link,
 * and every click ends by finishing the activity.
 */
package com.dorlezo.transplantbuddy.notifications.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorlezo.transplantbuddy.BaseActivity
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.deep_link.DeepLinkIntentFactory
import com.dorlezo.transplantbuddy.tracker.NotificationAction
import kotlinx.android.synthetic.main.activity_push_notification.*
import org.json.JSONObject

class PushNotificationActivity : BaseActivity(), View.OnClickListener {

    companion object {
        fun intent(context: Context, message: String, tag: String, deepLink: String?): Intent {
            return Intent(context, PushNotificationActivity::class.java).apply {
                if (deepLink != null) {
                    putExtra(ARG_DEEP_LINK, deepLink)
                }
                putExtra(ARG_MESSAGE, message)
                putExtra(PushNotificationHandler.ARG_PUSH_NOTIFICATION_TAG, tag)
                // The handler starts this activity from a receiver context that has no activity
                // task, so a new task is needed.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        const val STATE_MESSAGE = "message"
        const val STATE_DEEP_LINK = "deep_link"

        const val ARG_MESSAGE = "message"
        const val ARG_DEEP_LINK = "deep_link"
    }

    private var message: String = ""
    private var deepLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_notification)

        if (savedInstanceState != null) {
            deepLink = savedInstanceState.getString(STATE_DEEP_LINK)
            // The message must be non-null here, but the deep link may legitimately be null.
            message = savedInstanceState.getString(STATE_MESSAGE)!!
        } else {
            message = intent.getStringExtra(ARG_MESSAGE)!!
            deepLink = intent.getStringExtra(ARG_DEEP_LINK)
        }

        tvTitle.text = message

        // Without a deep link, only OK is shown, and pressing it just closes the screen.
        if (deepLink != null) {
            btnCancel.setOnClickListener(this)
            btnCancel.visibility = View.VISIBLE
        } else {
            btnCancel.visibility = View.GONE
        }

        btnOK.setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_MESSAGE, message)
        outState.putString(STATE_DEEP_LINK, deepLink)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnOK -> {
                // deepLink is a mutable property, so no smart cast applies and !! is needed below.
                if (deepLink != null) {
                    val extras = JSONObject().apply {
                        put("Link", deepLink)
                    }
                    transplantApplication.userTracker
                            .notificationAction(NotificationAction.SELECT_ACTION, extras, message)
                    startActivity(DeepLinkIntentFactory().createIntent(this, deepLink!!))
                }
            }
        }
        // This runs for every click, so both Cancel and an OK without a link simply close the
        // screen.
        finish()
    }
}
