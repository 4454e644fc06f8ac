/*
 * Starts an activity for result on a service's behalf and passes the result back by starting the
 * service again. createIntentForActivityResult packs the target intent, request code and callback
 * intent into extras. onCreate starts the target with that request code, and onActivityResult
 * copies the outcome into the callback intent. The service then reads it back with getRequestCode,
 * getResultCode and getResultIntent.
 */
package com.allatia.cast

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * Lets a service get an activity result: starts the given intent for result and starts the
 * service with the callback intent, carrying the request code, result code and result intent.
 */
class ServiceHelperActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity, which has saved state, does not start the target a second time; it
        // only waits for the result.
        if (savedInstanceState != null) return
        val requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0)
        Log.d(TAG, "onCreate, start for result, requestCode: $requestCode")
        startActivityForResult(intent.getParcelableExtra<Intent>(EXTRA_INTENT), requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult, requestCode: $requestCode, resultCode: $resultCode")
        // Without a callback intent the result is dropped, but the activity still finishes.
        intent.getParcelableExtra<Intent>(EXTRA_CALLBACK_INTENT)?.let {
            startService(it.putExtra(EXTRA_REQUEST_CODE, requestCode)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_RESULT_INTENT, data))
        }
        finish()
    }

    companion object {
        private const val TAG = "SR.ServiceHelperActivity"
        private const val EXTRA_INTENT = "extra.intent"
        private const val EXTRA_REQUEST_CODE = "extra.request.code"
        private const val EXTRA_RESULT_CODE = "extra.result.code"
        private const val EXTRA_RESULT_INTENT = "extra.result.intent"
        private const val EXTRA_CALLBACK_INTENT = "extra.callback.intent"

        /**
         * FLAG_ACTIVITY_NEW_TASK is needed because the caller is a service, not an activity.
         */
        fun createIntentForActivityResult(context: Context, intent: Intent?, requestCode: Int, callbackIntent: Intent): Intent =
                Intent(context, ServiceHelperActivity::class.java)
                        .putExtra(EXTRA_INTENT, intent)
                        .putExtra(EXTRA_REQUEST_CODE, requestCode)
                        .putExtra(EXTRA_CALLBACK_INTENT, callbackIntent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * Each reader uses the same extra keys that onActivityResult writes; a missing code reads
         * as 0 and a missing result intent as null.
         */
        fun getRequestCode(intent: Intent) = intent.getIntExtra(EXTRA_REQUEST_CODE, 0)

        fun getResultCode(intent: Intent) = intent.getIntExtra(EXTRA_RESULT_CODE, 0)

        fun getResultIntent(intent: Intent): Intent? = intent.getParcelableExtra(EXTRA_RESULT_INTENT)
    }
}
