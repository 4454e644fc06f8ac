/*
 * Contract for sending session descriptions and ICE candidates out through signaling.
 */
package com.allatia.cast.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface SignalingClient {

    void sendSessionDescription(final SessionDescription sdp);

    void sendIceCandidate(final IceCandidate candidate);

}
