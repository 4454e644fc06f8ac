/*
 * Wraps another Logger and drops any message whose tag appears in the exclusion list, passing the
 * rest on unchanged. Only the overloads that take a Throwable check the list and forward to the
 * wrapped logger. The other methods run the Logger interface's default bodies instead of calling
 * the wrapped logger directly.
 */
package com.allatia.cast.utils

class LogFilter(private val tagExclude: List<String>, private val logger: Logger) : Logger {

    // Delegate to the Logger default implementations
    override fun d(tag: String, msg: String) = super.d(tag, msg)
    override fun e(tag: String, msg: String) = super.e(tag, msg)
    override fun i(tag: String, msg: String) = super.i(tag, msg)
    override fun v(tag: String, msg: String) = super.v(tag, msg)
    override fun w(tag: String, msg: String) = super.w(tag, msg)
    override fun write(level: Logger.LogLevels, tag: String, msg: String, e: Throwable?) = super.write(level, tag, msg, e)

    /**
     * Matching is exact and case-sensitive, so excluding "Net" still lets a message tagged
     * "Network" through; each call scans the list.
     */
    override fun d(tag: String, msg: String, e: Throwable?) {
        if (!tagExclude.contains(tag))
            logger.d(tag, msg, e)
    }
    override fun e(tag: String, msg: String, e: Throwable?) {
        if (!tagExclude.contains(tag))
            logger.e(tag, msg, e)
    }
    override fun i(tag: String, msg: String, e: Throwable?) {
        if (!tagExclude.contains(tag))
            logger.i(tag, msg, e)
    }
    override fun v(tag: String, msg: String, e: Throwable?) {
        if (!tagExclude.contains(tag))
            logger.v(tag, msg, e)
    }
    override fun w(tag: String, msg: String, e: Throwable?) {
        if (!tagExclude.contains(tag))
            logger.w(tag, msg, e)
    }
}
