/*
 * Matches only an identical path string and leaves no tail.
 */
package com.allatia.cast.server

data class ExactPathSelector(val path: String): PathSelector {
    override fun match(path: String): Boolean = path == this.path
    override fun tail(path: String): String = ""
}
