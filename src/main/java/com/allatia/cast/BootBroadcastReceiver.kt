/*
 * Reacts to a broadcast by reading the start-on-boot settings from the default shared preferences.
 * When the setting is enabled, it passes the chosen cast source and delay to CastJobService, which
 * starts casting later.
 */
package com.allatia.cast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log

import com.allatia.cast.webrtc.CastSource

class BootBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SR.BootBroadcastRec"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean(context.getString(R.string.pref_start_on_boot), false)) {
            // Without a stored delay, the default is 30000 ms, so the job waits at least 30 s.
            val delayMillis = prefs.getLong(context.getString(R.string.pref_start_on_boot_delay), CastJobService.DEFAULT_DELAY_START_MILLIS)
            val castSourceName =
                    prefs.getString(context.getString(R.string.pref_cast_source_on_boot), CastSource.Screen.name)
            val castSource = safelyGetEnumValue(castSourceName, CastSource.Screen)
            CastJobService.scheduleJob(context, castSource, delayMillis)
            Log.d(TAG, "onReceive, cast scheduled, cast source: $castSource, delay: $delayMillis")
        } else {
            Log.d(TAG, "onReceive, start on boot is not enabled")
        }
    }

    /**
     * valueOf throws for a name that matches no constant, such as a name that is no longer in the
     * enum. Any failure falls back to the given default.
     */
    private fun safelyGetEnumValue(name: String, defaultValue: CastSource): CastSource {
        return try {
            CastSource.valueOf(name)
        } catch (e: Exception) {
            defaultValue
        }
    }
}
