/*
 * Runs screen, back-camera and front-camera cast sessions as an Android service that is driven by
 * intents and can also be bound. onStartCommand reads each intent's action and screen extra.
 * Start, stop, switch and restart actions become Commands messages on a background HandlerThread,
 * where onHandleCommand calls the presenter. The presenter reports back through CastServiceView:
 * listener updates are posted to that service thread, and toasts and error UI are posted to the
 * main thread, so the listener list is shared across threads. Activity-result and permission round
 * trips leave through helper activities and return as intents with forwarding actions, which the
 * holders hand to the callback they stored. Every lateinit member is set in onCreate, so nothing
 * else may run before it.
 */
package com.allatia.cast.cast

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

import com.allatia.cast.MyScreenCapApplication
import com.allatia.cast.PermissionActivity
import com.allatia.cast.R
import com.allatia.cast.Screens
import com.allatia.cast.ServiceHelperActivity
import com.allatia.cast.settings.CastSettings
import com.allatia.cast.settings.SharedPreferencesCastSettings
import com.allatia.cast.utils.Analytics
import com.allatia.cast.utils.AndroidLogger
import com.allatia.cast.utils.NetworkStateProvider
import com.allatia.cast.webrtc.CastSource
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Bound clients reach this object as CastServiceInterface through LocalBinder.
 */
class CastService : Service(), CastServiceInterface {

    /**
     * Only used to name the handler thread.
     */
    private val mName = "CastService"
    private val mBinder = LocalBinder()

    /**
     * Written once in onCreate and then read from binder callers and posted lambdas; touching it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    @Volatile
    private lateinit var mServiceHandler: ServiceHandler

    @Volatile
    private lateinit var mServiceLooper: Looper

    /**
     * Holds the cast state; isCasting, port and source are all read straight from it.
     */
    private lateinit var mPresenter: CastServiceContract.Presenter
    private lateinit var mSettings: CastSettings
    private lateinit var mCastControllerFactory: CastControllerFactory
    private lateinit var mView: CastServiceView
    private lateinit var mNetworkStateProvider: NetworkStateProvider
    private lateinit var mainHandler: Handler

    // Changed on the service thread and read on the main thread too, so a copy-on-write list.
    internal var mListeners: MutableList<ServiceStateListener> = CopyOnWriteArrayList()

    /**
     * The holders exist from construction because onCreate passes their methods to the presenter
     * as references.
     */
    private val mActivityResultHolder = ActivityResultHolder()
    private val mPermissionResultHolder = PermissionResultHolder()

    /**
     * Read on the caller's thread without posting, unlike the mutating calls below.
     */
    override val isCasting: Boolean
        get() = mPresenter.isCasting

    override val port: Int
        get() = mPresenter.port

    /**
     * Posted so that additions are ordered with notifyStateChanged. The new listener immediately
     * gets the current source and address, so a client that binds mid-cast sees the state without
     * waiting; the address is "" until showStarted sets it.
     */
    override fun addListener(listener: ServiceStateListener) {
        mServiceHandler.post {
            Log.d(TAG, "add listener: $listener")
            this.mListeners.add(listener)
            listener.onStateChanged(mPresenter.source, mView.address)
        }
    }

    /**
     * Also posted, so a notification queued before this removal still reaches the listener.
     */
    override fun removeListener(listener: ServiceStateListener) {
        mServiceHandler.post {
            Log.d(TAG, "remove listener: $listener")
            this.mListeners.remove(listener)
        }
    }

    /**
     * The bitrate change runs on the service thread, ordered after any queued commands.
     */
    override fun changeBitrate(bitrate: Int) {
        mServiceHandler.post {
            Log.d(TAG, "changeBitrate: $bitrate")
            mPresenter.changeBitrate(bitrate)
        }
    }

    /**
     * onStateChanged is always called on the service thread, and onError on the main thread (from
     * showErrorDialog).
     */
    interface ServiceStateListener {
        fun onStateChanged(source: CastSource, address: String?)
        fun onError(error: Errors, message: String)
    }

