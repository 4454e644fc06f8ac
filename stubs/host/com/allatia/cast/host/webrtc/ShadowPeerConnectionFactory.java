// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): the
// factory's natives hand out handles to HostWebRtc objects (factory, peer connection, video
// source and track) instead of C++ objects.
package com.allatia.cast.host.webrtc;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

@Implements(value = PeerConnectionFactory.class, isInAndroidSdk = false)
public class ShadowPeerConnectionFactory {

    /**
     * Only the encoder factory is kept; the options, audio modules, decoder factory and other
     * factories the real engine uses are ignored.
     */
    @Implementation
    protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(
            Context context, PeerConnectionFactory.Options options, long audioDeviceModule,
            long audioEncoderFactory, long audioDecoderFactory, VideoEncoderFactory encoderFactory,
            VideoDecoderFactory decoderFactory, long audioProcessor, long fecControllerFactory,
            long networkControllerFactory, long networkStatePredictorFactory, long neteqFactory) {
        long handle = HostWebRtc.put(new HostWebRtc.Factory(encoderFactory));
        return ReflectionHelpers.callConstructor(
                PeerConnectionFactory.class, ClassParameter.from(long.class, handle));
    }

    /**
     * Configuration, constraints and verifier are ignored here; the real engine applies them.
     */
    @Implementation
    protected static long nativeCreatePeerConnection(long factory,
            PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
            long observer, SSLCertificateVerifier verifier) {
        PeerConnection.Observer pcObserver = HostWebRtc.get(observer, PeerConnection.Observer.class);
        if (pcObserver == null) return 0;
        HostWebRtc.Connection connection = new HostWebRtc.Connection(
                pcObserver, HostWebRtc.get(factory, HostWebRtc.Factory.class));
        HostWebRtc.connections.add(connection);
        return HostWebRtc.put(connection);
    }

    @Implementation
    protected static long nativeCreateVideoSource(long factory, boolean isScreencast,
                                                  boolean alignTimestamps) {
        return HostWebRtc.put(isScreencast ? "screencast video source" : "video source");
    }

    /**
     * The source is ignored, so unlike in the real engine the track has no source.
     */
    @Implementation
    protected static long nativeCreateVideoTrack(long factory, String id, long source) {
        return HostWebRtc.put(new HostWebRtc.Track(id, "video"));
    }

    /** Number of peer connections created since the last reset. */
    public static int connectionCount() {
        return HostWebRtc.connections.size();
    }

    /** Number of those peer connections that are not closed. */
    public static int openConnectionCount() {
        int open = 0;
        for (HostWebRtc.Connection c : HostWebRtc.connections) {
            if (c.signalingState != PeerConnection.SignalingState.CLOSED) open++;
        }
        return open;
    }

    @Resetter
    public static void reset() {
        HostWebRtc.reset();
    }
}
