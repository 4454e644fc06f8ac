/*
 * Runs a camera permission check through PermissionsHandler and reports the outcome in one of two
 * ways, chosen by whether the starting intent carries a callback intent. onCreate builds and
 * starts the check. onRequestPermissionsResult hands the answer back to the handler. The granted
 * or denied callback then ends in finishWithResult, which either starts the service or sets the
 * result, and then finishes.
 */
package com.allatia.cast

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.allatia.cast.utils.PermissionsHandler
import com.allatia.cast.utils.show

/**
 * Asks for the runtime permissions a cast needs. Started for result it finishes with result code
 * 1 when they are granted and 0 otherwise; started with a callback intent it starts the service
 * with that intent, carrying the outcome.
 */
class PermissionActivity : BaseActivity() {

    private val mPermissionsHandler = PermissionsHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a first creation starts the check; an activity recreated with saved state does not
        // start it again.
        if (savedInstanceState != null) return
        mPermissionsHandler.builder()
                .addPermission(Manifest.permission.CAMERA.show(getString(R.string.permission_rationale_camera)))
                .onGranted { finishWithResult(true) }
                .onDenied { finishWithResult(false) }
                .check()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // When the handler returns false, the result is passed on to the base class.
        if (!mPermissionsHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun finishWithResult(isPermitted: Boolean) {
        Log.d(TAG, "finishWithResult, isPermitted: $isPermitted")
        // The callback intent is present only when the activity was started through
        // createCallbackIntent.
        val callbackIntent = intent.getParcelableExtra<Intent>(EXTRA_CALLBACK_INTENT)
        if (callbackIntent != null) {
            // The outcome goes into the callback intent, where the service reads it with
            // isPermitted; no activity result is set on this path.
            startService(callbackIntent.putExtra(EXTRA_IS_PERMITTED, isPermitted))
        } else {
            setResult(if (isPermitted) RESULT_PERMITTED else RESULT_NOT_PERMITTED)
        }
        finish()
    }

    companion object {
        private const val TAG = "SR.PermissionActivity"
        private const val EXTRA_CALLBACK_INTENT = "extra.callback.intent"
        private const val EXTRA_IS_PERMITTED = "extra.is.permitted"
        const val RESULT_PERMITTED = 1
        /**
         * 0 equals Activity.RESULT_CANCELED, so only RESULT_PERMITTED tells a grant apart from an
         * activity that was backed out of.
         */
        private const val RESULT_NOT_PERMITTED = 0

        fun createIntent(context: Context) = Intent(context, PermissionActivity::class.java)

        /**
         * For a service: the activity starts in a new task.
         */
        fun createCallbackIntent(context: Context, callbackIntent: Intent): Intent =
                createIntent(context)
                        .putExtra(EXTRA_CALLBACK_INTENT, callbackIntent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * Reads the outcome from the intent that the service received; false when the extra is
         * absent.
         */
        fun isPermitted(intent: Intent) = intent.getBooleanExtra(EXTRA_IS_PERMITTED, false)
    }
}
