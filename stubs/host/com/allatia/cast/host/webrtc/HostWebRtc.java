// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): the
// "native objects" behind the handles that the shadows hand to org.webrtc's Java classes, and a
// peer connection that writes an SDP offer from what was added to it, reports one loopback host
// candidate and "connects" once it has a remote answer and a remote candidate. No media flows.
package com.allatia.cast.host.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.PeerConnectionState;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.RtpParameters;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoEncoderFactory;

final class HostWebRtc {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    /** Connections in creation order: the last one is what the static accessors report. */
    static final List<Connection> connections = new CopyOnWriteArrayList<>();

    private HostWebRtc() {
    }

    static long put(Object object) {
        long handle = nextHandle.incrementAndGet();
        objects.put(handle, object);
        return handle;
    }

    static <T> T get(long handle, Class<T> type) {
        Object object = objects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static Connection lastConnection() {
        return connections.isEmpty() ? null : connections.get(connections.size() - 1);
    }

    static void reset() {
        objects.clear();
        connections.clear();
    }

    static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }

    /** A factory: remembers whether its video encoder factory asked for H264 High. */
    static final class Factory {
        final boolean hardwareH264;
        final boolean h264High;

        Factory(VideoEncoderFactory encoderFactory) {
            Object hardware = encoderFactory instanceof DefaultVideoEncoderFactory
                    ? ReflectionHelpers.getField(encoderFactory, "hardwareVideoEncoderFactory")
                    : null;
            hardwareH264 = hardware != null;
            h264High = hardware != null
                    && Boolean.TRUE.equals(ReflectionHelpers.getField(hardware, "enableH264HighProfile"));
        }
    }

    static final class Track {
        final String id;
        final String kind;
        volatile boolean enabled = true;

        Track(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }
    }

    static final class Sender {
        final String id = randomString(16);
        final long track;
        final List<String> streamIds;
        private RtpParameters parameters;
        private String transactionId;

        Sender(long track, List<String> streamIds) {
            this.track = track;
            this.streamIds = new ArrayList<>(streamIds);
            parameters = newParameters(randomString(8),
                    Collections.singletonList(new RtpParameters.Encoding(null, true, null)));
        }

        /** Like the engine: each get hands out a new transaction id, which the next set must carry. */
        synchronized RtpParameters getParameters() {
            transactionId = randomString(8);
            return copy(parameters, transactionId);
        }

        synchronized boolean setParameters(RtpParameters given) {
            if (given == null || !given.transactionId.equals(transactionId)) return false;
            transactionId = null;
            parameters = copy(given, given.transactionId);
            return true;
        }

        synchronized RtpParameters parameters() {
            return copy(parameters, parameters.transactionId);
        }

        private static RtpParameters copy(RtpParameters p, String transactionId) {
            List<RtpParameters.Encoding> encodings = new ArrayList<>();
            for (RtpParameters.Encoding e : p.encodings) {
                RtpParameters.Encoding c =
                        new RtpParameters.Encoding(e.rid, e.active, e.scaleResolutionDownBy);
                c.bitratePriority = e.bitratePriority;
                c.networkPriority = e.networkPriority;
                c.maxBitrateBps = e.maxBitrateBps;
                c.minBitrateBps = e.minBitrateBps;
                c.maxFramerate = e.maxFramerate;
                c.numTemporalLayers = e.numTemporalLayers;
                c.scalabilityMode = e.scalabilityMode;
                c.ssrc = e.ssrc;
                encodings.add(c);
            }
            RtpParameters copy = newParameters(transactionId, encodings);
            copy.degradationPreference = p.degradationPreference;
            return copy;
        }

        private static RtpParameters newParameters(String transactionId,
                                                   List<RtpParameters.Encoding> encodings) {
            Object rtcp = ReflectionHelpers.callConstructor(RtpParameters.Rtcp.class,
                    ClassParameter.from(String.class, ""), ClassParameter.from(boolean.class, true));
            return ReflectionHelpers.callConstructor(RtpParameters.class,
                    ClassParameter.from(String.class, transactionId),
                    ClassParameter.from(RtpParameters.DegradationPreference.class,
                            RtpParameters.DegradationPreference.BALANCED),
                    ClassParameter.from(RtpParameters.Rtcp.class, rtcp),
                    ClassParameter.from(List.class, new ArrayList<>()),
                    ClassParameter.from(List.class, encodings),
                    ClassParameter.from(List.class, new ArrayList<>()));
        }
    }

    /** One m-section, in the order the tracks and the data channel were added. */
    private static final class Section {
        final String mid;
        final Track track; // null: the data channel's section
        final List<String> streamIds;
        final long ssrc = RANDOM.nextInt() & 0xffffffffL;
        final long rtxSsrc = RANDOM.nextInt() & 0xffffffffL;

