/*
 * Contract for handlers that turn a request path and session into a response.
 */
package com.allatia.cast.server

import fi.iki.elonen.NanoHTTPD

interface WebServerHandler {
    fun serve(uri: String, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
