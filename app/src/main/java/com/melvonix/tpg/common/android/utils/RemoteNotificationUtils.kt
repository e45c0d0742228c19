/*
 * Posts notifications with increasing IDs kept in private SharedPreferences, so each new
 * notification gets its own slot rather than replacing an earlier one, even after the process
 * restarts. On API 26 and above, every call first registers the default channel and posts to it.
 * On older versions, the caller's channelID, or the default, is only passed to the builder. The
 * counter is held in memory and seeded from storage on first use.
 */
package com.melvonix.tpg.common.android.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * A collection of std helper methods for Android Remote Notifications,
 * ones were listed as follow:
 * - [setupNotificationChannel]
 * ```
 * Creates and sets up a standard [NotificationChannel] for support of incoming/remote notifications.
 * ```
 * - [displayNotification]
 * ```
 * Shows a notification to the user
 * ```
 */
object RemoteNotificationUtils {

    const val DEFAULT_NOTIFICATION_CHANNEL_ID = "default"
    /**
     * Stays null until the first displayNotification call, which seeds it from the stored
     * lastUniqueId.
     */
    private var uniqueId: AtomicInteger? = null

    /**
     * Creating a channel whose ID already exists does not fail on the platform, so this runs
     * before every notification; it returns the ID for the builder.
     */
    private fun setupNotificationChannel(
        context: Context,
        channelID: String = DEFAULT_NOTIFICATION_CHANNEL_ID,
        channelName: String = "Default Channel",
        channelDescription: String = "Default channel for app notifications"
    ): String {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelID, channelName, importance).apply {
            description = channelDescription
            enableLights(true)
            enableVibration(true)
        }

        // Register the channel with the system
        notificationManager.createNotificationChannel(channel)

        return channelID
    }

    fun displayNotification(
        context: Context,
        title: String,
        body: String,
        category: String? = null,
        pendingIntent: PendingIntent? = null,
        channelID: String? = null,
        @DrawableRes smallIconId: Int,
        @DrawableRes largeIconId: Int? = null,
        @ColorRes colorId: Int? = null
    ) {
        val prefs = context.getSharedPreferences(
            "com.melvonix.tpg.common.android.utils.RemoteNotificationUtils",
            Context.MODE_PRIVATE
        )

        if (uniqueId == null) {
            uniqueId = AtomicInteger(prefs.getInt("lastUniqueId", 0))
        }

        // Increment the uniqueId and save it
        val newId = uniqueId!!.incrementAndGet()
        prefs.edit().putInt("lastUniqueId", newId).apply()

        // For API level 26+, a new channel must be created and the channel ID must passed to the
        // notification via the channel ID constructor parameter.
        val channel = when {
            // On this branch the caller's channelID is ignored, and the default channel is always
            // created and returned.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> setupNotificationChannel(context)
            else -> channelID ?: DEFAULT_NOTIFICATION_CHANNEL_ID
        }

        val standardNotificationBuilder = NotificationCompat.Builder(
            context.applicationContext,
            channel
        )
            .setSmallIcon(smallIconId)
            .setContentTitle(title)
            .setAutoCancel(true)
        // Tapping the notification dismisses it because of auto-cancel, and BigTextStyle shows the
        // full body when the notification is expanded.
        standardNotificationBuilder.setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        category?.let { standardNotificationBuilder.setCategory(it) }
        // The large icon is decoded from a drawable resource into a bitmap on every call.
        largeIconId?.let {
            standardNotificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    largeIconId
                )
            )
        }
        colorId?.let {
            standardNotificationBuilder.color = ContextCompat.getColor(context, it)
        }
        pendingIntent?.let { standardNotificationBuilder.setContentIntent(pendingIntent) }

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(newId, standardNotificationBuilder.build())
    }
}
