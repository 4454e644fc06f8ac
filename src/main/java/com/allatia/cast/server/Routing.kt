/*
 * Builds a RoutingRegistry under an optional prefix by running a setup block on it, and makes
 * redirect responses.
 */
package com.allatia.cast.server

private const val TAG = "SR.Routing"


fun <R> route(
    prefix: String = "",
    func: RoutingRegistry<R>.() -> Unit
): RoutingRegistry<R> {

    return RoutingRegistry<R>(prefix)
        .apply { func() }

}

fun redirect(path: String) = Response.newRedirectResponse(path)
