/*
 * Gives every subclass activity debug logging of its lifecycle steps under one shared tag. Each
 * override calls the AppCompatActivity implementation first and then logs.
 */
package com.allatia.cast

import android.os.Bundle
import android.os.PersistableBundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        // Logging the intent here and in onResume shows which intent the activity was created or
        // resumed with.
        d(TAG, "onCreate, intent: $intent")
    }

    override fun onStart() {
        super.onStart()
        d(TAG, "onStart, ")
    }

    override fun onResume() {
        super.onResume()
        d(TAG, "onResume, intent: $intent")
    }

    /**
     * onResumeFragments comes from the support FragmentActivity and runs when the activity's
     * fragments are resumed.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        d(TAG, "onResumeFragments, ")
    }

    override fun onPostResume() {
        super.onPostResume()
        d(TAG, "onPostResume, ")
    }

    override fun onPause() {
        super.onPause()
        d(TAG, "onPause, ")
    }

    override fun onStop() {
        super.onStop()
        d(TAG, "onStop, ")
    }

    override fun onDestroy() {
        super.onDestroy()
        d(TAG, "onDestroy, ")
    }

    companion object {
        private const val TAG = "SR.BaseActivity"

        /**
         * Thin wrappers over android.util.Log that pass through Log's return value, the number of
         * bytes written, so they match the Log API.
         */
        private fun d(tag: String, msg: String): Int = Log.d(tag, msg)

        private fun d(tag: String, msg: String, tr: Throwable): Int = Log.d(tag, msg, tr)

        private fun e(tag: String, msg: String): Int = Log.e(tag, msg)

        private fun e(tag: String, msg: String, tr: Throwable): Int = Log.e(tag, msg, tr)

        private fun i(tag: String, msg: String): Int = Log.i(tag, msg)

        private fun w(tag: String, msg: String): Int = Log.w(tag, msg)

        private fun v(tag: String, msg: String): Int = Log.v(tag, msg)
    }
}
