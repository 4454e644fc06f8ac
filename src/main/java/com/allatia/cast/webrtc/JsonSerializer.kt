/*
 * Turns incoming JSON signaling text into WebRTC IceCandidate and SessionDescription objects by
 * going through Gson wrapper classes, and turns ConnectResponseData into JSON text for sending
 * back.
 */
package com.allatia.cast.webrtc

import com.example.shmulik.webrtcdemo.cast.CandidateWrapper
import com.example.shmulik.webrtcdemo.cast.ConnectResponseData
import com.example.shmulik.webrtcdemo.cast.SdpWrapper
import com.google.gson.Gson
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class JsonSerializer {

    /**
     * One Gson instance is shared by all three methods, so no per-call setup is needed.
     */
    private val gson = Gson()

    fun deserializeIceCandidate(content: String): IceCandidate =
        gson.fromJson(content, CandidateWrapper::class.java).toIceCandidate()

    fun deserializeSessionDescription(content: String): SessionDescription =
        gson.fromJson(content, SdpWrapper::class.java).toSessionDescription()

    fun serializeConnectResponseData(responseData: ConnectResponseData): String =
        gson.toJson(responseData)
}
