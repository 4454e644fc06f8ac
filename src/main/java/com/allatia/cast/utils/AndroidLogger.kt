/*
 * App-wide Logger that forwards all calls to a LogFilter, built with an empty list, wrapping an
 * AndroidLoggerAdapter.
 */
package com.allatia.cast.utils

object AndroidLogger : Logger by LogFilter(emptyList(), AndroidLoggerAdapter())
