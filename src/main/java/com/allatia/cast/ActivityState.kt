/*
 * Tracks how many of the app's activities are between onStart and onStop by acting as lifecycle
 * callbacks, and reports each start to the given ApplicationBackgroundState listener.
 */
package com.allatia.cast

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

class ActivityState(private val mBackgroundState: ApplicationBackgroundState) : Application.ActivityLifecycleCallbacks {

    /**
     * Goes up on each start and down on each stop, so zero means no activity is started; e.g.
     * starting A, then B, then stopping A leaves 1.
     */
    private var mNumberOfStartedActivities = 0
    fun isInBackground(): Boolean {
        return mNumberOfStartedActivities == 0
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity?) {

    }

    override fun onActivityPaused(activity: Activity?) {

    }

    override fun onActivityResumed(activity: Activity?) {

    }

    override fun onActivityStarted(activity: Activity?) {

        // A null activity changes neither the count nor the listener.
        if (activity != null) {
            mNumberOfStartedActivities++
            Log.d(TAG, "mNumberOfStartedActivities = $mNumberOfStartedActivities")

            mBackgroundState.appInForeground()
        }
    }

    override fun onActivityStopped(activity: Activity?) {
        if (activity != null) {
            mNumberOfStartedActivities--;
            Log.d(TAG, "mNumberOfStartedActivities = $mNumberOfStartedActivities")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    companion object {
        private const val TAG = "SR.ActivityState"
    }

}
