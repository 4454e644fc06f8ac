package com.allatia.cast.server

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException

fun NanoHTTPD.IHTTPSession.readText(): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var length: Int
    val inputStream = inputStream
    // A body with a Content-Length ends there; one without it goes on to the end of the stream.
    var remaining = headers["content-length"]?.toLongOrNull() ?: Long.MAX_VALUE
    Log.d("readInputStream", "Enter loop, available: ${inputStream.available()}")
    // Reads until the body's length, the end of stream or until the socket read times out.
    do {
        try {
            length = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            Log.d("readInputStream", "length = $length")
            if (length != -1) {
                byteArrayOutputStream.write(buffer, 0, length)
                remaining -= length
            }
        } catch (ste: SocketTimeoutException) {
            length = -1
        }

    } while (length != -1 && remaining > 0)
    Log.d("readInputStream", "Exit loop")
    return byteArrayOutputStream.toString()
}
