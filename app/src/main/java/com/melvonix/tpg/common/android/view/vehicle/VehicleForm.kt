/*
 * A FrameLayout form that edits a Vehicle. It inflates the layout named by a styled attribute and
 * finds up to four child field forms by resource id name. configure fills those fields from a
 * Vehicle and records its company. isValid collects required-field errors and a missing company,
 * then sends them to the child forms through displayErrors. model() first runs isValid, then
 * writes the field values onto the configured Vehicle or builds a new one; without a company from
 * configure it returns null.
 */
package com.melvonix.tpg.common.android.view.vehicle

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.DatePickerForm
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.form.value
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.domain.profiles.Vehicle

open class VehicleForm(
    context: Context,
    attrs: AttributeSet
): FrameLayout(context, attrs), FormProtocol<Vehicle> {

    /**
     * The vehicle from the last configure call; model() sets fields on this same object and
     * returns it when present.
     */
    private var vehicle: Vehicle? = null
    /**
     * isValid needs this; while it is null, validation fails and model() returns null.
     */
    private var company: OMReference<TpgTransporterProfile>? = null

    private var roadTaxNumberStringForm: StringForm? = null
    private var vehicleNumberStringForm: StringForm? = null
    private var insuranceNumberStringForm: StringForm? = null
    private var roadTaxExpireAtDateForm: DatePickerForm? = null

    init {
        // If the attribute is 0, nothing is inflated and none of the child forms can be found.
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)

        try {
            val layout = ta.getResourceId(R.styleable.Firmament_viewLayout, 0)
            if (layout != 0) {
                inflate(context, layout, this)
            }
        }
        finally {
            // Recycled in finally so the TypedArray is released even if inflation throws.
            ta.recycle()
        }

        // Ids are resolved by name at runtime, so the inflated layout must use exactly these id
        // names, or the field stays null.
        roadTaxNumberStringForm = findViewById(context.resources.getIdentifier("roadTaxNumberStringForm", "id", context.packageName))
        vehicleNumberStringForm = findViewById(context.resources.getIdentifier("vehicleNumberStringForm", "id", context.packageName))
        insuranceNumberStringForm = findViewById(context.resources.getIdentifier("insuranceNumberStringForm", "id", context.packageName))
        roadTaxExpireAtDateForm = findViewById(context.resources.getIdentifier("roadTaxExpireAtDateForm", "id", context.packageName))

    }

    override fun configure(model: Vehicle?) {
        configure(
            model = model,
            company = model?.company
        )
    }

    /**
     * The explicit company is only a fallback, e.g. configure(null, ref) for a new vehicle under a
     * known company; configure(model) passes model.company, so a null model clears the company.
     */
    fun configure(model: Vehicle?, company: OMReference<TpgTransporterProfile>?) {
        this.vehicle = model
        this.company = model?.company ?: company

        roadTaxNumberStringForm?.configure(model?.roadTaxNumber)
        vehicleNumberStringForm?.configure(model?.vehicleNumber)
        insuranceNumberStringForm?.configure(model?.insuranceNumber)
        roadTaxExpireAtDateForm?.configure(model?.roadTaxExpireAt)
    }

    override fun isValid(): Boolean {

        val errors = mutableListOf<FormError<Vehicle>>()

        errors.addAll(
            listOf(
                Vehicle::vehicleNumber to vehicleNumberStringForm,
                Vehicle::roadTaxNumber to roadTaxNumberStringForm
            ).filter {
                // A field fails when its form exists and either rejects its input or holds a null
                // or blank string, e.g. a vehicle number of only spaces; fields with no form are
                // skipped.
                it.second != null && !(it.second?.isValid() == true && it.second?.model().isNullOrBlank() == false)
            }.map {
                FormError(it.first, Exception("Required field."))
            }
        )

        // Unlike the string fields, a missing date form also counts as an error here, because its
        // null model() fails this check.
        if (roadTaxExpireAtDateForm?.model() == null) {
            errors.add(FormError(Vehicle::roadTaxExpireAt, Exception("Required field."))) }

        if (company == null) {
            errors.add(FormError(Vehicle::company, Exception("Company has not been set")))
        }

        // Errors are only pushed on failure; nothing here clears messages left from an earlier
        // failed check.
        if (errors.isNotEmpty()) {
            displayErrors(errors.toTypedArray())
        }

        return errors.isEmpty()
    }

    /**
     * Because isValid shows errors, calling model() can change what the form displays.
     */
    override fun model(): Vehicle? {
        if (!isValid()) {
            return null
        }

        // This value is only used when a new Vehicle is built; a configured vehicle keeps its own
        // vehicle number.
        val vehicleNumber = vehicleNumberStringForm?.model() ?: ""

        val company = company ?: return null

        val vehicle = this.vehicle ?: Vehicle(
            vehicleNumber = vehicleNumber,
            company = company
        )

        vehicle.insuranceNumber = insuranceNumberStringForm?.model()
        vehicle.roadTaxNumber = roadTaxNumberStringForm?.model()
        // The date comes from selectedDate(), while isValid checked the date form's model().
        vehicle.roadTaxExpireAt = roadTaxExpireAtDateForm?.selectedDate()

        return vehicle
    }

    /**
     * Each Vehicle error is moved to its child form as an error on String::value.
     */
    override fun displayErrors(errors: Array<FormError<Vehicle>>) {

        // Stops at the first error whose target form is missing
        errors.forEach {
            when (it.property) {
                Vehicle::roadTaxNumber -> {
                    val form = roadTaxNumberStringForm ?: return
                    form.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                Vehicle::vehicleNumber -> {
                    val form = vehicleNumberStringForm ?: return
                    form.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                Vehicle::roadTaxExpireAt -> {
                    val form = roadTaxExpireAtDateForm ?: return
                    form.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                // No field displays the company error, but isValid still returns false for it.
                Vehicle::company -> {

                }
            }
        }
    }
}
