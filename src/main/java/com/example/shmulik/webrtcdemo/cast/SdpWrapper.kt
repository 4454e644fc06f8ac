/*
 * Mirrors a WebRTC session description as two strings, storing the type name in lowercase.
 */
package com.example.shmulik.webrtcdemo.cast

import org.webrtc.SessionDescription

data class SdpWrapper(val sdp: String, val type: String) {
    /**
     * Uppercases type to match the enum constant; an unknown name makes valueOf throw.
     */
    fun toSessionDescription() = SessionDescription(
        SessionDescription.Type.valueOf(type.uppercase()),
        sdp
    )

    companion object {
        fun fromSessionDescription(sdp: SessionDescription) = SdpWrapper(
            sdp.description,
            sdp.type.name.lowercase()
        )
    }
}
