/*
 * Runs a full screen cast over HTTP. The connect reply carries an offer and a local candidate, the
 * answer connects the stream, and turning the toggle off stops capture and closes the port. A
 * second case checks that a stored port of 80 is replaced by 8888 and written back.
 */
package com.allatia.cast

import android.preference.PreferenceManager
import com.allatia.cast.host.webrtc.ShadowRtpSender
import com.allatia.cast.host.webrtc.ShadowScreenCapturerAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.net.Socket

class ScreenCastTest : AppTest() {

    @Test
    fun screenToggleServesTheStreamUntilTurnedOff() {
        val main = host.launch(MainActivity::class.java)
        main.startCast(R.id.screen_radio_button)

        val offer = connect()
        assertTrue(offer.getBoolean("status"))
        assertEquals("Screen", offer.getString("castSource"))
        assertEquals("offer", offer.getJSONObject("sdp").getString("type"))
        assertTrue(offer.getJSONObject("sdp").getString("sdp").contains("m=video"))
        assertTrue(offer.getJSONObject("iceCandidate").getString("candidate").contains("127.0.0.1"))
        assertTrue(ShadowToast.showedToast("connected to 127.0.0.1"))

        answer()
        host.waitUntil("stream connected") { ShadowToast.showedToast("stream connected") }
        // The bitrate is set only after ICE connects; 7,500,000 bps is 7500 kbps, which the
        // percentage formula gives for 75 (75 * 10000 / 100).
        host.waitUntil("initial bitrate") { ShadowRtpSender.lastVideoMaxBitratesBps() == listOf(7_500_000) }

        main.tap(R.id.screen_radio_button)
        assertEquals("server stopped", main.status)
        host.waitUntil("capture stopped") { !ShadowScreenCapturerAndroid.isCapturing() }
        // A refused connection shows that the web server no longer listens on 8888.
        assertFalse(runCatching { Socket("127.0.0.1", 8888).close() }.isSuccess)
    }

    @Test
    fun outOfRangeStoredPortIsReplacedByTheDefaultAndSaved() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(host.app)
        prefs.edit().putString("pref_server_port", "80").apply()
        host.launch(MainActivity::class.java).startCast(R.id.screen_radio_button)
        assertEquals("8888", prefs.getString("pref_server_port", null))
    }
}
