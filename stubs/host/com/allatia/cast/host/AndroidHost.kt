// Stand-in for the Android system on the Robolectric host (test scope; used by the start and the
// tests). Robolectric creates the application and activities but only records what the app's
// components ask of the system; this plays the system's part: it delivers started services to one
// live CastService, creates the activities that are started and hands their results back, answers
// runtime permission requests and the screen-capture consent as a user would, fires notification
// actions, runs scheduled jobs, and sets up Wi-Fi on 127.0.0.1 and a back and a front camera.
package com.allatia.cast.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import com.allatia.cast.cast.CastService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration

class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)

    /** How the user answers runtime permission requests and the screen-capture consent. */
    var grantPermissions = true
    var acceptScreenCapture = true

    /** The app's activities that the system created, in order. */
    val createdActivities = mutableListOf<Class<out Activity>>()

    /** Activities of other apps that the app started (share chooser, e-mail, store, settings). */
    val externalActivities = mutableListOf<Intent>()

    private class Running(val controller: ActivityController<out Activity>, val caller: Activity?, val request: Intent?) {
        var stopped = false
    }

    private val activities = mutableListOf<Running>()
    private val answeredPermissionRequests = mutableListOf<Any>()
    private var serviceController: ServiceController<CastService>? = null
    private var startId = 0

    val service: CastService get() = serviceController!!.get()

    init {
        setWifi(true)
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameraManager).addCamera(id, characteristics)
        }
        createService()
    }

    /** Connected: Wi-Fi with the address 127.0.0.1; otherwise no network at all. */
    fun setWifi(connected: Boolean) {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivityManager).setActiveNetworkInfo(if (connected) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
    }

    /** Opens the activity as the launcher would. */
    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent = Intent(app, activityClass)): T {
        val running = Running(Robolectric.buildActivity(activityClass, intent).setup(), null, null)
        activities += running
        pump()
        @Suppress("UNCHECKED_CAST")
        return running.controller.get() as T
    }

    /** The user leaves the activity (home button) or comes back to it. */
    fun leave(activity: Activity) = running(activity).let { it.controller.pause().stop(); it.stopped = true; pump() }

    fun comeBack(activity: Activity) = running(activity).let { it.controller.restart().resume(); it.stopped = false; pump() }

    /** The live activity of this class that was started last. */
    fun <T : Activity> activity(activityClass: Class<T>): T = activityClass.cast(activities.last { activityClass.isInstance(it.controller.get()) }.controller.get())

    private fun running(activity: Activity) = activities.first { it.controller.get() === activity }

    /** Runs the main looper and the system's part until neither has anything left to do. */
    fun pump() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var busy = false
            shadowApp.nextStartedActivity?.let { startActivity(it); busy = true }
            shadowApp.nextStartedService?.let { startService(it); busy = true }
            shadowApp.nextStoppedService?.let { stopService(it); busy = true }
            if (answerPermissionRequests()) busy = true
            if (finishActivities()) busy = true
        } while (busy)
    }

    /** Pumps until the condition holds (the app's threads and sockets work meanwhile), or fails. */
    fun waitUntil(what: String, seconds: Long = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            pump()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for: $what" }
            Thread.sleep(10)
        }
    }

    /** Lets time pass on the app's clock, which the main looper keeps (delayed messages, jobs). */
    fun passTime(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        pump()
    }

    /** Taps the notification's action with this title, or the notification itself with null. */
    fun tapNotification(actionTitle: String? = null) {
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notificationManager).allNotifications.last()
        val pendingIntent = if (actionTitle == null) notification.contentIntent
                else notification.actions.first { it.title.toString() == actionTitle }.actionIntent
        pendingIntent.send()
        pump()
    }

    /** Advances the clock past each scheduled job's delay and runs the job, as the scheduler would. */
    fun runScheduledJobs() {
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        for (job in scheduler.allPendingJobs) {
            passTime(Duration.ofMillis(job.minLatencyMillis))
            scheduler.cancel(job.id)
            @Suppress("UNCHECKED_CAST")
            val jobService = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            jobService.onStartJob(JobParameters(null, null, job.id, job.extras, Bundle(), null, 0,
                    false, false, false, null, null, null))
        }
        pump()
    }

    private fun startActivity(intent: Intent) {
        // An activity's plain start is recorded too, as one for result with request code -1.
        val forResult = shadowApp.peekNextStartedActivityForResult()?.takeIf { it.intent.filterEquals(intent) }
        if (forResult != null) shadowApp.nextStartedActivityForResult
        val caller = if (forResult != null && forResult.requestCode >= 0) activities.lastOrNull { !it.stopped }?.controller?.get() else null
        val component = intent.component
        when {
            component != null && component.packageName == app.packageName -> {
                @Suppress("UNCHECKED_CAST")
                val activityClass = Class.forName(component.className) as Class<Activity>
                val existing = activities.firstOrNull { it.controller.get().javaClass == activityClass }
                if (existing != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
                    existing.controller.newIntent(intent)
                    if (existing.stopped) comeBack(existing.controller.get())
                } else {
                    createdActivities += activityClass
                    activities += Running(Robolectric.buildActivity(activityClass, intent).setup(), caller, intent)
                }
            }
            // A permission request is answered by answerPermissionRequests.
            intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {}
            // A system screen asked for a result: the screen-capture consent, where the user taps
            // "Start now" (or cancels).
            caller != null -> shadowOf(caller).receiveResult(intent,
                    if (acceptScreenCapture) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            else -> externalActivities += intent
        }
    }

    private fun finishActivities(): Boolean {
        val finished = activities.filter { it.controller.get().isFinishing }
        for (running in finished) {
            activities.remove(running)
            val activity = running.controller.get()
            if (!running.stopped) running.controller.pause().stop()
            running.controller.destroy()
            if (running.caller != null && running.request != null) {
                shadowOf(running.caller).receiveResult(running.request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
        }
        return finished.isNotEmpty()
    }

    private fun answerPermissionRequests(): Boolean {
        var answered = false
        for (running in activities.toList()) {
            val activity = running.controller.get()
            val request = shadowOf(activity).lastRequestedPermission ?: continue
            if (answeredPermissionRequests.any { it === request }) continue
            answeredPermissionRequests += request
            val permissions = request.requestedPermissions
            if (grantPermissions) shadowApp.grantPermissions(*permissions) else shadowApp.denyPermissions(*permissions)
            val result = if (grantPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
            answered = true
        }
        return answered
    }

    private fun createService() {
        val controller = Robolectric.buildService(CastService::class.java).create()
        serviceController = controller
        val component = ComponentName(app, CastService::class.java)
        shadowApp.setComponentNameAndServiceForBindService(component, controller.get().onBind(Intent(app, CastService::class.java)))
    }

    private fun startService(intent: Intent) {
        if (intent.component?.className == CastService::class.java.name) {
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** The system ends the app: the live service is destroyed. */
    fun shutdown() {
        serviceController?.destroy()
        serviceController = null
    }

    /** The service is destroyed when nothing is bound to it; a later start or bind gets a new one. */
    private fun stopService(intent: Intent) {
        if (intent.component?.className == CastService::class.java.name && shadowApp.boundServiceConnections.isEmpty()) {
            serviceController!!.destroy()
            createService()
        }
    }
}
