/*
 * Checks that leaving MainActivity while a screen cast runs moves the cast into a foreground
 * notification whose actions switch the source, and that coming back removes it. Each step drives
 * AndroidHost, then reads Robolectric's shadow notification state.
 */
package com.allatia.cast

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackgroundTest : AppTest() {

    private val notifications get() = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun leavingWhileCastingShowsANotificationThatStartsSources() {
        val main = host.launch(MainActivity::class.java)
        main.startCast(R.id.screen_radio_button)

        host.leave(main)
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals("Casting screen", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("http://127.0.0.1:8888", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Screen", "Back camera", "Front camera"), notification.actions.map { it.title.toString() })

        // Tapping an action recasts with that source, so the wait polls the last posted
        // notification until its title names the back camera.
        host.tapNotification("Back camera")
        host.waitUntil("back camera cast") {
            notifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TITLE) == "Casting back camera"
        }

        host.comeBack(main)
        // Coming back clears every notification, and the server keeps serving on the same port.
        assertTrue(notifications.isEmpty())
        assertEquals("Serving at http://127.0.0.1:8888", main.status)
    }
}
