package com.melvonix.tpg.driver.android

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragment
import org.junit.Assert.assertTrue
import com.melvonix.firmament.apiclient.OMApiRestClient
import com.melvonix.firmament.authentication.SessionManager
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.shownTexts
import com.melvonix.tpg.gateway.Gateway
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.time.Duration
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass

/**
 * The host's part for the tests and the start command: the stand-in gateway on this machine, the
 * setting that points the app at it, DriverActivity launched from the manifest as the host does,
 * and waiting while the app's requests run on Volley's threads.
 */
object AppHost {
    /** One port for the whole run, so the setting read at the app's start stays valid. */
    val port: Int by lazy { ServerSocket(0).use { it.localPort } }
    var gateway: Gateway? = null

    /** A fresh gateway with its seed data, and the app's base URL set to it. */
    fun startGateway(): Gateway {
        gateway?.stop()
        return Gateway.start(port).also {
            gateway = it
            System.setProperty("tpg.gateway.url", it.baseUrl())
            System.setProperty("tpg.directions.url", "http://127.0.0.1:${it.port()}/maps/api/directions/json")
        }
    }

    fun stopGateway() {
        gateway?.stop()
        gateway = null
    }

    /**
     * Ends the app's process as a device would between two runs: the framework's singletons, the
     * local broadcast receivers and CameraX's camera provider go, what the app stored on the device stays. [restart] then starts DriverApplication again.
     */
    fun endProcess() {
        listOf(OMUniverse::class.java to "SHARED", OMApiRestClient::class.java to "SHARED", SessionManager::class.java to "INSTANCE",
            LocalBroadcastManager::class.java to "mInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ProcessCameraProvider.shutdown().let { done -> waitFor { done.isDone } }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun restart() {
        endProcess()
        (RuntimeEnvironment.getApplication() as DriverApplication).onCreate()
    }

    /** The device is a phone with a ready Malaysian SIM: the phone forms start on +60. */
    fun malaysianSim() {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY)
        shadowOf(telephony).setSimCountryIso("my")
    }

    fun launch(): ActivityController<DriverActivity> =
        Robolectric.buildActivity(DriverActivity::class.java).setup()

    /** Runs the main looper, with the clock moving, until [condition] holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(15)
        }
        return condition()
    }

    /**
     * A library caller on the stand-in gateway: the universe restores its session (installation and
     * anonymous user, as the app's start does), then the account with [phone] logs in.
     */
    fun signIn(phone: String, password: String): User {
        check(await<Exception?> { done -> OMUniverse.shared().restoreUserSession(done) } == null)
        val identity = Identity(OMUniverse.shared().currentUser!!.user, Identity.IdentityType.USERPASS, phone, password)
        val error = await<Exception?> { done -> OMUniverse.shared().login(identity, done) }
        check(error == null) { "login: $error" }
        return OMUniverse.shared().currentUser!!.user
    }

    /** Starts a library call and waits on the main looper until its completion hands [call]'s done a value. */
    fun <T> await(call: (done: (T) -> Unit) -> Unit): T {
        val answers = mutableListOf<T>()
        call { answers += it }
        check(waitFor { answers.isNotEmpty() }) { "no answer" }
        return answers[0]
    }

    /** The fragment shown by the innermost navigation host. */
    fun currentFragment(activity: DriverActivity): Fragment? {
        var host = activity.supportFragmentManager.findFragmentById(R.id.driverContainer) as? NavHostFragment ?: return null
        while (true) {
            val shown = host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.lastOrNull() ?: return null
            val inner = shown.childFragmentManager.fragments.filterIsInstance<NavHostFragment>().firstOrNull() ?: return shown
            host = inner
        }
    }

    /** The texts a person sees: the activity's visible text views, then the open dialog's. */
    fun screenTexts(activity: DriverActivity): List<String> =
        shownTexts(activity.window.decorView) + (openDialog()?.window?.decorView?.let { shownTexts(it) } ?: emptyList())

    fun hasText(activity: DriverActivity, text: String) = screenTexts(activity).any { it.contains(text) }

    /** Waits until the innermost navigation host shows a fragment of [type]. */
    fun waitForScreen(activity: DriverActivity, type: Class<out Fragment>, timeoutMs: Long = 15000) =
        waitFor(timeoutMs) { type.isInstance(currentFragment(activity)) }

    /** The shown view with [id], searched from the current screen's fragment. */
    fun <T : View> view(activity: DriverActivity, id: Int): T =
        currentFragment(activity)!!.requireView().findViewById<T>(id)!!

    /** Types into the edit text inside [form] (looked up by id or by tag, as the forms do). */
    fun type(form: View, text: String) {
        val edit = form.findViewById<TextView>(R.id.editText) ?: form.findViewWithTag<TextView>("editText")
        edit.text = text
    }

    /** Signs in through the login screen, from the sign-in menu. */
    fun logIn(activity: DriverActivity, phone: String, password: String) {
        waitForScreen(activity, com.melvonix.tpg.driver.android.feature.auth.menu.AuthMenuFragment::class.java)
        view<View>(activity, R.id.loginButton).performClick()
        waitForScreen(activity, com.melvonix.tpg.driver.android.feature.auth.login.AuthLoginFragment::class.java)
        submitLogin(activity, phone, password)
    }

    /** Types into the login screen's form and taps Log In. */
    fun submitLogin(activity: DriverActivity, phone: String, password: String) {
        val form = view<View>(activity, R.id.userpassIdentityForm)
        type(form.findViewById(R.id.identifierPhoneForm), phone)
        type(form.findViewById(R.id.passwordForm), password)
        view<View>(activity, R.id.loginButton).performClick()
    }

    /**
     * Launches the app and signs the seeded driver in, up to the order tabs with today's orders
     * listed (a pull while the first page still loads is ignored, as the list's state machine says).
     */
    fun signedInDriver(): DriverActivity {
        val activity = launch().get()
        logIn(activity, SignInTest.DRIVER_PHONE, SignInTest.DRIVER_PASSWORD)
        assertTrue(waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
        assertTrue(waitFor { (view<RecyclerView>(activity, R.id.recyclerView).adapter?.itemCount ?: 0) > 0 })
        return activity
    }

    /**
     * What a list does when the driver pulls it down. The spinner's settle animation, which hands
     * the pull on to the refresh listener, only runs when the screen is drawn.
     */
    fun refresh(layout: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun screenshot(activity: DriverActivity, file: File) {
        val root = openDialog()?.window?.decorView ?: activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Tests of the app's jobs: each test runs against a fresh stand-in gateway with its seed data. */
abstract class DriverAppTest {
    companion object {
        /** Before the host creates DriverApplication, which reads the setting. */
        @BeforeClass @JvmStatic fun setting() { AppHost.startGateway() }
        @AfterClass @JvmStatic fun stop() { AppHost.stopGateway() }
    }

    @Before fun freshGateway() {
        AppHost.startGateway()
        AppHost.malaysianSim()
    }

    @After fun endProcess() { AppHost.endProcess() }
}
