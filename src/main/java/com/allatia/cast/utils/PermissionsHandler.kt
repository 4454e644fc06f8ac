/*
 * Turns Android runtime permission requests for one activity into callbacks. A check first asks
 * whether the permission is already held. If it is not, the check may show a rationale dialog,
 * then calls requestPermissions and stores the caller's callback in one shared field. The activity
 * must forward its onRequestPermissionsResult here, which invokes that stored callback. The
 * builder path chains several checks in order and stops at the first denial.
 */
package com.allatia.cast.utils

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

class PermissionsHandler(val activity: Activity) {

    /** Properties **/
    private val TAG = "SR.PermissionsHandler"
    /**
     * Request code for every request made here; results carrying any other code are left to the
     * activity.
     */
    private val PERMISSIONS_REQUEST_ID = 1

    /**
     * Callback awaiting the next matching result. Only one request can be pending, because each
     * new request replaces it.
     */
    private var onGranted: (granted: Boolean) -> Unit = {}


    /** Public methods **/
    fun builder(): CheckPermissionsBuilder {
        // The onCheck lambda reads the builder's permissions when it runs, so entries added after
        // this call are still checked.
        var checkPermissionsBuilder = CheckPermissionsBuilder()
        checkPermissionsBuilder.onCheck = {
            checkRecursion(0, checkPermissionsBuilder.permissions, checkPermissionsBuilder)
        }
        return checkPermissionsBuilder
    }


    /**
     * Invokes onGranted with true at once when the permission is held. Otherwise the answer comes
     * later through onRequestPermissionsResult, or at once with false if the rationale dialog is
     * cancelled.
     */
    fun checkPermissions(permission: String,
                         permissionMessage: String,
                         onGranted: (granted: Boolean) -> Unit = {}) {
        if (hasPermissions(permission)) {
            onGranted.invoke(true)
        } else {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogUtils.showOkCancel(activity,
                        permissionMessage,
                        DialogInterface.OnClickListener { _, _ ->
                            this.onGranted = onGranted
                            // The callback is stored before the request so that the forwarded
                            // result finds it.
                            ActivityCompat.requestPermissions(activity,
                                    arrayOf(permission),
                                    PERMISSIONS_REQUEST_ID)
                        },
                        DialogInterface.OnClickListener { _, _ ->
                            onGranted.invoke(false)
                        })
            } else {
                // No explanation needed, we can request the permission.
                this.onGranted = onGranted
                ActivityCompat.requestPermissions(activity,
                        arrayOf(permission),
                        PERMISSIONS_REQUEST_ID)
            }
        }
    }


    /**
     * The action runs only on a grant, and there is no denial callback. A denial after a request
     * made without a rationale leads to the settings dialog; a denial after the rationale dialog
     * does nothing.
     */
    fun checkPermissionsAndGotoSettingsWhenDenied(permission: String,
                                                  permissionMessage: String,
                                                  onPermissionGrantedAction: () -> Unit = {}) {
        if (hasPermissions(permission)) {
            onPermissionGrantedAction.invoke()
        } else {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogUtils.showOkCancel(activity,
                        permissionMessage,
                        DialogInterface.OnClickListener { _, _ ->
                            this.onGranted = { granted ->
                                if (granted) {
                                    onPermissionGrantedAction.invoke()
                                }
                            }
                            ActivityCompat.requestPermissions(activity,
                                    arrayOf(permission),
                                    PERMISSIONS_REQUEST_ID)
                        })
            } else {
                // No explanation needed, we can request the permission.
                onGranted = { granted ->
                    if (granted) {
                        onPermissionGrantedAction.invoke()
                    } else {
                        showGotoSettingsDialog()
                    }
                }
                ActivityCompat.requestPermissions(activity, arrayOf(permission), PERMISSIONS_REQUEST_ID)
            }
        }
    }


    /**
     * Returns true when the result belongs to a request made here and went to the stored callback.
     * Only grantResults[0] is read, since each request asks for one permission; an empty array, as
     * on cancellation, counts as denied.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        when (requestCode) {
            PERMISSIONS_REQUEST_ID -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    Log.d(TAG, "PERMISSION GRANTED")
                    onGranted(true)
                } else {
                    // permission denied
                    Log.d(TAG, "PERMISSION DENIED")
                    onGranted(false)
                }
                return true
            }

            else -> return false
        }
    }


    /** Private methods **/
    private fun hasPermissions(permission: String): Boolean =
         ContextCompat.checkSelfPermission(activity,
                 permission) == PackageManager.PERMISSION_GRANTED

    private fun shouldShowRequestPermissionRationale(permission: String): Boolean =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * Offers to open this app's details page in system settings, where a denied permission can be
     * enabled by hand.
     */
    private fun showGotoSettingsDialog() {
        DialogUtils.showOkCancel(activity,
                "You need to allow storage permission, click ok to go to the settings.",
                {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    activity.startActivity(intent)
                })
    }

    /**
     * Checks permissions[index] and moves to the next index on a grant. The chain ends in
     * builder.onGranted after the last entry or in builder.onDenied at the first denial. The list
     * must not be empty, because index 0 is read unconditionally.
     */
    private fun checkRecursion(index: Int, permissions: List<PermissionAndMessage>, builder: CheckPermissionsBuilder) {
        val permissionAndMessage = permissions.get(index)
        checkPermissions(permissionAndMessage.permission, permissionAndMessage.message, { granted ->
            if (granted) {
                // With three permissions, grants at indices 0 and 1 recurse to 1 and 2, and a
                // grant at 2 reaches builder.onGranted.
                if (index < permissions.size - 1) {
                    checkRecursion(index + 1, permissions, builder)
                } else {
                    builder.onGranted()
                }
            } else {
                builder.onDenied()
            }
        })
    }
}


/**
 * Pairs the receiver, a permission name, with the message checkPermissions shows when a rationale
 * is needed.
 */
fun String.show(message: String): PermissionAndMessage {
    return PermissionAndMessage(this, message)
}
