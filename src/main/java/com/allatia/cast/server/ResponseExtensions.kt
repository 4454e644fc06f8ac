/*
 * Adds CORS headers that allow any origin and returns the same response for chaining, and reads a
 * response body as text.
 */
package com.allatia.cast.server

import com.allatia.cast.utils.readText
import fi.iki.elonen.NanoHTTPD.Response

fun Response.allowCORS(): Response {
    apply {

        addHeader("Access-Control-Allow-Origin", "*")
        addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
        addHeader("Access-Control-Allow-Headers", "Content-Type, *")

    }

    return this
}


val Response.body: String
    get() = data.readText()
