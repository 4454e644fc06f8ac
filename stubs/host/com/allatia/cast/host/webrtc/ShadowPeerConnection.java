// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): a peer
// connection's natives run on a HostWebRtc.Connection. The observer hears everything at once, on
// the calling thread. The static accessors report the most recently created connection.
package com.allatia.cast.host.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

@Implements(value = PeerConnection.class, isInAndroidSdk = false)
public class ShadowPeerConnection {

    @RealObject
    private PeerConnection realObject;

    @Implementation
    protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
        return HostWebRtc.put(observer);
    }

    private HostWebRtc.Connection connection() {
        long handle = ReflectionHelpers.<Long>getField(realObject, "nativePeerConnection");
        return HostWebRtc.get(handle, HostWebRtc.Connection.class);
    }

    /**
     * The Init settings are ignored here, unlike the real engine, which applies them (ordering,
     * retransmits, negotiated id), and the returned DataChannel's handle refers to the label
     * string rather than to a native channel.
     */
    @Implementation
    protected DataChannel nativeCreateDataChannel(String label, DataChannel.Init init) {
        connection().addDataChannel(label);
        return new DataChannel(HostWebRtc.put(label));
    }

    @Implementation
    protected RtpSender nativeAddTrack(long track, List<String> streamIds) {
        HostWebRtc.Track hostTrack = HostWebRtc.get(track, HostWebRtc.Track.class);
        if (hostTrack == null) return null;
        connection().addTrack(hostTrack, streamIds);
        long sender = HostWebRtc.put(new HostWebRtc.Sender(track, streamIds));
        connection().senders.add(sender);
        return new RtpSender(sender);
    }

    @Implementation
    protected List<RtpSender> nativeGetSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (long sender : connection().senders) senders.add(new RtpSender(sender));
        return senders;
    }

    @Implementation
    protected void nativeCreateOffer(SdpObserver observer, MediaConstraints constraints) {
        connection().createOffer(observer, constraints);
    }

    @Implementation
    protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription sdp) {
        connection().setLocalDescription(observer, sdp);
    }

    @Implementation
    protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        connection().setRemoteDescription(observer, sdp);
    }

    @Implementation
    protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        return connection().addIceCandidate(sdpMid, sdpMLineIndex, candidate);
    }

    @Implementation
    protected SessionDescription nativeGetLocalDescription() {
        return connection().localDescription;
    }

    @Implementation
    protected SessionDescription nativeGetRemoteDescription() {
        return connection().remoteDescription;
    }

    @Implementation
    protected PeerConnection.SignalingState nativeSignalingState() {
        return connection().signalingState;
    }

    @Implementation
    protected PeerConnection.IceConnectionState nativeIceConnectionState() {
        return connection().iceConnectionState;
    }

    @Implementation
    protected PeerConnection.PeerConnectionState nativeConnectionState() {
        return connection().connectionState;
    }

    @Implementation
    protected PeerConnection.IceGatheringState nativeIceGatheringState() {
        return connection().gatheringState;
    }

    @Implementation
    protected void nativeClose() {
        connection().close();
    }

    // What the most recently created peer connection saw (null / empty / NEW if none).

    public static String lastOffer() {
        HostWebRtc.Connection c = HostWebRtc.lastConnection();
        return c == null ? null : c.lastOffer;
    }

    public static SessionDescription localDescription() {
        HostWebRtc.Connection c = HostWebRtc.lastConnection();
        return c == null ? null : c.localDescription;
    }

    public static SessionDescription remoteDescription() {
        HostWebRtc.Connection c = HostWebRtc.lastConnection();
        return c == null ? null : c.remoteDescription;
    }

    public static List<IceCandidate> remoteCandidates() {
        HostWebRtc.Connection c = HostWebRtc.lastConnection();
        return c == null ? Collections.emptyList() : new ArrayList<>(c.remoteCandidates);
    }

    public static List<String> dataChannelLabels() {
        HostWebRtc.Connection c = HostWebRtc.lastConnection();
        return c == null ? Collections.emptyList() : new ArrayList<>(c.dataChannelLabels);
    }

    public static PeerConnection.PeerConnectionState connectionState() {
        HostWebRtc.Connection c = HostWebRtc.lastConnection();
        return c == null ? PeerConnection.PeerConnectionState.NEW : c.connectionState;
    }

    public static PeerConnection.IceConnectionState iceConnectionState() {
        HostWebRtc.Connection c = HostWebRtc.lastConnection();
        return c == null ? PeerConnection.IceConnectionState.NEW : c.iceConnectionState;
    }
}
