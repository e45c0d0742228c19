/*
 * A selectable text field view that shows a string model, or its hint in grey when empty, with an
 * optional label, helper text, error text and end icon. configure stores the model and recomputes
 * the shown text, its colour and whether the hint label is visible; the hint and hintTextColor
 * setters call it again so changes show at once. isValid collects errors and hands them to
 * displayErrors, whose error setter swaps helper text for error text and the end icon for the
 * error icon. setup must bind the views before any setter runs, which is why init calls it before
 * reading XML attributes.
 */
package com.melvonix.tpg.common.android.view.form

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor

open class StringSelectForm @JvmOverloads constructor(
    context: Context, attrs: AttributeSet,
) : FrameLayout(context, attrs), FormProtocol<String> {
    override fun model(): String? = this.model

    /**
     * Handle saving and restoring the text field.
     */

    override fun onSaveInstanceState(): Parcelable? {
        // With no model nothing extra is saved, so restore receives the superclass state
        // unwrapped.
        if (model() == null) return super.onSaveInstanceState()
        val bundle = Bundle()
        bundle.putParcelable("instanceState", super.onSaveInstanceState())
        // Saves the shown text; whenever a model is set, configure has made this equal to the
        // model.
        val modelText = modelTextView.text?.toString()
        bundle.putString("modelTextView", modelText)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        var currentState = state
        if (currentState is Bundle) {
            // A blank saved value counts as absent, so configure is not called with it.
            val modelText = currentState.getString("modelTextView", null)?.ifBlank { null }
            if (modelText != null) configure(modelText)
            // The superclass state is unwrapped so the parent restores the state it produced, not
            // this Bundle.
            currentState = currentState.getParcelable("instanceState")
        }
        super.onRestoreInstanceState(currentState)
    }

    /**
     * Configuration
     */

    var isRequired: Boolean = false

    var model: String? = null
        private set

    override fun configure(model: String?) {
        this.model = model
        // A null model shows the hint, e.g. hint "Country" gives "Country"; an empty model is not
        // null, so it shows "" but still gets the hint colour below.
        modelTextView.text = model ?: hint ?: ""
        val modelExist = !model.isNullOrEmpty()
        // Colour precedence: a present model uses modelTextColor, then PRIMARY; an absent one uses
        // hintTextColor, then TERTIARY.
        val modelTextColor = if (modelExist) this.modelTextColor?.defaultColor
            ?: appColor(AppTheme.Color.PRIMARY) else hintTextColor?.defaultColor
            ?: appColor(AppTheme.Color.TERTIARY)
        modelTextView.setTextColor(modelTextColor)
        hintTextView.text = hint ?: ""
        // The hint acts as a label only while a value is shown
        hintTextView.visibility = if (model.isNullOrEmpty() || hint.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun isValid(): Boolean {
        val errors = mutableListOf<FormError<String>>()
        if (isRequired) {
            if (model.isNullOrEmpty()) {
                // With no hint the message becomes " is required.".
                errors.add(FormError(String::value, Exception("${hint ?: ""} is required.")))
            }
        }
        // Called even with no errors, so a passing check clears any earlier error.
        displayErrors(errors.toTypedArray())
        return errors.isEmpty()
    }

    override fun displayErrors(errors: Array<FormError<String>>) {
        // Only the first error is shown; an empty array sets null and hides the error row.
        error = errors.firstOrNull()?.error?.localizedMessage
    }

    /**
     * Visuals
     */

    protected var hint: String? = null
        get() = field
        set(value) {
            field = value
            // Re-runs configure so both the placeholder text and the label pick up the new hint.
            configure(model)
        }

    protected var helperText: String? = null
        get() = field
        set(value) {
            field = value
            // A null value hides the helper row.
            value?.apply {
                helperTextView.text = value
                helperTextView.visibility = View.VISIBLE
            } ?: run { helperTextView.visibility = View.GONE }
        }

    protected var error: String? = null
        get() = field
        set(value) {
            field = value
            value?.apply {
                errorTextView.text = value
                errorTextView.visibility = View.VISIBLE
                // Error text takes the helper row's place while an error is set.
                helperTextView.visibility = View.GONE
            } ?: run {
                errorTextView.visibility = View.GONE
                // Clearing the error brings helper text back only if it is not blank.
                helperTextView.visibility = if (helperText.isNullOrBlank()) View.GONE else View.VISIBLE
            }

            // While an error is set the error icon is preferred; without one the normal end icon
            // is shown but tinted with the alert colour.
            val endIconDrawable = (if (error == null) null else errorIconDrawable) ?: this.endIconDrawable
            endIconDrawable?.apply {
                endIconImageView.setImageDrawable(endIconDrawable)
                endIconImageView.imageTintList =
                    if (error != null) ContextCompat.getColorStateList(this@StringSelectForm.context, AppTheme.Color.ALERT.resourceId) else null
                endIconImageView.visibility = View.VISIBLE
            } ?: run { endIconImageView.visibility = View.GONE }
        }

    /**
     * Has no setter, so a new value only shows the next time error is set.
     */
    protected var errorIconDrawable: Drawable? = null

    protected var endIconDrawable: Drawable? = null
        get() = field
        set(value) {
            field = value
            value?.apply {
                endIconImageView.setImageDrawable(value)
                endIconImageView.visibility = View.VISIBLE
            } ?: run { endIconImageView.visibility = View.GONE }
        }

    /**
     * Has no setter; it is read on the next configure call.
     */
    protected var modelTextColor: ColorStateList? = null

    protected var hintTextColor: ColorStateList? = null
        get() = field
        set(value) {
            field = value
            value?.apply {
                hintTextView.setTextColor(this)
            }
            configure(model)
        }

    private fun setup() {
        // The layout is attached to this view, and each lookup below relies on it carrying these
        // exact tags.
        inflate(context, R.layout.form_string_select, this)

        modelTextView = findViewWithTag("modelTextView")
        hintTextView = findViewWithTag("hintTextView")
        helperTextView = findViewWithTag("helperTextView")
        errorTextView = findViewWithTag("errorTextView")
        endIconImageView = findViewWithTag("endIconImageView")
        inputContainer = findViewWithTag("inputContainer")
    }

    init {
        setup()

        context.theme.obtainStyledAttributes(
            attrs, R.styleable.StringSelectForm, 0, 0
        ).apply {
            try {
                // Setting hint runs configure before the colours below are read; only a
                // hintTextColor attribute triggers another configure, so modelTextColor alone
                // takes effect on the next configure.
                getString(R.styleable.StringSelectForm_hint)?.apply { hint = this }
                getString(R.styleable.StringSelectForm_helperText)?.apply { helperText = this }
                getDrawable(R.styleable.StringSelectForm_endIconDrawable)?.apply { endIconDrawable = this }
                getDrawable(R.styleable.StringSelectForm_errorIconDrawable)?.apply { errorIconDrawable = this }
                getColorStateList(R.styleable.StringSelectForm_android_textColor)?.apply { modelTextColor = this }
                getColorStateList(R.styleable.StringSelectForm_hintTextColor)?.apply { hintTextColor = this }
                // Only the default colour is used; per-state colours are dropped.
                getColorStateList(R.styleable.StringSelectForm_boxBackgroundColor)?.apply { inputContainer.setBackgroundColor(this.defaultColor) }
            } finally {
                // In finally so the typed array is recycled even if reading an attribute throws.
                recycle()
            }
        }
    }

    protected lateinit var inputContainer: ViewGroup
    protected lateinit var modelTextView: TextView
    protected lateinit var hintTextView: TextView
    protected lateinit var helperTextView: TextView
    protected lateinit var errorTextView: TextView
    protected lateinit var endIconImageView: ImageView
}
