@file:JvmName("SettingsActivityKt")

package com.allatia.cast.settings

/**
 * A null receiver yields defaultValue, while an empty string is returned unchanged.
 */
internal fun String?.orElse(defaultValue: String): String = this ?: defaultValue
