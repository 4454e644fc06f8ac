/*
 * Runs a matched route's handler with a Call built from the session and the URI tail left after
 * the route's selector.
 */
package com.allatia.cast.server

import fi.iki.elonen.NanoHTTPD

data class RouteHandler<R>(
    private val routeEntry: RouteEntry<R>
) {
    fun execute(
        session: NanoHTTPD.IHTTPSession
    ): R {
        return routeEntry.handler(Call(
            routeEntry.pathSelector.tail(session.uri),
            session
        ))
    }
}
