package com.allatia.cast.server

/**
 * The handler runs with a Call as its receiver.
 */
data class RouteEntry<R>(
    var pathSelector: PathSelector,
    var handler: (Call).() -> R
) {
}
