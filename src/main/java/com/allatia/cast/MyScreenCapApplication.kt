/*
 * Sets up the process on create: registers an ActivityState for activity lifecycle callbacks,
 * keeps it in a static field for isAppInBackground, then calls Analytics.init and AdsUtils.init;
 * the background and foreground callbacks only log.
 */
package com.allatia.cast

import android.app.Application
import android.util.Log

import com.allatia.cast.utils.AdsUtils
import com.allatia.cast.utils.Analytics

class MyScreenCapApplication : Application(), ApplicationBackgroundState {

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        val state = ActivityState(this)
        // Stored statically so that isAppInBackground can answer from any component once onCreate
        // has run.
        activityState = state
        registerActivityLifecycleCallbacks(state)
        Analytics.init(this)
        AdsUtils.init(this)
    }

    override fun appInBackground() {
        Log.d(TAG, "appInBackground")
    }

    override fun appInForeground() {
        Log.d(TAG, "appInForeground")
    }

    companion object {
        private const val TAG = "SR.MyScreenCapApplication"

        private var activityState: ActivityState? = null

        /**
         * True when no activity of the app is started, or before the app is created.
         */
        fun isAppInBackground(): Boolean = activityState?.isInBackground() ?: true
    }
}
