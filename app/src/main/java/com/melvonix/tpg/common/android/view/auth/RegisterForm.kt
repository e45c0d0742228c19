/*
 * Wraps a username-and-password identity form and turns its result into a Registration for the
 * current signed-in user. configure passes on the first USERPASS identity it finds, and isValid()
 * defers entirely to the nested form.
 */
package com.melvonix.tpg.common.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import java.util.Locale

open class RegisterForm(context: Context, attrs: AttributeSet): FrameLayout(context, attrs), FormProtocol<Registration> {
    init {
        this.setup()
    }

    private fun setup() {
        inflate(context, R.layout.form_register, this)
    }

    override fun configure(model: Registration?) {
        val identity: Identity? = model?.identities?.firstOrNull { it.identityType == Identity.IdentityType.USERPASS }
        val userpassIdentityForm = findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)
        userpassIdentityForm.configure(identity)
    }

    override fun isValid(): Boolean {
        val userpassIdentityForm = findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)
        return userpassIdentityForm.isValid()
    }

    override fun model(): Registration? {
        // Without a current user and its user object there is nothing to register, so no model is
        // produced.
        val currentUser = OMUniverse.shared().currentUser ?: return null
        val user = currentUser.user ?: return null
        val userpassIdentityForm = findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)

        val userpassIdentity = userpassIdentityForm.model() ?: return null
        // A second EMAIL identity reuses the userpass identifier, lowercased with Locale.ROOT so
        // the result does not depend on the device locale, e.g. AbC becomes abc; a null identifier
        // throws.
        val emailIdentity = Identity(user = user, identityType = Identity.IdentityType.EMAIL, identifier = userpassIdentity.identifier!!.lowercase(Locale.ROOT))
        return Registration(user = user, identities = arrayOf(userpassIdentity, emailIdentity), profile = null)
    }

    override fun displayErrors(errors: Array<FormError<Registration>>) {}
}
