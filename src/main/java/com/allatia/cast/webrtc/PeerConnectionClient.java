/*
 * Drives one WebRTC call from the offering side. The expected call order is
 * createPeerConnectionFactory, then createPeerConnection, createOffer, setRemoteDescription with
 * the answer, and finally close. Because the executor runs posted work in posting order, each step
 * sees the state left by the earlier ones. The offer is rewritten by preferCodec before it is set
 * locally, and it reaches the events only after it has been set. Remote ICE candidates wait in
 * queuedRemoteCandidates until the answer is applied. The first failure sets isError, after which
 * connection creation, offer, answer and bitrate work do nothing.
 */
package com.allatia.cast.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One peer connection that sends a captured video track (no audio) and opens a data channel.
 * Every public method only posts its work to one single-thread executor, which does all WebRTC
 * calls; WebRTC's own callbacks are posted back to it too, and the events are fired from it.
 */
public class PeerConnectionClient {

    private static final String TAG = "SR.PeerConnectionClient";
    /**
     * Stream id given to addTrack for the local video track.
     */
    private static final String STREAM_ID = "ARDAMS";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * Label of the data channel opened in createPeerConnection.
     */
    private static final String DATA_CHANNEL_LABEL = "cast";
    /**
     * Passed as field trials to PeerConnectionFactory.initialize only when videoFlexfecEnabled is
     * set.
     */
    private static final String FLEXFEC_FIELD_TRIALS =
            "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";

    /** Fired on the client's executor. */
    public interface PeerConnectionEvents {
        /**
         * Receives the offer after preferCodec has reordered it and after setLocalDescription has
         * succeeded.
         */
        void onLocalDescription(SessionDescription sdp);

        /**
         * Local candidates, which keep arriving under continual gathering.
         */
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        /**
         * Follows the ICE connection state; onConnected and onDisconnected follow the overall peer
         * connection state.
         */
        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        /**
         * Fired by close after every WebRTC object is disposed, just before the executor shuts
         * down.
         */
        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        /**
         * Fired at most once per client, because reportError sets isError before firing it.
         */
        void onPeerConnectionError(String description);
    }

    /**
     * Copied field by field into DataChannel.Init; when PeerConnectionParameters holds none, no
     * data channel is created.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Fixed at construction; read on the executor when the factory and connection are created and
     * when the answer is set.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        /**
         * videoWidth, videoHeight and videoFps are passed unchanged to startCapture.
         */
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        /** kbps; applied to the video sender once the answer is set (0: no limit). */
        public final int videoMaxBitrate;
        /** "VP8", "VP9", "H264 Baseline" or "H264 High": the codec put first in the offer. */
        public final String videoCodec;
        /**
         * Chooses the default hardware factories, which use eglBase's context, instead of the
         * software ones.
         */
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps,
                                        int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration,
                                        boolean videoFlexfecEnabled, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing,
                                        boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC,
                                        boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                                        DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Runs all posted work one task at a time, in order; once close shuts it down, post drops
     * every later call.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final EglBase eglBase;
    private final PeerConnectionParameters params;
    private final PeerConnectionEvents events;

    // Touched only on the executor.
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoCapturer videoCapturer;
    private boolean videoCapturerStopped;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private RtpSender videoSender;
    /**
     * Set in createPeerConnection and read in onTrack, which attaches each sink to a received
     * video track.
     */
    private List<VideoSink> remoteSinks = Collections.emptyList();
    /** Remote candidates wait here until the remote description is set; null afterwards. */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    private boolean audioEnabled = true;
    /**
     * Set by the first reported error and never cleared, so a failed client stays failed until
     * close.
     */
    private boolean isError;

    public PeerConnectionClient(Context appContext, EglBase eglBase,
                                PeerConnectionParameters params, PeerConnectionEvents events) {
        this.appContext = appContext;
        this.eglBase = eglBase;
        this.params = params;
        this.events = events;
    }

