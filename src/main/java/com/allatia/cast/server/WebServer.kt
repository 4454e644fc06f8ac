/*
 * Runs an embedded NanoHTTPD server. OPTIONS requests get an empty CORS-enabled reply, and every
 * other request goes through a route table: the root and "/web/" redirect to the index page,
 * "/web" paths go to the asset file server and "/api" paths go to the API server. Requests no
 * route handles get a not-found response. When SSL is enabled, construction loads a keystore from
 * a raw resource and switches the server to secure sockets.
 */
package com.allatia.cast.server

import android.content.Context
import android.util.Log
import com.allatia.cast.R
import com.allatia.cast.server.Response.newErrorResponse
import com.allatia.cast.server.Response.notFoundResponse
import com.allatia.cast.webrtc.WebClientListener
import fi.iki.elonen.NanoHTTPD
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory

/**
 * Web server serving static files under `/web` and API requests under `/api`.
 */
internal class WebServer(
        context: Context,
        port: Int,
        sslEnabled: Boolean,
        webClientListener: WebClientListener) : NanoHTTPD(port) {

    private val assetsStaticFileServer = AssetsStaticFileServer(context)
    private val apiServer = ApiServer(webClientListener)

    private val routing = route {
        path("/") {
            redirect("/web/index.html")
        }
        path("/web/") {
            redirect("/web/index.html")
        }
        // Failures while serving assets become an error response here, while the /api branch
        // leaves its own errors to the API server.
        pathPrefix("/web") {
            try {
                assetsStaticFileServer.serve(it.path, it.session)
            } catch (e: Exception) {
                newErrorResponse(e)
            }
        }
        pathPrefix("/api") {
            apiServer.serve(it.path, it.session)
        }
    }

    init {
        Log.d(TAG, "starting, (sslEnabled: $sslEnabled)")
        if (sslEnabled) {
            setupSsl(context)
        }
    }

    override fun serve(session: IHTTPSession): Response {
        Log.d(TAG, "serve, uri: ${session.uri}")

        // handle CORS preflight request
        if (session.method == Method.OPTIONS) {
            // Preflight requests never reach the route table, so any path answers OPTIONS with an
            // empty 200 carrying CORS headers.
            val response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "")
            response.allowCORS()
            return response
        }

        val response = routing.execute(session)
        // A null from the route table means no route produced a response, so the request falls
        // back to not-found.
        return response ?: notFoundResponse()

    }

    private fun setupSsl(context: Context) {
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        val inputStream = context.resources.openRawResource(R.raw.keystore)
        val password = "password"
        // The use block closes the raw resource stream even if loading the keystore throws.
        inputStream.use { ks.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The key manager factory is initialised with the same password used to load the keystore.
        kmf.init(ks, password.toCharArray())
        val sslFactory = makeSSLSocketFactory(ks, kmf.keyManagers)
        makeSecure(sslFactory, null)
    }

    companion object {
        private const val TAG = "SR.WebServer"
    }
}
