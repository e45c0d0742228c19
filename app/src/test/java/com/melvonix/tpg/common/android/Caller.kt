package com.melvonix.tpg.common.android

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.view.form.DatePickerForm
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile
import com.melvonix.tpg.driver.android.AppHost
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.UUID
import kotlin.reflect.KProperty1

/** What a caller of the library does, as the app's own code does it: through OMUniverse, on the stand-in gateway. */
object Caller {
    /** Restores the session as the app does at its start: an anonymous user on a fresh device. */
    fun start() = assertNull(AppHost.await<Exception?> { done -> OMUniverse.shared().restoreUserSession(done) })

    /** Signs in as the seeded transporter, as the library tests' caller does. */
    fun signIn() {
        AppHost.signIn("60129876543", "transporter123")
        assertTrue(OMUniverse.shared().currentUser!!.isAuthenticated)
    }

    /** The signed-in transporter's company, which the caller's forms add to and its lists query. */
    val company get() = OMReference(OMUniverse.shared().currentUser!!.user.tpgTransporterProfile!!)

    /** The caller's activity showing [fragment]. */
    fun <T : Fragment> host(fragment: T): T {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** Touches a new object into the universe, then saves it, as the app's state machines do. */
    fun save(obj: OMObject): Exception? {
        OMUniverse.shared().touch(obj)
        return AppHost.await<Exception?> { done -> obj.save { _, error -> done(error) } }
    }

    /** The stored object [id] of [type], loaded with the relationships [include] names. */
    fun <T : OMObject> load(id: String, type: Class<T>, vararg include: KProperty1<T, *>): T =
        AppHost.await<T?> { done -> OMReference(UUID.fromString(id), type).load(include) { obj, _ -> done(obj) } }!!

    fun <T : OMObject> results(query: OMQuery<T>): List<T> {
        assertNull(AppHost.await<Exception?> { done -> query.execute(done) })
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
