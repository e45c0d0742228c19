/*
 * A FrameLayout that inflates the layout named by its Firmament viewLayout attribute, finds five
 * child field views by resource name, and edits a TpgDriverProfile through FormProtocol. configure
 * pushes a profile and its transporter reference into the child fields. isValid checks the
 * required fields and then the phone format, sending each error back to its matching child view.
 * model validates, then either builds a new User with two identities owned by the transporter's
 * user or updates the profile already held. configure must run before model, since model returns
 * null while no transporter reference is set.
 */
package com.melvonix.tpg.common.android.view.tpgdriverprofile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.auth.EmailForm
import com.melvonix.tpg.common.android.view.form.DatePickerForm
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.common.android.view.form.PhoneForm
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.form.value
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.isValidPhone
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.domain.profiles.phoneNumber

open class TpgDriverProfileForm(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet),
    FormProtocol<TpgDriverProfile> {
    private var driverProfile: TpgDriverProfile? = null

    /**
     * Setting true disables the phone field; setting false does not re-enable it.
     */
    var isEditing: Boolean = false
        set(value) {
            field = value

            if (value) {
                phoneNumberForm?.isEnabled = false
            }
        }

    /**
     * Set only by configure; model returns null while it is null, and for a new driver its
     * resolved user id becomes the owner of every created object.
     */
    private var transporterProfileId: OMReference<TpgTransporterProfile>? = null

    private var nameForm: StringForm? = null
    private var emailForm: EmailForm? = null
    private var phoneNumberForm: PhoneForm? = null
    private var identityCardStringForm: StringForm? = null
    private var licenseExpireAtDateForm: DatePickerForm? = null

    /**
     * Uses the profile's own company, so reconfiguring an existing profile keeps its transporter.
     */
    override fun configure(model: TpgDriverProfile?) {
        configure(model, model?.company)
    }

    fun configure(model: TpgDriverProfile?, company: OMReference<TpgTransporterProfile>?) {
        driverProfile = model
        transporterProfileId = company

        nameForm?.configure(model?.name)
        // A null or blank phone is passed through unchanged; otherwise the field shows the
        // digitsOnly form prefixed with "+".
        phoneNumberForm?.configure(
            if (model?.phoneNumber.isNullOrBlank()) model?.phoneNumber else "+${model?.phoneNumber?.digitsOnly}"
        )
        emailForm?.configure(model?.email)
        identityCardStringForm?.configure(model?.identityCard)
        licenseExpireAtDateForm?.configure(model?.licenseExpireAt)
    }

    override fun isValid(): Boolean {
        val errors = mutableListOf<FormError<TpgDriverProfile>>()

        // A text field fails when its form reports invalid or its value is blank; a field whose
        // view was not found stays null and is skipped, not reported.
        listOf(
            TpgDriverProfile::name to nameForm,
            TpgDriverProfile::phoneNumber to phoneNumberForm,
            TpgDriverProfile::identityCard to identityCardStringForm
        )
            .filter { (_, form) ->
                form != null && (!form.isValid() || form.model().isNullOrBlank())
            }
            .map { FormError<TpgDriverProfile>(it.first, Exception("Required field.")) }
            .let { errors.addAll(it) }

        // Unlike the text fields, a missing date view also yields null here, so the date is
        // reported as required even when its view is absent.
        if (licenseExpireAtDateForm?.selectedDate() == null) {
            errors.add(FormError(TpgDriverProfile::licenseExpireAt, Exception("Required field.")))
        }

        // All required-field errors are shown together; the phone format is checked only once they
        // all pass, so the two kinds are never shown at once.
        if (errors.isNotEmpty()) {
            displayErrors(errors.toTypedArray())
            return false
        }

        // With no phone view this block is skipped and the final line returns true, because errors
        // is empty by then.
        phoneNumberForm?.model()?.let {
            if (!it.isValidPhone()) {
                displayErrors(arrayOf(FormError(TpgDriverProfile::phoneNumber, Exception("Please enter a valid phone number (e.g. +60123456789)"))))
                return false
            }
            return true
        }

        return errors.isEmpty()
    }

    /**
     * Runs isValid again, so asking for the model also shows errors on the child views.
     */
    override fun model(): TpgDriverProfile? {
        if (!isValid()) {
            return null
        }

        // The digitsOnly phone is what gets stored as the identifier of the user's identities.
        val phoneNumber = phoneNumberForm?.model()?.digitsOnly ?: return null
        val licenseExpiredAt = licenseExpireAtDateForm?.selectedDate() ?: return null
        val transporterProfile = transporterProfileId ?: return null

        // No profile was configured, so a new driver is built: a User, a profile linked to the
        // transporter, and USERPASS and PHONE identities that both use the phone as identifier.
        // Owner ids are copied from the transporter's user and are null when the reference has no
        // resolved object.
        if (driverProfile == null) {
            val user = User()
            val driverProfile = TpgDriverProfile(user, transporterProfile)

            val userPassIdentity = Identity(user, Identity.IdentityType.USERPASS, phoneNumber)
            val phoneNumberIdentity = Identity(user, Identity.IdentityType.PHONE, phoneNumber)

            user.ownerUuid = transporterProfile.actualObject?.user?.id
            driverProfile.ownerUuid = transporterProfile.actualObject?.user?.id

            userPassIdentity.ownerUuid = transporterProfile.actualObject?.user?.id
            phoneNumberIdentity.ownerUuid = transporterProfile.actualObject?.user?.id

            user.identities = mutableListOf(OMReference(userPassIdentity), OMReference(phoneNumberIdentity))

            this.driverProfile = driverProfile

            // Passes the new user and both identities to the shared OMUniverse through touch.
            OMUniverse.shared().touch(user)
            OMUniverse.shared().touch(userPassIdentity, phoneNumberIdentity)
        }

        // Name, email and identity card are copied only when their views exist; the licence date
        // is always set, since validation required it.
        nameForm?.let { driverProfile?.name = it.model() }
        emailForm?.let { driverProfile?.email = it.model() }
        identityCardStringForm?.let { driverProfile?.identityCard = it.model() }
        driverProfile?.licenseExpireAt = licenseExpiredAt

        // Every identity of the user gets the current phone and is touched, so a phone changed
        // while editing also changes the login identifier.
        driverProfile?.user?.actualObject?.identities?.forEach { identity ->
            identity.actualObject?.identifier = phoneNumber
            OMUniverse.shared().touch(identity.actualObject)
        }


        return driverProfile
    }

    /**
     * Rewraps each profile-level error as a FormError on String::value and hands it to the child
     * view for that property; properties not listed are ignored.
     */
    override fun displayErrors(errors: Array<FormError<TpgDriverProfile>>) {
        errors.forEach { error ->
            // A missing target form stops displaying the remaining errors
            when (error.property) {
                TpgDriverProfile::name -> nameForm?.displayErrors(arrayOf(FormError<String>(String::value, error.error))) ?: return
                TpgDriverProfile::email -> emailForm?.displayErrors(arrayOf(FormError<String>(String::value, error.error))) ?: return
                TpgDriverProfile::phoneNumber -> phoneNumberForm?.displayErrors(arrayOf(FormError<String>(String::value, error.error))) ?: return
                TpgDriverProfile::identityCard -> identityCardStringForm?.displayErrors(arrayOf(FormError<String>(String::value, error.error))) ?: return
                TpgDriverProfile::licenseExpireAt -> licenseExpireAtDateForm?.displayErrors(arrayOf(FormError(String::value, error.error))) ?: return
            }
        }
    }

    /**
     * Layout id 0 means the attribute is absent and nothing is inflated; recycle sits in finally
     * so the TypedArray is released even if inflation throws.
     */
    init {
        context.theme.obtainStyledAttributes(
            attributeSet,
            R.styleable.Firmament,
            0,
            0
        ).apply {
            try {
                getResourceId(R.styleable.Firmament_viewLayout, 0).takeIf { it != 0 }?.let { layout ->
                    FrameLayout.inflate(context, layout, this@TpgDriverProfileForm)
                }
            } finally {
                recycle()
            }

            // Child views are looked up by id name, so the inflated layout must declare these
            // exact ids; a name it does not contain leaves the field null.
            nameForm = findViewById(
                context.resources.getIdentifier(
                    "nameForm",
                    "id",
                    context.packageName
                )
            )

            emailForm = findViewById(
                context.resources.getIdentifier(
                    "emailForm",
                    "id",
                    context.packageName
                )
            )

            phoneNumberForm = findViewById(
                context.resources.getIdentifier(
                    "phoneNumberForm",
                    "id",
                    context.packageName
                )
            )

            identityCardStringForm = findViewById(
                context.resources.getIdentifier(
                    "identityCardStringForm",
                    "id",
                    context.packageName
                )
            )

            licenseExpireAtDateForm = findViewById(
                context.resources.getIdentifier(
                    "licenseExpireAtDateForm",
                    "id",
                    context.packageName
                )
            )
        }
    }
}
