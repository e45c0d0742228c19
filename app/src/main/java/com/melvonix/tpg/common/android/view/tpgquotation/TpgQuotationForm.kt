/*
 * Provides an Android form view for entering a TPG quotation: the price, a vehicle type, remarks
 * and a "valid until" time. The layout comes from a styled attribute, and its child forms are
 * found by id name. `configure(request, quotation)` stores the request and then fills the fields
 * through `configure(model)`. For quick-deal requests the expiry is fixed to the request's own
 * expiry. Otherwise the user picks one in a dialog, whose options are bounded by the request.
 * `model()` first runs `isValid()`, which reports any failure through `displayErrors()`, and then
 * builds or updates the quotation. It returns null until a request has been configured.
 */
package com.melvonix.tpg.common.android.view.tpgquotation

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.common.android.view.form.PickerForm
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.form.value
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.priceDisplay
import com.melvonix.tpg.domain.logistics.TpgQuotation
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile

import java.util.Date

import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

open class TpgQuotationForm : FrameLayout, FormProtocol<TpgQuotation> {

    /**
     * The quotation being edited; when it is non-null, `model()` mutates and returns this object
     * instead of creating a new one.
     */
    private var quotation: TpgQuotation? = null
    /**
     * Set only by the two-argument `configure`; it supplies the fallback price, the upper bound
     * for expiry options, and is required by `model()`.
     */
    private var quotationRequest: TpgQuotationRequest? = null
    /**
     * The chosen expiry, written only through `setValidUntil`; null means none is chosen, and
     * `isValid()` rejects that.
     */
    private var validUntil: Date? = null

    private var priceForm: StringForm? = null
    private var vehicleTypeForm: PickerForm? = null
    private var remarksForm: StringForm? = null

    private var selectValidUntilContainer: ViewGroup? = null
    private var selectValidUntilButton: Button? = null
    private var validUntilTextView: TextView? = null
    private var errorTextView: TextView? = null
    private var quickDealIndicator: ImageView? = null

    constructor(
        context: Context,
        attrs: AttributeSet,
    ) : super(context, attrs) {

        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Firmament,
            0,
            0
        ).apply {
            try {
                // If the attribute gives no layout (id 0), nothing is inflated and none of the
                // lookups below find a view, so the null-safe calls throughout do nothing.
                getResourceId(R.styleable.Firmament_viewLayout, 0).takeIf { it != 0 }?.let {
                    inflate(context, it, this@TpgQuotationForm)
                }
            } finally {
                // Recycling in `finally` returns the `TypedArray` even if inflation throws.
                recycle()
            }
        }

        // Views are resolved by id name at runtime, so the inflated layout must declare views with
        // exactly these names.
        priceForm = findViewById(
            context.resources.getIdentifier("priceForm", "id", context.packageName)
        )
        vehicleTypeForm = findViewById(
            context.resources.getIdentifier("vehicleTypeForm", "id", context.packageName)
        )
        remarksForm = findViewById(
            context.resources.getIdentifier("remarksForm", "id", context.packageName)
        )

        selectValidUntilContainer = findViewById(
            context.resources.getIdentifier("selectValidUntilContainer", "id", context.packageName)
        )
        selectValidUntilButton = findViewById(
            context.resources.getIdentifier("selectValidUntilButton", "id", context.packageName)
        )
        validUntilTextView = findViewById(
            context.resources.getIdentifier("validUntilTextView", "id", context.packageName)
        )
        errorTextView = findViewById(
            context.resources.getIdentifier("errorTextView", "id", context.packageName)
        )

        quickDealIndicator = findViewById(
            context.resources.getIdentifier("quickDealIndicator", "id", context.packageName)
        )

