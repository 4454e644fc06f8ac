package com.allatia.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.Socket

class ViewerPageTest : AppTest() {

    @Test
    fun rootRedirectsToTheViewerPageWhichCallsTheApi() {
        host.launch(MainActivity::class.java).startCast(R.id.screen_radio_button)

        for (path in listOf("/", "/web/")) {
            assertEquals("/web/index.html", request("GET", path).header("Location"))
        }
        val page = request("GET", "/web/index.html")
        assertEquals(200, page.status)
        assertEquals("text/html", page.header("Content-Type"))
        for (api in listOf("connect", "setRemoteSdp", "addIceCandidate", "switchCamera")) {
            // The API name is the assertion message, so a failure names the missing call.
            assertTrue(api, page.body.contains("post('$api'"))
        }
        assertEquals(404, request("GET", "/web/missing.html").status)
        // A ../ segment must not reach files outside the web folder.
        assertEquals(404, request("GET", "/web/../third_party_software.html").status)
        assertEquals(404, request("GET", "/web/index.exe").status)
        assertEquals(404, request("GET", "/elsewhere").status)
        assertEquals("*", request("OPTIONS", "/api/connect").header("Access-Control-Allow-Origin"))

        // On a kept-alive connection the body ends at its length, well before the 5 s read timeout.
        Socket("127.0.0.1", 8888).use { socket ->
            socket.soTimeout = 3_000
            socket.getOutputStream().write("POST /api/addIceCandidate HTTP/1.1\r\nContent-Length: ${candidateJson.length}\r\n\r\n$candidateJson".toByteArray())
            assertEquals("HTTP/1.1 200 OK", socket.getInputStream().bufferedReader().readLine().trim())
        }
    }
}
