/*
 * Builds and posts the cast service's status notification, reusing one id so that each new post,
 * error reports included, replaces the one shown before. createNotificationBuilder sets the shared
 * fields and picks the low-importance channel or the push channel; on Android 8.0 and later it
 * also registers that channel. Callers then add source icons and start-cast actions through
 * addActionsBySource, or settings actions on errors, and post the result with showNotification or
 * showErrorNotification. hideNotification removes it.
 */
package com.allatia.cast.cast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import com.allatia.cast.MainActivity
import com.allatia.cast.R
import com.allatia.cast.Screens
import com.allatia.cast.settings.SettingsActivity
import com.allatia.cast.utils.toBitmap
import com.allatia.cast.webrtc.CastSource

import java.util.Calendar

import org.jetbrains.anko.notificationManager

object CastNotification {
    /**
     * The regular channel, which setupNotificationForApi26 registers with low importance.
     */
    private const val channelId = "Screencast"
    private const val channelName = "Screencast"
    // Pushed notifications get a channel of their own: a channel's importance cannot be raised
    // once it is registered.
    private const val pushChannelId = "Screencast push"
    private const val pushChannelName = "Screencast errors"

    // id's should be unique in the receiver's application
    const val NOTIFICATION_ID = 2

    /**
     * Returns the notification without posting it, so the caller must pass it to showNotification;
     * icons follow castSource, and all three start-cast actions are always added.
     */
    fun createNotification(context: Context, castSource: CastSource, title: String, content: String = ""): Notification {
        val builder = createNotificationBuilder(title, content, context)
        addActionsBySource(builder, context, castSource)
        return builder.build()
    }

