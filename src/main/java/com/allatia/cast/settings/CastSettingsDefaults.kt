/*
 * Supplies fixed defaults for the port and the bitrate percentage, and the inclusive range of
 * allowed ports.
 */
package com.allatia.cast.settings

import android.util.Range

object CastSettingsDefaults {
    fun defaultPort(): Int = 8888

    fun defaultMaxBitratePercentage(): Int = 75

    fun portRange(): Range<Int> = Range(1024, 65535)
}
