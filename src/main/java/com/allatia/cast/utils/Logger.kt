/*
 * Declares a logging interface with one method per level. Implementations supply the five methods
 * that take an optional throwable. The two-argument forms pass null, and write dispatches a
 * LogLevels value to the matching method.
 */
package com.allatia.cast.utils

/**
 * Logging with the android.util.Log levels. Implementations supply the calls that take a
 * throwable; the others pass none.
 */
interface Logger {
    enum class LogLevels {
        Debug,
        Error,
        Info,
        Verbose,
        Warn,
    }

    fun d(tag: String, msg: String, e: Throwable?)
    fun e(tag: String, msg: String, e: Throwable?)
    fun i(tag: String, msg: String, e: Throwable?)
    fun v(tag: String, msg: String, e: Throwable?)
    fun w(tag: String, msg: String, e: Throwable?)

    fun d(tag: String, msg: String) = d(tag, msg, null)
    fun e(tag: String, msg: String) = e(tag, msg, null)
    fun i(tag: String, msg: String) = i(tag, msg, null)
    fun v(tag: String, msg: String) = v(tag, msg, null)
    fun w(tag: String, msg: String) = w(tag, msg, null)

    /**
     * Each level maps to the method of the same initial, so Warn goes to w together with the given
     * throwable.
     */
    fun write(level: LogLevels, tag: String, msg: String, e: Throwable?) = when (level) {
        LogLevels.Debug -> d(tag, msg, e)
        LogLevels.Error -> e(tag, msg, e)
        LogLevels.Info -> i(tag, msg, e)
        LogLevels.Verbose -> v(tag, msg, e)
        LogLevels.Warn -> w(tag, msg, e)
    }
}