        Section(String mid, Track track, List<String> streamIds) {
            this.mid = mid;
            this.track = track;
            this.streamIds = streamIds;
        }
    }

    static final class Connection {
        final PeerConnection.Observer observer;
        final Factory factory;
        final String ufrag = randomString(4);
        final String pwd = randomString(24);
        final String fingerprint;
        final String cname = randomString(16);
        final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
        final int port = 49152 + RANDOM.nextInt(16000);
        final List<Long> senders = new CopyOnWriteArrayList<>();
        final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
        final List<String> dataChannelLabels = new CopyOnWriteArrayList<>();
        private final List<Section> sections = new ArrayList<>();
        private int offerVersion = 1;
        volatile String lastOffer;
        volatile SessionDescription localDescription;
        volatile SessionDescription remoteDescription;
        volatile SignalingState signalingState = SignalingState.STABLE;
        volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
        volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
        volatile PeerConnection.IceGatheringState gatheringState = PeerConnection.IceGatheringState.NEW;

        Connection(PeerConnection.Observer observer, Factory factory) {
            this.observer = observer;
            this.factory = factory;
            StringBuilder fp = new StringBuilder();
            byte[] digest = new byte[32];
            // The fingerprint here is 32 random bytes. The real engine derives its sha-256
            // fingerprint from its DTLS certificate.
            RANDOM.nextBytes(digest);
            for (byte b : digest) {
                if (fp.length() > 0) fp.append(':');
                fp.append(String.format("%02X", b & 0xff));
            }
            fingerprint = fp.toString();
        }

        synchronized void addTrack(Track track, List<String> streamIds) {
            sections.add(new Section(String.valueOf(sections.size()), track, streamIds));
        }

        synchronized void addDataChannel(String label) {
            dataChannelLabels.add(label);
            for (Section s : sections) if (s.track == null) return;
            sections.add(new Section(String.valueOf(sections.size()), null, null));
        }

        void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            String sdp = offer(wants(constraints, "OfferToReceiveVideo"));
            lastOffer = sdp;
            // In this stub, onCreateSuccess runs synchronously on the caller's thread. The real
            // engine reports it later through the observer.
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        }

