/*
 * Checks permission handling for camera and screen casts. A refused camera permission toasts and
 * stops the server, a refused screen capture consent comes back to the browser as NO_PERMISSION,
 * and a rationale dialog is shown before the request, with cancel counting as a refusal.
 */
package com.allatia.cast

import android.Manifest
import android.content.DialogInterface
import android.widget.ToggleButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class PermissionsTest : AppTest() {

    @Test
    fun cameraCastGoesOnOnlyWithThePermission() {
        // With grantPermissions off, the host refuses the request, and the toggle is expected to
        // uncheck itself.
        host.grantPermissions = false
        val main = host.launch(MainActivity::class.java)
        main.tap(R.id.back_camera_radio_button)
        host.waitUntil("no permission") { ShadowToast.showedToast("no permission") }
        host.waitUntil("stopped") { main.status == "server stopped" }
        assertFalse(main.findViewById<ToggleButton>(R.id.back_camera_radio_button).isChecked)

        // Granting afterwards lets the same toggle start a cast, so a refusal does not block a
        // later attempt.
        host.grantPermissions = true
        main.startCast(R.id.back_camera_radio_button)
        assertEquals("BackCamera", connect().getString("castSource"))
    }

    @Test
    fun refusedScreenCaptureConsentEndsInNoPermission() {
        host.acceptScreenCapture = false
        host.launch(MainActivity::class.java).startCast(R.id.screen_radio_button)

        // The server still starts; the missing consent only shows up in the reply once a browser
        // connects.
        val reply = connect()
        assertFalse(reply.getBoolean("status"))
        assertEquals("NO_PERMISSION", reply.getString("errorMessage"))
        host.waitUntil("no permission") { ShadowToast.showedToast("no permission") }
    }

    @Test
    fun rationaleIsShownBeforeTheRequestAndCancellingItRefuses() {
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val main = host.launch(MainActivity::class.java)
        main.tap(R.id.front_camera_radio_button)
        host.waitUntil("rationale") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(host.app.getString(R.string.permission_rationale_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The negative button cancels the rationale, which is treated like a refused request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.waitUntil("no permission") { ShadowToast.showedToast("no permission") }
        host.waitUntil("stopped") { main.status == "server stopped" }
    }
}
