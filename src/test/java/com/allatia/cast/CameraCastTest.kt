/*
 * Exercises camera casting through the web API and the toggles: switching cameras on request,
 * replacing a back camera cast by a front one, and concurrent connects while the camera permission
 * is pending. Camera and peer connection state are read from the host's WebRTC shadows.
 */
package com.allatia.cast

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import com.allatia.cast.host.webrtc.ShadowCameraCapturer
import com.allatia.cast.host.webrtc.ShadowPeerConnectionFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CameraCastTest : AppTest() {

    @Test
    fun cameraCastSwitchesAndIsReplacedByTheOtherCamera() {
        val main = host.launch(MainActivity::class.java)
        main.startCast(R.id.back_camera_radio_button)
        assertEquals("BackCamera", connect().getString("castSource"))
        assertFalse(ShadowCameraCapturer.isFrontCamera())

        request("POST", "/api/switchCamera")
        host.waitUntil("switched to the front camera") { ShadowCameraCapturer.isFrontCamera() }

        // A new camera cast passes through PermissionActivity, so a rise in its creation count
        // marks the front camera cast as started; counting first ignores earlier launches.
        val permissionRequests = host.createdActivities.count { it == PermissionActivity::class.java }
        main.tap(R.id.front_camera_radio_button)
        host.waitUntil("front camera cast started") {
            host.createdActivities.count { it == PermissionActivity::class.java } > permissionRequests
        }
        assertEquals("FrontCamera", connect().getString("castSource"))
        assertTrue(ShadowCameraCapturer.isFrontCamera())
    }

    @Test
    fun twoClientsConnectingWhileThePermissionIsAskedLeaveOneStream() {
        host.launch(MainActivity::class.java).startCast(R.id.back_camera_radio_button)
        // The permission is taken away after the first cast, so each connect has to ask again and
        // shows the rationale dialog first.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        repeat(2) { Thread { Reply.of("POST", "/api/connect", "", 8888) }.apply { isDaemon = true }.start() }
        host.waitUntil("both rationales") { ShadowDialog.getShownDialogs().size == 2 }
        for ((i, dialog) in ShadowDialog.getShownDialogs().withIndex()) {
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            host.waitUntil("stream ${i + 1} built") { ShadowPeerConnectionFactory.connectionCount() == i + 1 }
        }
        // Two connections were built but only one is open, so building the second one closed the
        // first.
        assertEquals(1, ShadowPeerConnectionFactory.openConnectionCount())
    }
}
