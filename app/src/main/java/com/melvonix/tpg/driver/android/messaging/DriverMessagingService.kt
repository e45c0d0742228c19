/*
 * Receives Firebase Cloud Messaging callbacks for the driver app. Each incoming message is posted
 * as a system notification that opens DriverActivity, and then an ACTION_NEW_NOTIFICATION local
 * broadcast is sent. A refreshed token is stored on the shared universe's installation only when
 * it differs from the stored push token. After storing it, the installation is touched, saved and
 * announced with an ACTION_NEW_TOKEN local broadcast.
 */
package com.melvonix.tpg.driver.android.messaging

import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melvonix.firmament.installation.Installation
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.utils.RemoteNotificationUtils
import com.melvonix.tpg.driver.android.DriverActivity
import com.melvonix.tpg.driver.android.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Messaging Service
 *
 * Manages messaging to push notifications
 * Gets triggered by the Google Firebase SDK
**/
class DriverMessagingService : FirebaseMessagingService() {
    /**
     * The action strings name in-process local broadcasts. REQUEST_MESSAGE_RECEIVED is the single
     * PendingIntent request code, so every notification shares one PendingIntent that
     * FLAG_UPDATE_CURRENT refreshes.
     */
    companion object {
        const val ACTION_NEW_TOKEN = "com.melvonix.tpg.transporter.android.action.NEW_TOKEN"
        const val ACTION_NEW_NOTIFICATION = "com.melvonix.tpg.transporter.android.action.NEW_NOTIFICATION"
        const val REQUEST_MESSAGE_RECEIVED = 0x100
    }

    /**
     * if we receive a message from Firebase
     **/
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The notification is posted before listeners are told. sendBroadcastSync runs the
        // matching registered receivers on this thread before it returns.
        displayGeneralNotification(remoteMessage)
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        val intent = Intent(ACTION_NEW_NOTIFICATION)
        localBroadcastManager.sendBroadcastSync(intent)
    }

    /**
     * if we receive a new token from Firebase
     **/
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // This resolves to null when the new token equals the stored push token, so an unchanged
        // token causes no save and no broadcast.
        val installationToken = if (token == OMUniverse.shared().installation?.pushToken) {
            null
        } else {
            token
        }

        if (installationToken != null) {
            OMUniverse.shared().installation?.pushToken = installationToken
            OMUniverse.shared().touch(OMUniverse.shared().installation as OMObject, true)
            OMUniverse.shared().installation?.save(null)

            val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
            val intent = Intent(ACTION_NEW_TOKEN)
            localBroadcastManager.sendBroadcastSync(intent)
        }
    }

    /**
     * Displays a general notification in the device notification drawer based on a received Firebase
     * message's data
     *
     * @param remoteMessage the received Firebase message
     **/
    private fun displayGeneralNotification(remoteMessage: RemoteMessage) {
        // Only the data map is read. A missing "title" key falls back to the app name, and a
        // missing "message" key gives an empty body.
        val title = remoteMessage.data["title"] ?: applicationContext.getString(R.string.app_name)
        val body = remoteMessage.data["message"] ?: ""

        // FLAG_IMMUTABLE is added only from API 23, the level where that flag exists.
        val intent = PendingIntent.getActivity(
            applicationContext,
            REQUEST_MESSAGE_RECEIVED,
            Intent(applicationContext, DriverActivity::class.java),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )

        RemoteNotificationUtils.displayNotification(applicationContext,
            title,
            body,
            null,
            intent,
            null,
            R.drawable.ic_launcher_foreground,
            null,
            R.color.colorAccent
        )
    }
}
