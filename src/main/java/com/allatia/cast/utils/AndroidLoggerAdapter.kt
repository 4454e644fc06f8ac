/*
 * Adapts the Logger interface to android.util.Log, with one method per level. The overrides take a
 * tag on each call. The shortcuts fill in the tag given at construction, which is empty by
 * default.
 */
package com.allatia.cast.utils

import android.util.Log

class AndroidLoggerAdapter constructor(
    val tag: String = ""
) : Logger {

    // Shortcuts that log under this adapter's own tag
    fun e(msg: String, e: Throwable? = null) {
        // With three arguments, this call resolves to the override below, so it does not recurse.
        e(tag, msg, e)
    }

    fun w(msg: String, e: Throwable? = null) {
        w(tag, msg, e)
    }

    fun i(msg: String, e: Throwable? = null) {
        i(tag, msg, e)
    }

    fun d(msg: String, e: Throwable? = null) {
        d(tag, msg, e)
    }

    fun v(msg: String, e: Throwable? = null) {
        v(tag, msg, e)
    }

    override fun e(tag: String, msg: String, e: Throwable?) {
        // When there is no throwable, the two-argument Log call is used instead of passing null.
        if (e != null) Log.e(tag, msg, e)
        else Log.e(tag, msg)
    }

    override fun w(tag: String, msg: String, e: Throwable?) {
        if (e != null) Log.w(tag, msg, e)
        else Log.w(tag, msg)
    }

    override fun i(tag: String, msg: String, e: Throwable?) {
        if (e != null) Log.i(tag, msg, e)
        else Log.i(tag, msg)
    }

    override fun d(tag: String, msg: String, e: Throwable?) {
        if (e != null) Log.d(tag, msg, e)
        else Log.d(tag, msg)
    }

    override fun v(tag: String, msg: String, e: Throwable?) {
        if (e != null) Log.v(tag, msg, e)
        else Log.v(tag, msg)
    }

}
