/*
 * Maps each Errors value to its localized string resource; the when has no else, so a new Errors
 * constant needs a branch here.
 */
package com.allatia.cast.cast

import android.content.Context
import com.allatia.cast.R

object ErrorMessageFormatter {
    fun getString(context: Context, error: Errors): String {
        return when (error) {
            Errors.NO_PERMISSION -> context.getString(R.string.error_no_permissions)
            Errors.NO_NETWORK -> context.getString(R.string.error_no_network)
            Errors.PORT_ALREADY_IN_USE -> context.getString(R.string.error_port_already_in_use)
            Errors.UNKNOWN_ERROR -> context.getString(R.string.error_unknown)
            Errors.VERY_WRONG -> context.getString(R.string.error_very_wrong)
        }
    }
}
