package com.melvonix.tpg.common.android

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser
import java.io.File

/** Each layout the code names (the app's res/layout) inflates, with the app's theme, so each view can be shown. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflates() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // The R classes also list the libraries' layouts; the app's own are those in its res/.
        val own = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        val layouts = (R.layout::class.java.fields + com.melvonix.tpg.driver.android.R.layout::class.java.fields)
            .filter { it.name in own }.associate { it.getInt(null) to it.name }
        assertEquals(own.sorted(), layouts.values.sorted())
        layouts.forEach { (id, name) ->
            // A <merge> layout inflates only into a parent.
            val parser = activity.resources.getLayout(id)
            while (parser.next() != XmlPullParser.START_TAG) {}
            try {
                LayoutInflater.from(activity).inflate(id, FrameLayout(activity), parser.name == "merge")
            } catch (e: Exception) {
                fail("layout $name does not inflate: ${generateSequence<Throwable>(e) { it.cause }.joinToString(" <- ") { it.toString() }}")
            }
        }
    }
}
