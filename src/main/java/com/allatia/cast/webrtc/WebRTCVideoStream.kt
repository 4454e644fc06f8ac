/*
 * Streams video from a screen or camera capturer over a WebRTC peer connection, with audio turned
 * off. The caller first calls initWithScreen or initWithCamera to build the peer connection, then
 * calls start with a SignalingClient, which creates the offer. Local descriptions and ICE
 * candidates go out through that signaling client. Remote ones come back in through setRemoteSDP
 * and addRemoteIceCandidate. When ICE connects, the video bitrate cap is set as a percentage of
 * MAX_BITRATE_KBPS and the listener is told; changeBitrate adjusts the cap later. stop halts the
 * video source, while close tears down the client and the renderer.
 */
package com.allatia.cast.webrtc

import android.content.Context
import android.util.Log
import java.util.ArrayList
import kotlin.math.roundToInt
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class WebRTCVideoStream(private val mContext: Context) {

    companion object {
        private const val TAG = "SR.WebRTCVideoStream"
        /**
         * Every percentage in this file is scaled against this ceiling, so 100% maps to 10000
         * kbps.
         */
        const val MAX_BITRATE_KBPS = 10_000
    }

    /**
     * Only the ICE connect and disconnect callbacks set up in init call this listener.
     */
    interface StreamListener {
        fun onConnected()
        fun onDisconnected()
    }

    /**
     * A single sink is given to createPeerConnection, and retargeting it decides whether local
     * frames reach a preview without rebuilding the connection.
     */
    private val localProxyVideoSink = ProxyVideoSink()

    private var mPeerConnectionClient: PeerConnectionClient? = null
    private var mPeerConnectionEvents: PeerConnectionClient.PeerConnectionEvents? = null
    private var mSurfaceViewRenderer: SurfaceView? = null
    private var mEglBase: EglBase? = null
    private var mSignalingClient: SignalingClient? = null
    private var mStreamListener: StreamListener? = null

    fun initWithScreen(
        screenVideoCapturer: VideoCapturer,
        videoWidth: Int,
        videoHeight: Int,
        view: SurfaceView?,
        // initial percentage of maxBitrate
        initialBitratePercent: Int,
        streamListener: StreamListener,
    ) {
        // Screen casts get no local preview, because a null target makes ProxyVideoSink drop every
        // frame.
        localProxyVideoSink.setTarget(null)

        init(
            videoCapturer = screenVideoCapturer,
            videoWidth = videoWidth,
            videoHeight = videoHeight,
            view = view,
            initialBitratePercent = initialBitratePercent,
            streamListener = streamListener,
        )
    }

    fun initWithCamera(
        frontCamera: Boolean,
        videoWidth: Int,
        videoHeight: Int,
        view: SurfaceView?,
        // initial percentage of maxBitrate
        initialBitratePercent: Int,
        streamListener: StreamListener,
    ) {
        // The flag picks the front camera when true and the back camera when false.
        val videoCapturer = VideoCapturerFactory.create(mContext, frontCamera)

        // Camera frames are mirrored to the view, which setTarget accepts as a VideoSink; a null
        // view means no preview is shown.
        localProxyVideoSink.setTarget(view)

        init(
            videoCapturer = videoCapturer,
            videoWidth = videoWidth,
            videoHeight = videoHeight,
            view = view,
            initialBitratePercent = initialBitratePercent,
            streamListener = streamListener,
        )
    }

    private fun init(
        videoCapturer: VideoCapturer?,
        videoWidth: Int,
        videoHeight: Int,
        view: SurfaceView?,
        // initial percentage of maxBitrate
        initialBitratePercent: Int,
        streamListener: StreamListener,
    ) {
        Log.d(TAG, "init, videoWidth: $videoWidth, videoHeight: $videoHeight")

        mStreamListener = streamListener
        mSurfaceViewRenderer = view

        // need peerConnectionParameters and peerConnectionEvents
        val dataChannelParameters = PeerConnectionClient.DataChannelParameters(
            true,
            -1,
            -1,
            "",
            false,
            -1,
        )
        // Only videoWidth and videoHeight come from the caller, and every other positional value
        // here is the same for each stream.
        val peerConnParams = PeerConnectionClient.PeerConnectionParameters(
            true,
            false,
            false,
            videoWidth,
            videoHeight,
            30,
            900,
            "H264 High",
            true,
            false,
            0,
            "OPUS",
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            dataChannelParameters,
        )

        // Each override calls super first so the default event handling still runs, and then
        // forwards signaling data or connection state.
        mPeerConnectionEvents = object : DefaultPeerConnectionEvents() {
            override fun onLocalDescription(sdp: SessionDescription) {
                super.onLocalDescription(sdp)
                Log.d(TAG, "onLocalDescription: \n${sdp.description}")
                // mSignalingClient is only assigned in start, so a description produced before
                // then is not sent anywhere.
                mSignalingClient?.sendSessionDescription(sdp)
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                super.onIceCandidate(candidate)
                Log.d(TAG, "onIceCandidate:\n$candidate")
                mSignalingClient?.sendIceCandidate(candidate)
            }

            override fun onIceConnected() {
                super.onIceConnected()

                // initialBitratePercent is captured from init's arguments; for example, 40 gives
                // 40 * 10000 / 100 = 4000 kbps.
                val initialBitrate = ((initialBitratePercent * MAX_BITRATE_KBPS) / 100f).roundToInt()
                Log.d(TAG, "init bitrate, $initialBitratePercent% = $initialBitrate")
                mPeerConnectionClient?.setVideoMaxBitrate(initialBitrate)

                mStreamListener?.onConnected()
            }

            override fun onIceDisconnected() {
                super.onIceDisconnected()
                mStreamListener?.onDisconnected()
            }
        }

        // The same EglBase goes to both the client and the renderer, so they share one EGL
        // context.
        mEglBase = EglBaseProvider().getEglBase()

        mPeerConnectionClient = PeerConnectionClient(
            mContext.applicationContext,
            mEglBase,
            peerConnParams,
            mPeerConnectionEvents,
        )

        // If no view was given, this safe call skips renderer setup.
        mSurfaceViewRenderer?.init(mEglBase?.eglBaseContext, null)

        val peerConnectionFactoryOptions = PeerConnectionFactory.Options()
        mPeerConnectionClient?.createPeerConnectionFactory(peerConnectionFactoryOptions)
        // Audio is switched off before the connection is created, so only video is sent.
        mPeerConnectionClient?.setAudioEnabled(false)

        // The local proxy sink and the capturer are passed here, while both lists are passed in
        // empty.
        mPeerConnectionClient?.createPeerConnection(
            localProxyVideoSink,
            ArrayList(),
            videoCapturer,
            SignalingParameters(ArrayList()),
        )
    }

    /**
     * This must follow an init call, because otherwise the client is null and no offer is made.
     * Assigning the signaling client first lets the offer's description and candidates be
     * forwarded.
     */
    fun start(signalingClient: SignalingClient) {
        mSignalingClient = signalingClient
        mPeerConnectionClient?.createOffer()
    }

    fun stop() {
        Log.d(TAG, "stop")
        // Only the video source is stopped here, and the peer connection stays open until close.
        mPeerConnectionClient?.stopVideoSource()
    }

    fun close() {
        Log.d(TAG, "close")
        mPeerConnectionClient?.close()
        // Clearing the client turns every later safe call into a no-op until init runs again.
        mPeerConnectionClient = null
        mSurfaceViewRenderer?.release()
    }

    // for signaling
    fun setRemoteSDP(sdp: SessionDescription) {
        Log.d(TAG, "onSdpReceived: $sdp")
        mPeerConnectionClient?.setRemoteDescription(sdp)
    }

    // for signaling
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        Log.d(TAG, "onIceCandidateReceived: $candidate")
        mPeerConnectionClient?.addRemoteIceCandidate(candidate)
    }

    fun switchCamera() {
        mPeerConnectionClient?.switchCamera()
    }

    /**
     * Set bitrate in percentage
     */
    fun changeBitrate(bitratePercentage: Int) {
        // Values below 1 return early and leave the current cap unchanged.
        if (bitratePercentage !in 1..MAX_BITRATE_KBPS) return

        // For example, 25 becomes 25 * 10000 / 100 = 2500 kbps.
        val bitrate = ((bitratePercentage * MAX_BITRATE_KBPS) / 100f).roundToInt()
        Log.d(TAG, "changeBitrate, $bitratePercentage% = $bitrate")
        mPeerConnectionClient?.setVideoMaxBitrate(bitrate)
    }

    /**
     * Both members synchronize on the sink, so a target swap never lands in the middle of
     * forwarding a frame.
     */
    private class ProxyVideoSink : VideoSink {

        private var target: VideoSink? = null

        @Synchronized
        override fun onFrame(frame: VideoFrame) {
            // With no target, the frame is dropped and not rendered anywhere.
            if (target == null) {
                return
            }

            target?.onFrame(frame)
        }

        @Synchronized
        fun setTarget(target: VideoSink?) {
            this.target = target
        }
    }
}

/**
 * This uses the same scaling as changeBitrate, but it truncates and formats the result; for
 * example, 25 yields "2500 kbps".
 */
fun Int.formatPercentToActualBitrate(): String {
    return "${((this * WebRTCVideoStream.MAX_BITRATE_KBPS) / 100f).toInt()} kbps"
}
