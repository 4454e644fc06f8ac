/*
 * Matches any path that starts with the prefix and gives back what follows it.
 */
package com.allatia.cast.server

data class PrefixPathSelector(
    val prefix: String
) : PathSelector {
    override fun match(path: String): Boolean {
        return path.startsWith(prefix)
    }

    override fun tail(path: String): String {
        return path.removePrefix(prefix)
    }
}
