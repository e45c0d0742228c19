/*
 * Drives the signed-in DriverActivity through AppHost and checks the outcome both on screen and in
 * the Gateway's stored objects, files and notifications. signedIn waits until both tabs hold rows.
 * list and ids read a tab's adapter, and open and back move between the Today list and an order's
 * detail. complete walks the completion form, relying on installApp so that the camera intent
 * resolves and on allowPendingPermissions to consume the permission request first. shown, centre
 * and near compare pictures by their centre pixel: exactly for thumbnails, and within a tolerance
 * for uploaded JPEGs.
 */
package com.melvonix.tpg.driver.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.ImageFilesPagerFragment
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail.TpgDispatchOrderDetailFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.form.TpgDispatchOrderCompletionFormFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.form.TpgDispatchOrderCompletionFormStateMachine
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragment
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID
import kotlin.math.abs

/** The seeded driver's dispatch orders, their detail, and completing them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DispatchOrdersTest : DriverAppTest() {

    /**
     * Checks the Today tab's exact rows and order, then the Completed tab's paging and refresh.
     */
    @Test
    fun todayAndCompletedTabsListTheDriversOrdersAndRefreshAndPage() {
        val activity = signedIn()
        // Today: the window and driver are the gateway's part (tomorrow's and another driver's
        // orders stay out); the app hides bk001's dropoff behind its listed pickup.
        assertEquals(listOf(PICKUP_BK001, DROPOFF_BK002, DROPOFF_BK003), ids(list(activity, 0)))

        // The Completed tab first shows a page of 10 rows.
        val completed = list(activity, 1)
        assertEquals(10, ids(completed).size)
        // Scrolling to the last loaded row brings in the next page, which here adds 4 rows for a
        // total of 14.
        completed.scrollToPosition(9)
        assertTrue(AppHost.waitFor { ids(completed).size == 14 })
        // The set size proves that paging added no row twice.
        assertEquals(14, ids(completed).toSet().size)

        // A refresh replaces the paged list with its first page, so the count falls back from 14
        // to 10.
        pullToRefresh(activity, 1)
        assertTrue(AppHost.waitFor { ids(completed).size == 10 })
    }

    @Test
    fun orderDetailShowsAddressesItemsAndPhotosFromTheGateway() {
        val activity = signedIn()
        open(activity, PICKUP_BK001)
        assertTrue(AppHost.hasText(activity, "Pickup BK001"))
        assertTrue(AppHost.hasText(activity, "22 Jalan Tun Razak"))
        assertTrue(AppHost.hasText(activity, "Tan Mei Ling"))
        assertTrue(AppHost.hasText(activity, "Moving > Sofa set"))
        assertTrue(AppHost.hasText(activity, "L 180.0 x W 80.0 x H 90.0"))

        // The gateway answers files only to requests with the app's headers; the thumbnails show
        // the pictures it serves.
        val photos = AppHost.view<RecyclerView>(activity, R.id.photosRecyclerView)
        // For each thumbnail position, waits until a bitmap is loaded and then compares its centre
        // pixel exactly with the centre of the file the gateway holds for that photo id.
        listOf(ITEM_PHOTO_1, ITEM_PHOTO_2).forEachIndexed { position, id ->
            assertTrue(AppHost.waitFor { shown(photos.findViewHolderForAdapterPosition(position)!!.itemView) != null })
            assertEquals(centre(BitmapFactory.decodeByteArray(Gateway.fileBytes(id), 0, Gateway.fileBytes(id).size)),
                centre(shown(photos.findViewHolderForAdapterPosition(position)!!.itemView)!!))
        }
    }

    @Test
    fun callDialsTheSenderAndMissingNumberIsShown() {
        val activity = signedIn()
        // Registering an app that answers tel: dial intents lets the call button's intent resolve,
        // so it shows up as a started activity.
        installApp(activity, "dialer", IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel") })
        open(activity, PICKUP_BK001)
        AppHost.view<View>(activity, R.id.callButton).performClick()
        // The dial uri carries the sender's number with its country code.
        assertEquals(Uri.parse("tel:+60123334455"), shadowOf(activity).nextStartedActivity.data)

        back(activity)
        open(activity, DROPOFF_BK003)
        AppHost.view<View>(activity, R.id.callButton).performClick()
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Missing Phone Number") })
        // The first started activity was already taken above, so null here means the second order
        // started nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun navigateOpensTheMapAtThePickupAddress() {
        val activity = signedIn()
        open(activity, PICKUP_BK001)
        AppHost.view<View>(activity, R.id.navigateButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The geo uri carries the pickup coordinates and address as a query after a 0,0 centre.
        assertTrue(intent.dataString!!.startsWith("geo:0,0?q=3.1612,101.719(22 Jalan Tun Razak"))
    }

    @Test
    fun tappingAnItemPhotoOpensThePagerOnThatPhoto() {
        val activity = signedIn()
        open(activity, PICKUP_BK001)
        val photos = AppHost.view<RecyclerView>(activity, R.id.photosRecyclerView)
        // Tapping the second thumbnail (position 1) must open the pager on page 1 of 2.
        photos.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(AppHost.waitForScreen(activity, ImageFilesPagerFragment::class.java))
        val pager = AppHost.view<ViewPager>(activity, R.id.viewPager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun completingAPickupUploadsThePhotoAndNotifies() {
        val activity = signedIn()
        open(activity, PICKUP_BK001)
        AppHost.view<View>(activity, R.id.completeActionButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderCompletionFormFragment::class.java))
        AppHost.view<View>(activity, R.id.submitButton).performClick()
        // Submitting without a photo shows the error dialog. The order's status on the gateway
        // stays ASSIGNED, which proves that nothing was saved.
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Photo is required to complete a job.") })
        AppHost.openDialog()!!.dismiss()
        assertEquals("ASSIGNED", Gateway.`object`(PICKUP_BK001).getString("dispatchStatus"))

        complete(activity, "P1001", Color.rgb(200, 60, 40))
        assertConfirmed(PICKUP_BK001, "pickup", Color.rgb(200, 60, 40))
        // A pickup notifies its own dispatch order, with exactly one notification recorded.
        assertEquals(listOf("notify_pickup_completion tpg_dispatch_orders/$PICKUP_BK001"), notifications())
        back(activity)
        assertTrue(PICKUP_BK001 in ids(list(activity, 1)))
        // The booking's refreshed data, not the cached copy, now lets its drop-off into Today.
        assertTrue(DROPOFF_BK001 in ids(list(activity, 0)))
    }

    @Test
    fun completingADropoffUploadsThePhotoAndNotifiesTheBooking() {
        val activity = signedIn()
        open(activity, DROPOFF_BK002)
        AppHost.view<View>(activity, R.id.completeActionButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderCompletionFormFragment::class.java))
        complete(activity, "D1002", Color.rgb(40, 60, 200))
        assertConfirmed(DROPOFF_BK002, "dropoff", Color.rgb(40, 60, 200))
        // A drop-off's notification goes to the booking rather than the order, and the test waits
        // for it to be recorded.
        assertTrue(AppHost.waitFor { notifications() == listOf("notify_completion tpg_bookings/$BOOKING_BK002") })
        back(activity)
        assertTrue(DROPOFF_BK002 in ids(list(activity, 1)))
        // After completion the drop-off moves from Today to Completed.
        assertTrue(DROPOFF_BK002 !in ids(list(activity, 0)))
    }

    @Test
    fun completionFormOfAnOrderThatCannotBeLoadedShowsTheErrorAndLeaves() {
        // Signs in directly, adding the "60" prefix to the phone number, because no activity or
        // list is needed here.
        AppHost.signIn("60" + SignInTest.DRIVER_PHONE, SignInTest.DRIVER_PASSWORD)
        val form = TpgDispatchOrderCompletionFormStateMachine()
        // A random id names no order on the gateway, so loading fails and the machine shows its
        // error.
        form.start(OMReference(UUID.randomUUID(), TpgDispatchOrder::class.java))
        assertTrue(AppHost.waitFor { form.state is TpgDispatchOrderCompletionFormStateMachine.State.ShowingError })
        form.back()
        // Going back from the error ends the form as Completed with a null result.
        assertEquals(TpgDispatchOrderCompletionFormStateMachine.State.Completed(null), form.state)
    }

    /**
     * On the completion form: skips the QR scanner and allows the camera it asked for, enters the
     * code, takes the photo through the system camera (the device's camera app writes a picture to
     * the uri it is given), submits, and waits until the form has gone back to the order's detail.
     */
    private fun complete(activity: DriverActivity, code: String, colour: Int) {
        // Without an app answering ACTION_IMAGE_CAPTURE, the photo form's intent would have
        // nothing to start.
        installApp(activity, "camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Enter QR ID manually") })
        // Skips the scanner; the next wait confirms that the manual option has gone.
        AppHost.view<View>(activity, R.id.skipScanningContainer).performClick()
        assertTrue(AppHost.waitFor { !AppHost.hasText(activity, "Enter QR ID manually") })
        // The permission request has to be consumed here, or the nextStartedActivityForResult
        // below would return it instead of the capture intent.
        allowPendingPermissions(activity)
        AppHost.type(AppHost.view(activity, R.id.completionCodeForm), code)
        AppHost.view<View>(activity, R.id.tpgConfirmationPhotoForm).performClick()
        // Takes the capture intent the photo form started.
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // A solid-colour picture, so that any centre pixel identifies it after upload.
        val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        // The app's FileProvider uri, naming a file in the app's external Pictures folder.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.melvonix.tpg.driver.android.fileprovider", output.authority)
        // Writes the JPEG where the provider's uri points, the external Pictures folder under the
        // uri's last path segment. The app then reads the captured file from there.
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).outputStream().use {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result intent is empty because the picture is already at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent())
        // The condition never holds, so this is a one-second pause while the app takes in the
        // photo.
        AppHost.waitFor(1000) { false }
        AppHost.view<View>(activity, R.id.submitButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderDetailFragment::class.java))
        // Completion ends when the order's action buttons are hidden and no dialog is open.
        assertTrue(AppHost.waitFor { AppHost.view<View>(activity, R.id.actionContainer).visibility == View.GONE && AppHost.openDialog() == null })
    }

    /** The order is completed on the gateway, with its confirmation photo and the uploaded picture. */
    private fun assertConfirmed(order: String, side: String, colour: Int) {
        // status COMPLETED, photo id from "<side>ConfirmationPhoto", and the photo links back via
        // "<side>DispatchOrder", e.g. pickupDispatchOrder.
        assertEquals("COMPLETED", Gateway.`object`(order).getString("dispatchStatus"))
        val photo = Gateway.`object`(order).getJSONObject(side + "ConfirmationPhoto").getString("id")
        assertEquals(order, Gateway.`object`(photo).getJSONObject(side + "DispatchOrder").getString("id"))
        val bytes = Gateway.fileBytes(photo)
        // JPEG compression shifts colours, so the centre is compared with near rather than
        // exactly.
        assertTrue(near(colour, centre(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))))
    }

    /**
     * Each notification becomes "command receiver", e.g. "notify_pickup_completion
     * tpg_dispatch_orders/<id>", so tests compare whole lists of strings.
     */
    private fun notifications() = Gateway.notifications().map { it.getString("command") + " " + it.getString("receiver") }

    /** Answers the system's permission dialog, if one is open: the person allows. */
    private fun allowPendingPermissions(activity: DriverActivity) {
        // Looks at the next started-for-result intent without consuming it, and returns when there
        // is none or it is not a permission request.
        val request = shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: return
        // Consumes the request so later reads see the next started activity.
        shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Grants the permissions on the application, then delivers a result whose results array is
        // PERMISSION_GRANTED for each requested name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
        // A short pause lets the app act on the grant.
        AppHost.waitFor(300) { false }
    }

    private fun signedIn(): DriverActivity {
        val activity = AppHost.signedInDriver()
        // Tests start only once both tabs have loaded at least one row.
        assertTrue(AppHost.waitFor { ids(list(activity, 0)).isNotEmpty() && ids(list(activity, 1)).isNotEmpty() })
        return activity
    }

    /** The list of the Today (0) or Completed (1) tab. */
    private fun list(activity: DriverActivity, tab: Int): RecyclerView =
        AppHost.currentFragment(activity)!!.childFragmentManager.fragments[tab].requireView().findViewById(R.id.recyclerView)

    /**
     * Ids of the rows the adapter holds, in adapter order, including rows not yet laid out. A null
     * model throws.
     */
    private fun ids(list: RecyclerView): List<String> {
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as ArrayAdapter<TpgDispatchOrder>
        return (0 until adapter.itemCount).map { adapter.model<TpgDispatchOrder>(it)!!.id.toString() }
    }

    /** Taps the order's row on the Today tab and waits for its detail. */
    private fun open(activity: DriverActivity, id: String) {
        val list = list(activity, 0)
        // The order must be on the Today tab. indexOf gives -1 otherwise, and no view holder is
        // found.
        val position = ids(list).indexOf(id)
        // Scrolling first and pausing 300 ms lets the row get a bound view holder before it is
        // clicked.
        list.scrollToPosition(position)
        AppHost.waitFor(300) { false }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderDetailFragment::class.java))
        // The detail counts as ready when no loading dialog is open and the Navigate text is
        // shown.
        assertTrue(AppHost.waitFor { AppHost.openDialog() == null && AppHost.hasText(activity, "Navigate") })
    }

    /** Back from the detail to the tabs, which reload their lists. */
    private fun back(activity: DriverActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
        // A two-second pause while the tabs reload their lists.
        AppHost.waitFor(2000) { false }
    }

    /** Pulls the tab's list down; the refresh listener is then called as the drawn screen would. */
    private fun pullToRefresh(activity: DriverActivity, tab: Int) {
        val layout = AppHost.currentFragment(activity)!!.childFragmentManager.fragments[tab].requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // SwipeRefreshLayout only starts a pull when its child cannot scroll further up, so the
        // list is first scrolled to the top.
        list(activity, tab).scrollToPosition(0)
        AppHost.waitFor(300) { false }
        val t = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        // The drag runs from y 10 to 610 in 20 moves of 30 px, 10 ms apart, then lifts at 610, a
        // 600 px pull.
        for (i in 1..20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10f + i * 30, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 610f, 0))
        assertTrue(layout.isRefreshing)
        // The gesture only sets the refreshing state; the listener is called here.
        AppHost.refresh(layout)
    }

    /** A device app that answers [filter]'s intents. */
    private fun installApp(activity: DriverActivity, name: String, filter: IntentFilter) {
        val component = ComponentName("com.example.$name", "com.example.$name.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        // Implicit activity starts only resolve to filters with CATEGORY_DEFAULT, so it is added.
        // This changes the caller's filter object.
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** The picture shown by the first image view under [view] that holds a loaded bitmap. */
    private fun shown(view: View): Bitmap? =
        ((view as? ImageView)?.drawable?.let { (it as? TransitionDrawable)?.getDrawable(it.numberOfLayers - 1) ?: it } as? BitmapDrawable)?.bitmap
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { shown(group.getChildAt(it)) } }

    /**
     * The middle pixel, e.g. (320, 240) for a 640x480 picture.
     */
    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * Each channel must differ by under 16; rgb(200, 60, 40) accepts red values 185..215.
     */
    private fun near(a: Int, b: Int) =
        abs(Color.red(a) - Color.red(b)) < 16 && abs(Color.green(a) - Color.green(b)) < 16 && abs(Color.blue(a) - Color.blue(b)) < 16

    /**
     * Object ids that the tests look up both in the lists and on the gateway.
     */
    companion object {
        const val PICKUP_BK001 = "32f9e2b0-8677-45f2-adb9-ce1be14cd8df"
        const val DROPOFF_BK001 = "44941663-a9a9-47c1-9bb3-8b9c1de83405"
        const val DROPOFF_BK002 = "980bcb4c-6c42-4e40-af73-07300dc749b0"
        const val DROPOFF_BK003 = "89b695fe-0599-4e18-84bf-193f2c10966f"
        const val BOOKING_BK002 = "4a05ae87-63a0-4b05-8701-f8ad609d99cc"
        const val ITEM_PHOTO_1 = "613b030a-323b-4eaf-b810-9a544ff1a001"
        const val ITEM_PHOTO_2 = "98eb7bce-235a-4280-b905-67c27bd6aa42"
    }
}
