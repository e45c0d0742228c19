/*
 * Edits a transporter profile through a FrameLayout that inflates a layout chosen by a theme
 * attribute and finds nine child forms by id name. configure pushes a profile's values into the
 * child forms. isValid checks the required fields and then the phone format. model copies the
 * child values back into the held profile, and displayErrors sends each error to the matching
 * child. The profile given to configure is the same object that model later changes and returns,
 * so configure should come before model when an existing profile is being edited.
 */
package com.melvonix.tpg.common.android.view.tpgtransporterprofile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.common.android.view.form.PhoneForm
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.form.value
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.isValidPhone
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile

open class TpgTransporterProfileForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    FormProtocol<TpgTransporterProfile> {
    /**
     * Set by configure and written to by model; when it is null, model creates a new profile for
     * the current user.
     */
    private var profile: TpgTransporterProfile? = null

    private var nameForm: StringForm? = null
    private var registrationNumberForm: StringForm? = null
    private var addressForm: StringForm? = null
    private var contactPersonForm: StringForm? = null
    private var phoneNumberForm: PhoneForm? = null
    private var websiteUrlForm: StringForm? = null
    private var aboutForm: StringForm? = null
    private var bankNameForm: StringForm? = null
    private var bankAccountNumberForm: StringForm? = null

    var isEditing: Boolean = false
        set(value) {
            field = value
            // A true value disables the name and registration number forms; a false value only
            // updates the flag and leaves their enabled state unchanged.
            if (isEditing) {
                nameForm?.isEnabled = false
                registrationNumberForm?.isEnabled = false
            }
        }

    init {
        // The layout comes from the Firmament viewLayout attribute. Without that attribute the
        // resource id is 0, nothing is inflated, every child form below stays null, and every ?.
        // call on them does nothing. The typed array is recycled in finally even if inflation
        // throws.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            array.getResourceId(R.styleable.Firmament_viewLayout, 0)
                .takeIf { resId -> resId != 0 }
                ?.let { resId -> inflate(context, resId, this) }
        } finally {
            array.recycle()
        }