    /**
     * msg.what must be a Commands ordinal; an out-of-range value throws
     * ArrayIndexOutOfBoundsException. Every sender uses Commands.X.ordinal.
     */
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            onHandleCommand(Commands.values()[msg.what])
        }
    }

    /**
     * Posts even when already on the service thread, so listeners run one message later. The
     * default null address is what showStopped sends along with CastSource.None.
     */
    internal fun notifyStateChanged(source: CastSource, address: String? = null) {
        mServiceHandler.post {
            Log.d(TAG, "notifyStateChanged, source: $source, total listeners: ${mListeners.size}")
            mListeners.forEach { it.onStateChanged(source, address) }
        }
    }

    /**
     * Order matters: the network provider and settings must exist before the presenter, and the
     * view is bound before the handler thread is created.
     */
    override fun onCreate() {
        Log.d(TAG, "onCreate")

        super.onCreate()

        mNetworkStateProvider = NetworkStateProvider(this)
        mCastControllerFactory = CastControllerFactory(this, mNetworkStateProvider)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        mSettings = SharedPreferencesCastSettings(this, sharedPrefs)
        // Method references let the presenter start an activity for result or a permission flow,
        // and create controllers, without holding the service.
        mPresenter = CastServicePresenter(
                AndroidLogger,
                mSettings,
                mActivityResultHolder::startActivityForResult,
                mPermissionResultHolder::startActivityForResult,
                mNetworkStateProvider,
                mCastControllerFactory::create)
        mView = CastServiceView()
        mPresenter.bindView(mView)
        // Used for toasts and error UI, which must run on the main thread.
        mainHandler = Handler(Looper.getMainLooper())

        // Every command and listener update runs in order on this single thread.
        val thread = HandlerThread("IntentService[$mName]")
        thread.start()

        mServiceLooper = thread.looper
        mServiceHandler = ServiceHandler(mServiceLooper)
    }

    /**
     * stopCast runs directly on the main thread, so the presenter stops before the looper quits.
     * quit() then drops queued messages, including a pending delayed restart, and later posts to
     * the handler are ignored.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")

        stopCast()
        mPresenter.unbindView()

        mServiceLooper.quit()

        Log.d(TAG, "hide notification")
        CastNotification.hideNotification(applicationContext)

        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it. Intents with no extras are ignored; every builder in the companion adds the
     * screen extra except createBindIntent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Log.d(TAG, "onStartCommand, action: ${intent?.action}")

        if(intent == null) return Service.START_NOT_STICKY
        val extras = intent.extras ?: return Service.START_NOT_STICKY

        Log.d(TAG, "onStartCommand, extras: ${extras.prettyPrint()}")

        // A missing screen extra falls back to Screens.None, but an unknown name makes valueOf
        // throw IllegalArgumentException.
        val screen = extras.getScreenName().asScreen()
        // Both values are sampled on the main thread before any queued command runs; castSource is
        // the presenter's source from before this intent's command takes effect.
        val connectedToLan = mNetworkStateProvider.isConnectedToLan()
        val castSource = mPresenter.source

        // Set only by createAutoStartIntent. Because it is posted here, the foreground step runs
        // before the start command that this same call queues below.
        if(extras.isStartForeground()) {
            postStartForeground(castSource)
        }

        when(intent.action) {
            // Both result deliveries run synchronously on the main thread rather than through the
            // handler.
            ACTION_FORWARD_ACTIVITY_RESULT -> {
                Log.d(TAG, "deliver activity result")
                mActivityResultHolder.deliverActivityResult(intent)
            }
            ACTION_PERMISSION_RESULT -> {
                Log.d(TAG, "deliver permission result")
                mPermissionResultHolder.deliverPermissionResult(intent)
            }
            // Analytics is recorded when the request arrives, whether or not the cast later
            // starts.
            ACTION_START_SCREEN_CAST -> {
                Log.d(TAG, "start screen cast")
                mServiceHandler.sendEmptyMessage(Commands.ScreenCast.ordinal)
                Analytics.startCast(CastSource.Screen, screen, connectedToLan)
            }
            ACTION_START_BACK_CAMERA_CAST -> {
                Log.d(TAG, "start back camera cast")
                mServiceHandler.sendEmptyMessage(Commands.BackCameraCast.ordinal)
                Analytics.startCast(CastSource.BackCamera, screen, connectedToLan)
            }
            ACTION_START_FRONT_CAMERA_CAST -> {
                Log.d(TAG, "start front camera cast")
                mServiceHandler.sendEmptyMessage(Commands.FrontCameraCast.ordinal)
                Analytics.startCast(CastSource.FrontCamera, screen, connectedToLan)
            }
            // The service is promoted only while a cast runs and the app is in the background, and
            // it is demoted only when the app is in the foreground; stopForeground(true) also
            // removes the notification.
            ACTION_START_FOREGROUND -> {
                if(isCasting && isAppInBackground()) {
                    Log.d(TAG, "startForeground")
                    Log.d(TAG, "show notification")
                    startForeground(CastNotification.NOTIFICATION_ID, createNotification(castSource))
                }
            }
            ACTION_STOP_FOREGROUND -> {
                if(isAppInForeground()) {
                    Log.d(TAG, "stopForeground")
                    stopForeground(true)
                }
            }
            ACTION_SWITCH_CAMERA -> {
                Log.d(TAG, "switch camera")
                mServiceHandler.sendEmptyMessage(Commands.SwitchCamera.ordinal)
            }
            // The stop is recorded on request, before the presenter actually stops.
            ACTION_STOP -> {
                Log.d(TAG, "stop")
                mServiceHandler.sendEmptyMessage(Commands.Stop.ordinal)
                Analytics.stopCast(screen)
            }
            ACTION_RESTART -> {
                Log.d(TAG, "restart")
                mServiceHandler.sendEmptyMessage(Commands.Restart.ordinal)
            }
            else -> {
                Log.e(TAG, "UNKNOWN COMMAND: ${intent.action}")
            }
        }
        return Service.START_NOT_STICKY
    }

    /**
     * The address comes from the view, so it is "" until the first showStarted.
     */
    internal fun createNotification(castSource: CastSource): Notification {
        return CastNotification.createNotification(
                applicationContext,
                castSource,
                getTitleByCastSource(castSource),
                mView.address)
    }

    /**
     * Every source other than the two cameras, including None, gets the screen-casting title.
     */
    private fun getTitleByCastSource(castSource: CastSource)
            = when (castSource) {
        CastSource.BackCamera -> { resources.getString(R.string.casting_back_camera) }
        CastSource.FrontCamera -> { resources.getString(R.string.casting_front_camera) }
        else -> { resources.getString(R.string.casting_screen) }
    }

    fun isAppInBackground() = MyScreenCapApplication.isAppInBackground()

    fun isAppInForeground() = !MyScreenCapApplication.isAppInBackground()

    /**
     * Posted so it stays in order with the commands on the service thread.
     */
    private fun postStartForeground(castSource: CastSource) {
        mServiceHandler.post {
            Log.d(TAG, "startForeground")
            Log.d(TAG, "show notification")
            startForeground(CastNotification.NOTIFICATION_ID, createNotification(castSource))
        }
    }

    /**
     * Runs on the service thread, so presenter start, stop and switch calls never overlap.
     */
    private fun onHandleCommand(command: CastService.Commands) {
        Log.d(TAG, "onHandleCommand, command: $command")
        when (command) {
            CastService.Commands.ScreenCast -> mPresenter.startCast(CastSource.Screen)
            CastService.Commands.BackCameraCast -> mPresenter.startCast(CastSource.BackCamera)
            CastService.Commands.FrontCameraCast -> mPresenter.startCast(CastSource.FrontCamera)
            CastService.Commands.SwitchCamera -> mPresenter.switchCamera()
            CastService.Commands.Restart -> restart()
            CastService.Commands.Stop -> stopCast()
        }
    }

    private fun stopCast() {
        Log.d(TAG, "stopCast")
        mPresenter.stop()
    }

    /**
     * Runs on the service thread and captures the source at that moment. The stop is queued first
     * and the start 2000 ms later, so the stop's queued work finishes before the new start; later
     * commands do not remove the delayed start.
     */
    private fun restart() {
        val castSource = mPresenter.source
        mServiceHandler.post { stopCast() }
        mServiceHandler.postDelayed({
            mPresenter.startCast(castSource)
        }, 2_000)
    }

    /**
     * Ordinals travel as Message.what and map back through values(), and both sides use the same
     * runtime order.
     */
    enum class Commands {
        ScreenCast,
        BackCameraCast,
        FrontCameraCast,
        Stop,
        SwitchCamera,
        Restart
    }

    /**
     * Holds one pending callback at a time, so a second request replaces the first. It starts as a
     * no-op, so a result with no request behind it is ignored.
     */
    internal inner class ActivityResultHolder {

        private var mOnActivityResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit = { _, _, _ ->  }

        /**
         * The callback intent targets this service with the forwarding action, so the result comes
         * back through onStartCommand. That returning intent must carry extras or onStartCommand
         * drops it before delivery.
         */
        fun startActivityForResult(intent: Intent?, requestCode: Int, onActivityResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
            mOnActivityResult = onActivityResult
            val callbackIntent = Intent(this@CastService, CastService::class.java)
                    .also { it.action = ACTION_FORWARD_ACTIVITY_RESULT }
            startActivity(ServiceHelperActivity.createIntentForActivityResult(
                    this@CastService,
                    intent,
                    requestCode,
                    callbackIntent))
        }

        /**
         * The request and result codes and the result intent are unpacked with
         * ServiceHelperActivity's own getters and passed to the stored callback.
         */
        fun deliverActivityResult(intent: Intent) {
            val requestCode = ServiceHelperActivity.getRequestCode(intent)
            val resultCode = ServiceHelperActivity.getResultCode(intent)
            val resultIntent = ServiceHelperActivity.getResultIntent(intent)
            mOnActivityResult.invoke(requestCode, resultCode, resultIntent)
        }
    }

    /**
     * Follows the same one-callback pattern as ActivityResultHolder, but for a single granted
     * flag.
     */
    internal inner class PermissionResultHolder {

        private var mOnPermissionResult: (granted: Boolean) -> Unit = { _ -> }

        fun startActivityForResult(onPermissionResult: (granted: Boolean) -> Unit) {
            mOnPermissionResult = onPermissionResult

            val callbackIntent = Intent(this@CastService, CastService::class.java)
                    .also { it.action = ACTION_PERMISSION_RESULT }
            startActivity(PermissionActivity.createCallbackIntent(this@CastService, callbackIntent))
        }

        /**
         * Calls the stored callback on the main thread, inside onStartCommand.
         */
        fun deliverPermissionResult(intent: Intent) {
            val result = PermissionActivity.isPermitted(intent)
            mOnPermissionResult.invoke(result)
        }
    }

    /**
     * Sends state changes to the service thread and user-facing UI to the main thread.
     */
    internal inner class CastServiceView : CastServiceContract.View {

        /**
         * Empty until the first showStarted, and showStopped does not clear it.
         */
        var address = ""
            internal set

        /**
         * In the foreground, the error goes only to registered listeners, and goes nowhere if none
         * are registered. In the background, an error notification is shown, with its buttons
         * chosen by the three flags; isRetryCastAvailable controls the start-cast actions.
         */
        override fun showErrorDialog(error: Errors,
                                     showOpenNetworkSettings: Boolean,
                                     showOpenAppSettings: Boolean,
                                     isRetryCastAvailable: Boolean) {
            mainHandler.post {
                Log.d(TAG, "showErrorDialog," +
                        " error: $error," +
                        " showOpenNetworkSettings: $showOpenNetworkSettings," +
                        " showOpenAppSettings: $showOpenAppSettings")
                val errorMessage = ErrorMessageFormatter.getString(this@CastService, error)
                if(isAppInForeground()) {
                    for(listener in mListeners) {
                        listener.onError(error, errorMessage)
                    }
                } else {
                    Log.d(TAG, "show error notification")
                    CastNotification.showErrorNotification(
                            applicationContext,
                            errorMessage,
                            showStartCastActions = isRetryCastAvailable,
                            showOpenNetworkSettings = showOpenNetworkSettings,
                            showOpenAppSettings = showOpenAppSettings)
                }
            }
        }

        /**
         * Shown as a toast whether or not the app is in the foreground.
         */
        override fun showError(error: Errors) {
            mainHandler.post {
                Log.d(TAG, "showError, error: $error")
                val errorText = ErrorMessageFormatter.getString(this@CastService, error)
                Toast.makeText(this@CastService, errorText, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * The address is stored on the service thread before listeners are told, so a
         * createNotification call afterwards includes it. In the foreground, only listeners learn
         * of the start.
         */
        override fun showStarted(source: CastSource, address: String) {
            Log.d(TAG, "showStarted, source: $source, address: $address")
            mServiceHandler.post {
                this.address = address
                notifyStateChanged(source, address)
                if(isAppInBackground()) {
                    CastNotification.showNotification(applicationContext, createNotification(source))
                }
            }
        }

        /**
         * Listeners receive CastSource.None with a null address.
         */
        override fun showStopped() {
            Log.d(TAG, "showStopped")
            mServiceHandler.post {
                notifyStateChanged(CastSource.None)
            }
        }

        override fun showClientConnected(clientId: String) {
            mainHandler.post {
                Log.d(TAG, "showClientConnected, clientId: $clientId")
                Toast.makeText(
                        this@CastService,
                        getString(R.string.toast_msg_connected_to, clientId),
                        Toast.LENGTH_SHORT)
                        .show()
            }
        }

        override fun showStreamConnected() {
            Log.d(TAG, "showStreamConnected")
            mainHandler.post {
                Toast.makeText(
                        this@CastService,
                        R.string.stream_connected,
                        Toast.LENGTH_SHORT)
                        .show()
            }
        }

        override fun showStreamDisconnected() {
            Log.d(TAG, "showStreamDisconnected")
            mainHandler.post {
                Toast.makeText(
                        this@CastService,
                        R.string.stream_disconnected,
                        Toast.LENGTH_SHORT)
                        .show()
            }
        }
    }

    /**
     * Hands the service object itself to clients bound in the same process.
     */
    inner class LocalBinder : Binder() {
        internal val service: CastServiceInterface
            get() = this@CastService
    }

    /**
     * All action strings are private, so only these builders produce intents that onStartCommand
     * recognises.
     */
    companion object {

        private const val TAG = "SR.CastService"

        private const val EXTRA_SCREEN_NAME = "extra.screen.name"
        private const val EXTRA_START_FOREGROUND = "extra.start.foreground"

        private const val ACTION_START_SCREEN_CAST = "cast.service.start_screen"
        private const val ACTION_START_BACK_CAMERA_CAST = "cast.service.start_back_camera"
        private const val ACTION_START_FRONT_CAMERA_CAST = "cast.service.start_front_camera"
        private const val ACTION_FORWARD_ACTIVITY_RESULT = "cast.service.forward.activity.result"
        private const val ACTION_PERMISSION_RESULT = "cast.service.permission.result"
        private const val ACTION_STOP = "cast.service.stop"
        private const val ACTION_SWITCH_CAMERA = "cast.service.switch_camera"
        private const val ACTION_START_FOREGROUND = "cast.service.start_foreground"
        private const val ACTION_STOP_FOREGROUND = "cast.service.stop_foreground"
        private const val ACTION_RESTART = "cast.service.restart"

        /**
         * This is a normal start intent with the foreground flag added.
         */
        fun createAutoStartIntent(context: Context, source: CastSource, screen: Screens)
                = createStartIntent(context, source, screen).putExtra(EXTRA_START_FOREGROUND, true)

        fun createStartForegroundIntent(context: Context, screen: Screens)
                = Intent(context, CastService::class.java)
                .also { it.action = ACTION_START_FOREGROUND }
                .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }

        fun createStopForegroundIntent(context: Context, screen: Screens)
                = Intent(context, CastService::class.java)
                .also { it.action = ACTION_STOP_FOREGROUND }
                .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }

        /**
         * CastSource.None throws, so callers must pass an actual source.
         */
        fun createStartIntent(context: Context, source: CastSource, screen: Screens): Intent {
            val action = when(source) {
                CastSource.BackCamera -> ACTION_START_BACK_CAMERA_CAST
                CastSource.FrontCamera -> ACTION_START_FRONT_CAMERA_CAST
                CastSource.Screen -> ACTION_START_SCREEN_CAST
                CastSource.None -> throw Exception("can't create start intent for source: ${source.name}")
            }
            return Intent(context, CastService::class.java)
                    .also { it.action = action }
                    .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }
        }

        fun createStopIntent(context: Context, screen: Screens): Intent {
            return Intent(context, CastService::class.java)
                    .also { it.action = ACTION_STOP }
                    .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }
        }

        fun createStartBackCameraCastIntent(context: Context, screen: Screens): Intent {
            return Intent(context, CastService::class.java)
                    .also { it.action = ACTION_START_BACK_CAMERA_CAST }
                    .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }
        }

        fun createStartFrontCameraCastIntent(context: Context, screen: Screens): Intent {
            return Intent(context, CastService::class.java)
                    .also { it.action = ACTION_START_FRONT_CAMERA_CAST }
                    .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }
        }

        fun createStartScreenCastIntent(context: Context, screen: Screens): Intent {
            return Intent(context, CastService::class.java)
                    .also { it.action = ACTION_START_SCREEN_CAST }
                    .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }
        }

        /**
         * Carries no action or extras; sent to startService, it would be dropped at the extras
         * check.
         */
        fun createBindIntent(context: Context) = Intent(context, CastService::class.java)

        /**
         * Unlike the other builders, this one also sends the intent itself.
         */
        fun sendSwitchCamera(activity: Activity, screen: Screens) {
            Log.d(TAG, "sendSwitchCamera, call startService()")
            val intent = Intent(activity, CastService::class.java)
                    .also { it.action = ACTION_SWITCH_CAMERA }
                    .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name) }
            activity.startService(intent)
        }

        fun createRestartIntent(context: Context, screen: Screens): Intent {
            return Intent(context, CastService::class.java)
                    .also { it.action = ACTION_RESTART }
                    .also { it.putExtra(EXTRA_SCREEN_NAME, screen.name )}
        }

        /**
         * Falls back to Screens.None's name when the key is absent.
         */
        fun Bundle.getScreenName(): String = this.getString(EXTRA_SCREEN_NAME, Screens.None.name)

        fun Bundle.isStartForeground() = this.getBoolean(EXTRA_START_FOREGROUND, false)

        /**
         * Keys a and b with values 1 and 2 produce "{\na: 1\nb: 2\n}".
         */
        fun Bundle.prettyPrint() =
                this.keySet()
                        .map { key -> "$key: ${get(key)}" }
                        .fold("{") { txt, row -> txt + "\n" + row } + "\n}"

        /**
         * Matching is exact, so any name that is not a Screens constant throws.
         */
        fun String.asScreen() = Screens.valueOf(this)
    }
}
