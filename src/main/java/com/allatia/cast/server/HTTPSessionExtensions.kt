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
    Log.d("readInputStream", "Enter loop, available: ${inputStream.available()}")
    // Reads until end of stream or until the socket read times out.
    do {
        try {
            length = inputStream.read(buffer)
            Log.d("readInputStream", "length = $length")
            if (length != -1) {
                byteArrayOutputStream.write(buffer, 0, length)
            }
        } catch (ste: SocketTimeoutException) {
            length = -1
        }

    } while (length != -1)
    Log.d("readInputStream", "Exit loop")
    return byteArrayOutputStream.toString()
}
