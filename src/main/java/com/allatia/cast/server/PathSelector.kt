/*
 * Decides whether a path matches and what part of it remains.
 */
package com.allatia.cast.server

interface PathSelector {
    fun match(path: String): Boolean
    fun tail(path: String): String
}
