/*
 * Declares the presenter and view sides of the cast service. The presenter holds the cast source,
 * port and casting state and takes commands to start, stop, switch camera and change bitrate,
 * while the view receives errors and the start, stop, stream and client status.
 */
package com.allatia.cast.cast

import com.allatia.cast.webrtc.CastSource

interface CastServiceContract {
    interface Presenter {
        val source: CastSource
        val port: Int

        val isCasting: Boolean
        fun bindView(view: View)
        fun unbindView()
        /**
         * Takes a percentage, while CastServiceInterface.changeBitrate takes a plain bitrate
         * value.
         */
        fun changeBitrate(bitratePercentage: Int)
        fun startCast(source: CastSource)
        fun stop()
        fun switchCamera()
    }

    interface View {
        fun showError(error: Errors)
        /**
         * All flags default to false, so each extra action is opt-in.
         */
        fun showErrorDialog(
            error: Errors, showOpenNetworkSettings: Boolean = false,
            showOpenAppSettings: Boolean = false, isRetryCastAvailable: Boolean = false
        )

        fun showStarted(source: CastSource, address: String)
        fun showStopped()
        fun showStreamDisconnected()
        fun showStreamConnected()
        fun showClientConnected(clientId: String)
    }
}
