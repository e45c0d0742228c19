package com.melvonix.tpg.driver.android

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.melvonix.tpg.gateway.Gateway
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.time.Duration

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
        }
    }

    fun stopGateway() {
        gateway?.stop()
        gateway = null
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
    fun screenTexts(activity: DriverActivity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        openDialog()?.window?.decorView?.let { walk(it) }
        return texts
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
