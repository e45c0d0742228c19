/*
 * A tap-to-choose form field that lists its options in a dialog and keeps the chosen one.
 * setOptions fills the list. configure maps a value or title to an option and hands that option's
 * title to the parent form for display, and model maps the displayed title back to the option's
 * value. Choosing a dialog row calls configure with the row's title, so the selection, icon and
 * text all follow one path.
 */
package com.melvonix.tpg.common.android.view.form

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.common.android.view.AppTheme.Color
import com.melvonix.tpg.common.android.view.appColor

class PickerForm(context: Context, attrs: AttributeSet) : StringSelectForm(context, attrs) {
    /**
     * value is what model returns and title is what the field shows. icon is an optional drawable
     * placed left of the text.
     */
    data class Option(val value: String, val title: String, @DrawableRes val icon: Int? = null)

    private val mutableOptions = mutableListOf<Option>()
    private var selectedOption: Option? = null
    private var title: String? = null

    val options: List<Option> get() = mutableOptions

    init {
        // Taps do nothing while the field is disabled. Otherwise any shown error is cleared before
        // the dialog opens.
        setOnClickListener { if (isEnabled) { error = null; beginOptionPicking() } }
    }

    /**
     * Replaces the whole list and drops options with a blank value or title. The title is kept for
     * the next dialog.
     */
    fun setOptions(options: List<Option>, title: String? = null) = mutableOptions.clear().also {
        options.forEach { if (it.value.isNotBlank() && it.title.isNotBlank()) { mutableOptions.add(it) } }
        this.title = title
    }

    override fun configure(model: String?) = super.configure(model?.run {
        // Matches by value or by title, and the first hit wins. A null or unmatched model passes
        // null to the parent, clears the selection and removes the icon.
        options.find { it.value == model || it.title == model }
    }.also {
        selectedOption = it
        modelTextView.setCompoundDrawablesWithIntrinsicBounds(it?.icon ?: 0, 0, 0, 0)
        // The 8dp gap between icon and text applies only when the option has an icon; otherwise
        // the padding goes back to 0.
        modelTextView.compoundDrawablePadding = it?.icon?.let { context.convertDpToPixels(8) } ?: 0
    }?.title)

    /**
     * Reverse lookup by displayed title: if two options share a title, the first one's value is
     * returned.
     */
    override fun model() = super.model()?.run { options.find { it.title == this }?.value }

    override fun setEnabled(enabled: Boolean) = super.setEnabled(enabled).also {
        // Text color is PRIMARY when enabled with a selection, QUATERNARY when disabled, and
        // TERTIARY when enabled with nothing chosen.
        modelTextView.setTextColor(appColor(
            when { enabled && selectedOption != null -> Color.PRIMARY; !enabled -> Color.QUATERNARY; else -> Color.TERTIARY }
        ))
    }

    private fun beginOptionPicking() {
        // With no options, a tap opens nothing.
        if (options.isNotEmpty()) {
            AlertDialog.Builder(context).apply {
                setTitle(title ?: "")

                // Row taps go back through configure with that row's title. getOrNull turns an
                // out-of-range index into null, which clears the selection.
                setAdapter(object : ArrayAdapter<Option>(this@PickerForm.context, R.layout.cell_picker_option, options) {
                    // Recycled row views are reused, so each bind resets the text, colors, icon
                    // and visibility to keep values from another position out.
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup) = (convertView ?: LayoutInflater.from(context).inflate(R.layout.cell_picker_option, parent, false)).also { view ->
                        with(view) {
                            val titleTextView = findViewById<TextView>(R.id.titleTextView)
                            val iconImageView = findViewById<ImageView>(R.id.iconImageView)

                            getItem(position)?.run {
                                titleTextView?.text = title
                                // Option is a data class, so == compares fields: any option equal
                                // to the selection is highlighted.
                                titleTextView?.setTextColor(this@PickerForm.appColor(if (this == selectedOption) Color.PRIMARY else Color.TERTIARY))
                                iconImageView?.setImageResource(icon ?: 0)
                                iconImageView?.visibility = if (icon == null) View.GONE else View.VISIBLE
                                iconImageView?.imageTintList = ContextCompat.getColorStateList(this@PickerForm.context, (if (this == selectedOption) Color.ACCENT else Color.TERTIARY).resourceId)
                            }
                        }
                    }
                }) { dialog, index -> configure(options.getOrNull(index)?.title); dialog.dismiss() }

                setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            }.show()
        }
    }
}
