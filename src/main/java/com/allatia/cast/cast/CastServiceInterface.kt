/*
 * Exposes the cast service's port, casting state and bitrate control, along with listener
 * registration for service state changes.
 */
package com.allatia.cast.cast

interface CastServiceInterface {
    val port: Int
    val isCasting: Boolean
    fun changeBitrate(bitrate: Int)
    fun addListener(listener: CastService.ServiceStateListener)
    fun removeListener(listener: CastService.ServiceStateListener)
}
