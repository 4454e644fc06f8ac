package com.allatia.cast.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface PeerConnectionInterface {

    /**
     * Fired with a locally created session description.
     */
    void onLocalDescription(SessionDescription sdp);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(final IceCandidate[] candidates);

    void onIceConnected();

    void onIceDisconnected();

    /**
     * Callback fired once connection is closed.
     */
    void onPeerConnectionClosed();

    /**
     * Callback fired once statistics are generated.
     */
    void onPeerConnectionStatsReady(final RTCStatsReport report);

    /**
     * Older counterpart of onPeerConnectionStatsReady that takes the legacy StatsReport array
     * instead of one RTCStatsReport.
     */
    void onPeerConnectionStatsReadyOld(final StatsReport[] reports);

    /**
     * Callback fired once peer connection error happened.
     */
    void onPeerConnectionError(final String description);
}
