/*
 * Callbacks from a web client: a connection carrying an auth string, camera switch requests, and
 * incoming SDP and ICE candidates; clientConnected reports its outcome through ResultListener.
 */
package com.allatia.cast.webrtc;

import com.allatia.cast.cast.Errors;

import org.jetbrains.annotations.NotNull;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface WebClientListener {
    void clientConnected(final String auth, final ResultListener resultListener);
    void switchCamera();

    void sdpReceived(@NotNull final SessionDescription sessionDescription);
    void iceCandidateReceived(@NotNull final IceCandidate iceCandidate);

    interface ResultListener {
        /**
         * On success the answer, the candidate and the source arrive together, all non-null.
         */
        void onResult(@NotNull final SessionDescription answer, @NotNull final IceCandidate candidate, @NotNull final CastSource castSource);
        void onError(@NotNull final Errors error);
    }
}
