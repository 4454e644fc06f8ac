/*
 * Sends app telemetry to two places: Crashlytics keys and logs add context to crash reports, and
 * Firebase Analytics events carry string or int parameters. Every reporting method returns early
 * when the private switch is off. init must run before any Firebase event method, because
 * firebaseAnalytics is lateinit and reading it before it is assigned throws.
 */
package com.allatia.cast.utils

import android.content.Context
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.allatia.cast.Screens
import com.allatia.cast.webrtc.CastSource

object Analytics {

    private var isEnabled = true

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun init(context: Context) {
        // This is not guarded by isEnabled, so the instance is assigned even when reporting is
        // off.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun setWebServerPort(port: Int) {
        if (!isEnabled) return
        // A Crashlytics custom key is attached to later crash reports, and a new value replaces an
        // earlier one under the same key.
        Crashlytics.setInt("WebServer.port", port)
    }

    fun setStreamingBitrate(bitrate: Int) {
        if (!isEnabled) return
        Crashlytics.setInt("Streaming.bitrate", bitrate)
    }

    fun appEnter() {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("AppEnter", null)
    }

    fun startCast(source: CastSource, screen: Screens, isConnected: Boolean) {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("StartCast", Bundle().apply {
            putString("Source", source.name)
            putString("Screen", screen.name)
            // Booleans are sent as "true" or "false" here, unlike setStartOnBoot, which
            // upper-cases them.
            putString("IsConnected", isConnected.toString())
        })
    }

    fun stopCast(screen: Screens) {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("StopCast", Bundle().apply {
            putString("Screen", screen.name)
        })
    }

    fun enterSettings(screen: Screens) {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("EnterSettings", Bundle().apply {
            putString("Screen", screen.name)
        })
    }

    fun shareAddress(screen: Screens) {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("ShareAddress", Bundle().apply {
            putString("Screen", screen.name)
        })
    }

    fun setStartOnBoot(enabled: Boolean) {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("StartOnBoot", Bundle().apply {
            // Example: true is sent as "TRUE".
            putString("Enabled", enabled.toString().toUpperCase())
        })
    }

    fun setStartOnBootCastSource(castSource: String) {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("StartOnBootCastSource", Bundle().apply {
            putString("Source", castSource)
        })
    }

    fun setStartOnBootDelay(seconds: Int) {
        if (!isEnabled) return
        firebaseAnalytics.logEvent("StartOnBootDelay", Bundle().apply {
            // This is the only event parameter sent as an int rather than a string.
            putInt("Seconds", seconds)
        })
    }

    fun logNonFatal(screen: Screens, info: String, e: Throwable) {
        if (!isEnabled) return
        // A breadcrumb line is written first, then the throwable is recorded as a non-fatal
        // exception while the app keeps running.
        Crashlytics.log("fatal discovered in screen '$screen', info: $info")
        Crashlytics.logException(e)
    }

}
