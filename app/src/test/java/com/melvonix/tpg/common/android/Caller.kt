package com.melvonix.tpg.common.android

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.view.form.DatePickerForm
import com.melvonix.tpg.driver.android.AppHost
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** What a caller of the library does, as the app's own code does it: through OMUniverse, on the stand-in gateway. */
object Caller {
    /** Restores the session as the app does at its start: an anonymous user on a fresh device. */
    fun start() = assertNull(await { done -> OMUniverse.shared().restoreUserSession(done) })

    /** Signs in after the start, with phone digits and password. */
    fun signIn(identifier: String, password: String) {
        start()
        val identity = Identity(OMUniverse.shared().currentUser!!.user, Identity.IdentityType.USERPASS, identifier, password)
        assertNull(await { done -> OMUniverse.shared().login(identity, done) })
        assertTrue(OMUniverse.shared().currentUser!!.isAuthenticated)
    }

    /** Starts [call] and waits for what its completion reports. */
    fun await(call: ((Exception?) -> Unit) -> Unit): Exception? {
        var finished = false
        var error: Exception? = null
        call { error = it; finished = true }
        assertTrue("no answer", AppHost.waitFor { finished })
        return error
    }

    /** Touches a new object into the universe, then saves it, as the app's state machines do. */
    fun save(obj: OMObject): Exception? {
        OMUniverse.shared().touch(obj)
        return await { done -> obj.save { _, error -> done(error) } }
    }

    fun <T : OMObject> results(query: OMQuery<T>): List<T> {
        assertNull(await { done -> query.execute(done) })
        return query.resultObjects
    }

    /** The texts of a list's rows, shown in a RecyclerView on a screen of the caller's, scrolled to each row in turn. */
    fun shownRows(adapter: RecyclerView.Adapter<*>): List<String> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        list.adapter = adapter
        return (0 until adapter.itemCount).flatMap { position ->
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(position)?.itemView?.let { shownTexts(it) } ?: emptyList()
        }
    }

    /** Taps the date field and sets the date in its dialog, [daysAhead] days from today. */
    fun pickDate(form: DatePickerForm, daysAhead: Int) {
        form.performClick()
        val date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysAhead) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The dialog hands the date on through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
