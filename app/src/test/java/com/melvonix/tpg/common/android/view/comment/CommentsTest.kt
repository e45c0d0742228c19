/*
 * Renders and answers a quotation request's comment thread as the signed-in transporter. thread()
 * loads the request's published comments, oldest first, with author, reply target and request
 * included, and both tests work from that list. The first test binds the list to a chat-bubble
 * RecyclerView and checks the texts, the incoming or outgoing layouts and the positions under an
 * announcement header. The second sends a reply from TpgCommentInputBar, then checks the gateway's
 * stored copy, the reply count and the read mark on the question's broadcast.
 */
package com.melvonix.tpg.common.android.view.comment

import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.shownTexts
import com.melvonix.tpg.domain.communications.TpgComment
import com.melvonix.tpg.domain.communications.markBroadcastsRead
import com.melvonix.tpg.domain.communications.send
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** A quotation request's comments as the signed-in transporter sees and answers them. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest : DriverAppTest() {

    /**
     * Sorting by publishAt ascending gives the order the first test expects, and the IS NOT NULL
     * filter leaves unpublished comments out. The included relations let later code read
     * quotationRequest.actualObject without another load.
     */
    private fun thread(): List<TpgComment> = Caller.results(OMQuery(TpgComment::class.java)
        .filterBy("(quotationRequest = '$REQUEST')").filterBy("(publishAt IS NOT NULL)")
        .includeNamed("author", "inReplyTo", "quotationRequest").sortBy("publishAt"))

    @Test
    fun chatBubblesShowTheCustomersQuestionsIncomingAndTheTransportersAnswerOutgoing() {
        Caller.signIn()
        val comments = thread()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = ArrayAdapter.forChatBubbles(OMReference(UUID.fromString(ROOT), TpgComment::class.java), comments.toTypedArray())
            activity.setContentView(this)
        }
        // Idling the main looper lets the RecyclerView lay out and bind its rows before shownTexts
        // reads them.
        shadowOf(Looper.getMainLooper()).idle()

        // Only texts ending in ? or . are kept, which drops any other shown text that does not end
        // that way.
        assertEquals(listOf("Can you carry the sofa up to the third floor?", "Yes, two movers will come.", "Is there a lift at the drop-off?"),
            shownTexts(list).filter { it.endsWith("?") || it.endsWith(".") })
        // The view type is the cell layout id itself: customer questions use the incoming layout
        // and the transporter's answer uses the outgoing one.
        assertEquals(listOf(R.layout.cell_tpg_comment_incoming, R.layout.cell_tpg_comment_outgoing, R.layout.cell_tpg_comment_incoming),
            comments.indices.map { list.adapter!!.getItemViewType(it) })
        // Under the announcement header, each comment is found at its own row
        @Suppress("UNCHECKED_CAST") val decorated = (list.adapter as ArrayAdapter<TpgComment>).decoratedWithAnnouncementHeader()
        // Mapping each comment to its decorated position and back must return the same comment, so
        // the header's offset is applied the same way in both directions.
        assertEquals(comments, comments.map { decorated.model<TpgComment>(decorated.positionForItem(it)) })
    }

    @Test
    fun transporterAnswersFromTheInputBarAndMarksTheQuestionRead() {
        Caller.signIn()
        // The transporter app keeps its profile at hand after login, as the driver app does its driver profile
        OMUniverse.shared().touch(OMUniverse.shared().currentUser!!.user.tpgTransporterProfile, persist = true)
        // first throws if QUESTION is not in the published thread, and the !! on the next line
        // relies on thread() including quotationRequest.
        val question = thread().first { it.id.toString() == QUESTION }
        val request = question.quotationRequest.actualObject!!
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val bar = TpgCommentInputBar(activity, Robolectric.buildAttributeSet().build()).also { activity.setContentView(it) }
        // Passing the question makes the bar build a reply to it, which the later inReplyTo check
        // confirms.
        bar.configure(request, question)

        // The caller's send button: the new comment is touched into the universe, created, then sent
        var sent: TpgComment? = null
        bar.sendButton!!.setOnClickListener {
            val comment = bar.model()!!
            OMUniverse.shared().touch(comment)
            // send runs only inside save's callback, so the comment exists on the gateway before
            // it is sent; sent is set last, after both errors were asserted null.
            comment.save { _, error -> assertNull(error); comment.send { c, _, e -> assertNull(e); sent = c } }
        }
        bar.findViewById<EditText>(R.id.bodyEditText).setText("Yes, there is a lift.")
        bar.sendButton!!.performClick()
        // The click only starts the asynchronous chain, so the test waits for sent before reading
        // the gateway.
        assertTrue(AppHost.waitFor { sent != null })

        val stored = Gateway.`object`(sent!!.id.toString())
        assertFalse(stored.isNull("publishAt"))
        assertEquals("Transporter", stored.getString("authorType"))
        assertEquals(1, Gateway.`object`(QUESTION).getInt("repliesCount"))
        assertTrue(thread().any { it.body == "Yes, there is a lift." && it.inReplyTo?.id.toString() == QUESTION })

        // Reading the question marks its notification broadcast read
        var marked = false
        question.markBroadcastsRead { _, _, e -> assertNull(e); marked = true }
        assertTrue(AppHost.waitFor { marked })
        assertFalse(Gateway.`object`(BROADCAST).isNull("messagesLatestReadAt"))
    }

    companion object {
        const val REQUEST = "ea9238eb-f9f3-465b-80f1-de02ce359204"
        const val ROOT = "bf8e3444-0ce7-46c8-9fb5-a92ab8ccf810"
        const val QUESTION = "e8cbb5c8-0e9f-48a9-b3fe-92c65df93c06"
        const val BROADCAST = "d203daac-a1ab-41fa-a716-79f73a6e5fca"
    }
}
