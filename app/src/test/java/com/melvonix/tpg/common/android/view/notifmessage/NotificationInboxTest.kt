/*
 * Builds the transporter's notification inbox by hand and checks how reading changes it. inbox()
 * queries the profile's messages, newest first, with their broadcast. Each message gets a
 * FrameLayout cell holding a NotifMessageView bound through NotifMessageViewHolder, and a click on
 * the cell calls markAsRead. unread() counts the messages whose gateway copy still has no
 * lastReadAt, so the counts reflect what the gateway stored rather than the local objects.
 */
package com.melvonix.tpg.common.android.view.notifmessage

import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.shownTexts
import com.melvonix.tpg.domain.messaging.NotifMessage
import com.melvonix.tpg.domain.messaging.markAllRead
import com.melvonix.tpg.domain.messaging.markAsRead
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The signed-in transporter's notification inbox: its message cells, one message read by a tap, then all read. */
@RunWith(RobolectricTestRunner::class)
class NotificationInboxTest : DriverAppTest() {

    private fun inbox() = Caller.results(OMQuery(NotifMessage::class.java)
        .filterBy("(profile = '$TRANSPORTER')").includeNamed("broadcast").sortBy("-createdAt"))

    /**
     * Each call re-runs the inbox query before reading the gateway copies.
     */
    private fun unread() = inbox().map { Gateway.`object`(it.id.toString()) }.count { it.isNull("lastReadAt") }

    @Test
    fun inboxShowsItsMessagesAndMarksOneThenAllRead() {
        Caller.signIn()
        val messages = inbox()
        // The caller's cells, built in code: a NotifMessageView on the caller's layout (here the library's comment bubble
        // layout stands in, holding the body text view), tapped to read the message
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // viewLayout sets the layout NotifMessageView uses; the same attribute set is shared by
        // every cell.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.viewLayout, "@layout/view_tpg_comment").build()
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val read = mutableListOf<NotifMessage>()
        messages.forEach { message ->
            val cell = FrameLayout(activity).apply { addView(NotifMessageView(activity, attrs).apply { id = R.id.notifMessageView }) }
            NotifMessageViewHolder(cell, null).configure(message)
            // The listener appends the message that markAsRead returns, so read becomes non-empty
            // only after the gateway answers without error.
            cell.setOnClickListener { message.markAsRead { m, e -> assertNull(e); read += m } }
            list.addView(cell)
        }
        activity.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()

        // Texts come out in cell order, which is inbox order, newest first.
        assertEquals(listOf("New comment: Is there a lift at the drop-off?", "New jobs near Shah Alam.", "Your quotation was accepted."), shownTexts(list))
        assertEquals(2, unread())

        // Tapping the second cell lowers the unread count from 2 to 1, so that message must be one
        // of the two unread ones.
        list.getChildAt(1).performClick()
        assertTrue(AppHost.waitFor { read.isNotEmpty() })
        assertEquals(1, unread())

        var done = false
        // markAllRead works on the whole profile, so the last unread message is cleared without
        // tapping it.
        NotifMessage.markAllRead(OMUniverse.shared().currentUser!!.user.tpgTransporterProfile!!) { _, e -> assertNull(e); done = true }
        assertTrue(AppHost.waitFor { done })
        assertEquals(0, unread())
    }

    companion object {
        const val TRANSPORTER = "9623d7cf-a9ae-4a34-a544-99c7001d9a88"
    }
}
