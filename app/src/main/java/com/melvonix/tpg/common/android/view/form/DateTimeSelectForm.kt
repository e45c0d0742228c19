/*
 * A form field that lets the user pick a date and then a time, shows the result, and checks it
 * against optional minimum and maximum bounds. Tapping the layout opens a date dialog, and
 * choosing a date opens a time dialog. The time dialog writes the combined value into the shared
 * calendar and the text view. model() reads that calendar only while the text is non-empty, so the
 * two together hold the current value. configure seeds the calendar and the range message, and
 * isValid checks model() against the bounds and sends any failure to displayErrors.
 */
package com.melvonix.tpg.common.android.view.form

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.domain.formatted
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateTimeSelectForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    FormProtocol<Date> {

    /**
     * Shared by the dialogs, configure and model(). It holds the chosen date and time and supplies
     * the dialogs' starting values.
     */
    private val calendar: Calendar by lazy {
        Calendar.getInstance(Locale.getDefault())
    }
    /**
     * Only read by configure, as a fallback when it is given a null model. Setting it does not
     * change the display.
     */
    private var selectedDate: Date? = null
    private var minDate: Date? = null
    private var maxDate: Date? = null
    /**
     * Pattern for the displayed value. The range message in configure uses its own fixed pattern
     * and ignores this one.
     */
    private var dateFormat = "d MMM yyyy h:mma"

    private var dateTimeSelectLayout: ViewGroup? = null
    private var dateTimeTextView: TextView? = null
    private var changeButton: TextView? = null
    private var errorTextView: TextView? = null
    private var hintTextView: TextView? = null
    private var validQuotationRangeTextView: TextView? = null

    init {
        View.inflate(context, R.layout.form_date_time_select, this)

        context.theme.obtainStyledAttributes(
            attrs, R.styleable.StringSelectForm, 0, 0
        ).recycle()

        // Views are looked up by id name at runtime. If a name is not in the inflated layout, the
        // field stays null and every later ?. call on it does nothing.
        dateTimeTextView = findViewById(context.resources.getIdentifier("dateTimeTextView", "id", context.packageName))
        errorTextView = findViewById(context.resources.getIdentifier("errorTextView", "id", context.packageName))
        dateTimeSelectLayout = findViewById(context.resources.getIdentifier("dateTimeSelectLayout", "id", context.packageName))
        changeButton = findViewById(context.resources.getIdentifier("changeButton", "id", context.packageName))
        hintTextView = findViewById(context.resources.getIdentifier("hintTextView", "id", context.packageName))
        validQuotationRangeTextView = findViewById(context.resources.getIdentifier("validQuotationRangeTextView", "id", context.packageName))

        dateTimeSelectLayout?.setOnClickListener {
            showDateTimePickerDialog()
        }
    }

    fun getSelectedDate(): Date? {
        return selectedDate
    }

    fun setSelectedDate(date: Date?) {
        this.selectedDate = date
    }

    fun getMinDate(): Date? {
        return minDate
    }

    fun setMinDate(minDate: Date?) {
        this.minDate = minDate
    }

    fun getMaxDate(): Date? {
        return maxDate
    }

    fun setMaxDate(maxDate: Date?) {
        this.maxDate = maxDate
    }

    fun getDateFormat(): String {
        return dateFormat
    }

    fun setDateFormat(dateFormat: String) {
        this.dateFormat = dateFormat
    }

    private fun showDateTimePickerDialog() {
        // Starting values come from the calendar, so reopening the dialogs begins at the last
        // chosen or configured date and time.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val startHour = calendar.get(Calendar.HOUR_OF_DAY)
        val startMinute = calendar.get(Calendar.MINUTE)
        // Bounds are captured when the dialog opens, so changing minDate or maxDate while it is
        // showing has no effect on it.
        val selectedMaxDate = maxDate
        val selectedMinDate = minDate

        val datePickerDialog = DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { _, y, m, d ->
                errorTextView?.text = ""
                errorTextView?.visibility = View.GONE
                // Picking a date clears any earlier error and shows the range hint again, even if
                // the time dialog is then cancelled.
                validQuotationRangeTextView?.visibility = View.VISIBLE
                TimePickerDialog(
                    context,
                    TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        calendar.set(y, m, d, hourOfDay, minute)
                        dateTimeTextView?.text = calendar.time.formatted(dateFormat)
                    },
                    startHour,
                    startMinute,
                    false
                ).show()
            },
            year,
            month,
            day
        )
        // These limits take epoch milliseconds and only restrict the day. The time picked
        // afterwards is not bounded, so isValid still compares the full value.
        selectedMinDate?.let { datePickerDialog.datePicker.minDate = it.time }
        selectedMaxDate?.let { datePickerDialog.datePicker.maxDate = it.time }
        datePickerDialog.show()
    }

    // region FormProtocol
    override fun configure(model: Date?) {
        errorTextView?.visibility = View.GONE
        validQuotationRangeTextView?.visibility = View.VISIBLE
        val dateToConfigure = model ?: selectedDate
        if (dateToConfigure != null) {
            // The calendar is seeded even from selectedDate, so the next dialog opens at that
            // value.
            calendar.time = dateToConfigure
            dateTimeTextView?.text = model?.formatted(dateFormat)
        }
        // The same text becomes the error message that isValid reports for an out-of-range date.
        validQuotationRangeTextView?.text =
            "Quote Valid Until should be from ${minDate?.formatted("d MMM yyyy h:mma")} to ${maxDate?.formatted("d MMM yyyy h:mma")}."
        validQuotationRangeTextView?.setTextColor(appColor(AppTheme.Color.SECONDARY))
    }

    override fun model(): Date? {
        // Empty text means nothing has been chosen yet, so this returns null even though the
        // calendar always holds a time.
        return if (dateTimeTextView?.text.isNullOrEmpty()) {
            null
        } else {
            calendar.time
        }
    }

    override fun isValid(): Boolean {
        val errors = mutableListOf<FormError<Date>>()

        val date = model()

        if (date != null) {
            // Both bounds are inclusive. With maxDate at 10 Jan 18:00, a pick of 18:00 passes and
            // a pick of 18:30 gives compareTo > 0 and fails.
            if (maxDate != null && date.compareTo(maxDate) > 0) {
                errors.add(
                    FormError(Date::value, Exception(validQuotationRangeTextView?.text.toString()))
                )
                // The hint is hidden because its text now appears in the error view.
                validQuotationRangeTextView?.visibility = View.GONE
            } else if (minDate != null && date.compareTo(minDate) < 0) {
                errors.add(
                    FormError(Date::value, Exception(validQuotationRangeTextView?.text.toString()))
                )
                validQuotationRangeTextView?.visibility = View.GONE
            } else {
                // A valid date returns here without hiding an earlier error. The error view is
                // cleared by the next date pick or by configure.
                return true
            }
        } else {
            // The hint text names the field; for example, the hint "Quote Valid Until" gives
            // "Quote Valid Until is required."
            errors.add(
                FormError(Date::value, Exception("${hintTextView?.text} is required."))
            )
        }

        displayErrors(errors.toTypedArray())
        return false
    }

    override fun displayErrors(errors: Array<FormError<Date>>) {
        errorTextView?.visibility = View.VISIBLE
        // Only the first error is shown. An empty array leaves the text null.
        errorTextView?.text = errors.firstOrNull()?.error?.localizedMessage
    }
    // endregion
}
