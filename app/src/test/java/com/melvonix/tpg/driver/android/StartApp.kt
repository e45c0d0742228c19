package com.melvonix.tpg.driver.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the stand-in gateway, then DriverApplication and
 * DriverActivity in their host as a device would, waits for the first screen the app settles on,
 * prints its texts and saves a screenshot. Not a test by name, so the test run leaves it out; run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : DriverAppTest() {
    @Test
    fun start() {
        val activity = AppHost.launch().get()
        var last = ""
        var stableSince = System.currentTimeMillis()
        AppHost.waitFor(30000) {
            val now = "${AppHost.currentFragment(activity)?.javaClass?.simpleName} ${AppHost.screenTexts(activity)}"
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            System.currentTimeMillis() - stableSince > 3000
        }
        val shot = File(System.getProperty("start.screenshot", "target/start-screen.png")).absoluteFile
        AppHost.screenshot(activity, shot)
        println("Screen: ${AppHost.currentFragment(activity)?.javaClass?.simpleName}")
        AppHost.screenTexts(activity).forEach { println("  $it") }
        println("Screenshot: $shot")
    }
}
