package com.melvonix.tpg.driver.android

import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.firebase.messaging.RemoteMessage
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.driver.android.feature.auth.menu.AuthMenuFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragment
import com.melvonix.tpg.driver.android.messaging.DriverMessagingService
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** A push message shows a notification that opens the app; a new push token is saved; back in the foreground. */
@RunWith(RobolectricTestRunner::class)
class PushAndBackgroundTest : DriverAppTest() {

    private fun messagingService() = Robolectric.buildService(DriverMessagingService::class.java).create().get()

    @Test
    fun pushMessageShowsANotificationThatOpensTheApp() {
        messagingService().onMessageReceived(RemoteMessage(mapOf("title" to "New job", "message" to "Pickup at 10:00")))
        messagingService().onMessageReceived(RemoteMessage(mapOf("message" to "Dropoff moved")))

        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val shown = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(setOf("New job" to "Pickup at 10:00", app.getString(R.string.app_name) to "Dropoff moved"), shown.toSet())
        notifications.forEach { assertEquals(DriverActivity::class.java.name, shadowOf(it.contentIntent).savedIntent.component?.className) }
    }

    @Test
    fun newPushTokenIsSavedToTheInstallation() {
        val activity = AppHost.launch().get()
        assertTrue(AppHost.waitForScreen(activity, AuthMenuFragment::class.java))
        val installationId = OMUniverse.shared().installation!!.id.toString()

        messagingService().onNewToken("push-token-1")
        assertTrue(AppHost.waitFor { Gateway.`object`(installationId).optString("pushToken") == "push-token-1" })
    }

    @Test
    fun backInTheForegroundTheLaunchIsSavedAfterTheExpiredSessionIsRenewed() {
        // a device starts lifecycle-process's provider with the process; Robolectric starts providers only when asked
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.melvonix.tpg.driver.android.lifecycle-process")
        Gateway.setTokenLifetimes(2, 3600)
        val controller = AppHost.launch()
        AppHost.logIn(controller.get(), SignInTest.DRIVER_PHONE, SignInTest.DRIVER_PASSWORD)
        assertTrue(AppHost.waitForScreen(controller.get(), TpgDispatchOrderListMenuFragment::class.java))
        val universe = OMUniverse.shared()
        val sessionId = universe.session!!.id.toString()
        val installationId = universe.installation!!.id.toString()
        val refreshToken = Gateway.`object`(sessionId).getString("refreshToken")
        val lastLaunch = Gateway.`object`(installationId).getString("lastLaunchedAt")

        // to the background (reported 700 ms after the last activity stops) while the access token expires
        controller.pause().stop()
        AppHost.waitFor(3000) { false }
        assertTrue(universe.session!!.hasExpired)
        universe.installation!!.lastLaunchedAt = Date(System.currentTimeMillis() - 120_000)
        controller.restart().resume()

        // the token request fails (no Google Play services), so the save carries the launch only;
        // with the expired token it would be refused, so it passes only after the renewal
        assertTrue(AppHost.waitFor { Gateway.`object`(installationId).getString("lastLaunchedAt") != lastLaunch })
        assertTrue(Gateway.`object`(sessionId).getString("refreshToken") != refreshToken)
    }
}
