/*
 * Holds the ICE server list; the field is final, but the list is stored as given.
 */
package com.allatia.cast.webrtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Peer connection parameters.
 */
public class SignalingParameters {

    public final List<PeerConnection.IceServer> iceServers;

    public SignalingParameters(final List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
    }

}
