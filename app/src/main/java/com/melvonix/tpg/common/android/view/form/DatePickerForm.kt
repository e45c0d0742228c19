/*
 * Form field that shows a date as formatted text and opens a DatePickerDialog on click. A single
 * Calendar holds the chosen date: configure writes it, the dialog opens on it, and onDateSet
 * updates it, reformats the text and notifies the weakly held listener.
 */
package com.melvonix.tpg.common.android.view.form

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.DatePicker
import com.melvonix.tpg.domain.formatted
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DatePickerForm(context: Context, attrs: AttributeSet) : StringSelectForm(context, attrs), DatePickerDialog.OnDateSetListener {

    interface DateSelectListener {
        fun onDateSelect(pickerForm: DatePickerForm, date: Date)
    }

    /**
     * Held weakly so the form does not keep the listener alive; once collected, notifications are
     * skipped.
     */
    var listener: WeakReference<DateSelectListener>? = null

    private val calendar: Calendar by lazy {
        Calendar.getInstance(Locale.getDefault())
    }

    var minDate: Date? = null

    var maxDate: Date? = null

    var dateFormat = "d MMM yyyy"

    /**
     * Null whenever the shown text is blank, even if the calendar still holds an earlier date.
     */
    fun selectedDate(): Date? {
        if (model().isNullOrBlank()) {
            return null
        }
        return calendar.time
    }

    init {
        setOnClickListener {
            if (isEnabled) {
                error = null
                showDatePickerDialog()
            }
        }
    }

    fun configure(date: Date?) {
        // A null date clears the text but leaves the calendar, so the picker reopens on the last
        // date.
        super.configure(date?.formatted(dateFormat))
        date?.let {
            calendar.time = date
        }
    }

    private fun showDatePickerDialog() {
        val pickerDialog = DatePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        pickerDialog.setCancelable(true)
        maxDate?.let {
            pickerDialog.datePicker.maxDate = it.time
        }
        minDate?.let {
            pickerDialog.datePicker.minDate = it.time
        }

        pickerDialog.show()
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The dialog's month is zero-based, matching Calendar; the time of day is kept from the
        // previous value.
        calendar.set(year, month, dayOfMonth)
        configure(calendar.time)
        this.listener?.get()?.onDateSelect(this, calendar.time)
    }
}
