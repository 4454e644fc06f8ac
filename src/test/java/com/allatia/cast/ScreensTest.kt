/*
 * Checks the screens' layouts and the share button. The main screen shows its toolbar title and
 * the three source toggles, and its settings menu opens SettingsActivity with default values. That
 * screen's third-party entry opens a WebView on a bundled asset. Sharing sends the server address
 * through a chooser only while a cast runs.
 */
package com.allatia.cast

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton
import com.allatia.cast.settings.SettingsActivity
import com.allatia.cast.settings.thirdparty.ThirdPartySoftwareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {

    @Test
    fun screensShowTheirLayouts() {
        val main = host.launch(MainActivity::class.java)
        assertEquals(main.getString(R.string.app_name), main.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Screen", "Back camera", "Front camera"),
                listOf(R.id.screen_radio_button, R.id.back_camera_radio_button, R.id.front_camera_radio_button)
                        .map { main.findViewById<ToggleButton>(it).text.toString() })

        // The menu click starts SettingsActivity through the host, and pump lets it be created
        // before host.activity looks it up.
        shadowOf(main).clickMenuItem(R.id.menu_item_settings)
        host.pump()
        val settings = host.activity(SettingsActivity::class.java)
        assertEquals("8888", settings.findViewById<TextView>(R.id.txt_webserver_port_value).text.toString())
        assertEquals("Version 1.1.0.18", settings.findViewById<TextView>(R.id.txt_version).text.toString())
        // The value is the stored percentage turned into kbps by formatPercentToActualBitrate and
        // truncated; 75 gives 75 * 10000 / 100 = 7500.
        assertEquals("7500 kbps", settings.findViewById<TextView>(R.id.txt_streaming_max_bitrate_value).text.toString())
        assertEquals("Screen", settings.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_value).text.toString())

        settings.findViewById<View>(R.id.layout_third_party_software).performClick()
        host.pump()
        val thirdParty = host.activity(ThirdPartySoftwareActivity::class.java)
        assertEquals("file:///android_asset/third_party_software.html",
                shadowOf(thirdParty.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Opening the asset checks that the file is packaged, not only that the URL was loaded.
        assertNotNull(thirdParty.assets.open("third_party_software.html"))
    }

    @Test
    fun shareSendsTheAddressOnlyWhileCasting() {
        val main = host.launch(MainActivity::class.java)
        main.findViewById<ImageButton>(R.id.btn_share_address).performClick()
        host.pump()
        assertTrue(host.externalActivities.isEmpty())

        main.startCast(R.id.screen_radio_button)
        main.findViewById<ImageButton>(R.id.btn_share_address).performClick()
        host.pump()
        val chooser = host.externalActivities.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent, whose text is the server address.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://127.0.0.1:8888", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
