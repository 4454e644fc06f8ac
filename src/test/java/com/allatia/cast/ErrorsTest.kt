/*
 * Checks how errors reach the user: a Snackbar while MainActivity is shown, and an error
 * notification with start actions once it has been left. The cases are a missing Wi-Fi network, an
 * error after a cast notification, and a web server port that is already bound.
 */
package com.allatia.cast

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.allatia.cast.cast.CastService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket

class ErrorsTest : AppTest() {

    private val manager get() = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Waits for any notification, then takes the newest, since earlier cast notifications may
     * still be listed.
     */
    private fun errorNotification(): Notification {
        host.waitUntil("error notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        return shadowOf(manager).allNotifications.last()
    }

    /**
     * The Snackbar view is added later, so its text view is polled by the design library's id
     * before being read.
     */
    private fun MainActivity.snackbarText(): String {
        val coordinator = findViewById<CoordinatorLayout>(R.id.coordinator)
        host.waitUntil("snackbar") { coordinator.findViewById<TextView>(android.support.design.R.id.snackbar_text) != null }
        return coordinator.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString()
    }

    /**
     * Sends the screen cast start intent straight to CastService with Screens.Notification, so no
     * activity is involved; pump lets the service handle it.
     */
    private fun startScreenCastFromNotification() {
        host.app.startService(CastService.createStartScreenCastIntent(host.app, Screens.Notification))
        host.pump()
    }

    @Test
    fun noWifiShowsASnackbarOrAnErrorNotificationWithStartActions() {
        host.setWifi(false)
        val main = host.launch(MainActivity::class.java)
        main.tap(R.id.screen_radio_button)
        assertEquals("no Wi-Fi network", main.snackbarText())
        // The Snackbar's action leads to the system Wi-Fi settings, which the host records as an
        // external activity.
        main.findViewById<CoordinatorLayout>(R.id.coordinator).findViewById<TextView>(android.support.design.R.id.snackbar_action).performClick()
        host.pump()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, host.externalActivities.single().action)

        host.leave(main)
        startScreenCastFromNotification()
        val notification = errorNotification()
        assertEquals("no Wi-Fi network", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Screen", "Back camera", "Front camera"), notification.actions.map { it.title.toString() })
    }

    @Test
    fun errorNotificationIsPushedAfterACastNotification() {
        val main = host.launch(MainActivity::class.java)
        main.startCast(R.id.screen_radio_button)
        host.leave(main)
        host.comeBack(main)
        // Turning the toggle off ends the cast, so the next failure posts its error after a cast
        // notification has already been shown.
        main.tap(R.id.screen_radio_button)
        host.leave(main)
        host.setWifi(false)
        startScreenCastFromNotification()
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(errorNotification().channelId).importance)
    }

    @Test
    fun portInUseStopsTheCast() {
        // Binding 8888 before launch makes the app's server fail to bind, and the toggle is
        // expected to uncheck itself when that happens.
        ServerSocket().use { taken ->
            taken.bind(InetSocketAddress(8888))
            val main = host.launch(MainActivity::class.java)
            main.tap(R.id.screen_radio_button)
            host.waitUntil("stopped") { !main.findViewById<ToggleButton>(R.id.screen_radio_button).isChecked }
            assertEquals("server stopped", main.status)
            assertEquals("port already in use", main.snackbarText())

            host.leave(main)
            startScreenCastFromNotification()
            assertEquals("port already in use", errorNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertFalse(host.service.isCasting)
        }
    }
}
