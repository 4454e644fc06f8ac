/*
 * Serves files packaged as Android raw resources. Each file is read fully into a byte array and
 * sent as a 200 OK fixed-length response. Text files are decoded to a string, and binary files are
 * streamed from the bytes with their exact length.
 */
package com.allatia.cast.server

import android.content.Context
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.ByteArrayInputStream
import java.io.InputStream

class RawStaticFileServer(private val mContext: Context) {

    fun serveTextFile(session: IHTTPSession, rawResId: Int, mimeType: String = "text/html"): Response {
        // No charset is passed, so the bytes are decoded with the platform default charset.
        val content = String(readRawFile(rawResId))
        return newFixedLengthResponse(Response.Status.OK, mimeType, content)
    }

    fun serveBinaryFile(session: IHTTPSession, rawResId: Int, mimeType: String): Response {
        val bytes = readRawFile(rawResId)
        return newFixedLengthResponse(
            Response.Status.OK,
            mimeType,
            ByteArrayInputStream(bytes),
            bytes.size.toLong()
        )
    }

    private fun readRawFile(rawResId: Int): ByteArray {
        // If opening or reading fails, the body becomes the bytes of a fixed message, and callers
        // still send status OK.
        return try {
            val inputStream: InputStream = mContext.resources.openRawResource(rawResId)
            inputStream.use {
                val bytes = ByteArray(it.available())
                it.read(bytes)
                bytes
            }
        } catch (e: Exception) {
            "Error!".toByteArray()
        }
    }
}
