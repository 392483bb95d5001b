package com.dorlezo.transplantbuddy.home

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * This class represents a simple timer that is used to subscribe
 * for other command to be called after a certain amount of time.
 *
 * If maximum time out (10 seconds) is reached,
 * `TimeOutCommand` will be called.
 *
 * **Note:** The body of `timeOut()` is executed on the main thread.
 */
class TimeOutManager {

    /** FIELDS **/
    private var timeOutCommand: TimeOutCommand? = null

    private var mIsTimeoutReach: Boolean = false


    /** PROPERTY **/
    var handler = object: Handler(Looper.getMainLooper()) {
        // Runs on the main looper whichever thread called `startTimer`.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if(timeOutCommand != null) {
                // The flag is set before `timeOut()` runs, so `isLocationTimeout` already reads
                // true inside the command.
                mIsTimeoutReach = true
                timeOutCommand!!.timeOut()
            }
        }
    }

    // Returns true Only if time out is already executed.
    val isLocationTimeout: Boolean
        get() = mIsTimeoutReach

    // Marks the time out as reached without calling the command
    fun timeOutImmediately() {
        mIsTimeoutReach = true
        // Passing null removes every pending message, so a started timer never calls its command.
        handler.removeCallbacksAndMessages(null)
    }

    /** METHODS **/
    fun startTimer(timeOutCommand: TimeOutCommand?) {
        mIsTimeoutReach = false
        this.timeOutCommand = timeOutCommand
        // Calling this twice without `cancel()` queues two messages. Both fire, and each calls the
        // latest command.
        handler.sendEmptyMessageDelayed(0, MAX_TIMEOUT.toLong())
    }

    fun cancel() {
        // Unlike `timeOutImmediately()`, this leaves `isLocationTimeout` false.
        mIsTimeoutReach = false
        handler.removeCallbacksAndMessages(null)
    }

    /** INTERFACE **/
    interface TimeOutCommand {
        /**
         * Method body will be executed after a Maximum time out is reached
         * after `startTimer(timeOutCommand)` was called, unless the timer
         * was cancelled or timed out immediately before.
         */
        fun timeOut()
    }

    companion object {
        private const val MAX_TIMEOUT: Int = 10000        // 10 seconds in milliseconds
    }
}
