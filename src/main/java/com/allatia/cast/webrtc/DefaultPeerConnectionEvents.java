/*
 * Each overridden PeerConnectionClient.PeerConnectionEvents callback only writes a debug log line,
 * so this class can serve as a listener that traces events without acting on them. It keeps no
 * state between calls, and every message uses the same log tag.
 */
package com.allatia.cast.webrtc;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class DefaultPeerConnectionEvents implements PeerConnectionClient.PeerConnectionEvents {

    private static final String tag = "PeerConnectionInterface";

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        Log.d(tag, "sendSessionDescription, sdp: " + sdp);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Log.d(tag, "onIceCandidate, candidate: " + candidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        // Logs one line per removed candidate; an empty array logs nothing, and a null array
        // throws NullPointerException.
        for (IceCandidate candidate : candidates) {
            Log.d(tag, "onIceCandidatesRemoved, candidate: " + candidate);
        }
    }

    @Override
    public void onIceConnected() {
        Log.d(tag, "onIceConnected");
    }

    @Override
    public void onIceDisconnected() {
        Log.d(tag, "onIceDisconnected");
    }

    @Override
    public void onConnected() {
        Log.d(tag, "onConnected");
    }

    @Override
    public void onDisconnected() {
        Log.d(tag, "onDisconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.d(tag, "onPeerConnectionClosed");
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
        // Only the event is logged; the contents of the reports are not printed.
        Log.d(tag, "onPeerConnectionStatsReady");
    }

    @Override
    public void onPeerConnectionError(String description) {
        Log.d(tag, "onPeerConnectionError, description: " + description);
    }
}
