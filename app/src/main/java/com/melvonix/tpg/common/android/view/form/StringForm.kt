/*
 * Wraps a Material TextInputLayout and EditText in one reusable form field that holds a single
 * string value. The constructor inflates the layout, finds the child views by tag, and applies the
 * XML attributes through the property setters, so the views must be found before those setters
 * run. Validation is a required check plus an ordered list of rules; isValid runs both, while
 * losing focus runs only the rules. Any text edit clears the shown error, and the typed text is
 * saved to and restored from the instance state bundle.
 */
package com.melvonix.tpg.common.android.view.form

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.google.android.material.textfield.TextInputLayout

open class StringForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<String>, TextWatcher, View.OnFocusChangeListener {
    open val layoutResource: Int = R.layout.form_string

    /**
     * Assigned in init from the view tagged "editText"; any access before inflation throws.
     */
    lateinit var editText: EditText
    lateinit var textInputLayout: TextInputLayout

    /**
     * Nullable because the inflated layout may have no view with this tag, and the title setter
     * then changes nothing.
     */
    private var titleTextView: TextView? = null


    /**
     * Checked only by isValid, not by the focus-loss check.
     */
    var isRequired: Boolean = false

    var title: String? = null
        set(value) {
            field = value

            if (value != null) {
                titleTextView?.text = value
                titleTextView?.visibility = View.VISIBLE

            } else {
                titleTextView?.visibility = View.GONE
            }
        }

    var hint: String? = null
        set(value) {
            field = value

            // A blank value such as "  " is treated like null, which turns the floating hint off.
            if (value?.isNotBlank() == true) {

                textInputLayout?.let { textInputLayout ->
                    textInputLayout.isHintEnabled = true
                    textInputLayout.hint = value

                    // The larger 26dp top padding leaves room for the floating hint above the
                    // text; without a hint, 12dp is used on every side.
                    editText?.setPadding(context.convertDpToPixels(16), context.convertDpToPixels(26), context.convertDpToPixels(16), context.convertDpToPixels(16))
                }

            } else {
                textInputLayout?.let { textInputLayout ->
                    textInputLayout.isHintEnabled = false
                    textInputLayout.hint = null

                    editText?.setPadding(context.convertDpToPixels(12), context.convertDpToPixels(12), context.convertDpToPixels(12), context.convertDpToPixels(12))
                }
            }
        }

    var helperText: String? = null
        set(value) {
            field = value

            textInputLayout?.helperText = value
        }

    var counterMaxLength: Int? = null
        set(value) {
            field = value

            // Null only stores the field and leaves any counter that is already enabled as it is.
            if (value != null) {
                textInputLayout.counterMaxLength = value
                textInputLayout.isCounterEnabled = true
            }
        }

    private var rules = arrayListOf<Rule>()

    /**
     * The default is only the stored field and is written to the EditText only when this property
     * is assigned.
     */
    var inputType: Int = InputType.TYPE_CLASS_TEXT
        set(value) {
            field = value

            editText.inputType = inputType
        }

    init {
        inflate(context, layoutResource, this)

        // The lookups must come before the attribute reads below, because the title, hint and
        // helperText setters write to these views.
        titleTextView = findViewWithTag<TextView>("titleTextView")
        textInputLayout = findViewWithTag<TextInputLayout>("textInputLayout")
        editText = findViewWithTag<EditText>("editText")
        editText.addTextChangedListener(this)

        var typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.StringForm, 0, 0)

        try {
            this.title = typedArray.getString(R.styleable.StringForm_title)
            this.hint = typedArray.getString(R.styleable.StringForm_hint)
            this.helperText = typedArray.getString(R.styleable.StringForm_helperText)

            val endIconDrawable = typedArray.getDrawable(R.styleable.StringForm_endIconDrawable)

            if (endIconDrawable != null) {
                textInputLayout.endIconDrawable = endIconDrawable
                textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
                textInputLayout.setEndIconTintList(typedArray.getColorStateList(R.styleable.StringForm_endIconTint))
            }

            textInputLayout.boxStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.StringForm_boxStrokeWidth, textInputLayout.boxStrokeWidth)
            textInputLayout.boxStrokeWidthFocused = typedArray.getDimensionPixelSize(R.styleable.StringForm_boxStrokeWidthFocused, textInputLayout.boxStrokeWidthFocused)

            // Tokens are split on "|" and applied in order; for example, "text|textCapWords" ORs
            // TYPE_CLASS_TEXT and the cap-words flag onto the current type.
            val inputTypes: List<String> = typedArray.getString(R.styleable.StringForm_inputType)?.split("|") ?: listOf()

