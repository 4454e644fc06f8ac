package com.allatia.cast

import android.support.design.widget.CoordinatorLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.allatia.cast.host.AndroidHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app on its Robolectric host, with the system's part played by AndroidHost:
 * `mvn -q test -Dtest=StartApp -Dsource=Screen -Dseconds=120` (source: Screen, BackCamera,
 * FrontCamera, or none to only open the main screen). It taps the source's toggle, prints the
 * status line, toasts and Snackbars as they change while a browser uses http://127.0.0.1:PORT/,
 * then turns the toggle off.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val host = AndroidHost()
        val main = host.launch(MainActivity::class.java)
        val toggleId = when (System.getProperty("source", "Screen")) {
            "Screen" -> R.id.screen_radio_button
            "BackCamera" -> R.id.back_camera_radio_button
            "FrontCamera" -> R.id.front_camera_radio_button
            else -> null
        }
        val status = main.findViewById<TextView>(R.id.txt_status)
        val coordinator = main.findViewById<CoordinatorLayout>(R.id.coordinator)
        toggleId?.let { main.findViewById<ToggleButton>(it).isChecked = true }

        var shownStatus = ""
        var shownToasts = 0
        var shownSnackbar = ""
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            host.pump()
            if (status.text.toString() != shownStatus) {
                shownStatus = status.text.toString()
                println("status: $shownStatus")
            }
            if (ShadowToast.shownToastCount() != shownToasts) {
                shownToasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val snackbar = coordinator.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString() ?: ""
            if (snackbar != shownSnackbar) {
                shownSnackbar = snackbar
                if (snackbar.isNotEmpty()) println("snackbar: $snackbar")
            }
            Thread.sleep(50)
        }
        toggleId?.let { main.findViewById<ToggleButton>(it).isChecked = false }
        host.pump()
        println("status: ${status.text}")
    }
}
