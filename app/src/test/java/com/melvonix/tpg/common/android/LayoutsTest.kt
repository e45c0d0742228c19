/*
 * Inflates each layout file under the app's src/main/res/layout, looked up through the R classes
 * of the common module and the driver app. On failure it reports the exception's cause chain. A
 * second test draws two screens in native graphics mode and requires a text's colour to reach a
 * contrast of at least 3 against the colour most often drawn within its bounds.
 */
package com.melvonix.tpg.common.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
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
        // The fields of both R.layout classes are kept only when they name one of the app's own
        // files, then mapped from resource id to name.
        val layouts = (R.layout::class.java.fields + com.melvonix.tpg.driver.android.R.layout::class.java.fields)
            .filter { it.name in own }.associate { it.getInt(null) to it.name }
        // Every file must match a field in one of the two R classes, so a file missing from both
        // fails here.
        assertEquals(own.sorted(), layouts.values.sorted())
        layouts.forEach { (id, name) ->
            // A <merge> layout inflates only into a parent.
            val parser = activity.resources.getLayout(id)
            // This moves to the root element, whose name tells whether the layout is a <merge>.
            while (parser.next() != XmlPullParser.START_TAG) {}
            try {
                // Only a <merge> is attached to the FrameLayout. Other layouts get the parent for
                // their layout params but stay detached.
                LayoutInflater.from(activity).inflate(id, FrameLayout(activity), parser.name == "merge")
            } catch (e: Exception) {
                // The cause chain is followed until it ends and printed outermost first, joined
                // with " <- ".
                fail("layout $name does not inflate: ${generateSequence<Throwable>(e) { it.cause }.joinToString(" <- ") { it.toString() }}")
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun loginLinkAndPhotoPagerTitleStandOutFromWhatIsDrawnBehindThem() {
        val login = showLayout(com.melvonix.tpg.driver.android.R.layout.fragment_auth_login)
        assertReadable(login.findViewById(com.melvonix.tpg.driver.android.R.id.forgotPasswordButton))
        // Setting the title and then idling lets the toolbar create its title view. single()
        // requires exactly one TextView child.
        val toolbar = showLayout(R.layout.fragment_images_pager).findViewById<Toolbar>(R.id.toolbar).apply { title = "1 / 2" }
        shadowOf(Looper.getMainLooper()).idle()
        assertReadable((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().single())
    }

    /** The text's colour against the colour drawn most often within its bounds (the screen is drawn): WCAG's 3:1 at least. */
    private fun assertReadable(text: TextView) {
        val root = text.rootView
        // The whole root view is drawn into a bitmap. Native graphics mode is what gives it real
        // pixels.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // The text's position in the window serves as pixel offsets into the root's bitmap.
        val (left, top) = IntArray(2).also { text.getLocationInWindow(it) }
        // Every pixel in the text's bounds is tallied. In a 100×20 view that is 2000 pixels, and
        // the glyphs usually cover fewer of them than the background does, so the most common
        // colour is the background.
        val behind = (left until left + text.width).flatMap { x -> (top until top + text.height).map { y -> screen.getPixel(x, y) } }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        // ColorUtils.calculateContrast throws if the background colour is not opaque.
        val contrast = ColorUtils.calculateContrast(text.currentTextColor, behind)
        assertTrue("\"${text.text}\": contrast $contrast", contrast >= 3)
    }
}
