/*
 * Keeps the server port in shared preferences as a string, under a key taken from string
 * resources. The getter parses the string back to an integer and falls back to the default port
 * when nothing is stored.
 */
package com.allatia.cast.settings

import android.content.Context
import android.content.SharedPreferences
import com.allatia.cast.R

internal class SharedPreferencesCastSettings(val context: Context, val prefs: SharedPreferences) : CastSettings {
    override var port: Int
        get() {
            val portStr = prefs.getString(context.getString(R.string.pref_server_port), CastSettingsDefaults.defaultPort().toString())
            // A stored value that is not numeric makes toInt throw NumberFormatException.
            return portStr.toInt()
        }
        set(value) = prefs.edit().putString(context.getString(R.string.pref_server_port), value.toString()).apply()
}
