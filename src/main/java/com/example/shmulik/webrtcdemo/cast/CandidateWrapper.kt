/*
 * Mirrors a WebRTC ICE candidate as plain fields and converts it to and from IceCandidate.
 */
package com.example.shmulik.webrtcdemo.cast

import org.webrtc.IceCandidate

data class CandidateWrapper(
    val candidate: String,
    val sdpMLineIndex: Int,
    val sdpMid: String
) {
    /**
     * IceCandidate takes sdpMid first, unlike this class's field order.
     */
    fun toIceCandidate() = IceCandidate(sdpMid, sdpMLineIndex, candidate)

    companion object {
        fun fromIceCandidate(candidate: IceCandidate) = CandidateWrapper(
            candidate.sdp,
            candidate.sdpMLineIndex,
            candidate.sdpMid
        )
    }
}
