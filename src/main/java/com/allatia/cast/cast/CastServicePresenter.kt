/*
 * Drives one cast session for a bound view. startCast checks the LAN, then keeps, replaces or
 * creates the CastController built by the injected factory, and records a state derived from the
 * source. stop clears the controller, source and state and tells the view. The controller reports
 * back through mCastListener, which forwards server, client and stream events to the view and
 * passes activity-result and permission requests to the injected callbacks. Every view call is
 * null-safe, so events that arrive while no view is bound are dropped.
 */
package com.allatia.cast.cast

import android.content.Intent
import com.allatia.cast.cast.control.CastController
import com.allatia.cast.cast.control.CastListener
import com.allatia.cast.settings.CastSettings
import com.allatia.cast.settings.CastSettingsDefaults
import com.allatia.cast.utils.Logger
import com.allatia.cast.utils.NetworkStateProvider
import com.allatia.cast.webrtc.CastSource
import java.net.BindException

class CastServicePresenter(
    private val logger: Logger,
    private val settings: CastSettings,
    private val onStartActivityForResult: (intent: Intent?, requestCode: Int, onActivityResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) -> Unit,
    private val onRequestPermissions: (onPermissionResult: (Boolean) -> Unit) -> Unit,
    private val networkStateProvider: NetworkStateProvider,
    private val createCastController: (source: CastSource, port: Int, onServerListener: CastListener) -> CastController,
) : CastServiceContract.Presenter {

    companion object {
        const val TAG = "SR.CastServicePresenter"
    }

    private var mCastController: CastController? = null

    private var view: CastServiceContract.View? = null

    /**
     * Reads -1 whenever no controller exists, for example after stop.
     */
    override val port: Int
        get() = mCastController?.webServerPort ?: -1
    override val isCasting: Boolean
        get() = state != CastStates.Stop

    /**
     * Becomes a casting state only after controller start returns without throwing; stop and the
     * no-network path reset it to Stop.
     */
    private var state: CastStates = CastStates.Stop

    private var mSource: CastSource = CastSource.None

    override fun bindView(view: CastServiceContract.View) {
        this.view = view
    }

    override fun unbindView() {
        this.view = null
    }

    override fun startCast(
        source: CastSource
    ) {
        logger.d(TAG, "startCast, source: $source")

        // Without a LAN connection no controller is created, and the dialog offers a retry.
        if (!networkStateProvider.isConnectedToLan()) {
            view?.showErrorDialog(Errors.NO_NETWORK, isRetryCastAvailable = true)
            // A running cast is stopped too, so that it matches the state.
            mCastController?.let { stop() }
            state = CastStates.Stop
            return
        }

        // --- Check if already started
        if (mCastController != null && mSource == source) {
            // A repeated request for the live source is a no-op, while a different source falls
            // through and replaces the running controller.
            logger.d(TAG, "already started with source: $source, command ignored.")
            return
        }
        // The old controller is stopped before its reference is overwritten by the assignment
        // below.
        mCastController?.stop()

        try {
            val port: Int = getPortOrDefault()

            // The source is assigned before the controller exists, so a listener callback fired
            // during start already sees the new source in onServerStarted.
            mSource = source
            mCastController = createCastController(source, port, mCastListener)

            // The lambda is start's error callback: it shows the error and tears everything down
            // through stop().
            mCastController?.start {
                view?.showError(it)
                stop()
            }
            state = getStateBySource(source)
        } catch (e: BindException) {
            view?.showErrorDialog(
                Errors.PORT_ALREADY_IN_USE,
                isRetryCastAvailable = true,
            )
            stop()
        } catch (e: Exception) {
            logger.e(TAG, "startCast failed", e)
            view?.showError(Errors.UNKNOWN_ERROR)
            stop()
        }
    }

    override fun switchCamera() {
        mCastController?.onSwitchCamera()
    }

    override fun changeBitrate(bitratePercentage: Int) {
        mCastController?.changeBitrate(bitratePercentage)
    }

    override val source: CastSource
        get() = mSource

    /**
     * Also works with no controller; the view is told it stopped on every call, even when nothing
     * was running.
     */
    override fun stop() {
        logger.d(TAG, "stop")
        state = CastStates.Stop
        mSource = CastSource.None
        mCastController?.stop()
        mCastController = null
        view?.showStopped()
    }

    /**
     * A stored port outside portRange() is replaced by the default and written back to settings,
     * so later reads get a valid value.
     */
    private fun getPortOrDefault(): Int {
        var port = settings.port
        if (!CastSettingsDefaults.portRange().contains(port)) {
            port = CastSettingsDefaults.defaultPort()
            settings.port = port
        }
        return port
    }

    enum class CastStates {
        ScreenCast,
        BackCameraCast,
        FrontCameraCast,
        Stop,
    }

    /**
     * None maps to Stop, so a None source leaves isCasting false.
     */
    private fun getStateBySource(source: CastSource): CastStates = when (source) {
        CastSource.None -> CastStates.Stop
        CastSource.Screen -> CastStates.ScreenCast
        CastSource.BackCamera -> CastStates.BackCameraCast
        CastSource.FrontCamera -> CastStates.FrontCameraCast
    }

    /**
     * Created once per presenter and handed to every controller the factory builds.
     */
    private val mCastListener = object : CastListener {
        override fun onError(error: Errors) {
            view?.showError(error)
        }

        override fun onServerStarted(ip: String, port: Int) {
            view?.showStarted(
                source = mSource,
                address = "http://$ip:$port",
            )
        }

        override fun onServerStopped() {
            logger.d(TAG, "onServerStopped")
        }

        override fun onClientConnected(id: String) {
            view?.showClientConnected(id)
        }

        override fun onStreamConnected() {
            view?.showStreamConnected()
        }

        override fun onStreamDisconnected() {
            view?.showStreamDisconnected()
        }

        override fun onPermissionRevoked() {
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            logger.d(TAG, "startActivityForResult")
            // The result goes to whichever controller is current when it arrives, not necessarily
            // the one that made the request.
            onStartActivityForResult(intent, requestCode) { requestCode, resultCode, data ->
                mCastController?.onActivityResult(
                    requestCode,
                    resultCode,
                    data
                )
            }
        }

        override fun requestPermissions(onPermissionResult: (granted: Boolean) -> Unit) {
            logger.d(TAG, "requestPermissions")
            // The result callback is passed through unchanged; the presenter does not record the
            // grant.
            onRequestPermissions(onPermissionResult)
        }
    }
}