    /**
     * Posts at once on the push channel; the title handed to the builder is then replaced by the
     * fail-to-start string, so "Screen cast failed" stays only as the ticker text.
     */
    fun showErrorNotification(
        context: Context,
        errorDescription: String,
        showStartCastActions: Boolean = false,
        showOpenAppSettings: Boolean = false,
        showOpenNetworkSettings: Boolean = false
    ) {
        val builder =
            createNotificationBuilder("Screen cast failed", errorDescription, context, showPush = true)
                .setContentTitle(context.getString(R.string.notification_title_fail_to_start))
                .setSmallIcon(R.drawable.ic_cast)
        // Actions are added in this order: app settings, the three start-cast actions, Wi-Fi
        // settings. With every flag set, five actions are added, and CastSource.None also sets the
        // small icon to ic_cast and clears the large icon.
        if (showOpenAppSettings) {
            addOpenSettingsAction(builder, context)
        }
        if (showStartCastActions) {
            addActionsBySource(builder, context, CastSource.None)
        }
        if (showOpenNetworkSettings) {
            addOpenNetworkSettingsAction(builder, context)
        }
        // Notification Ids should be unique, so it's rewrites other cast notification
        context.notificationManager
            .notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Cancels whatever is shown under NOTIFICATION_ID, whether it is a cast status or an error
     * notification.
     */
    fun hideNotification(context: Context) {
        context.notificationManager.cancel(NOTIFICATION_ID)
    }

    fun showNotification(context: Context, notification: Notification) {
        context.notificationManager
            .notify(NOTIFICATION_ID, notification)
    }

    /**
     * isOngoing is false unless a caller passes it, and no caller in this object does, so
     * setOngoing(false) is applied to every notification built here.
     */
    private fun createNotificationBuilder(
        title: String,
        content: String,
        context: Context,
        showPush: Boolean = false,
        isOngoing: Boolean = false
    ): NotificationCompat.Builder {
        val pIntent = createPendingIntent(context)
        // The channel id must match the channel that setupNotificationForApi26 registers for the
        // same showPush value, or the notification will not post on Android 8.0 and later.
        val builder =
            NotificationCompat.Builder(context.applicationContext, if (showPush) pushChannelId else channelId)
        val version = android.os.Build.VERSION.SDK_INT
        // On Android 8.0 and later, importance comes from the channel, which is registered again
        // on each build; on older versions the builder priority does the same job.
        if (version >= Build.VERSION_CODES.O) {
            setupNotificationForApi26(context, showPush)
        } else {
            builder.setPriority(if (showPush) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
        }
        if (version >= Build.VERSION_CODES.LOLLIPOP && showPush) {
            // Set only on push builds, which also get DEFAULT_VIBRATE through setDefaults below.
            builder.setVibrate(LongArray(0))
        }
        // setWhen stamps the notification with the time of this call, and the assignment to color
        // ends the chain, so nothing after it is chained.
        builder
            .setAutoCancel(false)
            .setOngoing(isOngoing)
            .setContentIntent(pIntent)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(content)
            .setDefaults(if (showPush) Notification.DEFAULT_VIBRATE else 0)
            .setWhen(Calendar.getInstance().timeInMillis)
            .color = ContextCompat.getColor(context, R.color.accent)
        return builder
    }

    private fun createPendingIntent(context: Context): PendingIntent {
        val notificationIntent: Intent = MainActivity.createOpenIntent(context)
        // With request code 0 and FLAG_UPDATE_CURRENT, every built notification shares one content
        // PendingIntent for MainActivity as long as createOpenIntent returns equal intents, and
        // the extras are refreshed each time.
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun setupNotificationForApi26(context: Context, showPush: Boolean) {
        // The push channel gets high importance, red lights and vibration; the regular channel
        // stays at low importance with none of these. Both channels show full content on the lock
        // screen.
        val notificationImportance = if (showPush) NotificationManager.IMPORTANCE_HIGH
        else NotificationManager.IMPORTANCE_LOW
        val channel = if (showPush) NotificationChannel(pushChannelId, pushChannelName, notificationImportance)
        else NotificationChannel(channelId, channelName, notificationImportance)
        if (showPush) {
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = Color.RED
        }
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        context.notificationManager.createNotificationChannel(channel)
    }

    /**
     * Every source gets the same three start-cast actions in the same order (screen, back camera,
     * front camera); only the small and large icons depend on the source.
     */
    private fun addActionsBySource(builder: NotificationCompat.Builder, context: Context, source: CastSource): NotificationCompat.Builder {
        fun screenStartAction(): NotificationCompat.Action {
            return NotificationCompat.Action(
                R.drawable.ic_phone_android,
                context.resources.getString(R.string.notification_action_screen),
                PendingIntent.getService(
                    context, 0,
                    CastService.createStartScreenCastIntent(context, Screens.Notification),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }

        fun backCameraStartAction(): NotificationCompat.Action {
            return NotificationCompat.Action(
                R.drawable.ic_rear_camera,
                context.resources.getString(R.string.notification_action_back_camera),
                PendingIntent.getService(
                    context, 0,
                    CastService.createStartBackCameraCastIntent(context, Screens.Notification),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

        }

        fun frontCameraStartAction(): NotificationCompat.Action {
            return NotificationCompat.Action(
                R.drawable.ic_front_camera,
                context.resources.getString(R.string.notification_action_front_camera),
                PendingIntent.getService(
                    context, 0,
                    CastService.createStartFrontCameraCastIntent(context, Screens.Notification),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

        }

        return when(source) {
            CastSource.Screen -> {
                builder.addAction(screenStartAction())
                builder.addAction(backCameraStartAction())
                builder.addAction(frontCameraStartAction())
                builder.setSmallIcon(R.drawable.ic_phone_android)
                builder.setLargeIcon(
                    ContextCompat.getDrawable(context, R.drawable.icv_phone_android_primary).toBitmap()
                )
                builder
            }
            CastSource.BackCamera -> {
                builder.addAction(screenStartAction())
                builder.addAction(backCameraStartAction())
                builder.addAction(frontCameraStartAction())
                builder.setSmallIcon(R.drawable.ic_rear_camera)
                builder.setLargeIcon(
                    ContextCompat.getDrawable(context, R.drawable.icv_camera_rear_primary).toBitmap()
                )
                builder
            }
            CastSource.FrontCamera -> {
                builder.addAction(screenStartAction())
                builder.addAction(backCameraStartAction())
                builder.addAction(frontCameraStartAction())
                builder.setSmallIcon(R.drawable.ic_front_camera)
                builder.setLargeIcon(
                    ContextCompat.getDrawable(context, R.drawable.icv_camera_front_primary).toBitmap()
                )
                builder
            }
            // Error notifications pass None so that they offer every start option under the
            // generic cast icon with no large icon.
            CastSource.None -> {
                builder.addAction(screenStartAction())
                builder.addAction(backCameraStartAction())
                builder.addAction(frontCameraStartAction())
                builder.setLargeIcon(null)
                builder.setSmallIcon(R.drawable.ic_cast)
                builder
            }
        }
    }

    /**
     * Uses request code 0 like the content intent, but it targets SettingsActivity rather than
     * MainActivity, so getActivity gives a separate PendingIntent.
     */
    private fun addOpenSettingsAction(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        fun openSettingsAction(): NotificationCompat.Action {
            return NotificationCompat.Action(
                R.drawable.ic_settings,
                context.resources.getString(R.string.notification_action_settings),
                PendingIntent.getActivity(
                    context, 0,
                    SettingsActivity.createOpenIntent(context, Screens.Notification),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        builder.addAction(openSettingsAction())
        return builder
    }

    /**
     * Opens the system Wi-Fi settings screen; it differs from the app settings action only in its
     * label and intent, and it uses the same icon.
     */
    private fun addOpenNetworkSettingsAction(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        fun openNetworkSettingsAction(): NotificationCompat.Action {
            return NotificationCompat.Action(
                R.drawable.ic_settings,
                context.resources.getString(R.string.notification_action_wifi_settings),
                PendingIntent.getActivity(
                    context, 0,
                    Intent(Settings.ACTION_WIFI_SETTINGS),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        builder.addAction(openNetworkSettingsAction())
        return builder
    }
}
