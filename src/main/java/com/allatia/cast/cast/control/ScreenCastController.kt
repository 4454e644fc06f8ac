/*
 * Streams the device screen to a web client over WebRTC after two consent steps. startStream keeps
 * the caller's SDP and error callbacks and asks the listener for permissions. On success it opens
 * the system screen-capture consent screen, whose result returns through onActivityResult. That
 * method sizes the video from the display, reads the stored bitrate percentage and builds the
 * stream. The one live stream in mStream is what stopping, bitrate changes and remote SDP or ICE
 * input act on, and until it exists those calls do nothing.
 */
package com.allatia.cast.cast.control

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import com.allatia.cast.R
import com.allatia.cast.cast.Errors
import com.allatia.cast.settings.CastSettingsDefaults
import com.allatia.cast.utils.NetworkStateProvider
import com.allatia.cast.webrtc.CastSource
import com.allatia.cast.webrtc.SurfaceView
import com.allatia.cast.webrtc.WebRTCVideoStream

import org.webrtc.IceCandidate
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer

class ScreenCastController(
    webServerPort: Int,
    context: Context,
    networkStateProvider: NetworkStateProvider,
    private val videoView: SurfaceView?,
    private val castListener: CastListener
) : CastController(
    webServerPort = webServerPort,
    context = context,
    networkStateProvider = networkStateProvider,
    castListener = castListener
) {
    private val context = context

    /**
     * No-op defaults until startStream replaces them; a stream built before that would hand its
     * SDP to this empty lambda.
     */
    private var onSdpReady: (sdp: SessionDescription, iceCandidate: IceCandidate, source: CastSource) -> Unit =
        { _, _, _ -> }
    private var onError: (Errors) -> Unit = {}


    private var mStream: WebRTCVideoStream? = null

    /**
     * Unlike startStream, a granted permission here only logs and does not request screen capture.
     */
    override fun start(onError: (Errors) -> Unit) {
        super.start(onError)
        castListener.requestPermissions { isPermitted ->
            Log.d(TAG, "onPermissionResult, isPermitted: $isPermitted")
            if (!isPermitted)
                onError(Errors.NO_PERMISSION)
        }
    }


    override fun startStream(
        onSdpReady: (sdp: SessionDescription, iceCandidate: IceCandidate, source: CastSource) -> Unit,
        onError: (Errors) -> Unit
    ) {
        Log.d(TAG, "startStream")
        this.onSdpReady = onSdpReady
        this.onError = onError

        Log.d(TAG, "requestPermissions")
        castListener.requestPermissions { isPermitted ->
            Log.d(TAG, "onPermissionResult, isPermitted: $isPermitted")
            if (isPermitted)
                createMediaProjectionAndThenStartStreaming()
            else
                onError(Errors.NO_PERMISSION)
        }
    }


    override fun stopStream() {
        Log.d(TAG, "stopStream")

        // Clearing mStream after stop and close makes a repeated stopStream, and later calls that
        // go through mStream, do nothing.
        mStream?.let {
            it.stop()
            it.close()
            mStream = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the result of the consent request launched with SCREEN_CAST_REQUEST_CODE is
        // handled; any other code is ignored.
        if (requestCode != SCREEN_CAST_REQUEST_CODE) {
            Log.d(TAG, "onPermissionResult, unexpected request code: $requestCode")
            return
        }

        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "onPermissionResult, request not accepted")
            // A refusal goes to the onError stored by startStream, while missing data below is
            // reported to castListener instead.
            onError(Errors.NO_PERMISSION)
            return
        }

        if (data == null) {
            Log.e(TAG, "onPermissionResult, request data is null!")
            castListener.onError(Errors.VERY_WRONG)
            return
        }

        val (screenWidth, screenHeight) = getDisplayMetrics(context).let {
            it.widthPixels to it.heightPixels
        }
        val stream = WebRTCVideoStream(context)

        val listener = object : WebRTCVideoStream.StreamListener {
            override fun onConnected() {
                castListener.onStreamConnected()
            }

            override fun onDisconnected() {
                castListener.onStreamDisconnected()
            }
        }

        // Landscape keeps the reported size, so 1920x1080 stays 1920x1080; otherwise the sides are
        // swapped, so a portrait 1080x2340 becomes x=2340, y=1080.
        val point = if (isLandscape(context))
            Point(screenWidth, screenHeight)
        else
            Point(screenHeight, screenWidth)

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // A percentage of the maximum bitrate; when the preference was never set, the default from
        // CastSettingsDefaults is used.
        val initialBitratePercent = sp.getInt(
            context.getString(R.string.pref_streaming_max_bitrate),
            CastSettingsDefaults.defaultMaxBitratePercentage()
        )

        Log.d(TAG, "createStream, (x,y): $point, initialBitratePercent: $initialBitratePercent")
        createStream(point.x, point.y, stream, initialBitratePercent, listener, data)
    }


    /**
     * With no live stream this returns Unit and has no effect.
     */
    override fun onSwitchCamera() = mStream?.switchCamera() ?: Unit

    override fun changeBitrate(bitratePercentage: Int) = mStream?.changeBitrate(bitratePercentage) ?: Unit

    private fun createStream(
        videoWidth: Int,
        videoHeight: Int,
        stream: WebRTCVideoStream,
        initialBitratePercent: Int,
        listener: WebRTCVideoStream.StreamListener,
        mediaProjectionPermissionResultData: Intent
    ) {
        // A stream built for an earlier consent is released before it is replaced.
        stopStream()
        val screenCapturer = createScreenCapturer(mediaProjectionPermissionResultData)
        if (screenCapturer == null) {
            Log.e(TAG, "failed to create screen capturer")
            return
        }

        stream.initWithScreen(screenCapturer, videoWidth, videoHeight, videoView, initialBitratePercent, listener)
        // The collector captures onSdpReady as it is at this moment, tagged with
        // CastSource.Screen.
        stream.start(CollectSdpAndIceThenSendBackToWebClient(CastSource.Screen, onSdpReady))

        // Assigned only after the stream is initialised and started, so until then mStream is
        // null, because stopStream above cleared it.
        mStream = stream
    }

    /**
     * Remote SDP and ICE candidates are passed only to the live stream; any that arrive before it
     * exists are dropped.
     */
    override fun onSdpReceived(sdp: SessionDescription) = mStream?.setRemoteSDP(sdp) ?: Unit
    override fun onIceCandidateReceived(iceCandidate: IceCandidate) = mStream?.addRemoteIceCandidate(iceCandidate) ?: Unit

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createMediaProjectionAndThenStartStreaming() {
        Log.d(TAG, "createMediaProjection")
        val mediaProjectionManager =
            context.applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        val permissionIntent = mediaProjectionManager.createScreenCaptureIntent()
        castListener.startActivityForResult(permissionIntent, SCREEN_CAST_REQUEST_CODE)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createScreenCapturer(mediaProjectionPermissionResultData: Intent): VideoCapturer? {
        // The consent result Intent is given to the capturer, and the callback's onStop, run when
        // the projection ends, reports revocation to castListener.
        return ScreenCapturerAndroid(
            mediaProjectionPermissionResultData,
            object : MediaProjection.Callback() {
                override fun onStop() {
                    castListener.onPermissionRevoked()
                }
            }
        )
    }

    companion object {
        private const val TAG = "SR.ScreenCastController"
        /**
         * Matched in onActivityResult against the code passed to startActivityForResult.
         */
        private const val SCREEN_CAST_REQUEST_CODE = 3
    }
}
