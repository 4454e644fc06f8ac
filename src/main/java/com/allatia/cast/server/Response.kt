/*
 * Builds the plain-text NanoHTTPD responses the server returns: 404, 500 with a message, and
 * redirects carrying a Location header.
 */
package com.allatia.cast.server

import fi.iki.elonen.NanoHTTPD
import java.io.FileNotFoundException

object Response {

    /**
     * Returns a function that makes a new 404 response on each call, not a response itself.
     */
    fun createNotFoundResponse() = { notFoundResponse() }

    fun notFoundResponse() = NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.NOT_FOUND, "text/plain",
        "404 :("
    )

    fun newInternalErrorResponse(errorMessage: String) = NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain",
        "Error: $errorMessage"
    )

    /**
     * A FileNotFoundException becomes a 404, and any other exception becomes a 500 with its
     * toString as the message.
     */
    fun newErrorResponse(e: Exception) = if (e is FileNotFoundException) {
        notFoundResponse()
    } else {
        newInternalErrorResponse("$e")
    }

    fun newRedirectResponse(path: String) =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.REDIRECT, "text/html", "").apply {
            addHeader("Location", path)
        }

}
