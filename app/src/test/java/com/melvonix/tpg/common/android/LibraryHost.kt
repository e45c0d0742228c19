package com.melvonix.tpg.common.android

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.tpg.driver.android.AppHost
import org.junit.Assert.assertNull
import org.robolectric.Robolectric

/** A caller of the shared UI: its own activity, signed in as the seeded transporter, on the stand-in gateway. */
object LibraryHost {
    fun signIn() = AppHost.signIn("60129876543", "transporter123")

    /** The caller's activity showing [fragment]. */
    fun <T : Fragment> host(fragment: T): T {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    fun <T : OMObject> results(query: OMQuery<T>): List<T> {
        assertNull(AppHost.await<Exception?> { done -> query.execute(done) })
        return query.resultObjects
    }
}
