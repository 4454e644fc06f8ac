/*
 * Holds the latest local SDP and ICE candidate reported to this signaling client and passes them,
 * with the cast source, to sendAction.
 */
package com.allatia.cast.cast.control

import com.allatia.cast.webrtc.CastSource
import com.allatia.cast.webrtc.SignalingClient
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class CollectSdpAndIceThenSendBackToWebClient(
    private val castSource: CastSource,
    private val sendAction: (SessionDescription, IceCandidate, CastSource) -> Unit
) : SignalingClient {


    var sdp:SessionDescription? = null
    var iceCandidate: IceCandidate? = null

    override fun sendIceCandidate(candidate: IceCandidate?) {
        iceCandidate = candidate
        send()
    }

    override fun sendSessionDescription(sdp: SessionDescription?) {
        this.sdp = sdp
        send()
    }


    /**
     * Fires only when both are non-null; after that, each new SDP or candidate resends the pair,
     * and a null argument stops sending until that value is replaced.
     */
    private fun send() {
        iceCandidate?.also { iceCandidate ->
            sdp?.also { sdp ->
                sendAction(sdp, iceCandidate, castSource)
            }
        }
    }

}
