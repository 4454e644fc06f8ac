package com.allatia.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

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
            assertTrue(api, page.body.contains("post('$api'"))
        }
        assertEquals(404, request("GET", "/web/missing.html").status)
        assertEquals(404, request("GET", "/web/../third_party_software.html").status)
        assertEquals(404, request("GET", "/web/index.exe").status)
        assertEquals(404, request("GET", "/elsewhere").status)
        assertEquals("*", request("OPTIONS", "/api/connect").header("Access-Control-Allow-Origin"))
    }
}
