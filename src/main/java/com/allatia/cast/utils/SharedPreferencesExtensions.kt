/*
 * Returns defValue when getString yields null, so callers always get a non-null String.
 */
package com.allatia.cast.utils

import android.content.SharedPreferences

fun SharedPreferences.getStringEx(key: String,
                                  defValue: String): String {
    return this.getString(key, defValue) ?: defValue
}
