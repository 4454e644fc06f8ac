/*
 * Base for casting controllers: it owns a WebServer on the given port and turns that server's
 * client events into calls on abstract stream methods that subclasses implement. start and stop
 * toggle the isActive flag, run or halt the server and tell the CastListener. A connecting client
 * triggers stopStream, then startStream, whose SDP and ICE result and errors go back to that
 * client's ResultListener. The companion holds display helpers used for sizing streams.
 */
package com.allatia.cast.cast.control

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import com.allatia.cast.cast.Errors
import com.allatia.cast.server.WebServer
import com.allatia.cast.utils.NetworkStateProvider
import com.allatia.cast.webrtc.CastSource
import com.allatia.cast.webrtc.WebClientListener
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import java.util.concurrent.atomic.AtomicBoolean

abstract class CastController(
    val webServerPort: Int,
    context: Context,
    private val networkStateProvider: NetworkStateProvider,
    private val castListener: CastListener
) {

    companion object {
        private const val TAG = "SR.CastController"

        private const val DEFAULT_WIDTH = 1080
        private const val DEFAULT_HEIGHT = 1920

        /**
         * getRealMetrics reports the full display size in the current rotation, without
         * subtracting system decoration.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        fun getDisplayMetrics(context: Context): DisplayMetrics {
            val displayMetrics = DisplayMetrics()
            val wm:WindowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getRealMetrics(displayMetrics)
            return displayMetrics
        }

        /**
         * Uses getSize, which can report a smaller, app-usable area than the real size from
         * getDisplayMetrics.
         */
        fun getDisplaySize(context: Context): Point {
            val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE)
                    as WindowManager
            if (wm != null) {
                val result = Point()
                wm.defaultDisplay.getSize(result)
                return result
            } else {
                return Point(DEFAULT_WIDTH, DEFAULT_HEIGHT)
            }
        }

        fun getScreenOrientation(context:Context): Int {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return wm.defaultDisplay.rotation
        }

        /**
         * Rotation is relative to the display's natural orientation: ROTATION_90 or ROTATION_270
         * counts as landscape, and 0 or 180 as portrait.
         */
        fun isLandscape(context: Context): Boolean {
            val rotation = getScreenOrientation(context)
            return rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180
        }

        fun isPortrait(context: Context): Boolean = !isLandscape(context)

    }

    /**
     * Built along with the controller; each client event is routed to the matching method below,
     * which subclasses implement.
     */
    private val mWebServer:WebServer = WebServer(context, webServerPort, false, object:WebClientListener {
        override fun clientConnected(
            remoteIPAddress: String,
            listener: WebClientListener.ResultListener
        ) {
            onClientConnected(remoteIPAddress, listener)
        }

        override fun switchCamera() {
            onSwitchCamera()
        }

        override fun sdpReceived(sdp: SessionDescription) {
            onSdpReceived(sdp)
        }

        override fun iceCandidateReceived(candidate: IceCandidate) {
            onIceCandidateReceived(candidate)
        }
    })

    // whether the web server has been started
    protected val isActive = AtomicBoolean(false)

    /**
     * A second call while active returns early, so the server is started and onServerStarted is
     * sent once per active period.
     */
    open fun start(onError: (Errors)->Unit) {
        Log.d(TAG, "start")
        if (isActive.get()) {
            Log.d(TAG, "already started")
            return
        }
        isActive.set(true)

        mWebServer.start()
        castListener.onServerStarted(networkStateProvider.ipAddress, webServerPort)
    }


    fun stop() {
        Log.d(TAG, "stop")
        if (!isActive.get()) {
            Log.d(TAG, "already stopped")
            return
        }
        // Cleared before the stream is torn down, so a subclass callback still pending, such as a
        // permission result, can see that the controller has stopped.
        isActive.set(false)

        mWebServer.stop()
        stopStream()
        castListener.onServerStopped()
    }

    /**
     * Any earlier stream is stopped first, so a reconnecting client gets a fresh one; stream
     * errors go both to this client and to the outer listener.
     */
    private fun onClientConnected(remoteIPAddress: String, listener: WebClientListener.ResultListener) {
        Log.d(TAG, "onClientConnected, starting the stream")
        castListener.onClientConnected(remoteIPAddress)

        stopStream()
        startStream({sdp, iceCandidate, streamType ->
            listener.onResult(sdp, iceCandidate, streamType)
        }, {
            listener.onError(it)
            castListener.onError(it)
        })
    }

    protected abstract fun startStream(onSdpReady:(SessionDescription, IceCandidate, CastSource)->Unit, onError: (Errors)->Unit)
    protected abstract fun stopStream()

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    abstract fun onSwitchCamera()
    protected abstract fun onSdpReceived(sdp: SessionDescription)
    protected abstract fun onIceCandidateReceived(iceCandidate: IceCandidate)

    abstract fun changeBitrate(bitratePercentage: Int)
}
