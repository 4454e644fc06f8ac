/*
 * Answers the cast client's "/api" HTTP calls by forwarding each one to the WebClientListener.
 * Each request is routed by path, with unmatched paths getting a not-found response. The SDP, ICE
 * candidate and camera-switch calls read the body on the request thread, queue the listener call
 * on a single background thread and reply with plain text at once. The connect call is the
 * exception: it holds its request thread until the listener's callback stores a JSON result and
 * wakes it through a shared lock.
 */
package com.allatia.cast.server

import android.util.Log
import com.example.shmulik.webrtcdemo.cast.ConnectResponseData
import com.allatia.cast.cast.Errors
import com.allatia.cast.webrtc.CastSource
import com.allatia.cast.webrtc.JsonSerializer
import com.allatia.cast.webrtc.WebClientListener
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.util.concurrent.Executors
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class ApiServer(private val mWebClientListener: WebClientListener) : WebServerHandler {

    /**
     * One thread runs every listener call in the order the requests queued them, and none of them
     * runs on the HTTP request thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val serializer = JsonSerializer()

    override fun serve(uri: String, session: IHTTPSession): NanoHTTPD.Response {
        // A null result means no registered route matched the request.
        val response = routing.execute(session)
        return response ?: Response.notFoundResponse()
    }

    //region Routing
    private val routing: RoutingRegistry<NanoHTTPD.Response> = route(apiPrefix) {
        // Every handler gets the Call's session, whose body it reads itself.
        path(ApiServer.route_connect) { serveConnect(it.session) }
        path(ApiServer.route_set_remote_sdp) { serveSetRemoteSdp(it.session) }
        path(ApiServer.route_add_ice_candidate) { serveAddIceCandidate(it.session) }
        path(ApiServer.route_switch_camera) { serveSwitchCamera(it.session) }
    }

    //region API implementation
    private fun serveAddIceCandidate(session: IHTTPSession): NanoHTTPD.Response {
        // The body is read before the work is queued, because this method returns its reply
        // without waiting for the queued task to run.
        val content = session.readText()
        Log.d(TAG, "serveAddIceCandidate, content: $content")
        // Parsing happens later on the executor, so the "candidate ok." reply says nothing about
        // whether the content parsed.
        executor.execute {
            val iceCandidate = serializer.deserializeIceCandidate(content)
            mWebClientListener.iceCandidateReceived(iceCandidate)
        }
        return newFixedLengthResponse(Status.OK, MIME_PLAINTEXT, "candidate ok.")
    }

    private fun serveSetRemoteSdp(session: IHTTPSession): NanoHTTPD.Response {
        val content = session.readText()
        Log.d(TAG, "serveSetRemoteSdp, content: $content")
        executor.execute {
            val sessionDescription = serializer.deserializeSessionDescription(content)
            mWebClientListener.sdpReceived(sessionDescription)
        }
        return newFixedLengthResponse(Status.OK, MIME_PLAINTEXT, "sdp ok.")
    }

    /**
     * This lock guards clientResult, and serveConnect waits on it for a callback to notify it.
     */
    private val clientResultReadySignal = Object()
    /**
     * An empty string means no result yet; any JSON that is filled in ends the wait in
     * serveConnect.
     */
    private var clientResult: String = ""

    // Blocks the request thread until the listener delivers a result or an error. The result is
    // cleared first, so one delivered before the wait below is not missed.
    private fun serveConnect(session: IHTTPSession): NanoHTTPD.Response {
        synchronized(clientResultReadySignal) { clientResult = "" }
        executor.execute {
            // The listener is given the caller's IP address and answers through exactly one of the
            // two callbacks below.
            mWebClientListener.clientConnected(session.remoteIpAddress, object : WebClientListener.ResultListener {
                override fun onResult(sdp: SessionDescription, candidate: IceCandidate, castSource: CastSource) {
                    val json = serializer.serializeConnectResponseData(ConnectResponseData.create(sdp, candidate, castSource))
                    Log.d(TAG, "serveConnect, outgoing result json: $json")
                    // Storing the result and calling notifyAll under the same lock means the
                    // waiting request thread sees the new value when it wakes.
                    synchronized(clientResultReadySignal) {
                        clientResult = json
                        clientResultReadySignal.notifyAll()
                    }
                }

                override fun onError(error: Errors) {
                    val json = serializer.serializeConnectResponseData(ConnectResponseData.createWithError(error.name))
                    Log.d(TAG, "serveConnect, outgoing result json: $json")
                    synchronized(clientResultReadySignal) {
                        clientResult = json
                        clientResultReadySignal.notifyAll()
                    }
                }
            })
        }
        synchronized(clientResultReadySignal) {
            try {
                // The loop checks again after each wake-up, so it only leaves once a non-empty
                // result is present.
                while (clientResult.isEmpty()) clientResultReadySignal.wait()
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
                // An interrupt ends the wait without a result, and the client gets an error
                // response built from the exception.
                return Response.newErrorResponse(ex)
            }
        }
        return newFixedLengthResponse(Status.OK, "application/json", clientResult)
    }

    private fun serveSwitchCamera(session: IHTTPSession): NanoHTTPD.Response {
        // This request has no body to read, so the listener is simply queued.
        executor.execute { mWebClientListener.switchCamera() }
        return newFixedLengthResponse(Status.OK, MIME_PLAINTEXT, "switch camera ok.")
    }

    //endregion

    companion object {
        private const val TAG = "SR.ApiServer"
        //region Commands paths
        private const val apiPrefix = "/api"
        private const val route_connect = "/connect"
        private const val route_set_remote_sdp = "/setRemoteSdp"
        private const val route_add_ice_candidate = "/addIceCandidate"
        private const val route_switch_camera = "/switchCamera"
        //endregion
    }
}
