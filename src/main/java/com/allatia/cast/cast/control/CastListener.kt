/*
 * CastController and CameraCastController report server, client and stream events here and ask
 * through it for permissions, getting the answer back in a lambda.
 */
package com.allatia.cast.cast.control

import android.content.Intent
import com.allatia.cast.cast.Errors

/**
 * Callbacks for the outer layer.
 */
interface CastListener {
    fun onServerStarted(ip: String, port: Int)
    fun onServerStopped()
    fun onClientConnected(id: String)
    fun onStreamConnected()
    fun onStreamDisconnected()
    fun onError(error: Errors)
    fun requestPermissions(onPermissionResult: (Boolean) -> Unit)
    fun startActivityForResult(intent: Intent?, requestCode: Int)

    fun onPermissionRevoked()
}
