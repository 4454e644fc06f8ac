/*
 * Robolectric tests that drive the settings screen through its rows, dialogs, switch and seek bar.
 * They check the default shared preferences, toasts, started intents and a running cast.
 * openSettings picks the settings menu item in the main activity and returns the newest
 * SettingsActivity. type clicks a row, writes into the latest alert dialog's txt_input field and
 * presses its positive button. Each helper pumps after acting, so the assertions that follow see
 * the dialogs, preference writes and started activities.
 */
package com.allatia.cast

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.preference.PreferenceManager
import android.support.design.widget.CoordinatorLayout
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.allatia.cast.host.webrtc.ShadowRtpSender
import com.allatia.cast.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class SettingsTest : AppTest() {

    /**
     * This is a getter, so each use fetches the app's default preferences, where every assertion
     * below reads the saved values.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(host.app)

    private fun openSettings(): SettingsActivity {
        val main = host.launch(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.menu_item_settings)
        host.pump()
        return host.activity(SettingsActivity::class.java)
    }

    private fun SettingsActivity.click(rowId: Int) {
        findViewById<View>(rowId).performClick()
        host.pump()
    }

    private fun SettingsActivity.type(rowId: Int, text: String) {
        click(rowId)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.txt_input).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.pump()
    }

    @Test
    fun dialogsSaveValidValuesOnly() {
        val settings = openSettings()
        // getGlobalVisibleRect is true only when the port row is actually on screen, not just in
        // the layout.
        assertTrue(settings.findViewById<View>(R.id.layout_webserver_port).getGlobalVisibleRect(Rect()))
        // 80 is below 1024, so it is rejected with a toast and the key stays absent. 9000 is
        // accepted and saved as a string.
        settings.type(R.id.layout_webserver_port, "80")
        assertTrue(ShadowToast.showedToast("port must be in the range of 1024 to 65535"))
        assertFalse(prefs.contains("pref_server_port"))
        settings.type(R.id.layout_webserver_port, "9000")
        assertEquals("9000", prefs.getString("pref_server_port", null))

        // The delay is typed in seconds and stored in milliseconds: 45 becomes 45 × 1000 = 45_000.
        settings.type(R.id.layout_webserver_start_on_boot_delay, "45")
        assertEquals(45_000L, prefs.getLong("pref_start_on_boot_delay", 0))
        // Text that is not a number leaves the 45_000 already stored.
        settings.type(R.id.layout_webserver_start_on_boot_delay, "soon")
        assertEquals(45_000L, prefs.getLong("pref_start_on_boot_delay", 0))
        // 5 is below the 10-second minimum, so 10_000 is stored and the range toast appears.
        settings.type(R.id.layout_webserver_start_on_boot_delay, "5")
        assertEquals(10_000L, prefs.getLong("pref_start_on_boot_delay", 0))
        assertTrue(ShadowToast.showedToast("delay must be in the range of 10 to 3600 seconds"))

        settings.click(R.id.layout_webserver_cast_source_on_boot)
        // Item index 2 is the front camera: the preference keeps FrontCamera while the row shows
        // the label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("FrontCamera", prefs.getString("pref_cast_source_on_boot", null))
        assertEquals("Front camera", settings.findViewById<TextView>(R.id.txt_webserver_cast_source_on_boot_value).text.toString())
    }

    @Test
    fun startOnBootIsSavedOnlyWhenPermitted() {
        val settings = openSettings()
        // With a default of true, assertFalse fails both when false was not written and when the
        // key is missing.
        host.grantPermissions = false
        settings.click(R.id.layout_webserver_start_on_boot)
        assertFalse(prefs.getBoolean("pref_start_on_boot", true))
        assertFalse(settings.findViewById<Switch>(R.id.switch_webserver_start_on_boot).isChecked)

        host.grantPermissions = true
        settings.click(R.id.layout_webserver_start_on_boot)
        assertTrue(prefs.getBoolean("pref_start_on_boot", false))

        // Counting PermissionActivity creations around the reopen checks that a saved, granted
        // switch is shown on without asking for permission again.
        val permissionRequests = host.createdActivities.count { it == PermissionActivity::class.java }
        assertTrue(openSettings().findViewById<Switch>(R.id.switch_webserver_start_on_boot).isChecked)
        assertEquals(permissionRequests, host.createdActivities.count { it == PermissionActivity::class.java })
    }

    @Test
    fun rowsOpenFeedbackAndTheStorePage() {
        val settings = openSettings()
        settings.click(R.id.layout_send_a_feedback)
        // The feedback row starts a chooser wrapping the e-mail intent in EXTRA_INTENT.
        // removeAt(0) also empties the list, so single() below sees only the store intent.
        val email = host.externalActivities.removeAt(0).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("version: 1.1.0.18"))

        settings.click(R.id.layout_rate_us_on_google_play)
        assertEquals("market://details?id=com.allatia.cast", host.externalActivities.single().dataString)
    }

    @Test
    fun newPortAndBitrateReachTheRunningCast() {
        val main = host.launch(MainActivity::class.java)
        main.startCast(R.id.screen_radio_button)
        connect()
        answer()
        shadowOf(main).clickMenuItem(R.id.menu_item_settings)
        host.pump()
        val settings = host.activity(SettingsActivity::class.java)

        val seekBar = settings.findViewById<SeekBar>(R.id.seekbar_streaming_max_bitrate)
        // Setting progress in code does not call onStopTrackingTouch, so the test calls the
        // listener as a finished drag would. Progress 50 is expected to be stored as 52, shown as
        // 52 × 100 = 5200 kbps and sent as 5_200_000 bps.
        seekBar.progress = 50
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals("5200 kbps", settings.findViewById<TextView>(R.id.txt_streaming_max_bitrate_value).text.toString())
        assertEquals(52, prefs.getInt("pref_streaming_max_bitrate", 0))
        host.waitUntil("bitrate sent") { ShadowRtpSender.lastVideoMaxBitratesBps() == listOf(5_200_000) }

        settings.type(R.id.layout_webserver_port, "9000")
        val coordinator = settings.findViewById<CoordinatorLayout>(R.id.coordinator)
        // The snackbar action should stop the server first. Serving on 9000 is expected only after
        // two seconds of the main looper's clock have passed.
        coordinator.findViewById<TextView>(android.support.design.R.id.snackbar_action).performClick()
        host.waitUntil("stopped for the restart") { main.status == "server stopped" }
        host.passTime(Duration.ofSeconds(2))
        host.waitUntil("serving on 9000") { main.status == "Serving at http://127.0.0.1:9000" }
    }
}