        void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
            // This stub sets only an offer locally, while a real PeerConnection also takes a local
            // answer after a remote offer.
            if (signalingState == SignalingState.CLOSED || sdp == null
                    || sdp.type != SessionDescription.Type.OFFER
                    || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to set local description (host stand-in takes "
                        + "only an offer, in state " + signalingState + ")");
                return;
            }
            localDescription = sdp;
            signalingState = SignalingState.HAVE_LOCAL_OFFER;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(signalingState);
            if (gatheringState == PeerConnection.IceGatheringState.NEW) {
                String firstMid;
                synchronized (this) {
                    firstMid = sections.isEmpty() ? "0" : sections.get(0).mid;
                }
                gatheringState = PeerConnection.IceGatheringState.GATHERING;
                observer.onIceGatheringChange(gatheringState);
                // Gathering here is synchronous and yields exactly one loopback host candidate on
                // a random port from 49152 to 65151, reported before setLocalDescription returns.
                // The real engine gathers candidates asynchronously from the device's network
                // interfaces.
                observer.onIceCandidate(new IceCandidate(firstMid, 0, "candidate:1 1 udp 2122260223 "
                        + "127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag
                        + " network-id 1"));
                gatheringState = PeerConnection.IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(gatheringState);
            }
        }

        void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
            String error = null;
            // Only an answer can be set remotely in this stub. A real PeerConnection also accepts
            // a remote offer.
            if (sdp == null || sdp.type != SessionDescription.Type.ANSWER) {
                error = "the host stand-in takes only an answer";
            } else if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                error = "Called in wrong state: " + signalingState;
            } else if (!sdp.description.startsWith("v=0") || !sdp.description.contains("a=ice-ufrag:")
                    || !sdp.description.contains("a=fingerprint:")) {
                error = "the answer has no v=0, a=ice-ufrag or a=fingerprint line";
            }
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: " + error);
                return;
            }
            remoteDescription = sdp;
            signalingState = SignalingState.STABLE;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(signalingState);
            maybeConnect();
        }

        boolean addIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
            if (sdp == null || sdp.isEmpty()) return true; // end of candidates
            if (!sdp.contains("candidate:")) return false;
            remoteCandidates.add(new IceCandidate(sdpMid, sdpMLineIndex, sdp));
            maybeConnect();
            return true;
        }

        void close() {
            if (signalingState == SignalingState.CLOSED) return;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        }

        /**
         * This reaches CONNECTED as soon as a remote answer and one remote candidate exist, with
         * no connectivity checks or DTLS handshake. The real engine connects only after checks
         * succeed against a reachable peer.
         */
        private void maybeConnect() {
            synchronized (this) {
                if (remoteDescription == null || remoteCandidates.isEmpty()
                        || connectionState != PeerConnectionState.NEW) return;
                connectionState = PeerConnectionState.CONNECTING;
            }
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            iceConnectionState = IceConnectionState.CONNECTED;
            connectionState = PeerConnectionState.CONNECTED;
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }

        private static boolean wants(MediaConstraints constraints, String key) {
            if (constraints == null) return true;
            List<MediaConstraints.KeyValuePair> all = new ArrayList<>(constraints.mandatory);
            all.addAll(constraints.optional);
            for (MediaConstraints.KeyValuePair pair : all) {
                if (pair.getKey().equals(key)) return Boolean.parseBoolean(pair.getValue());
            }
            return true;
        }

        private synchronized String offer(boolean receiveVideo) {
            StringBuilder s = new StringBuilder();
            line(s, "v=0");
            line(s, "o=- " + sessionId + " " + (offerVersion++) + " IN IP4 127.0.0.1");
            line(s, "s=-");
            line(s, "t=0 0");
            StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
            List<String> streams = new ArrayList<>();
            for (Section section : sections) {
                bundle.append(' ').append(section.mid);
                if (section.streamIds != null) {
                    for (String id : section.streamIds) if (!streams.contains(id)) streams.add(id);
                }
            }
            if (!sections.isEmpty()) line(s, bundle.toString());
            line(s, "a=extmap-allow-mixed");
            line(s, "a=msid-semantic: WMS" + (streams.isEmpty() ? "" : " " + String.join(" ", streams)));
            for (Section section : sections) {
                if (section.track != null) video(s, section, receiveVideo);
                else data(s, section);
            }
            return s.toString();
        }

        private void transport(StringBuilder s, String mid, boolean rtp) {
            line(s, "c=IN IP4 0.0.0.0");
            if (rtp) line(s, "a=rtcp:9 IN IP4 0.0.0.0");
            line(s, "a=ice-ufrag:" + ufrag);
            line(s, "a=ice-pwd:" + pwd);
            line(s, "a=ice-options:trickle renomination");
            line(s, "a=fingerprint:sha-256 " + fingerprint);
            line(s, "a=setup:actpass");
            line(s, "a=mid:" + mid);
        }

        private void video(StringBuilder s, Section section, boolean receive) {
            List<String[]> codecs = new ArrayList<>(); // payload type, rtpmap, fmtp or null
            codecs.add(new String[] {"96", "VP8/90000", null});
            if (factory == null || factory.hardwareH264) {
                if (factory == null || factory.h264High) {
                    codecs.add(new String[] {"98", "H264/90000",
                            "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=640c1f"});
                }
                codecs.add(new String[] {"100", "H264/90000",
                        "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"});
            }
            codecs.add(new String[] {"102", "VP9/90000", "profile-id=0"});
            StringBuilder m = new StringBuilder("m=video 9 UDP/TLS/RTP/SAVPF");
            for (String[] c : codecs) m.append(' ').append(c[0]).append(' ').append(Integer.parseInt(c[0]) + 1);
            line(s, m.toString());
            transport(s, section.mid, true);
            line(s, "a=extmap:2 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time");
            line(s, "a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01");
            line(s, "a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:mid");
            line(s, receive ? "a=sendrecv" : "a=sendonly");
            String msid = String.join(" ", section.streamIds.isEmpty() ? "-" : section.streamIds.get(0),
                    section.track.id);
            line(s, "a=msid:" + msid);
            line(s, "a=rtcp-mux");
            line(s, "a=rtcp-rsize");
            for (String[] c : codecs) {
                line(s, "a=rtpmap:" + c[0] + " " + c[1]);
                for (String fb : new String[] {"goog-remb", "transport-cc", "ccm fir", "nack", "nack pli"}) {
                    line(s, "a=rtcp-fb:" + c[0] + " " + fb);
                }
                if (c[2] != null) line(s, "a=fmtp:" + c[0] + " " + c[2]);
                int rtx = Integer.parseInt(c[0]) + 1;
                line(s, "a=rtpmap:" + rtx + " rtx/90000");
                line(s, "a=fmtp:" + rtx + " apt=" + c[0]);
            }
            line(s, "a=ssrc-group:FID " + section.ssrc + " " + section.rtxSsrc);
            for (long ssrc : new long[] {section.ssrc, section.rtxSsrc}) {
                line(s, "a=ssrc:" + ssrc + " cname:" + cname);
                line(s, "a=ssrc:" + ssrc + " msid:" + msid);
            }
        }

        private void data(StringBuilder s, Section section) {
            line(s, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
            transport(s, section.mid, false);
            line(s, "a=sctp-port:5000");
            line(s, "a=max-message-size:262144");
        }

        private static void line(StringBuilder s, String line) {
            s.append(line).append("\r\n");
        }
    }
}