            inputTypes.forEach {
                // Most tokens OR a flag onto the current type, but "number" and "numberDecimal"
                // replace it, so "textCapWords|number" ends as plain TYPE_CLASS_NUMBER.
                when (it) {
                    "none" -> editText.inputType = editText.inputType or 0

                    "text" -> editText.inputType = editText.inputType or InputType.TYPE_CLASS_TEXT

                    "textCapCharacters" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS

                    "textCapWords" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_CAP_WORDS

                    "textCapSentences" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

                    "textAutoCorrect" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT

                    "textAutoComplete" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE

                    "textMultiLine" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE

                    "textNoSuggestions" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

                    "textEmailAddress" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

                    "textPostalAddress" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS

                    "textPersonName" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_VARIATION_PERSON_NAME

                    "textFilter" -> editText.inputType = editText.inputType or InputType.TYPE_TEXT_VARIATION_FILTER

                    "number" -> editText.inputType = InputType.TYPE_CLASS_NUMBER

                    "numberDecimal" -> editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

                    "phone" -> editText.inputType = editText.inputType or InputType.TYPE_CLASS_PHONE

                    // Unknown values re-apply the current input type
                    else -> editText.inputType = editText.inputType
                }
            }

        } finally {
            // Recycled in finally so the typed array is released even if reading an attribute
            // throws.
            typedArray.recycle()
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // When the text is null, only the base view state is saved; otherwise it is wrapped in a
        // Bundle with the text under "editText".
        return when (this.model()) {
            null -> super.onSaveInstanceState()

            else -> {
                Bundle().apply {
                    putParcelable("instanceState", super.onSaveInstanceState())
                    putString("editText", editText.text?.toString())
                }
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Only a Bundle holds the saved text; any other state is passed straight to the base
        // class.
        when (state is Bundle) {
            true -> {
                // Setting the text fires afterTextChanged, which also clears any displayed error.
                editText.setText(state.getString("editText"))
                super.onRestoreInstanceState(state.getParcelable("instanceState"))
            }

            false -> super.onRestoreInstanceState(state)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Kept in step so that disabling the form also blocks typing in the inner field.
        editText.isEnabled = enabled
    }

    // Form Rules

    fun addRule(rule: Rule) {
        rules.add(rule)

        // Attaches this class as the focus listener only if none is set, so a listener attached
        // earlier by setOnClickListener stays in place.
        when (editText.onFocusChangeListener == null) {
            true -> editText.onFocusChangeListener = this
            else -> {}
        }
    }

    // Form Protocol

    override fun configure(model: String?) {
        // setText already fires afterTextChanged; the lines below clear the error explicitly as
        // well.
        editText.setText(model)

        textInputLayout.isErrorEnabled = false
        textInputLayout.error = null
    }

    override fun isValid(): Boolean {
        // A null text is treated as an empty string, so a required field with no text fails.
        val value = editText.text?.toString() ?: ""

        if (this.isRequired && value.isEmpty()) {
            // The message is built from the hint; with hint "Email" it reads "Email is required.",
            // and with no hint it reads " is required.".
            displayErrors(arrayOf(FormError(String::value, Exception("${hint ?: ""} is required."))))

            return false
        }

        // Rules run in the order they were added, and only the first failing rule's message is
        // shown.
        val ruleError = rules.firstOrNull {
            !it.validation(value)
        }

        when (ruleError != null) {
            true -> displayErrors(arrayOf(FormError(String::value, Exception(ruleError.errorMessage))))
            else -> {}
        }

        return ruleError == null
    }

    override fun model(): String? {
        return editText.text?.toString()
    }

    override fun displayErrors(errors: Array<FormError<String>>) {
        // Only the first error is displayed, using its exception's localizedMessage; an empty
        // array changes nothing.
        errors.firstOrNull()?.error?.let { error ->
            textInputLayout.isErrorEnabled = true
            textInputLayout.error = error.localizedMessage
        }
    }

    // OnClickListener

    override fun setOnClickListener(listener: OnClickListener?) {
        editText.setOnClickListener(listener)
        // Replaces the EditText's focus listener, so gaining focus also counts as a click, for
        // example when the user tabs into the field.
        editText.setOnFocusChangeListener { view, hasFocus ->
            when (hasFocus) {
                true -> listener?.onClick(view)
                else -> {}
            }
        }
    }

    // OnFocusChangeListener

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Only losing focus runs the rules; if they all pass, the current error state is left
        // untouched.
        when (hasFocus) {
            false -> {
                val value = editText.text?.toString() ?: ""

                val ruleError = rules.firstOrNull {
                    !it.validation(value)
                }

                when (ruleError != null) {
                    true -> {
                        textInputLayout.isErrorEnabled = true
                        textInputLayout.error = ruleError.errorMessage
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }


    // TextWatcher

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Any edit clears the error, so a message shown by isValid or focus loss stays only until the
     * next change to the text.
     */
    override fun afterTextChanged(s: Editable?) {
        textInputLayout.isErrorEnabled = false
        textInputLayout.error = null
    }

    /**
     * validation returns true when the string passes; errorMessage is shown as-is when it returns
     * false.
     */
    data class Rule(val validation: (String) -> Boolean, val errorMessage: String)
}
