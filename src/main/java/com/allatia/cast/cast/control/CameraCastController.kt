/*
 * Streams a device camera to a web client over WebRTC, as the camera variant of CastController.
 * Permission is asked for both when casting starts and when a client connects, and only the grant
 * on connection builds a WebRTCVideoStream, sized from the display and the saved bitrate
 * preference. The stream's local SDP and ICE candidate go back through
 * CollectSdpAndIceThenSendBackToWebClient to the callback stored by startStream. Remote SDP,
 * candidates, camera switches and bitrate changes are forwarded to the current stream, if any.
 */
package com.allatia.cast.cast.control

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import com.allatia.cast.R
import com.allatia.cast.cast.Errors
import com.allatia.cast.settings.CastSettingsDefaults
import com.allatia.cast.utils.NetworkStateProvider
import com.allatia.cast.webrtc.CastSource
import com.allatia.cast.webrtc.SurfaceView
import com.allatia.cast.webrtc.WebRTCVideoStream
import com.allatia.cast.webrtc.WebRTCVideoStream.StreamListener
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class CameraCastController(
    webServerPort: Int,
    private val context: Context,
    private val networkStateProvider: NetworkStateProvider,
    private val isFrontCamera: Boolean,
    private val videoView: SurfaceView?,
    private val castListener: CastListener
) : CastController(webServerPort, context, networkStateProvider, castListener) {


    /**
     * Current stream, null before a permission grant and after stopStream, so every forwarding
     * method below does nothing at those times.
     */
    private var mStream: WebRTCVideoStream? = null

    /**
     * Stored by startStream and read later when createStream runs from the permission callback;
     * the defaults do nothing.
     */
    private var onSdpReady: (SessionDescription, IceCandidate, CastSource) -> Unit = { _, _, _ -> }

    private var onError: (Errors) -> Unit = {}

    companion object {
        private const val TAG = "SR.CameraCastController"
    }

    /**
     * Only a denial is acted on here, and it goes to the given callback rather than the stored
     * onError field.
     */
    override fun start(onError: (Errors) -> Unit) {
        super.start(onError)
        castListener.requestPermissions {
            Log.d(TAG, "onPermissionResult, isPermitted: $it")
            if (!it) {
                onError(Errors.NO_PERMISSION)
            }
        }
    }

    override fun startStream(
        onSdpReady: (SessionDescription, IceCandidate, CastSource) -> Unit,
        onError: (Errors) -> Unit
    ) {
        Log.d(TAG, "startStream")

        this.onSdpReady = onSdpReady
        this.onError = onError

        Log.d(TAG, "requestPermissions")
        castListener.requestPermissions {
            Log.d(TAG, "onPermissionResult, isPermitted: $it")
            if (it) {
                // A controller stopped while the request was pending builds no stream.
                if (isActive.get()) createStream()
            } else {
                onError(Errors.NO_PERMISSION)
            }
        }
    }

    override fun stopStream() {
        Log.d(TAG, "stopStream")
        // Stops, then closes the stream and clears the field, so a second call does nothing.
        mStream?.also {
            it.stop()
            it.close()
            mStream = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onSwitchCamera() {
        mStream?.switchCamera()
    }


    override fun changeBitrate(bitratePercentage: Int) {
        mStream?.changeBitrate(bitratePercentage)
    }

    override fun onSdpReceived(sdp: SessionDescription) {
        mStream?.setRemoteSDP(sdp)
    }

    override fun onIceCandidateReceived(iceCandidate: IceCandidate) {
        mStream?.addRemoteIceCandidate(iceCandidate)
    }

    private fun createStream() {
        // A stream built for an earlier request is released before it is replaced.
        stopStream()
        val displayMetrics: DisplayMetrics =
            CastController.getDisplayMetrics(context)
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels

        val stream = WebRTCVideoStream(context)
        val streamListener = object : StreamListener {
            override fun onConnected() {
                castListener.onStreamConnected()
            }

            override fun onDisconnected() {
                castListener.onStreamDisconnected()
            }
        }

        // The size puts the display's width first when landscape and swaps the sides when
        // portrait: real metrics of 1080x1920 in portrait give Point(1920, 1080), and 1920x1080 in
        // landscape gives the same point.
        val size = if (CastController.isLandscape(context)) {
            Point(displayWidth, displayHeight)
        } else {
            Point(displayHeight, displayWidth)
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The saved maximum bitrate percentage seeds the stream, and changeBitrate can alter it
        // afterwards.
        val initialBitratePercent = prefs.getInt(context.getString(R.string.pref_streaming_max_bitrate),
            CastSettingsDefaults.defaultMaxBitratePercentage()
        )
        Log.d(TAG, "createStream, (x,y): $size, initialBitratePercent: $initialBitratePercent")
        stream.initWithCamera(
            isFrontCamera,
            size.x,
            size.y,
            videoView,
            initialBitratePercent,
            streamListener
        )
        // The collector calls onSdpReady only once both an SDP and an ICE candidate have arrived,
        // tagged with the front or back camera source.
        stream.start(
            CollectSdpAndIceThenSendBackToWebClient(getCameraCastSource(), onSdpReady)
        )
        mStream = stream
    }

    private fun getCameraCastSource(): CastSource {
        return if (isFrontCamera) {
            CastSource.FrontCamera
        } else {
            CastSource.BackCamera
        }
    }
}