        // Ids are looked up by name in the app's package at runtime, so the inflated layout must
        // declare these exact id names; a name it lacks normally leaves that field null.
        nameForm = findViewById(context.resources.getIdentifier("nameForm", "id", context.packageName))
        registrationNumberForm = findViewById(context.resources.getIdentifier("registrationNumberForm", "id", context.packageName))
        addressForm = findViewById(context.resources.getIdentifier("addressForm", "id", context.packageName))
        contactPersonForm = findViewById(context.resources.getIdentifier("contactPersonForm", "id", context.packageName))
        phoneNumberForm = findViewById(context.resources.getIdentifier("phoneNumberForm", "id", context.packageName))
        websiteUrlForm = findViewById(context.resources.getIdentifier("websiteUrlForm", "id", context.packageName))
        aboutForm = findViewById(context.resources.getIdentifier("aboutForm", "id", context.packageName))
        bankNameForm = findViewById(context.resources.getIdentifier("bankNameForm", "id", context.packageName))
        bankAccountNumberForm = findViewById(context.resources.getIdentifier("bankAccountNumberForm", "id", context.packageName))
    }

    override fun configure(model: TpgTransporterProfile?) {
        this.profile = model

        nameForm?.configure(this.profile?.name)
        registrationNumberForm?.configure(this.profile?.registrationNumber)
        contactPersonForm?.configure(this.profile?.contactPerson)
        websiteUrlForm?.configure(this.profile?.websiteUrl)
        addressForm?.configure(this.profile?.address)
        aboutForm?.configure(this.profile?.about)

        // A null or blank number is passed on unchanged; otherwise the form gets "+" followed by
        // the number's digitsOnly value, the reverse of the digits-only value that model stores.
        phoneNumberForm?.configure(
            when (this.profile?.phoneNumber.isNullOrBlank()) {
                true -> this.profile?.phoneNumber
                false -> "+${this.profile?.phoneNumber?.digitsOnly}"
            }
        )
        bankNameForm?.configure(this.profile?.bankName)
        bankAccountNumberForm?.configure(this.profile?.bankAccountNumber)
    }

    override fun isValid(): Boolean {
        val validations = listOf(
            TpgTransporterProfile::name to nameForm,
            TpgTransporterProfile::registrationNumber to registrationNumberForm,
            TpgTransporterProfile::contactPerson to contactPersonForm,
            TpgTransporterProfile::address to addressForm,
            TpgTransporterProfile::phoneNumber to phoneNumberForm
        )

        // A missing child form counts as blank here, because its model call is skipped and yields
        // null. All blank required fields are reported together; for example, an empty name and an
        // empty address give two errors.
        val errors = validations
            .filter { it.second?.model().isNullOrBlank() }.map {
                FormError(it.first, Exception("Required field."))
            }

        when {
            errors.isNotEmpty() -> {
                displayErrors(errors.toTypedArray())
                return false
            }
            else -> phoneNumberForm?.run {
                when (model()?.isValidPhone()) {
                    true -> return true
                    false -> {
                        displayErrors(
                            arrayOf(
                                FormError(
                                    TpgTransporterProfile::phoneNumber,
                                    Exception("Please enter a valid phone number (e.g. +60123456789)")
                                )
                            )
                        )
                        return false
                    }
                    null -> {}
                }
            }
        }

        // Reached when the phone form is absent or its check yields null; errors is empty on this
        // path, so the result is true.
        return errors.isEmpty()
    }

    override fun model(): TpgTransporterProfile? {
        // Returns null without reading any child form when there is no current user or that user
        // has no user object.
        OMUniverse.shared().currentUser?.let { tpgUser ->
            tpgUser.user?.let { appUser ->
                if (this.profile == null) {
                    this.profile = TpgTransporterProfile(appUser)
                }

                // Fields are overwritten on the same object that configure received, so the
                // caller's profile instance is changed in place.
                this.profile?.run {
                    this.name = nameForm?.model()
                    // Unlike the other fields, a missing registration form or a null value throws
                    // here instead of storing null.
                    this.registrationNumber = registrationNumberForm?.model() ?: throw Exception("Company Registration should not be empty")
                    this.contactPerson = contactPersonForm?.model()
                    this.websiteUrl = websiteUrlForm?.model()
                    this.address = addressForm?.model()
                    this.about = aboutForm?.model()
                    // Stored as digits only, so a number shown with a leading "+" after configure
                    // loses its plus sign here.
                    this.phoneNumber = phoneNumberForm?.model()?.digitsOnly
                    this.bankName = bankNameForm?.model()
                    this.bankAccountNumber = bankAccountNumberForm?.model()

                    return this
                }
            }
        }

        return null
    }

    /**
     * Each error on a profile property is rewrapped against String::value for the matching child
     * form. The about field has no branch, so its errors fall to else and are not shown.
     */
    override fun displayErrors(errors: Array<FormError<TpgTransporterProfile>>) {
        errors.forEach { error ->
            when(error.property) {
                TpgTransporterProfile::name -> nameForm?.displayErrors(arrayOf(FormError(String::value, error.error)))
                TpgTransporterProfile::registrationNumber -> registrationNumberForm?.displayErrors(
                    arrayOf(FormError(String::value, error.error))
                )
                TpgTransporterProfile::address -> addressForm?.displayErrors(arrayOf(FormError(String::value, error.error)))
                TpgTransporterProfile::contactPerson -> contactPersonForm?.displayErrors(arrayOf(FormError(String::value, error.error)))
                TpgTransporterProfile::phoneNumber -> phoneNumberForm?.displayErrors(arrayOf(FormError(String::value, error.error)))
                TpgTransporterProfile::websiteUrl -> websiteUrlForm?.displayErrors(arrayOf(FormError(String::value, error.error)))
                TpgTransporterProfile::bankName -> bankNameForm?.displayErrors(arrayOf(FormError(String::value, error.error)))
                TpgTransporterProfile::bankAccountNumber -> bankAccountNumberForm?.displayErrors(arrayOf(FormError(String::value, error.error)))
                else -> {}
            }
        }
    }
}
