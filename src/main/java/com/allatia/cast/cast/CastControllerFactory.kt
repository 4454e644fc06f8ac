/*
 * Builds a new CastController for a chosen CastSource from the factory's context and
 * NetworkStateProvider plus the caller's port and listener.
 */
package com.allatia.cast.cast

import android.content.Context

import com.allatia.cast.cast.control.CameraCastController
import com.allatia.cast.cast.control.CastController
import com.allatia.cast.cast.control.CastListener
import com.allatia.cast.cast.control.ScreenCastController
import com.allatia.cast.utils.NetworkStateProvider
import com.allatia.cast.webrtc.CastSource

class CastControllerFactory(
    private val context: Context,
    private val networkStateProvider: NetworkStateProvider
) {
    fun create(
        source: CastSource, port: Int, listener: CastListener
    ): CastController {
        return when (source) {
            CastSource.Screen ->
                ScreenCastController(
                    port, context, networkStateProvider, null, listener
                )
            // Front and back camera use the same controller type, and this boolean, true here and
            // false below, is the only argument that differs; null is passed in the same slot for
            // every source.
            CastSource.FrontCamera ->
                CameraCastController(
                    port, context, networkStateProvider, true, null, listener
                )
            CastSource.BackCamera ->
                CameraCastController(
                    port, context, networkStateProvider, false, null, listener
                )
            // None has no controller, so callers must rule it out before calling create or handle
            // the thrown Exception.
            CastSource.None ->
                throw Exception("can't create cast controller for source: ${source.name}")
        }
    }
}