    /**
     * Must be posted before createPeerConnection, which otherwise finds no factory and reports an
     * error.
     */
    public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
        post(() -> {
            Log.d(TAG, "createPeerConnectionFactory, codec: " + params.videoCodec
                    + ", hw: " + params.videoCodecHwAcceleration);
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setFieldTrials(params.videoFlexfecEnabled ? FLEXFEC_FIELD_TRIALS : "")
                            .setEnableInternalTracer(params.tracing)
                            .createInitializationOptions());
            final VideoEncoderFactory encoderFactory;
            final VideoDecoderFactory decoderFactory;
            if (params.videoCodecHwAcceleration) {
                // The last argument turns on the H264 High profile only when videoCodec is exactly
                // "H264 High".
                encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(),
                        true /* enableIntelVp8Encoder */, "H264 High".equals(params.videoCodec));
                decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
            } else {
                encoderFactory = new SoftwareVideoEncoderFactory();
                decoderFactory = new SoftwareVideoDecoderFactory();
            }
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
            Log.d(TAG, "peer connection factory created");
        });
    }

    /** The stream sends video only: the flag is kept, there is no audio track to apply it to. */
    public void setAudioEnabled(final boolean enable) {
        post(() -> {
            audioEnabled = enable;
            Log.d(TAG, "setAudioEnabled: " + audioEnabled + " (no audio track)");
        });
    }

    public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks,
                                     final VideoCapturer videoCapturer,
                                     final SignalingParameters signalingParameters) {
        post(() -> {
            // factory is null when createPeerConnectionFactory was not posted first, or when close
            // has already run.
            if (factory == null || isError) {
                reportError("createPeerConnection: no peer connection factory");
                return;
            }
            Log.d(TAG, "createPeerConnection, capturer: " + videoCapturer);
            // A null list becomes an empty one, so onTrack can loop over it without a check.
            this.remoteSinks = remoteSinks != null ? remoteSinks : Collections.emptyList();
            PeerConnection.RTCConfiguration config =
                    new PeerConnection.RTCConfiguration(signalingParameters.iceServers);
            // Unified Plan semantics, which addTrack and the onTrack(RtpTransceiver) callback
            // below work with.
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // Gathering goes on after the first round, so onIceCandidate can fire later, for
            // example when the network changes.
            config.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            peerConnection = factory.createPeerConnection(config, new PcObserver());
            if (peerConnection == null) {
                reportError("createPeerConnection: failed");
                return;
            }

            this.videoCapturer = videoCapturer;
            // Without a capturer there is no track and no videoSender, so later bitrate calls
            // return without work.
            if (videoCapturer != null) {
                surfaceTextureHelper =
                        SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                // isScreencast tells the source whether the frames are screen content.
                videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                videoCapturer.initialize(surfaceTextureHelper, appContext,
                        videoSource.getCapturerObserver());
                // The capturer must be initialized with the helper and the source's observer
                // before startCapture, or its frames have nowhere to go.
                videoCapturer.startCapture(params.videoWidth, params.videoHeight, params.videoFps);
                localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                localVideoTrack.setEnabled(true);
                // The local preview sink is optional; the track is sent whether or not it is
                // shown.
                if (localRender != null) localVideoTrack.addSink(localRender);
                // The sender is kept so that applyVideoMaxBitrate can change its encodings.
                videoSender = peerConnection.addTrack(localVideoTrack,
                        Collections.singletonList(STREAM_ID));
            } else {
                Log.d(TAG, "no video capturer (no such camera): no video track");
            }

            DataChannelParameters dcp = params.dataChannelParameters;
            if (dcp != null) {
                DataChannel.Init init = new DataChannel.Init();
                init.ordered = dcp.ordered;
                init.negotiated = dcp.negotiated;
                init.maxRetransmits = dcp.maxRetransmits;
                init.maxRetransmitTimeMs = dcp.maxRetransmitTimeMs;
                init.id = dcp.id;
                init.protocol = dcp.protocol;
                // Created here, before createOffer can run, so the offer already describes the
                // data channel.
                dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
            }
            Log.d(TAG, "peer connection created");
        });
    }

    public void createOffer() {
        post(() -> {
            // Without a connection, or after an error, no offer is made and nothing is reported.
            if (peerConnection == null || isError) return;
            Log.d(TAG, "createOffer");
            MediaConstraints constraints = new MediaConstraints();
            // Send only: no audio at all, and no video from the other side.
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            // The SdpAdapter turns a creation failure into reportError with the prefix
            // "createOffer".
            peerConnection.createOffer(new SdpAdapter("createOffer") {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    // Keeps the offer's type; only the order of payload types on the first video
                    // m-line can change.
                    SessionDescription sdp = new SessionDescription(offer.type,
                            preferCodec(offer.description, params.videoCodec));
                    // Posted so that setLocalDescription runs on the executor like every other
                    // WebRTC call.
                    post(() -> setLocalDescription(sdp));
                }
            }, constraints);
        });
    }

    /**
     * Runs on the executor. The description is passed to the events only after the connection has
     * accepted it, so a failed set never reaches the other side.
     */
    private void setLocalDescription(final SessionDescription sdp) {
        if (peerConnection == null || isError) return;
        peerConnection.setLocalDescription(new SdpAdapter("setLocalDescription") {
            @Override
            public void onSetSuccess() {
                post(() -> events.onLocalDescription(sdp));
            }
        }, sdp);
    }

    /**
     * Expects the answer to the offer made by createOffer; a failure to set it is reported as a
     * connection error.
     */
    public void setRemoteDescription(final SessionDescription answer) {
        post(() -> {
            if (peerConnection == null || isError) return;
            Log.d(TAG, "setRemoteDescription: " + answer.type);
            peerConnection.setRemoteDescription(new SdpAdapter("setRemoteDescription") {
                @Override
                public void onSetSuccess() {
                    post(() -> {
                        // Drains first, because queued candidates need the remote description;
                        // only drainCandidates clears the queue, so skipping it would keep every
                        // later candidate queued too.
                        drainCandidates();
                        if (params.videoMaxBitrate > 0) applyVideoMaxBitrate(params.videoMaxBitrate);
                    });
                }
            }, answer);
        });
    }

    /**
     * Before the answer is applied the queue is non-null, so even candidates that arrive before
     * createPeerConnection are kept. Afterwards they go straight to the connection, and after an
     * error they are dropped.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        post(() -> {
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else if (peerConnection != null && !isError
                    && !peerConnection.addIceCandidate(candidate)) {
                Log.w(TAG, "addIceCandidate failed: " + candidate);
            }
        });
    }

    /**
     * Nulls the queue before adding, so later candidates bypass it. With three queued and one
     * rejected, two are added and one is logged. A second successful answer finds the queue null
     * and adds nothing.
     */
    private void drainCandidates() {
        // With no connection the queue is left as it is.
        if (queuedRemoteCandidates == null || peerConnection == null) return;
        Log.d(TAG, "adding " + queuedRemoteCandidates.size() + " queued remote candidates");
        List<IceCandidate> queued = queuedRemoteCandidates;
        queuedRemoteCandidates = null;
        for (IceCandidate candidate : queued) {
            if (!peerConnection.addIceCandidate(candidate)) {
                Log.w(TAG, "addIceCandidate failed: " + candidate);
            }
        }
    }

    /**
     * Only a camera capturer can switch; a screen capturer, or no capturer, is just logged. The
     * switch result is logged, not reported.
     */
    public void switchCamera() {
        post(() -> {
            if (!(videoCapturer instanceof CameraVideoCapturer)) {
                Log.d(TAG, "switchCamera: the capturer is not a camera: " + videoCapturer);
                return;
            }
            ((CameraVideoCapturer) videoCapturer).switchCamera(
                    new CameraVideoCapturer.CameraSwitchHandler() {
                        @Override
                        public void onCameraSwitchDone(boolean isFrontCamera) {
                            Log.d(TAG, "switchCamera done, front: " + isFrontCamera);
                        }

                        @Override
                        public void onCameraSwitchError(String error) {
                            Log.e(TAG, "switchCamera error: " + error);
                        }
                    });
        });
    }

    /** Null removes the limit. */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        post(() -> applyVideoMaxBitrate(maxBitrateKbps));
    }

    /**
     * Changes every encoding of the video sender. For example, 2500 kbps becomes maxBitrateBps
     * 2500000, and null clears the limit. It does nothing without a sender, that is, with no
     * capturer or after close.
     */
    private void applyVideoMaxBitrate(Integer maxBitrateKbps) {
        if (peerConnection == null || videoSender == null || isError) return;
        Log.d(TAG, "setVideoMaxBitrate: " + maxBitrateKbps + " kbps");
        RtpParameters parameters = videoSender.getParameters();
        // With no encodings there is nothing to limit, so the call is logged and skipped.
        if (parameters == null || parameters.encodings.isEmpty()) {
            Log.w(TAG, "setVideoMaxBitrate: the video sender has no encodings");
            return;
        }
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
        }
        // A refused setParameters is only logged and does not set isError.
        if (!videoSender.setParameters(parameters)) {
            Log.e(TAG, "setVideoMaxBitrate: setParameters failed");
        }
    }

    /**
     * Stops frames but keeps the track and connection; close still disposes them later.
     */
    public void stopVideoSource() {
        post(this::stopCapture);
    }

    private void stopCapture() {
        // The flag makes a stop after stopVideoSource, such as the one in close, a no-op.
        if (videoCapturer == null || videoCapturerStopped) return;
        Log.d(TAG, "stopping capture");
        try {
            videoCapturer.stopCapture();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the capturer still counts as stopped.
            Thread.currentThread().interrupt();
        }
        videoCapturerStopped = true;
    }

    /**
     * Disposes the data channel and connection first and the factory, which created the others,
     * last. Tasks queued before shutdown still run, but they find null fields.
     */
    public void close() {
        post(() -> {
            Log.d(TAG, "close");
            if (dataChannel != null) {
                dataChannel.dispose();
                dataChannel = null;
            }
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            // The sender belongs to the connection disposed above, so it is only dropped here.
            videoSender = null;
            if (localVideoTrack != null) {
                localVideoTrack.dispose();
                localVideoTrack = null;
            }
            if (videoCapturer != null) {
                stopCapture();
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            events.onPeerConnectionClosed();
            // After shutdown, post catches RejectedExecutionException, so late calls and late
            // WebRTC callbacks are dropped silently.
            executor.shutdown();
        });
    }

    /**
     * Wraps each task so that a RuntimeException from WebRTC becomes a reported error instead of
     * escaping the executor thread.
     */
    private void post(Runnable work) {
        try {
            executor.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "WebRTC call failed", e);
                    reportError(e.toString());
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "closed: dropped a late call");
        }
    }

    /**
     * Logs at once on the calling thread, but sets isError in a later task. Work already queued
     * still runs with isError false, and only the first error reaches onPeerConnectionError.
     */
    private void reportError(final String description) {
        Log.e(TAG, "peer connection error: " + description);
        post(() -> {
            if (!isError) {
                isError = true;
                events.onPeerConnectionError(description);
            }
        });
    }

    /**
     * Puts the payload types of the wanted codec first on the first video m-line (for "H264
     * High" the High profile ones, profile-level-id 64xxxx, before the other H264 ones).
     */
    static String preferCodec(String sdp, String videoCodec) {
        // No codec preference leaves the SDP unchanged.
        if (videoCodec == null) return sdp;
        // Both H264 variants match the rtpmap name H264, while VP8 and VP9 match as given.
        String codec = videoCodec.startsWith("H264") ? "H264" : videoCodec;
        boolean high = "H264 High".equals(videoCodec);
        String[] lines = sdp.split("\r\n");
        int mLine = -1;
        List<String> preferred = new ArrayList<>();
        List<String> highProfile = new ArrayList<>();
        // Captures the payload type of each rtpmap line for the codec; the clock rate is matched
        // but ignored.
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "/\\d+");
        // For "H264 High", collects payload types whose fmtp profile-level-id starts with 64.
        Pattern fmtpHigh = Pattern.compile("^a=fmtp:(\\d+) .*profile-level-id=64");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                // Stops at the m-line after the first video one, so only the first video section
                // is scanned; lines before it are skipped.
                if (mLine >= 0) break;
                if (lines[i].startsWith("m=video ")) mLine = i;
                continue;
            }
            if (mLine < 0) continue;
            Matcher m = rtpmap.matcher(lines[i]);
            if (m.find()) preferred.add(m.group(1));
            m = fmtpHigh.matcher(lines[i]);
            if (high && m.find()) highProfile.add(m.group(1));
        }
        // The SDP is returned unchanged when there is no video section or the codec is not
        // offered.
        if (mLine < 0 || preferred.isEmpty()) {
            Log.w(TAG, "preferCodec: no " + videoCodec + " in the offer");
            return sdp;
        }
        // Keeps only High profile types that are also H264 rtpmaps and moves them to the front.
        // For example, with H264 at 98 (42e01f) and 100 (640c1f), the list becomes 100, 98.
        highProfile.retainAll(preferred);
        preferred.removeAll(highProfile);
        preferred.addAll(0, highProfile);
        String[] parts = lines[mLine].split(" ");
        // Keeps the media, port and protocol fields, then writes the preferred types followed by
        // the rest in their old order. For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99 100"
        // becomes "... 100 98 96 97 99".
        StringBuilder m = new StringBuilder(parts[0] + " " + parts[1] + " " + parts[2]);
        for (String pt : preferred) m.append(' ').append(pt);
        for (int i = 3; i < parts.length; i++) {
            if (!preferred.contains(parts[i])) m.append(' ').append(parts[i]);
        }
        lines[mLine] = m.toString();
        // split drops trailing empty strings, so the final CRLF is added back.
        return String.join("\r\n", lines) + "\r\n";
    }

    /** Logs and reports failures; subclasses override the success they wait for. */
    private abstract class SdpAdapter implements SdpObserver {
        private final String what;

        SdpAdapter(String what) {
            this.what = what;
        }

        /**
         * Empty defaults let each subclass override only the success callback it needs.
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Errors carry the step name, for example "createOffer: ..."; reportError is called
            // from WebRTC's thread and posts the flag.
            reportError(what + ": " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError(what + ": " + error);
        }
    }

    /** Called on WebRTC's signaling thread: everything is posted to the executor. */
    private class PcObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            post(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            post(() -> events.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d(TAG, "IceConnectionState: " + state);
            post(() -> {
                // Other ICE states, including COMPLETED, fire no event.
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    // A failed ICE or DTLS connection becomes the client's one error, which also
                    // stops later signaling work.
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            Log.d(TAG, "PeerConnectionState: " + state);
            post(() -> {
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected();
                } else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected();
                } else if (state == PeerConnection.PeerConnectionState.FAILED) {
                    reportError("DTLS connection failed.");
                }
            });
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            // The track is read on the signaling thread; only attaching the sinks is posted.
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (!(track instanceof VideoTrack)) return;
            post(() -> {
                // remoteSinks is read on the executor, which is where createPeerConnection sets
                // it.
                for (VideoSink sink : remoteSinks) ((VideoTrack) track).addSink(sink);
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            Log.d(TAG, "SignalingState: " + state);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "IceConnectionReceiving: " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            Log.d(TAG, "IceGatheringState: " + state);
        }

        /**
         * Stream callbacks belong to Plan B; under Unified Plan, received media arrives through
         * onTrack.
         */
        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        /**
         * A channel opened by the other side is only logged, not kept.
         */
        @Override
        public void onDataChannel(DataChannel dc) {
            Log.d(TAG, "remote data channel: " + dc.label());
        }

        @Override
        public void onRenegotiationNeeded() {
            // The offer is created once, by the caller.
        }
    }
}
