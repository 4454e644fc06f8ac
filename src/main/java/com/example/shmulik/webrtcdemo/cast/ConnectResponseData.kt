/*
 * Holds a connect attempt's outcome: success with a session description, one ICE candidate and a
 * cast source, or failure with a message.
 */
package com.example.shmulik.webrtcdemo.cast

import com.allatia.cast.webrtc.CastSource
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

data class ConnectResponseData(
    val status: Boolean,
    val errorMessage: String,
    val iceCandidate: CandidateWrapper,
    val sdp: SdpWrapper,
    val castSource: CastSource
) {
    companion object {
        /**
         * Failure result with status false; the other fields get placeholder values because none
         * of them is nullable.
         */
        fun createWithError(errorMessage: String) = ConnectResponseData(
            false,
            errorMessage,
            CandidateWrapper("", 0, ""),
            SdpWrapper("", ""),
            CastSource.Screen
        )

        /**
         * Success result: wraps the WebRTC objects through their wrapper factories and sets status
         * true.
         */
        fun create(
            sdp: SessionDescription,
            candidate: IceCandidate,
            castSource: CastSource
        ) = ConnectResponseData(
            true,
            "",
            CandidateWrapper.fromIceCandidate(candidate),
            SdpWrapper.fromSessionDescription(sdp),
            castSource
        )
    }
}
