package com.melvonix.tpg.common.android

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.driver.android.AppHost
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** A caller of the library: its own activity, signed in through OMUniverse, on the stand-in gateway. */
object LibraryHost {
    const val TRANSPORTER_PHONE = "60129876543"
    const val TRANSPORTER_PASSWORD = "transporter123"

    /** Restores the session as an app does at start, then logs [phone] in. */
    fun signIn(phone: String = TRANSPORTER_PHONE, password: String = TRANSPORTER_PASSWORD) {
        val universe = OMUniverse.shared()
        var restored = false
        universe.restoreUserSession { restored = true }
        assertTrue(AppHost.waitFor { restored && universe.currentUser != null })
        var done = false
        var error: Exception? = null
        universe.login(Identity(universe.currentUser!!.user, Identity.IdentityType.USERPASS, phone, password)) { error = it; done = true }
        assertTrue(AppHost.waitFor { done })
        assertNull(error)
    }

    /** The caller's activity showing [fragment]. */
    fun <T : Fragment> host(fragment: T): T {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    fun <T : OMObject> results(query: OMQuery<T>): List<T> {
        var done = false
        query.execute { assertNull(it); done = true }
        assertTrue(AppHost.waitFor { done })
        return query.resultObjects
    }
}