        selectValidUntilButton?.setOnClickListener {
            // Hides any earlier "valid until" error before the user picks again.
            errorTextView?.visibility = View.GONE
            showValidUntilOptions()
        }
    }

    /**
     * Shows the date and a rounded-up countdown. For example, 5,430 s ahead gives ceil(90.5) = 91
     * minutes, and since that is 60 or more it shows ceil(91/60.0) = "2 hours"; 45 minutes shows
     * "45 minutes". Null resets both labels.
     */
    private fun setValidUntil(value: Date?) {
        validUntil = value
        if (value != null) {
            validUntilTextView?.text = value.formatted("d MMM yyyy, h:mma")

            // The milliseconds are integer-divided to whole seconds before the floating division,
            // so partial seconds are dropped before rounding up.
            val minutes = ceil((value.time - Date().time).div(1_000).div(60.0)).roundToInt()
            selectValidUntilButton?.run {
                text = if (minutes < 60) {
                    "%d %s".format(minutes, if (minutes == 1) "minute" else "minutes")
                } else {
                    val hours = ceil(minutes.div(60.0)).roundToInt()
                    "%d %s".format(hours, if (hours == 1) "hour" else "hours")
                }
            }
        } else {
            validUntilTextView?.text = "-"
            selectValidUntilButton?.text = "Please Select"
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Propagates the enabled state to each child input as well as to this container.
        arrayOf(
            remarksForm,
            priceForm,
            vehicleTypeForm,
            selectValidUntilButton,
        ).forEach {
            it?.isEnabled = enabled
        }
    }

    override fun configure(model: TpgQuotation?) {
        quotation = model

        // A stored expiry already in the past is treated as unset, so the user must pick again.
        setValidUntil(model?.validUntil?.takeIf { it >= Date() })

        // With no quotation, the request's budget pre-fills the price field.
        priceForm?.configure(
            model?.let { it.priceInCents.priceDisplay(null) } ?: quotationRequest?.budgetInCents?.priceDisplay(null)
        )

        // The setting is read as a fraction, e.g. 0.05 becomes "5%" via `%.0f`, and `%%` prints a
        // literal percent sign; if the setting is missing or not numeric, the helper text is left
        // as it was.
        OMUniverse.shared().settingsWithKey("tpg_admin_fee_percentage")
            .firstOrNull()?.value?.toDoubleOrNull()?.let {
                priceForm?.helperText = (
                    "Price inclusive of %.0f%% transaction fee.".format(it.times(100))
                )
            }

        remarksForm?.configure(model?.additionalInfo)

        // Options are rebuilt on every configure; vehicle types without a matching drawable get a
        // null icon.
        vehicleTypeForm?.setOptions(
            options = TpgQuotation.VehicleType.all.map { type ->
                PickerForm.Option(
                    value = type.rawValue,
                    title = type.title,
                    icon = when (type) {
                        TpgQuotation.VehicleType.Car -> R.drawable.ic_vehicle_car_accent
                        TpgQuotation.VehicleType.FourByFour -> R.drawable.ic_vehicle_4x4_accent
                        TpgQuotation.VehicleType.Van -> R.drawable.ic_vehicle_van_accent
                        TpgQuotation.VehicleType.Lorry -> R.drawable.ic_vehicle_lorry_accent
                        else -> null
                    },
                )
            },
            title = "Vehicle Type",
        )
        vehicleTypeForm?.configure(model?.vehicleType?.rawValue)
    }

    fun configure(
        quotationRequest: TpgQuotationRequest,
        quotation: TpgQuotation?
    ) {
        // Stored before `configure(quotation)` because that call reads the request for the budget
        // fallback.
        this.quotationRequest = quotationRequest
        configure(quotation)

        if (quotationRequest.requestType == TpgQuotationRequest.RequestType.QUICK_DEAL) {
            // Quick deals override any expiry from the quotation with the request's expiry,
            // without the past-date filter used in `configure(model)`, and hide the picker.
            setValidUntil(quotationRequest.expireAt)
            quickDealIndicator?.visibility = View.VISIBLE
            selectValidUntilButton?.isEnabled = false
            selectValidUntilContainer?.visibility = View.GONE
        } else {
            // The else branch restores the picker, since the same view may be reconfigured with a
            // different request type.
            quickDealIndicator?.visibility = View.GONE
            selectValidUntilButton?.isEnabled = true
            selectValidUntilContainer?.visibility = View.VISIBLE
        }
    }

    private fun showValidUntilOptions() {
        // The bound is `quotationPeriodEndAt`, falling back to `expireAt`; with neither, or with
        // no request, no dialog opens.
        val maximumValidUntil =
            quotationRequest?.quotationPeriodEndAt ?: quotationRequest?.expireAt ?: return

        val now = Date()
        // For example, 12,000 s left (3 h 20 m) gives hours = 3 and options at now +1 h, +2 h and
        // +3 h; the leftover 20 minutes are not offered. With 40 minutes left, or a bound already
        // past, the only option is the bound itself.
        val seconds = maximumValidUntil.time.minus(now.time).div(1_000)
        val validUntilOptions = mutableListOf<Date>()

        // Less than an hour left: only the end of the period; otherwise one option per whole hour
        if (seconds < 3_600) {
            validUntilOptions.add(maximumValidUntil)
        } else {
            val hours = seconds.div(3_600)
            for (hour in 1..hours) {
                // `hour` is a `Long`, so the millisecond product is computed without `Int`
                // overflow.
                validUntilOptions.add(Date(now.time + hour * 3_600 * 1_000))
            }
        }

        val adapter = object : ArrayAdapter<Date>(
            context,
            R.layout.cell_picker_quotation_valid_until,
            validUntilOptions,
        ) {
            // Reuses `convertView` when given, and recomputes the duration against the current
            // time on each bind. An option at now +1 h bound moments later is 3,599 s away,
            // ceil(59.98) = 60 minutes, shown as "1 hour".
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val rowView =
                    convertView ?: LayoutInflater.from(context).inflate(
                        R.layout.cell_picker_quotation_valid_until, parent, false
                    )

                val durationTextView = rowView.findViewById<TextView?>(R.id.durationTextView)
                val validUntilTextView = rowView.findViewById<TextView?>(R.id.validUntilTextView)

                getItem(position)?.let { item ->
                    val minutes =
                        ceil((item.time - Date().time).div(1_000).div(60.0)).roundToInt()

                    durationTextView?.run {
                        text = if (minutes < 60) {
                            "%d %s".format(minutes, if (minutes == 1) "minute" else "minutes")
                        } else {
                            val hours = ceil(minutes.div(60.0)).roundToInt()
                            "%d %s".format(hours, if (hours == 1) "hour" else "hours")
                        }
                    }

                    validUntilTextView?.text = item.formatted("d MMM yyyy, h:mma")
                }

                return rowView
            }
        }

        // The tapped index maps back into the same list given to the adapter; `getOrNull` yields
        // null for an out-of-range index.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Quote Valid For")
            .setAdapter(adapter) { di, i ->
                setValidUntil(validUntilOptions.getOrNull(i))
                di.dismiss()
            }
            .setNegativeButton("Cancel") { di, _ ->
                di.dismiss()
            }
            .create()
        dialog.show()
        // The layout is set after show() because the window's content is measured here. Width
        // becomes 96% of the screen, and height is at most 60% of it.
        dialog.window?.decorView?.measure(
            View.MeasureSpec.makeMeasureSpec(
                (resources.displayMetrics.widthPixels * 0.96f).roundToInt(),
                View.MeasureSpec.EXACTLY,
            ),
            View.MeasureSpec.makeMeasureSpec(
                (resources.displayMetrics.heightPixels * 0.6f).roundToInt(),
                View.MeasureSpec.AT_MOST,
            ),
        )
        // The width matches the measure spec above; the height is the smaller of the measured
        // content and the cap. On a 1080×2340 screen that is width 1037 and height at most 1404.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.96f).roundToInt(),
            min(
                dialog.window?.decorView?.measuredHeight ?: 0,
                (resources.displayMetrics.heightPixels * 0.6f).roundToInt(),
            ),
        )
    }

    /**
     * Reports only the first failing check, in this order: price missing or non-numeric, price of
     * 100,000 or more (in display units, before the ×100 in `model()`), no vehicle type, no
     * expiry.
     */
    override fun isValid(): Boolean {
        val errors = mutableListOf<FormError<TpgQuotation>>()

        // When the price parses, the `let` block ends in an if chain with no final else, so it
        // yields Unit rather than null; the Elvis branch therefore runs only when the price is
        // absent or not a number.
        priceForm?.model()?.toDoubleOrNull()?.let { price ->
            if (price >= 100_000) {
                errors.add(
                    FormError(
                        property = TpgQuotation::priceInCents,
                        error = Exception("Price limit exceeded.")
                    )
                )
            } else if (vehicleTypeForm?.model() == null) {
                errors.add(
                    FormError(
                        property = TpgQuotation::vehicleType,
                        error = Exception("Vehicle Type is required.")
                    )
                )
            } else if (validUntil == null) {
                errors.add(
                    FormError(
                        property = TpgQuotation::validUntil,
                        error = Exception("Quote Valid Until is required.")
                    )
                )
            }
        } ?: errors.add(
            FormError(
                property = TpgQuotation::priceInCents,
                error = Exception("Price is required.")
            )
        )

        displayErrors(errors.toTypedArray())

        return errors.isEmpty()
    }

    override fun model(): TpgQuotation? {
        // Validation runs first, so calling `model()` also displays errors as a side effect.
        if (!isValid()) return null

        val quotationRequest = quotationRequest ?: return null
        val tpgTransporterProfile =
            OMUniverse.shared().currentUser?.user?.tpgTransporterProfile ?: return null
        // For example, "12.5" becomes 1250 cents, and "12.345" becomes 1234.5, which rounds to
        // 1235.
        val priceInCents = priceForm?.model()?.takeIf { it.isNotBlank() }?.toDouble()
            ?.times(100)?.roundToInt() ?: return null
        // The picker's raw value is mapped back to a `VehicleType`; a raw value with no match
        // makes `model()` return null.
        val vehicleType = vehicleTypeForm?.model()?.let { rawValue ->
            TpgQuotation.VehicleType.all.firstOrNull { it.rawValue == rawValue }
        } ?: return null
        val validUntil = validUntil ?: return null

        // An existing quotation is updated in place; otherwise a new one is created for the
        // current user's transporter profile.
        return (quotation ?: TpgQuotation(
            quotationRequest = quotationRequest,
            company = tpgTransporterProfile,
            priceInCents = priceInCents
        )).apply {
            additionalInfo = remarksForm?.model()
            this.priceInCents = priceInCents
            this.vehicleType = vehicleType
            this.validUntil = validUntil

            remarksForm?.model()?.let { additionalInfo = it }
        }
    }

    override fun displayErrors(errors: Array<FormError<TpgQuotation>>) {
        // Each field error is rewrapped with `String::value` as its property so the child form can
        // display it. If the targeted child form is null, `return` exits the whole method and
        // skips any remaining errors; properties not listed here are ignored.
        errors.forEach { error ->
            when (error.property) {
                TpgQuotation::additionalInfo -> remarksForm?.displayErrors(
                    arrayOf(FormError(String::value, error.error))
                ) ?: return

                TpgQuotation::priceInCents -> priceForm?.displayErrors(
                    arrayOf(FormError(String::value, error.error))
                ) ?: return

                TpgQuotation::vehicleType -> vehicleTypeForm?.displayErrors(
                    arrayOf(FormError(String::value, error.error))
                ) ?: return

                // Expiry errors use the shared error label, which the picker button hides again
                // when tapped.
                TpgQuotation::validUntil -> {
                    errorTextView?.text = error.error.localizedMessage
                    errorTextView?.visibility = View.VISIBLE
                }
            }
        }
    }
}
