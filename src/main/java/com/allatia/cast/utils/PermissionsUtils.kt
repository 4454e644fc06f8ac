/*
 * Stateless checks over a set of permissions: whether all are granted, or whether any needs a
 * rationale.
 */
package com.allatia.cast.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionsUtils {

    fun areAllPermissionsGranted(context: Context, permissions: Array<String>): Boolean {
        var result = 0
        permissions.forEach {
            result += ContextCompat.checkSelfPermission(context, it)
        }

        // PERMISSION_GRANTED is 0 and a denial is negative, so the sum is 0 only when every entry
        // is granted; an empty array also yields true.
        return result == PackageManager.PERMISSION_GRANTED
    }


    fun shouldShowAnyRequestPermissionRationale(activity: Activity, permissions: Array<String>): Boolean {
        permissions.forEach { value ->
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, value)) {
                return true
            }
        }
        return false
    }
}
