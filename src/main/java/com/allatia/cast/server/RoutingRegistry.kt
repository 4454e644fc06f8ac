/*
 * Keeps routes in the order they were registered and picks the first one whose selector matches
 * the URI once the registry prefix is removed. Both path and pathPrefix append an entry and return
 * it. execute runs the chosen route's handler and gives null when no route matches.
 */
package com.allatia.cast.server

import android.util.Log
import fi.iki.elonen.NanoHTTPD

class RoutingRegistry<R>(
    private val prefix: String
): ArrayList<RouteEntry<R>>() {

    fun path(
        path: String,
        handler: (Call) -> R
    ): RouteEntry<R> {
        val pathSelector = ExactPathSelector(path)
        val entry = RouteEntry<R>(pathSelector, handler)

        add(entry)

        return entry
    }

    fun pathPrefix(
        prefix: String,
        handler: (Call) -> R
    ): RouteEntry<R> {
        val pathSelector = PrefixPathSelector(prefix)
        val entry = RouteEntry<R>(pathSelector, handler)

        add(entry)

        return entry
    }

    fun getRoute(session: NanoHTTPD.IHTTPSession): RouteHandler<R>? {

        forEach { routeEntry ->

            val match = routeEntry.pathSelector.match(session.uri.removePrefix(prefix))
            Log.d("SR.Routing", "RoutingRegistry.getRoute, RouteEntry: $routeEntry, match: $match")
            // The first match wins, so if pathPrefix("/a") was added earlier it takes "/a/b"
            // before any later entry is checked.
            if (match) {
                return RouteHandler(
                    routeEntry
                )
            }

        }

        return null
    }

    fun execute(session: NanoHTTPD.IHTTPSession): R? {
        Log.d("SR.Routing", "RoutingRegistry.execute, prefix: $prefix, session{ uri: ${session.uri}, method: ${session.method} }")
        return getRoute(session)?.execute(session)
    }
}
