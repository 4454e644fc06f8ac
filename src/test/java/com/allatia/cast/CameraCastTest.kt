package com.allatia.cast

import com.allatia.cast.host.webrtc.ShadowCameraCapturer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CameraCastTest : AppTest() {

    @Test
    fun cameraCastSwitchesAndIsReplacedByTheOtherCamera() {
        val main = host.launch(MainActivity::class.java)
        main.startCast(R.id.back_camera_radio_button)
        assertEquals("BackCamera", connect().getString("castSource"))
        assertFalse(ShadowCameraCapturer.isFrontCamera())

        request("POST", "/api/switchCamera")
        host.waitUntil("switched to the front camera") { ShadowCameraCapturer.isFrontCamera() }

        val permissionRequests = host.createdActivities.count { it == PermissionActivity::class.java }
        main.tap(R.id.front_camera_radio_button)
        host.waitUntil("front camera cast started") {
            host.createdActivities.count { it == PermissionActivity::class.java } > permissionRequests
        }
        assertEquals("FrontCamera", connect().getString("castSource"))
        assertTrue(ShadowCameraCapturer.isFrontCamera())
    }
}
