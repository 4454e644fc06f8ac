package com.allatia.cast.server

/**
 * The handler runs with the Call as its parameter.
 */
data class RouteEntry<R>(
    var pathSelector: PathSelector,
    var handler: (Call) -> R
) {
}
