/*
 * Implements a phone-number input widget that pairs a country picker (flag and dial code) with a
 * text field, checks the typed part against a list of rules, and joins the two into one number
 * string for FormProtocol. A country table, parsed once from embedded JSON, backs every lookup:
 * the starting country from SIM, network or time zone, the country guessed from a full number in
 * configure, and the picker dialog. configure splits an incoming number into a selected country
 * and local digits, and model joins them again after isValid passes. Focus changes, text edits and
 * the error property all call the same recoloring helpers for hint, underline and dropdown icon.
 * Those helpers read the current error and focus state instead of taking arguments, so that state
 * must be updated before they run.
 */
package com.melvonix.tpg.common.android.view.form

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.common.android.view.ThemeHelper
import com.melvonix.tpg.domain.digitsOnly
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.TextInputEditText

import java.io.IOException
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * [FormProtocol] implementation as a view widget for a phone number.
 */
class PhoneForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<String>, TextWatcher,
    View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Created by assignBoxBackgroundByModel from shapeAppearanceModel and set as the
     * inputContainer background in init. It stays null in mode 0, so applyBoxAttributes then does
     * nothing and the container gets no background.
     */
    private var boxBackground: MaterialShapeDrawable? = null
    /**
     * Fill color last written by applyBoxAttributes. calculateBoxBackgroundColor starts from this
     * value and replaces it only in filled mode, so in other modes it stays 0, a fully transparent
     * fill.
     */
    private var boxBackgroundColor: Int = 0
    /**
     * Stroke width in pixels for the outlined box. canDrawStroke accepts any value above -1, so
     * the starting 0 passes that check.
     */
    private var boxStrokeWidthPx: Float = 0F
    /**
     * ISO country code such as "MY" that chooses the shown country when assigned.
     */
    var defaultIsoCountryCode: String? = null
        set(value) {
            // A null assignment only stores null and keeps the current country. A code that
            // matches no row in allCountries clears the selection, because firstNotNullOfOrNull
            // then yields null. Example: "MY" selects the row with dial code +60.
            value?.let { value ->
                val country = allCountries
                    .firstNotNullOfOrNull { if (it.isoCountryCode == value) it else null }
                // Goes through the selectedCountry setter, which redraws dial code and flag only
                // when the country actually changes.
                selectedCountry = country
            }
            // The raw code is stored even when no country matched it.
            field = value
        }
    /**
     * Current validation message; null means no error. displayErrors and the focus-loss check in
     * onFocusChange set it, and afterTextChanged clears it on every edit.
     */
    var error: CharSequence? = null
        set(value) {
            // Written before the helpers run, because applyBoxUnderlineAttributes and
            // applyHintTextColor read error to decide whether to use colorError.
            field = value
            // Underline color follows the new error state; this returns early while the underline
            // is hidden.
            applyBoxUnderlineAttributes()
            // Hint turns colorError while a message is set, and goes back to the focus or resting
            // color once it is null.
            applyHintTextColor()
            // Both lines use the safe call, so a layout without errorTextView only loses the
            // visible message, while the color changes above still apply.
            findViewById<TextView>(R.id.errorTextView)?.text = error
            // GONE rather than INVISIBLE, so the error row takes no space while there is no
            // message.
            findViewById<TextView>(R.id.errorTextView)?.visibility = if (error == null) GONE else VISIBLE
        }

    /**
     * Used only by isValid. When true, an empty field fails with a "<hint> is required." message.
     * When false, an empty field passes without running any rule. The focus-loss check in
     * onFocusChange ignores this flag.
     */
    var isRequired: Boolean = false
    /**
     * Stops showCountrySelector from opening a second dialog while one is on screen; both dialog
     * handlers clear it.
     */
    private var isShowingCountrySelector: Boolean = false
    /**
     * Country whose dial code prefixes the number returned by model. It is compared with
     * data-class equality, so assigning an equal Country skips every view update.
     */
    private var selectedCountry: Country? = null
        set(value) {
            // Only a real change touches the views, so repeated assignments of the same country do
            // not reload the flag asset.
            if (field != value) {
                // Display the country dial code.
                findViewById<TextView>(R.id.dialCodeTextView)?.text = value?.dialCode ?: "+"
                // A non-null country loads its flag from assets by ISO code. Example: Malaysia
                // reads phoneform_country_flags/MY.png.
                value?.let {
                    // use closes the asset stream whether decoding succeeds or throws.
                    try {
                        // Update the country flag image.
                        val flagDrawable = context.assets.open("phoneform_country_flags/${value.isoCountryCode}.png").use { inputStream ->
                            Drawable.createFromStream(inputStream, null)
                        }
                        // createFromStream may return null for data it cannot decode, and
                        // setImageDrawable then clears the image.
                        findViewById<ImageView>(R.id.flagImageView)
                            ?.setImageDrawable(flagDrawable)
                    } catch (e: IOException) {
                        // No flag image for this country; keep the current one.
                    }
                } ?: run {
                    // No country: the dial code view already shows a bare "+" and the flag image
                    // is removed.
                    findViewById<ImageView>(R.id.flagImageView)?.setImageBitmap(null)
                }
            }
            // Stored after the view updates, so the comparison above still sees the previous
            // value.
            field = value
        }

    /**
     * One row of the country table. Several rows can share a dial code, for example +1 for Canada
     * and the United States or +44 for four rows, which is why countryFromPhoneNumber needs a
     * tie-break.
     */
    internal data class Country(
        val name: String,
        val dialCode: String,
        val isoCountryCode: String,
        val timeZoneIds: List<String>
    ) {
        /**
         * Builds a row from one JSON object. getString throws JSONException when name, dialCode or
         * isoCountryCode is missing, and that would abort the lazy allCountries load. timeZoneIds
         * is optional and becomes an empty list, so such a row never matches in the time-zone
         * fallback of deviceCountry.
         */
        constructor(json: JSONObject) : this(
            name = json.getString("name"),
            dialCode = json.getString("dialCode"),
            isoCountryCode = json.getString("isoCountryCode"),
            timeZoneIds = json.optJSONArray("timeZoneIds")?.let { array ->
                val list = ArrayList<String>()
                // Walks by index because JSONArray is not a Kotlin collection.
                for (i in 0 until array.length()) {
                    // JSON null entries are skipped before getString reads the entry.
                    if (!array.isNull(i)) {
                        array.getString(i)?.let { list.add(it) }
                    }
                }
                // Hands the data class a read-only List instead of the mutable builder list.
                list.toList()
            } ?: emptyList()
        )

        /**
         * Row text in the picker, e.g. "Malaysia (+60)". It is computed on every read and is not
         * part of equals.
         */
        val displayName: String
            get() = "${name} (${dialCode})"
    }

    /**
     * Validation step for the field text. validation returns true when the text passes, and
     * errorMessage is shown when it returns false.
     */
    data class Rule(
        val validation: (String) -> Boolean,
        val errorMessage: String
    )

    /**
     * Checked in insertion order. isValid and the focus-loss check both stop at the first failing
     * rule, so at most one message shows at a time.
     */
    private val rules: ArrayList<Rule> = ArrayList()
    /**
     * Appends after the built-in Patterns.PHONE rule added in init, so a custom rule's message
     * only appears for text that already matches that pattern.
     */
    fun addRule(rule: Rule) {
        rules.add(rule)
    }

    /** 0: no box, 1: filled box, 2: outlined box. */
    private var boxBackgroundMode: Int = 1

    /**
     * Assigned at the top of init, before assignBoxBackgroundByModel and applyBoxAttributes read
     * it. Reading it earlier would throw because it is lateinit.
     */
    private lateinit var shapeAppearanceModel: ShapeAppearanceModel

    /**
     * Hint color from XML or the theme default. Its defaultColor is also the resting color of the
     * dropdown icon, and the color the hint returns to once focus or error ends.
     */
    private var hintTextColor: ColorStateList? = null

    /**
     * Outline and unfocused-underline color, read in init from the boxStrokeColor attribute with
     * the theme's boxStrokeColor as fallback. A transparent value makes canDrawStroke return
     * false.
     */
    @ColorInt
    private var boxStrokeColor = 0

    /**
     * Order matters here. The layout is inflated before any findViewById, XML colors are read
     * before the box helpers use them, the background drawable exists before it is set on
     * inputContainer, and the starting country is chosen last, once the flag and dial code views
     * exist.
     */
    init {
        // Builds the corner shape from this view's XML attributes, with textInputStyle and the
        // TextInputLayout design style as defaults.
        shapeAppearanceModel = ShapeAppearanceModel.builder(context, attrs, R.attr.textInputStyle, R.style.Widget_Design_TextInputLayout).build()

        // Built-in first rule. Patterns.PHONE is applied to the field text only, which configure
        // fills with the part after the dial code.
        addRule(Rule(validation = { Patterns.PHONE.matcher(it).matches() }, errorMessage = "Please enter a valid phone number (e.g. +60123456789)."))

        // Inflate layout.
        View.inflate(context, R.layout.form_phone, this)

        // The view is its own TextWatcher, so every edit reaches afterTextChanged, which mirrors
        // the text and clears error.
        findViewById<TextInputEditText>(R.id.editText).addTextChangedListener(this)
        // Touches on the whole widget reach onTouch, which opens the country picker or moves the
        // cursor.
        setOnTouchListener(this)
        // Focus changes of the inner edit field, not of this FrameLayout, drive the recoloring in
        // onFocusChange.
        findViewById<TextInputEditText>(R.id.editText).onFocusChangeListener = this

        // Setting hint & hint text color
        var hintTextColor: ColorStateList? = ColorStateList.valueOf(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface))
            .withAlpha(Math.round(0.15F * 255F))
        // First attribute pass reads hint text and hint color. The default color is colorOnSurface
        // at alpha round(0.15 × 255) = round(38.25) = 38, and it is kept when the XML gives no
        // hintTextColor.
        context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneForm, 0, 0).apply {
            // recycle in finally releases the TypedArray even if a lookup throws.
            try {
                // Hint text color
                if (hasValue(R.styleable.PhoneForm_hintTextColor)) {
                    hintTextColor = getColorStateList(R.styleable.PhoneForm_hintTextColor)
                }
                // Hint
                if (hasValue(R.styleable.PhoneForm_hint)) {
                    // The hint text also feeds the required message in isValid and the picker
                    // title, so it must be set here before either is built.
                    findViewById<TextView>(R.id.hintTextView).text = getString(R.styleable.PhoneForm_hint)
                }
            } finally {
                recycle()
            }
        }
        // The local value, now including any XML override, becomes the property that the
        // recoloring helpers read later.
        this.hintTextColor = hintTextColor
        // Main color
        findViewById<TextView>(R.id.phoneNumberTextView)
            .setTextColor(ThemeHelper.getThemeColor(context, R.attr.colorOnSurface))
        // Hint text color
        findViewById<TextView>(R.id.hintTextView).setTextColor(this.hintTextColor)
        // Flag background and dial code take the hint's resting color once. Later focus and error
        // changes recolor only the hint and dropdown icon, so these two keep this tone.
        hintTextColor?.defaultColor?.let { it ->
            findViewById<ImageView>(R.id.flagImageView).setBackgroundColor(it)
            // This color is applied only when hintTextColor is non-null; otherwise the dial code
            // keeps its layout color.
            findViewById<TextView>(R.id.dialCodeTextView).setTextColor(it)
        }

        // Second attribute pass, recycled separately, reads only the stroke color.
        context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneForm, 0, 0).apply {
            try {
                // Outline color.
                boxStrokeColor = getColor(
                    R.styleable.PhoneForm_boxStrokeColor,
                    ThemeHelper.getThemeColor(context, R.attr.boxStrokeColor)
                )
            } finally {
                // Released in finally so a failed color lookup does not keep the TypedArray.
                recycle()
            }
        }

        // Runs the three box helpers in this order. assignBoxBackgroundByModel must create
        // boxBackground before applyBoxAttributes can style it, and the last call repeats
        // underline work that applyBoxAttributes already did when a background exists. After that,
        // the drawable is set on inputContainer, the dropdown icon is tinted and the device
        // country is selected.
        arrayOf(
            ::assignBoxBackgroundByModel,
            ::applyBoxAttributes,
            ::applyBoxUnderlineAttributes
        ).forEach { it() }

        // Apply background.
        ViewCompat.setBackground(findViewById<ConstraintLayout>(R.id.inputContainer), boxBackground)

        // Apply dropdown icon attributes.
        applyDropdownIconAttributes()

        // Configure default country.
        selectedCountry = deviceCountry()
    }

    /**
     * Chooses the background drawable for boxBackgroundMode. Filled (1) and outlined (2) get the
     * same drawable type here and differ later in applyBoxAttributes, where only mode 2 gets a
     * stroke and only mode 1 gets the surface fill. A mode outside 0..2 leaves boxBackground
     * unchanged.
     */
    private fun assignBoxBackgroundByModel() {
        when (boxBackgroundMode) {
            // The underline is hidden in every mode here, and nothing in this class makes it
            // visible, so applyBoxUnderlineAttributes and the height change in onFocusChange
            // return early.
            0 -> {
                boxBackground = null
                findViewById<View>(R.id.boxUnderline).visibility = GONE
            }
            // Filled box: the fill color is applied afterwards by applyBoxAttributes through
            // calculateBoxBackgroundColor.
            1 -> {
                boxBackground = MaterialShapeDrawable(shapeAppearanceModel)
                findViewById<View>(R.id.boxUnderline).visibility = GONE
            }
            // Outlined box: the stroke is added by applyBoxAttributes when canDrawOutlineStroke
            // allows it.
            2 -> {
                boxBackground = MaterialShapeDrawable(shapeAppearanceModel)
                findViewById<View>(R.id.boxUnderline).visibility = GONE
            }
        }
    }

    /**
     * Calculates the background color based on the box type.
     */
    private fun calculateBoxBackgroundColor(): Int {
        // Starts from the stored fill, 0 before the first call, and replaces it only in the filled
        // mode.
        var boxBackgroundColor = this.boxBackgroundColor
        val defaultBoxBackgroundColor =
            ThemeHelper.getThemeColor(context, R.attr.colorSurface)
        // Example: in mode 1 with an opaque white colorSurface, the fill becomes that white. In
        // modes 0 and 2 the previous value is returned unchanged.
        if (boxBackgroundMode == 1) {
            // A colorSurface of 0 keeps the stored color.
            if (defaultBoxBackgroundColor != 0) {
                // Reads the same theme color as defaultBoxBackgroundColor again and takes its
                // defaultColor from a ColorStateList wrapper.
                val surfaceColor =
                    ColorStateList.valueOf(
                        ThemeHelper.getThemeColor(
                            context, R.attr.colorSurface
                        )
                    )
                boxBackgroundColor = surfaceColor.defaultColor
            }
        }
        // The caller stores this result back into boxBackgroundColor, so the next call starts from
        // it.
        return boxBackgroundColor
    }

    /**
     * Assigns the Box's shape appearance
     */
    private fun applyBoxAttributes() {
        // Does nothing in mode 0, where boxBackground is null.
        boxBackground?.let { background ->
            // Set background shape by model.
            background.shapeAppearanceModel = shapeAppearanceModel
            // Apply stroke.
            if (canDrawOutlineStroke()) {
                // Only the outlined mode gets a stroke, and only when canDrawStroke allows it;
                // filled boxes have no border.
                background.setStroke(boxStrokeWidthPx, boxStrokeColor)
            }
            // Apply background color.
            boxBackgroundColor = calculateBoxBackgroundColor()
            // The computed color was just cached in boxBackgroundColor, which the next
            // calculateBoxBackgroundColor call starts from.
            background.fillColor = ColorStateList.valueOf(boxBackgroundColor)
            // Re-applies the underline color after the box is restyled; it returns early while the
            // underline is hidden.
            applyBoxUnderlineAttributes()
            // Requests a redraw so the new shape, stroke and fill of the drawable show.
            invalidate()
        }
    }

    /**
     * Assigns the box's underline color depending on states.
     */
    private fun applyBoxUnderlineAttributes() {
        // Returns quietly if the layout has no underline view.
        val boxUnderline = findViewById<View>(R.id.boxUnderline) ?: return

        // Skipped while the underline is hidden, which assignBoxBackgroundByModel does in every
        // mode.
        if (boxUnderline.visibility != VISIBLE) {
            return
        }

        // With a transparent boxStrokeColor, canDrawStroke is false and the underline keeps
        // whatever color it had.
        if (canDrawStroke()) {
            // Color priority: an error wins over focus, and focus wins over the resting stroke
            // color.
            val color = if (error != null) {
                ThemeHelper.getThemeColor(context, R.attr.colorError)
            } else {
                // Detect focus.
                if (findViewById<TextInputEditText>(R.id.editText).hasFocus()) {
                    // Focus is read from the inner edit field, the same view whose focus listener
                    // calls this method.
                    ThemeHelper.getThemeColor(context, R.attr.colorControlActivated)
                } else {
                    // Resting color is the outline color, so an unfocused, error-free underline
                    // matches the box stroke.
                    boxStrokeColor
                }
            }
            // A plain background color, so the underline's height (1dp or 2dp from onFocusChange)
            // sets its thickness.
            boxUnderline.setBackgroundColor(color)
        }
        // Redraw is requested even when no color was set, as long as the underline is visible.
        invalidate()
    }

    /**
     * Assigns the dropdown icon's color depending on states.
     */
    private fun applyDropdownIconAttributes() {
        // Loads the dropdown icon on each call and tints it: colorControlActivated while the edit
        // field has focus, otherwise the hint's resting color. Unlike the hint and underline, the
        // icon ignores error.
        val iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_phoneform_country_selector_dropdown)
        val color = if (findViewById<TextInputEditText>(R.id.editText).hasFocus()) {
            // Same focus color that the hint and underline use, so all three change together on
            // focus.
            ThemeHelper.getThemeColor(context, R.attr.colorControlActivated)
        } else {
            // Use hint default color.
            hintTextColor?.defaultColor ?: findViewById<TextView>(R.id.hintTextView).currentTextColor
        }
        // getDrawable can return null, and then no tint is applied.
        iconDrawable?.let { DrawableCompat.setTint(it, color) }
        // With a null drawable the icon image is cleared.
        findViewById<ImageView>(R.id.dropdownIconImageView).setImageDrawable(iconDrawable)
    }

    /**
     * Assigns the hint text's color depending on states.
     */
    private fun applyHintTextColor() {
        // Same priority as the underline: error, then focus, then the resting hint color. It is
        // called from the error setter and from onFocusChange, so the hint follows whichever of
        // the two changed last.
        val hintTextColor = if (error != null) {
            // An error overrides focus, so a focused field with a message still shows the hint in
            // colorError.
            ThemeHelper.getThemeColor(context, R.attr.colorError)
        } else {
            // Detect focus.
            if (findViewById<TextInputEditText>(R.id.editText).hasFocus()) {
                // Focused and error-free: activated color.
                ThemeHelper.getThemeColor(context, R.attr.colorControlActivated)
            } else {
                // Use hint default color.
                this.hintTextColor?.defaultColor ?: findViewById<TextView>(R.id.hintTextView).currentTextColor
            }
        }
        // Sets a single color, replacing the ColorStateList applied in init.
        findViewById<TextView>(R.id.hintTextView).setTextColor(hintTextColor)
    }

    /**
     * True only for outlined mode (2) with a stroke that canDrawStroke allows.
     */
    private fun canDrawOutlineStroke(): Boolean {
        return boxBackgroundMode == 2 && canDrawStroke()
    }

    /**
     * Stroke allowed when the width is above -1 and the color is not Color.TRANSPARENT (0).
     */
    private fun canDrawStroke(): Boolean {
        return boxStrokeWidthPx > -1 && boxStrokeColor != Color.TRANSPARENT
    }

    /**
     * Besides the FrameLayout state, disables typing and dims flag, dial code and mirrored number
     * to half opacity. The hint and dropdown icon keep their opacity.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Disabling the inner field stops typing; the country and picker state are left as they
        // are.
        findViewById<TextInputEditText>(R.id.editText).isEnabled = enabled
        findViewById<ImageView>(R.id.flagImageView).alpha = if (enabled) 1F else 0.5F
        findViewById<TextView>(R.id.dialCodeTextView).alpha = if (enabled) 1F else 0.5F
        // Same 0.5 and 1 values as the two lines above, with the condition written the other way
        // round.
        findViewById<TextView>(R.id.phoneNumberTextView).alpha = if (!enabled) 0.5F else 1F
    }

    /**
     * Sets the model to its view, which is the control itself.
     */
    override fun configure(model: String?) {
        // Empty or null model: keeps any selected country, otherwise falls back to deviceCountry,
        // and clears the field.
        if ((model ?: "").isEmpty()) {
            // Assigning the same country does nothing, thanks to the equality check in the setter.
            selectedCountry = selectedCountry ?: deviceCountry()
            // setText fires afterTextChanged, which mirrors the new text and clears any error.
            findViewById<TextInputEditText>(R.id.editText).setText(model)
        } else {
            // A stored number is reduced to its digitsOnly form and given a leading "+" so it can
            // be prefix-matched against dial codes such as "+60".
            val phoneNumber = "+%s".format(model?.digitsOnly)
            // Returns null when no dial code prefixes the number.
            val country = countryFromPhoneNumber(phoneNumber)
            // The dial code is stripped only when a country was found; otherwise the digits go
            // into the field unsplit.
            country?.dialCode?.let { dialCode ->
                val number = phoneNumber.substring(phoneNumber.indexOf(dialCode) + dialCode.length)
                findViewById<TextInputEditText>(R.id.editText).setText(number)
            } ?: run {
                // No match: the whole digitsOnly string goes into the field, and the selected
                // country is cleared below.
                findViewById<TextInputEditText>(R.id.editText).setText(model?.digitsOnly)
            }
            // Assigned after setText. A null country clears the flag and shows a bare "+".
            selectedCountry = country
        }
    }

    /**
     * Validates the field text, not model(), so the dial code plays no part in validation.
     */
    override fun isValid(): Boolean {
        val fieldText = findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: ""
        // Empty field: fails with a required message built from the hint text, e.g. hint "Mobile"
        // gives "Mobile is required.", or passes when the field is not required.
        if (fieldText.isEmpty()) {
            if (isRequired) {
                displayErrors(
                    arrayOf(
                        FormError(
                            String::length,
                            Exception("${findViewById<TextView>(R.id.hintTextView).text ?: ""} is required.")
                        )
                    )
                )
            } else return true
            // Reached only in the required case; the optional case has already returned true.
            return false
        }

        // Stops at the first failing rule; later rules are not evaluated.
        val failedValidation = rules.firstOrNull { !it.validation(fieldText) }
        // Shows only that rule's message, through displayErrors, which sets error.
        failedValidation?.let { failedValidation ->
            displayErrors(
                arrayOf(
                    FormError(
                        String::length,
                        Exception(failedValidation.errorMessage)
                    )
                )
            )
        }
        // Passing does not clear an error that is already shown. The message goes away only when
        // the text is edited or error is set.
        return failedValidation == null
    }

    /**
     * Returns the model from its view.  Also performs validation on its view data.
     */
    override fun model(): String? {
        // Joins the selected dial code and the typed text, then takes the digitsOnly form.
        // Example: Malaysia selected and "123456789" typed gives the digitsOnly form of
        // "+60123456789". With no country selected, only the typed text is used.
        val phoneNumber = String.format("%s%s", selectedCountry?.dialCode ?: "",
            findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: "").digitsOnly
        // Validation runs as a side effect, so calling model can show an error message under the
        // field.
        return if (isValid()) {
            // The text is read again here; phoneNumber above already holds the joined value.
            val inputtedText = findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: ""
            // An empty but valid field, which means isRequired is false, yields null rather than a
            // bare dial code.
            if (inputtedText.isEmpty()) {
                null
            } else {
                phoneNumber
            }
        } else {
            // Invalid input also yields null, so callers can tell it apart from an empty field
            // only through isValid or error.
            null
        }
    }

    /**
     * Shows only the first error's localizedMessage, which for a plain Exception is its message.
     * An empty array leaves error unchanged.
     */
    override fun displayErrors(errors: Array<FormError<String>>) {
        errors.firstOrNull()?.let { formError ->
            error = formError.error.localizedMessage
        }
    }

    /**
     * Opens a single-choice dialog that lists every country by displayName in table order, with
     * the current country checked.
     */
    private fun showCountrySelector() {
        // Repeated touches while the dialog is open return here instead of stacking dialogs.
        if (isShowingCountrySelector) {
            return
        }

        val countries = allCountries
        // Row positions match countries, so the index from the click handler picks the right
        // Country.
        val adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice,
            countries.map { it.displayName })
        // indexOf uses data-class equality and gives -1 when no country is selected, so no row is
        // checked.
        val selectedCountryIndex = countries.indexOf(selectedCountry)
        // Not cancelable, so the dialog closes only through a row or Cancel, and both reset
        // isShowingCountrySelector. The title is "<hint> Country Code".
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle("${findViewById<TextView>(R.id.hintTextView).text ?: ""} Country Code")
            .setSingleChoiceItems(adapter, selectedCountryIndex) { dialog, which ->
                selectedCountry = countries[which]
                // A tap selects and closes at once; the setter updates flag and dial code, but the
                // typed text is not changed.
                dialog.dismiss()
                isShowingCountrySelector = false
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                // Cancel keeps the previous country.
                isShowingCountrySelector = false
            }
            .show()
        // show() returns without waiting for a choice, so this runs while the dialog is on screen
        // and keeps the guard set until a handler clears it.
        isShowingCountrySelector = true
    }

    /**
     * Finds the country whose dial code prefixes a "+"-prefixed number. Candidates are sorted
     * longest code first, so "+1684…" prefers American Samoa (+1684) over Canada and the United
     * States (+1).
     */
    private fun countryFromPhoneNumber(phoneNumber: String): Country? {
        // Longest dial codes first.
        val countries = allCountries
            .sortedByDescending { it.dialCode.length }
            .filter { phoneNumber.startsWith(it.dialCode) }
        // Zero or one candidate needs no tie-break: the result is null or that single country.
        if (countries.size <= 1) {
            return countries.firstOrNull()
        }
        // Several candidates: the device country wins only when it shares the longest matching
        // code; otherwise the first candidate is used. sortedByDescending is stable, so
        // equal-length codes keep table order. Example: "+447…" matches United Kingdom, Guernsey,
        // Isle of Man and Jersey, all +44; a device in Jersey gets Jersey, a device elsewhere gets
        // United Kingdom.
        return deviceCountry()?.let { country ->
            if (country.dialCode == countries.firstOrNull()?.dialCode) {
                // The device country is returned even if it is not the first of the equal-code
                // rows, e.g. United States over Canada for a "+1" number.
                country
            } else {
                countries.firstOrNull()
            }
        } ?: run {
            // With no device country, table order decides, which puts Canada before the United
            // States for "+1".
            countries.firstOrNull()
        }
    }

    /**
     * Picks a starting country. With a ready SIM it uses the SIM's country ISO, or the network's
     * when the SIM value is null, uppercased to match the table. Otherwise it uses the first
     * country whose timeZoneIds lists the default time zone ID.
     */
    private fun deviceCountry(): Country? {
        // The safe cast sends a missing telephony service down the time-zone path.
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        manager?.let {
            if (it.simState == TelephonyManager.SIM_STATE_READY) {
                val phoneNumberIsoCountryCode = manager.simCountryIso?.uppercase() ?: manager.networkCountryIso?.uppercase()
                // A ready SIM whose code matches no row yields null; the time-zone lookup is not
                // tried in that case.
                return allCountries.firstOrNull { it.isoCountryCode == phoneNumberIsoCountryCode }
            } else {
                // Example: a default zone of "Europe/London" selects United Kingdom. Rows without
                // timeZoneIds never match here.
                return allCountries.firstOrNull { it.timeZoneIds.contains(TimeZone.getDefault().id) }
            }
        } ?: run {
            // Same time-zone lookup when no TelephonyManager is available.
            return allCountries.firstOrNull { it.timeZoneIds.contains(TimeZone.getDefault().id) }
        }
    }

    /**
     * Acts only on ACTION_DOWN and consumes it; every other action returns false.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        var handled = false
        // A press left of the edit field's left edge opens the picker. Any other press moves the
        // cursor to the end of the text.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            // Request focus.
            requestFocus()

            // Check if the touch happened on the flag or dialCode.
            // Display country selector.
            if (event.x < findViewById<TextInputEditText>(R.id.editText).left) {
                showCountrySelector()
            } else {
                // Set cursor position.
                findViewById<TextInputEditText>(R.id.editText).setSelection(findViewById<TextInputEditText>(R.id.editText).text?.count() ?: 0)
            }
            // Returning true consumes the down event.
            handled = true
        }
        return handled
    }

    /**
     * Delegates to FrameLayout unchanged.
     */
    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * Runs for the inner edit field. It refreshes the underline, dropdown icon and hint color, all
     * of which read hasFocus() of that field, and then checks the rules when focus is lost.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Change the box underline height.
        findViewById<View>(R.id.boxUnderline)?.let {
            // Only a visible underline is resized, so this step is skipped while
            // assignBoxBackgroundByModel keeps it hidden.
            if (it.visibility == VISIBLE) {
                // The box underline should be 1dp or 2dp, depending on focus.
                it.layoutParams = it.layoutParams.apply {
                    // convertDpToPixels converts 2dp when focused and 1dp otherwise into pixels
                    // for this display.
                    height = context.convertDpToPixels(if (hasFocus) 2 else 1)
                }
            }
        }

        // Assign box background attributes.
        applyBoxUnderlineAttributes()

        // Assign dropdown icon attributes.
        applyDropdownIconAttributes()

        // Assign hint text color.
        applyHintTextColor()

        // Lost focus, check rules.
        if (!hasFocus) {
            // Only non-empty text is checked here; an empty field gets its required message only
            // from isValid.
            val inputtedText = findViewById<TextInputEditText>(R.id.editText).text?.toString() ?: ""
            val failedValidation = rules.firstOrNull { !it.validation(inputtedText) }
            // A passing check does not clear an earlier message; editing the text does.
            if (inputtedText.isNotEmpty() && failedValidation != null) {
                // Sets the message directly, with the same effect as displayErrors.
                error = failedValidation.errorMessage
            }
        }
    }

    /**
     * Called after every edit, including setText from configure. It mirrors the text into
     * phoneNumberTextView and clears error, so a message goes away as soon as the text changes.
     */
    override fun afterTextChanged(s: Editable?) {
        findViewById<TextView>(R.id.phoneNumberTextView).text = s?.toString() ?: ""
        error = null
    }

    /**
     * Required by TextWatcher; nothing is done before or during a change.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    companion object {
        /**
         * Country table as a JSON array of objects with name, dialCode, isoCountryCode and an
         * optional timeZoneIds list. Row order is the picker order and the tie-break order for
         * equal dial codes, and the first matching row wins in the ISO and time-zone lookups.
         */
        internal const val COUNTRIES_JSON = """
[
    {
        "name": "Israel",
        "dialCode": "+972",
        "isoCountryCode": "IL",
        "timeZoneIds": ["Asia/Jerusalem"]
    },
    {
        "name": "Afghanistan",
        "dialCode": "+93",
        "isoCountryCode": "AF",
        "timeZoneIds": ["Asia/Kabul"]
    },
    {
        "name": "Albania",
        "dialCode": "+355",
        "isoCountryCode": "AL",
        "timeZoneIds": ["Europe/Tirane"]
    },
    {
        "name": "Algeria",
        "dialCode": "+213",
        "isoCountryCode": "DZ",
        "timeZoneIds": ["Africa/Algiers"]
    },
    {
        "name": "American Samoa",
        "dialCode": "+1684",
        "isoCountryCode": "AS",
        "timeZoneIds": ["Pacific/Pago_Pago"]
    },
    {
        "name": "Andorra",
        "dialCode": "+376",
        "isoCountryCode": "AD",
        "timeZoneIds": ["Europe/Andorra"]
    },
    {
        "name": "Angola",
        "dialCode": "+244",
        "isoCountryCode": "AO",
        "timeZoneIds": ["Africa/Luanda"]
    },
    {
        "name": "Anguilla",
        "dialCode": "+1264",
        "isoCountryCode": "AI",
        "timeZoneIds": ["America/Anguilla"]
    },
    {
        "name": "Antigua and Barbuda",
        "dialCode": "+1268",
        "isoCountryCode": "AG",
        "timeZoneIds": ["America/Antigua"]
    },
    {
        "name": "Argentina",
        "dialCode": "+54",
        "isoCountryCode": "AR",
        "timeZoneIds": ["America/Argentina/Buenos_Aires", "America/Argentina/Catamarca", "America/Argentina/Cordoba", "America/Argentina/Jujuy", "America/Argentina/La_Rioja", "America/Argentina/Mendoza", "America/Argentina/Rio_Gallegos", "America/Argentina/Salta", "America/Argentina/San_Juan", "America/Argentina/San_Luis", "America/Argentina/Tucuman", "America/Argentina/Ushuaia"]
    },
    {
        "name": "Armenia",
        "dialCode": "+374",
        "isoCountryCode": "AM",
        "timeZoneIds": ["Asia/Yerevan"]
    },
    {
        "name": "Aruba",
        "dialCode": "+297",
        "isoCountryCode": "AW",
        "timeZoneIds": ["America/Aruba"]
    },
    {
        "name": "Australia",
        "dialCode": "+61",
        "isoCountryCode": "AU",
        "timeZoneIds": ["Antarctica/Macquarie", "Australia/Adelaide", "Australia/Brisbane", "Australia/Broken_Hill", "Australia/Currie", "Australia/Darwin", "Australia/Eucla", "Australia/Hobart", "Australia/Lindeman", "Australia/Lord_Howe", "Australia/Melbourne", "Australia/Perth", "Australia/Sydney"]
    },
    {
        "name": "Austria",
        "dialCode": "+43",
        "isoCountryCode": "AT",
        "timeZoneIds": ["Europe/Vienna"]
    },
    {
        "name": "Azerbaijan",
        "dialCode": "+994",
        "isoCountryCode": "AZ",
        "timeZoneIds": ["Asia/Baku"]
    },
    {
        "name": "Bahamas",
        "dialCode": "+1242",
        "isoCountryCode": "BS",
        "timeZoneIds": ["America/Nassau"]
    },
    {
        "name": "Bahrain",
        "dialCode": "+973",
        "isoCountryCode": "BH",
        "timeZoneIds": ["Asia/Bahrain"]
    },
    {
        "name": "Bangladesh",
        "dialCode": "+880",
        "isoCountryCode": "BD",
        "timeZoneIds": ["Asia/Dhaka"]
    },
    {
        "name": "Barbados",
        "dialCode": "+1246",
        "isoCountryCode": "BB",
        "timeZoneIds": ["America/Barbados"]
    },
    {
        "name": "Belarus",
        "dialCode": "+375",
        "isoCountryCode": "BY",
        "timeZoneIds": ["Europe/Minsk"]
    },
    {
        "name": "Belgium",
        "dialCode": "+32",
        "isoCountryCode": "BE",
        "timeZoneIds": ["Europe/Brussels"]
    },
    {
        "name": "Belize",
        "dialCode": "+501",
        "isoCountryCode": "BZ",
        "timeZoneIds": ["America/Belize"]
    },
    {
        "name": "Benin",
        "dialCode": "+229",
        "isoCountryCode": "BJ",
        "timeZoneIds": ["Africa/Porto-Novo"]
    },
    {
        "name": "Bermuda",
        "dialCode": "+1441",
        "isoCountryCode": "BM",
        "timeZoneIds": ["Atlantic/Bermuda"]
    },
    {
        "name": "Bhutan",
        "dialCode": "+975",
        "isoCountryCode": "BT",
        "timeZoneIds": ["Asia/Thimphu"]
    },
    {
        "name": "Bosnia and Herzegovina",
        "dialCode": "+387",
        "isoCountryCode": "BA",
        "timeZoneIds": ["Europe/Sarajevo"]
    },
    {
        "name": "Botswana",
        "dialCode": "+267",
        "isoCountryCode": "BW",
        "timeZoneIds": ["Africa/Gaborone"]
    },
    {
        "name": "Brazil",
        "dialCode": "+55",
        "isoCountryCode": "BR",
        "timeZoneIds": ["America/Araguaina", "America/Bahia", "America/Belem", "America/Boa_Vista", "America/Campo_Grande", "America/Cuiaba", "America/Eirunepe", "America/Fortaleza", "America/Maceio", "America/Manaus", "America/Noronha", "America/Porto_Velho", "America/Recife", "America/Rio_Branco", "America/Santarem", "America/Sao_Paulo"]
    },
    {
        "name": "British Indian Ocean Territory",
        "dialCode": "+246",
        "isoCountryCode": "IO",
        "timeZoneIds": ["Indian/Chagos"]
    },
    {
        "name": "Bulgaria",
        "dialCode": "+359",
        "isoCountryCode": "BG",
        "timeZoneIds": ["Europe/Sofia"]
    },
    {
        "name": "Burkina Faso",
        "dialCode": "+226",
        "isoCountryCode": "BF",
        "timeZoneIds": ["Africa/Ouagadougou"]
    },
    {
        "name": "Burundi",
        "dialCode": "+257",
        "isoCountryCode": "BI",
        "timeZoneIds": ["Africa/Bujumbura"]
    },
    {
        "name": "Cambodia",
        "dialCode": "+855",
        "isoCountryCode": "KH",
        "timeZoneIds": ["Asia/Phnom_Penh"]
    },
    {
        "name": "Cameroon",
        "dialCode": "+237",
        "isoCountryCode": "CM",
        "timeZoneIds": ["Africa/Douala"]
    },
    {
        "name": "Canada",
        "dialCode": "+1",
        "isoCountryCode": "CA",
        "timeZoneIds": ["America/Atikokan", "America/Blanc-Sablon", "America/Cambridge_Bay", "America/Creston", "America/Dawson", "America/Dawson_Creek", "America/Edmonton", "America/Fort_Nelson", "America/Glace_Bay", "America/Goose_Bay", "America/Halifax", "America/Inuvik", "America/Iqualuit", "America/Moncton", "America/Nipigon", "America/Pangnirtung", "America/Rainy_River", "America/Rankin_Inlet", "America/Regina", "America/Resolute", "America/St_Johns", "America/Swift_Current", "America/Thunder_Bay", "America/Toronto", "America/Vancouver", "America/Whitehorse", "America/Winnipeg", "America/Yellowknife"]
    },
    {
        "name": "Cape Verde",
        "dialCode": "+238",
        "isoCountryCode": "CV",
        "timeZoneIds": ["Atlantic/Cape_Verde"]
    },
    {
        "name": "Cayman Islands",
        "dialCode": "+1345",
        "isoCountryCode": "KY",
        "timeZoneIds": ["America/Cayman"]
    },
    {
        "name": "Central African Republic",
        "dialCode": "+236",
        "isoCountryCode": "CF",
        "timeZoneIds": ["Africa/Bangui"]
    },
    {
        "name": "Chad",
        "dialCode": "+235",
        "isoCountryCode": "TD",
        "timeZoneIds": ["Africa/Ndjamena"]
    },
    {
        "name": "Chile",
        "dialCode": "+56",
        "isoCountryCode": "CL",
        "timeZoneIds": ["America/Punta_Arenas", "America/Santiago", "Pacific/Easter"]
    },
    {
        "name": "China",
        "dialCode": "+86",
        "isoCountryCode": "CN",
        "timeZoneIds": ["Asia/Shanghai", "Asia/Urumqi"]
    },
    {
        "name": "Christmas Island",
        "dialCode": "+61",
        "isoCountryCode": "CX",
        "timeZoneIds": ["Indian/Christmas"]
    },
    {
        "name": "Colombia",
        "dialCode": "+57",
        "isoCountryCode": "CO",
        "timeZoneIds": ["America/Bogota"]
    },
    {
        "name": "Comoros",
        "dialCode": "+269",
        "isoCountryCode": "KM",
        "timeZoneIds": ["Indian/Comoro"]
    },
    {
        "name": "Congo",
        "dialCode": "+242",
        "isoCountryCode": "CG",
        "timeZoneIds": ["Africa/Lubumbashi", "Africa/Brazzaville"]
    },
    {
        "name": "Cook Islands",
        "dialCode": "+682",
        "isoCountryCode": "CK",
        "timeZoneIds": ["Pacific/Rarotonga"]
    },
    {
        "name": "Costa Rica",
        "dialCode": "+506",
        "isoCountryCode": "CR",
        "timeZoneIds": ["America/Costa_Rica"]
    },
    {
        "name": "Croatia",
        "dialCode": "+385",
        "isoCountryCode": "HR",
        "timeZoneIds": ["Europe/Zagreb"]
    },
    {
        "name": "Cuba",
        "dialCode": "+53",
        "isoCountryCode": "CU",
        "timeZoneIds": ["America/Havana"]
    },
    {
        "name": "Cyprus",
        "dialCode": "+357",
        "isoCountryCode": "CY",
        "timeZoneIds": ["Asia/Famagusta", "Asia/Nicosia"]
    },
    {
        "name": "Czech Republic",
        "dialCode": "+420",
        "isoCountryCode": "CZ",
        "timeZoneIds": ["Europe/Prague"]
    },
    {
        "name": "Denmark",
        "dialCode": "+45",
        "isoCountryCode": "DK",
        "timeZoneIds": ["Europe/Copenhagen"]
    },
    {
        "name": "Djibouti",
        "dialCode": "+253",
        "isoCountryCode": "DJ",
        "timeZoneIds": ["Africa/Djibouti"]
    },
    {
        "name": "Dominica",
        "dialCode": "+1767",
        "isoCountryCode": "DM",
        "timeZoneIds": ["America/Dominica"]
    },
    {
        "name": "Dominican Republic",
        "dialCode": "+1849",
        "isoCountryCode": "DO",
        "timeZoneIds": ["America/Santo_Domingo"]
    },
    {
        "name": "Ecuador",
        "dialCode": "+593",
        "isoCountryCode": "EC",
        "timeZoneIds": ["America/Guayaquil", "Pacific/Galapagos"] 
    },
    {
        "name": "Egypt",
        "dialCode": "+20",
        "isoCountryCode": "EG",
        "timeZoneIds": ["Africa/Cairo"]
    },
    {
        "name": "El Salvador",
        "dialCode": "+503",
        "isoCountryCode": "SV",
        "timeZoneIds": ["America/El_Salvador"]
    },
    {
        "name": "Equatorial Guinea",
        "dialCode": "+240",
        "isoCountryCode": "GQ",
        "timeZoneIds": ["Africa/Malabo"]
    },
    {
        "name": "Eritrea",
        "dialCode": "+291",
        "isoCountryCode": "ER",
        "timeZoneIds": ["Africa/Asmara"]
    },
    {
        "name": "Estonia",
        "dialCode": "+372",
        "isoCountryCode": "EE",
        "timeZoneIds": ["Europe/Tallinn"]
    },
    {
        "name": "Ethiopia",
        "dialCode": "+251",
        "isoCountryCode": "ET",
        "timeZoneIds": ["Africa/Addis_Ababa"]
    },
    {
        "name": "Faroe Islands",
        "dialCode": "+298",
        "isoCountryCode": "FO",
        "timeZoneIds": ["Atlantic/Faroe"]
    },
    {
        "name": "Fiji",
        "dialCode": "+679",
        "isoCountryCode": "FJ",
        "timeZoneIds": ["Pacific/Fiji"]
    },
    {
        "name": "Finland",
        "dialCode": "+358",
        "isoCountryCode": "FI",
        "timeZoneIds": ["Europe/Helsinki"]
    },
    {
        "name": "France",
        "dialCode": "+33",
        "isoCountryCode": "FR",
        "timeZoneIds": ["Europe/Paris"]
    },
    {
        "name": "French Guiana",
        "dialCode": "+594",
        "isoCountryCode": "GF",
        "timeZoneIds": ["America/Cayenne"]
    },
    {
        "name": "French Polynesia",
        "dialCode": "+689",
        "isoCountryCode": "PF",
        "timeZoneIds": ["Pacific/Gambier", "Pacific/Marquesas", "Pacific/Tahiti"]
    },
    {
        "name": "Gabon",
        "dialCode": "+241",
        "isoCountryCode": "GA",
        "timeZoneIds": ["Africa/Libreville"]
    },
    {
        "name": "Gambia",
        "dialCode": "+220",
        "isoCountryCode": "GM",
        "timeZoneIds": ["Africa/Banjul"]
    },
    {
        "name": "Georgia",
        "dialCode": "+995",
        "isoCountryCode": "GE",
        "timeZoneIds": ["Asia/Tbilisi"]
    },
    {
        "name": "Germany",
        "dialCode": "+49",
        "isoCountryCode": "DE",
        "timeZoneIds": ["Europe/Berlin", "Europe/Busingen"]
    },
    {
        "name": "Ghana",
        "dialCode": "+233",
        "isoCountryCode": "GH",
        "timeZoneIds": ["Africa/Accra"]
    },
    {
        "name": "Gibraltar",
        "dialCode": "+350",
        "isoCountryCode": "GI",
        "timeZoneIds": ["Europe/Gibraltar"]
    },
    {
        "name": "Greece",
        "dialCode": "+30",
        "isoCountryCode": "GR",
        "timeZoneIds": ["Europe/Athens"]
    },
    {
        "name": "Greenland",
        "dialCode": "+299",
        "isoCountryCode": "GL",
        "timeZoneIds": ["America/Danmarkshavn", "America/Godthab", "America/Scoresbysund", "America/Thule"]
    },
    {
        "name": "Grenada",
        "dialCode": "+1473",
        "isoCountryCode": "GD",
        "timeZoneIds": ["America/Grenada"]
    },
    {
        "name": "Guadeloupe",
        "dialCode": "+590",
        "isoCountryCode": "GP",
        "timeZoneIds": ["America/Guadeloupe"]
    },
    {
        "name": "Guam",
        "dialCode": "+1671",
        "isoCountryCode": "GU",
        "timeZoneIds": ["Pacific/Guam"]
    },
    {
        "name": "Guatemala",
        "dialCode": "+502",
        "isoCountryCode": "GT",
        "timeZoneIds": ["America/Guatemala"]
    },
    {
        "name": "Guinea",
        "dialCode": "+224",
        "isoCountryCode": "GN",
        "timeZoneIds": ["Africa/Conakry"]
    },
    {
        "name": "Guinea-Bissau",
        "dialCode": "+245",
        "isoCountryCode": "GW",
        "timeZoneIds": ["Africa/Bissau"]
    },
    {
        "name": "Guyana",
        "dialCode": "+592",
        "isoCountryCode": "GY",
        "timeZoneIds": ["America/Guyana"]
    },
    {
        "name": "Haiti",
        "dialCode": "+509",
        "isoCountryCode": "HT",
        "timeZoneIds": ["America/Port-au-Prince"]
    },
    {
        "name": "Honduras",
        "dialCode": "+504",
        "isoCountryCode": "HN",
        "timeZoneIds": ["America/Tegucigalpa"]
    },
    {
        "name": "Hungary",
        "dialCode": "+36",
        "isoCountryCode": "HU",
        "timeZoneIds": ["Europe/Budapest"]
    },
    {
        "name": "Iceland",
        "dialCode": "+354",
        "isoCountryCode": "IS",
        "timeZoneIds": ["Atlantic/Reykjavik"]
    },
    {
        "name": "India",
        "dialCode": "+91",
        "isoCountryCode": "IN",
        "timeZoneIds": ["Asia/Kolkata"]
    },
    {
        "name": "Indonesia",
        "dialCode": "+62",
        "isoCountryCode": "ID",
        "timeZoneIds": ["Asia/Jakarta", "Asia/Jayapura", "Asia/Makassar", "Asia/Pontianak"] 
    },
    {
        "name": "Iraq",
        "dialCode": "+964",
        "isoCountryCode": "IQ",
        "timeZoneIds": ["Asia/Baghdad"]
    },
    {
        "name": "Ireland",
        "dialCode": "+353",
        "isoCountryCode": "IE",
        "timeZoneIds": ["Europe/Dublin"]
    },
    {
        "name": "Israel",
        "dialCode": "+972",
        "isoCountryCode": "IL"
    },
    {
        "name": "Italy",
        "dialCode": "+39",
        "isoCountryCode": "IT",
        "timeZoneIds": ["Europe/Rome"] 
    },
    {
        "name": "Jamaica",
        "dialCode": "+1876",
        "isoCountryCode": "JM",
        "timeZoneIds": ["America/Jamaica"]
    },
    {
        "name": "Japan",
        "dialCode": "+81",
        "isoCountryCode": "JP",
        "timeZoneIds": ["Asia/Tokyo"]
    },
    {
        "name": "Jordan",
        "dialCode": "+962",
        "isoCountryCode": "JO",
        "timeZoneIds": ["Asia/Amman"]
    },
    {
        "name": "Kazakhstan",
        "dialCode": "+77",
        "isoCountryCode": "KZ",
        "timeZoneIds": ["Asia/Almaty", "Asia/Aqtau", "Asia/Aqtobe", "Asia/Atyrau", "Asia/Oral", "Asia/Qostanay", "Asia/Qyzylorda"]   
    },
    {
        "name": "Kenya",
        "dialCode": "+254",
        "isoCountryCode": "KE",
        "timeZoneIds": ["Africa/Nairobi"]
    },
    {
        "name": "Kiribati",
        "dialCode": "+686",
        "isoCountryCode": "KI",
        "timeZoneIds": ["Pacific/Enderbury", "Pacific/Kiritimati", "Pacific/Tarawa"]
    },
    {
        "name": "Kuwait",
        "dialCode": "+965",
        "isoCountryCode": "KW",
        "timeZoneIds": ["Asia/Kuwait"]
    },
    {
        "name": "Kyrgyzstan",
        "dialCode": "+996",
        "isoCountryCode": "KG",
        "timeZoneIds": ["Asia/Bishkek"]
    },
    {
        "name": "Latvia",
        "dialCode": "+371",
        "isoCountryCode": "LV",
        "timeZoneIds": ["Europe/Riga"]
    },
    {
        "name": "Lebanon",
        "dialCode": "+961",
        "isoCountryCode": "LB",
        "timeZoneIds": ["Asia/Beirut"]
    },
    {
        "name": "Lesotho",
        "dialCode": "+266",
        "isoCountryCode": "LS",
        "timeZoneIds": ["Africa/Maseru"]
    },
    {
        "name": "Liberia",
        "dialCode": "+231",
        "isoCountryCode": "LR",
        "timeZoneIds": ["Africa/Monrovia"]
    },
    {
        "name": "Liechtenstein",
        "dialCode": "+423",
        "isoCountryCode": "LI",
        "timeZoneIds": ["Europe/Vaduz"]
    },
    {
        "name": "Lithuania",
        "dialCode": "+370",
        "isoCountryCode": "LT",
        "timeZoneIds": ["Europe/Vilnius"]
    },
    {
        "name": "Luxembourg",
        "dialCode": "+352",
        "isoCountryCode": "LU",
        "timeZoneIds": ["Europe/Luxembourg"]
    },
    {
        "name": "Madagascar",
        "dialCode": "+261",
        "isoCountryCode": "MG",
        "timeZoneIds": ["Indian/Antananarivo"]
    },
    {
        "name": "Malawi",
        "dialCode": "+265",
        "isoCountryCode": "MW",
        "timeZoneIds": ["Africa/Blantyre"]
    },
    {
        "name": "Malaysia",
        "dialCode": "+60",
        "isoCountryCode": "MY",
        "timeZoneIds": ["Asia/Kuala_Lumpur", "Asia/Kuching"]
    },
    {
        "name": "Maldives",
        "dialCode": "+960",
        "isoCountryCode": "MV",
        "timeZoneIds": ["Indian/Maldives"]
    },
    {
        "name": "Mali",
        "dialCode": "+223",
        "isoCountryCode": "ML",
        "timeZoneIds": ["Africa/Bamako"]
    },
    {
        "name": "Malta",
        "dialCode": "+356",
        "isoCountryCode": "MT",
        "timeZoneIds": ["Europe/Malta"]
    },
    {
        "name": "Marshall Islands",
        "dialCode": "+692",
        "isoCountryCode": "MH",
        "timeZoneIds": ["Pacific/Kwajalein", "Pacific/Majuro"] 
    },
    {
        "name": "Martinique",
        "dialCode": "+596",
        "isoCountryCode": "MQ",
        "timeZoneIds": ["America/Martinique"]
    },
    {
        "name": "Mauritania",
        "dialCode": "+222",
        "isoCountryCode": "MR",
        "timeZoneIds": ["Africa/Nouakchott"]
    },
    {
        "name": "Mauritius",
        "dialCode": "+230",
        "isoCountryCode": "MU",
        "timeZoneIds": ["Indian/Mauritius"]
    },
    {
        "name": "Mayotte",
        "dialCode": "+262",
        "isoCountryCode": "YT",
        "timeZoneIds": ["Indian/Mayotte"]
    },
    {
        "name": "Mexico",
        "dialCode": "+52",
        "isoCountryCode": "MX",
        "timeZoneIds": ["America/Bahia_Banderas", "America/Cancun", "America/Chihuahua", "America/Hermosillo", "America/Matamoros", "America/Mazatlan", "America/Merida", "America/Mexico_City", "America/Monterrey", "America/Ojinaga", "America/Tijuana"]   
    },
    {
        "name": "Monaco",
        "dialCode": "+377",
        "isoCountryCode": "MC",
        "timeZoneIds": ["Europe/Monaco"]
    },
    {
        "name": "Mongolia",
        "dialCode": "+976",
        "isoCountryCode": "MN",
        "timeZoneIds": ["Asia/Choibalsan", "Asia/Hovd", "Asia/Ulaanbaatar"]
    },
    {
        "name": "Montenegro",
        "dialCode": "+382",
        "isoCountryCode": "ME",
        "timeZoneIds": ["Europe/Podgorica"]
    },
    {
        "name": "Montserrat",
        "dialCode": "+1664",
        "isoCountryCode": "MS",
        "timeZoneIds": ["America/Montserrat"]
    },
    {
        "name": "Morocco",
        "dialCode": "+212",
        "isoCountryCode": "MA",
        "timeZoneIds": ["Africa/Casablanca"]
    },
    {
        "name": "Myanmar",
        "dialCode": "+95",
        "isoCountryCode": "MM",
        "timeZoneIds": ["Asia/Yangon"]
    },
    {
        "name": "Namibia",
        "dialCode": "+264",
        "isoCountryCode": "NA",
        "timeZoneIds": ["Africa/Windhoek"]
    },
    {
        "name": "Nauru",
        "dialCode": "+674",
        "isoCountryCode": "NR",
        "timeZoneIds": ["Pacific/Nauru"]
    },
    {
        "name": "Nepal",
        "dialCode": "+977",
        "isoCountryCode": "NP",
        "timeZoneIds": ["Asia/Kathmandu"]
    },
    {
        "name": "Netherlands",
        "dialCode": "+31",
        "isoCountryCode": "NL",
        "timeZoneIds": ["Europe/Amsterdam"]
    },
    {
        "name": "Netherlands Antilles",
        "dialCode": "+599",
        "isoCountryCode": "AN"
    },
    {
        "name": "New Caledonia",
        "dialCode": "+687",
        "isoCountryCode": "NC",
        "timeZoneIds": ["Pacific/Noumea"]
    },
    {
        "name": "New Zealand",
        "dialCode": "+64",
        "isoCountryCode": "NZ",
        "timeZoneIds": ["Pacific/Auckland", "Pacific/Chatham"]
    },
    {
        "name": "Nicaragua",
        "dialCode": "+505",
        "isoCountryCode": "NI",
        "timeZoneIds": ["America/Managua"]
    },
    {
        "name": "Niger",
        "dialCode": "+227",
        "isoCountryCode": "NE",
        "timeZoneIds": ["Africa/Niamey"]
    },
    {
        "name": "Nigeria",
        "dialCode": "+234",
        "isoCountryCode": "NG",
        "timeZoneIds": ["Africa/Lagos"]
    },
    {
        "name": "Niue",
        "dialCode": "+683",
        "isoCountryCode": "NU",
        "timeZoneIds": ["Pacific/Niue"]
    },
    {
        "name": "Norfolk Island",
        "dialCode": "+672",
        "isoCountryCode": "NF",
        "timeZoneIds": ["Pacific/Norfolk"]
    },
    {
        "name": "Northern Mariana Islands",
        "dialCode": "+1670",
        "isoCountryCode": "MP",
        "timeZoneIds": ["Pacific/Saipan"]
    },
    {
        "name": "Norway",
        "dialCode": "+47",
        "isoCountryCode": "NO",
        "timeZoneIds": ["Europe/Oslo"]
    },
    {
        "name": "Oman",
        "dialCode": "+968",
        "isoCountryCode": "OM",
        "timeZoneIds": ["Asia/Muscat"]
    },
    {
        "name": "Pakistan",
        "dialCode": "+92",
        "isoCountryCode": "PK",
        "timeZoneIds": ["Asia/Karachi"]
    },
    {
        "name": "Palau",
        "dialCode": "+680",
        "isoCountryCode": "PW",
        "timeZoneIds": ["Pacific/Palau"]
    },
    {
        "name": "Panama",
        "dialCode": "+507",
        "isoCountryCode": "PA",
        "timeZoneIds": ["America/Panama"]
    },
    {
        "name": "Papua New Guinea",
        "dialCode": "+675",
        "isoCountryCode": "PG",
        "timeZoneIds": ["Pacific/Bougainville", "Pacific/Port_Moresby"]
    },
    {
        "name": "Paraguay",
        "dialCode": "+595",
        "isoCountryCode": "PY",
        "timeZoneIds": ["America/Asuncion"]
    },
    {
        "name": "Peru",
        "dialCode": "+51",
        "isoCountryCode": "PE",
        "timeZoneIds": ["America/Lima"]
    },
    {
        "name": "Philippines",
        "dialCode": "+63",
        "isoCountryCode": "PH",
        "timeZoneIds": ["Asia/Manila"]
    },
    {
        "name": "Poland",
        "dialCode": "+48",
        "isoCountryCode": "PL",
        "timeZoneIds": ["Europe/Warsaw"]
    },
    {
        "name": "Portugal",
        "dialCode": "+351",
        "isoCountryCode": "PT",
        "timeZoneIds": ["Atlantic/Azores", "Atlantic/Madeira", "Europe/Lisbon"]
    },
    {
        "name": "Puerto Rico",
        "dialCode": "+1939",
        "isoCountryCode": "PR",
        "timeZoneIds": ["America/Puerto_Rico"]
    },
    {
        "name": "Qatar",
        "dialCode": "+974",
        "isoCountryCode": "QA",
        "timeZoneIds": ["Asia/Qatar"]
    },
    {
        "name": "Romania",
        "dialCode": "+40",
        "isoCountryCode": "RO",
        "timeZoneIds": ["Europe/Bucharest"]
    },
    {
        "name": "Rwanda",
        "dialCode": "+250",
        "isoCountryCode": "RW",
        "timeZoneIds": ["Africa/Kigali"]
    },
    {
        "name": "Samoa",
        "dialCode": "+685",
        "isoCountryCode": "WS",
        "timeZoneIds": ["Pacific/Apia"]
    },
    {
        "name": "San Marino",
        "dialCode": "+378",
        "isoCountryCode": "SM",
        "timeZoneIds": ["Europe/San_Marino"]
    },
    {
        "name": "Saudi Arabia",
        "dialCode": "+966",
        "isoCountryCode": "SA",
        "timeZoneIds": ["Asia/Riyadh"]
    },
    {
        "name": "Senegal",
        "dialCode": "+221",
        "isoCountryCode": "SN",
        "timeZoneIds": ["Africa/Dakar"]
    },
    {
        "name": "Serbia",
        "dialCode": "+381",
        "isoCountryCode": "RS",
        "timeZoneIds": ["Europe/Belgrade"]
    },
    {
        "name": "Seychelles",
        "dialCode": "+248",
        "isoCountryCode": "SC",
        "timeZoneIds": ["Indian/Mahe"]
    },
    {
        "name": "Sierra Leone",
        "dialCode": "+232",
        "isoCountryCode": "SL",
        "timeZoneIds": ["Africa/Freetown"]
    },
    {
        "name": "Singapore",
        "dialCode": "+65",
        "isoCountryCode": "SG",
        "timeZoneIds": ["Asia/Singapore"]
    },
    {
        "name": "Slovakia",
        "dialCode": "+421",
        "isoCountryCode": "SK",
        "timeZoneIds": ["Europe/Bratislava"]
    },
    {
        "name": "Slovenia",
        "dialCode": "+386",
        "isoCountryCode": "SI",
        "timeZoneIds": ["Europe/Ljubljana"]
    },
    {
        "name": "Solomon Islands",
        "dialCode": "+677",
        "isoCountryCode": "SB",
        "timeZoneIds": ["Pacific/Guadalcanal"]
    },
    {
        "name": "South Africa",
        "dialCode": "+27",
        "isoCountryCode": "ZA",
        "timeZoneIds": ["Africa/Johannesburg"]
    },
    {
        "name": "South Georgia and the South Sandwich Islands",
        "dialCode": "+500",
        "isoCountryCode": "GS",
        "timeZoneIds": ["Atlantic/South_Georgia"]
    },
    {
        "name": "Spain",
        "dialCode": "+34",
        "isoCountryCode": "ES",
        "timeZoneIds": ["Africa/Ceuta", "Atlantic/Canary", "Europe/Madrid"]
    },
    {
        "name": "Sri Lanka",
        "dialCode": "+94",
        "isoCountryCode": "LK",
        "timeZoneIds": ["Asia/Colombo"]
    },
    {
        "name": "Sudan",
        "dialCode": "+249",
        "isoCountryCode": "SD",
        "timeZoneIds": ["Africa/Khartoum"]
    },
    {
        "name": "Suriname",
        "dialCode": "+597",
        "isoCountryCode": "SR",
        "timeZoneIds": ["America/Paramaribo"]
    },
    {
        "name": "Swaziland",
        "dialCode": "+268",
        "isoCountryCode": "SZ",
        "timeZoneIds": ["Africa/Mbabane"]
    },
    {
        "name": "Sweden",
        "dialCode": "+46",
        "isoCountryCode": "SE",
        "timeZoneIds": ["Europe/Stockholm"]
    },
    {
        "name": "Switzerland",
        "dialCode": "+41",
        "isoCountryCode": "CH",
        "timeZoneIds": ["Europe/Zurich"]
    },
    {
        "name": "Tajikistan",
        "dialCode": "+992",
        "isoCountryCode": "TJ",
        "timeZoneIds": ["Asia/Dushanbe"]
    },
    {
        "name": "Thailand",
        "dialCode": "+66",
        "isoCountryCode": "TH",
        "timeZoneIds": ["Asia/Bangkok"]
    },
    {
        "name": "Togo",
        "dialCode": "+228",
        "isoCountryCode": "TG",
        "timeZoneIds": ["Africa/Lome"]
    },
    {
        "name": "Tokelau",
        "dialCode": "+690",
        "isoCountryCode": "TK",
        "timeZoneIds": ["Pacific/Fakaofo"]
    },
    {
        "name": "Tonga",
        "dialCode": "+676",
        "isoCountryCode": "TO",
        "timeZoneIds": ["Pacific/Tongatapu"]
    },
    {
        "name": "Trinidad and Tobago",
        "dialCode": "+1868",
        "isoCountryCode": "TT",
        "timeZoneIds": ["America/Port_of_Spain"]
    },
    {
        "name": "Tunisia",
        "dialCode": "+216",
        "isoCountryCode": "TN",
        "timeZoneIds": ["Africa/Tunis"]
    },
    {
        "name": "Turkey",
        "dialCode": "+90",
        "isoCountryCode": "TR",
        "timeZoneIds": ["Europe/Istanbul"]
    },
    {
        "name": "Turkmenistan",
        "dialCode": "+993",
        "isoCountryCode": "TM",
        "timeZoneIds": ["Asia/Ashgabat"]
    },
    {
        "name": "Turks and Caicos Islands",
        "dialCode": "+1649",
        "isoCountryCode": "TC",
        "timeZoneIds": ["America/Grand_Turk"]
    },
    {
        "name": "Tuvalu",
        "dialCode": "+688",
        "isoCountryCode": "TV",
        "timeZoneIds": ["Pacific/Funafuti"]
    },
    {
        "name": "Uganda",
        "dialCode": "+256",
        "isoCountryCode": "UG",
        "timeZoneIds": ["Africa/Kampala"]
    },
    {
        "name": "Ukraine",
        "dialCode": "+380",
        "isoCountryCode": "UA",
        "timeZoneIds": ["Europe/Kiev", "Europe/Simferopol", "Europe/Uzhgorod", "Europe/Zaporozhye"]
    },
    {
        "name": "United Arab Emirates",
        "dialCode": "+971",
        "isoCountryCode": "AE",
        "timeZoneIds": ["Asia/Dubai"]
    },
    {
        "name": "United Kingdom",
        "dialCode": "+44",
        "isoCountryCode": "GB",
        "timeZoneIds": ["Europe/London"]
    },
    {
        "name": "United States",
        "dialCode": "+1",
        "isoCountryCode": "US",
        "timeZoneIds": [
            "America/Adak",
            "America/Anchorage",
            "America/Boise",
            "America/Chicago",
            "America/Denver", 
            "America/Detroit",
            "America/Indiana/Indianapolis",
            "America/Indiana/Knox",
            "America/Indiana/Marengo",
            "America/Indiana/Petersburg",
            "America/Indiana/Tell_City",
            "America/Indiana/Vevay",
            "America/Indiana/Vincennes",
            "America/Indiana/Winamac",
            "America/Juneau",
            "America/Kentucky/Louisville",
            "America/Kentucky/Monticello",
            "America/Los_Angeles",
            "America/Menominee",
            "America/Metlakatla",
            "America/New_York",
            "America/Nome",
            "America/North_Dakota/Beulah",
            "America/North_Dakota/Center",
            "America/North_Dakota/New_Salem",
            "America/Phoenix",
            "America/Sitka",
            "America/Yakutat",
            "Pacific/Honolulu"   
        ]
    },
    {
        "name": "Uruguay",
        "dialCode": "+598",
        "isoCountryCode": "UY",
        "timeZoneIds": ["America/Montevideo"]
    },
    {
        "name": "Uzbekistan",
        "dialCode": "+998",
        "isoCountryCode": "UZ",
        "timeZoneIds": ["Asia/Samarkand", "Asia/Tashkent"]
    },
    {
        "name": "Vanuatu",
        "dialCode": "+678",
        "isoCountryCode": "VU",
        "timeZoneIds": ["Pacific/Efate"]
    },
    {
        "name": "Wallis and Futuna",
        "dialCode": "+681",
        "isoCountryCode": "WF",
        "timeZoneIds": ["Pacific/Wallis"]
    },
    {
        "name": "Yemen",
        "dialCode": "+967",
        "isoCountryCode": "YE",
        "timeZoneIds": ["Asia/Aden"]
    },
    {
        "name": "Zambia",
        "dialCode": "+260",
        "isoCountryCode": "ZM",
        "timeZoneIds": ["Africa/Lusaka"]
    },
    {
        "name": "Zimbabwe",
        "dialCode": "+263",
        "isoCountryCode": "ZW",
        "timeZoneIds": ["Africa/Harare"]
    },
    {
        "name": "Bolivia, Plurinational State of",
        "dialCode": "+591",
        "isoCountryCode": "BO",
        "timeZoneIds": ["America/La_Paz"]
    },
    {
        "name": "Brunei Darussalam",
        "dialCode": "+673",
        "isoCountryCode": "BN",
        "timeZoneIds": ["Asia/Brunei"]
    },
    {
        "name": "Cocos (Keeling) Islands",
        "dialCode": "+61",
        "isoCountryCode": "CC",
        "timeZoneIds": ["Indian/Cocos"]
    },
    {
        "name": "Congo, The Democratic Republic of the",
        "dialCode": "+243",
        "isoCountryCode": "CD",
        "timeZoneIds": ["Africa/Kinshasa"]
    },
    {
        "name": "Cote d'Ivoire",
        "dialCode": "+225",
        "isoCountryCode": "CI",
        "timeZoneIds": ["Africa/Abidjan"]
    },
    {
        "name": "Falkland Islands (Malvinas)",
        "dialCode": "+500",
        "isoCountryCode": "FK",
        "timeZoneIds": ["Atlantic/Stanley"]
    },
    {
        "name": "Guernsey",
        "dialCode": "+44",
        "isoCountryCode": "GG",
        "timeZoneIds": ["Europe/Guernsey"]
    },
    {
        "name": "Holy See (Vatican City State)",
        "dialCode": "+379",
        "isoCountryCode": "VA",
        "timeZoneIds": ["Europe/Vatican"]
    },
    {
        "name": "Hong Kong",
        "dialCode": "+852",
        "isoCountryCode": "HK",
        "timeZoneIds": ["Asia/Hong_Kong"]
    },
    {
        "name": "Iran, Islamic Republic of",
        "dialCode": "+98",
        "isoCountryCode": "IR",
        "timeZoneIds": ["Asia/Tehran"]
    },
    {
        "name": "Isle of Man",
        "dialCode": "+44",
        "isoCountryCode": "IM",
        "timeZoneIds": ["Europe/Isle_of_Man"] 
    },
    {
        "name": "Jersey",
        "dialCode": "+44",
        "isoCountryCode": "JE",
        "timeZoneIds": ["Europe/Jersey"]
    },
    {
        "name": "Korea, Democratic People's Republic of",
        "dialCode": "+850",
        "isoCountryCode": "KP",
        "timeZoneIds": ["Asia/Pyongyang"]
    },
    {
        "name": "Korea, Republic of",
        "dialCode": "+82",
        "isoCountryCode": "KR",
        "timeZoneIds": ["Asia/Seoul"]
    },
    {
        "name": "Lao People's Democratic Republic",
        "dialCode": "+856",
        "isoCountryCode": "LA",
        "timeZoneIds": ["Asia/Vientiane"]
    },
    {
        "name": "Libyan Arab Jamahiriya",
        "dialCode": "+218",
        "isoCountryCode": "LY",
        "timeZoneIds": ["Africa/Tripoli"]
    },
    {
        "name": "Macao",
        "dialCode": "+853",
        "isoCountryCode": "MO",
        "timeZoneIds": ["Asia/Macau"]
    },
    {
        "name": "Macedonia, The Former Yugoslav Republic of",
        "dialCode": "+389",
        "isoCountryCode": "MK",
        "timeZoneIds": ["Europe/Skopje"]
    },
    {
        "name": "Micronesia, Federated States of",
        "dialCode": "+691",
        "isoCountryCode": "FM",
        "timeZoneIds": ["Pacific/Chuuk", "Pacific/Kosrae", "Pacific/Pohnpei"]
    },
    {
        "name": "Moldova, Republic of",
        "dialCode": "+373",
        "isoCountryCode": "MD",
        "timeZoneIds": ["Europe/Chisinau"]
    },
    {
        "name": "Mozambique",
        "dialCode": "+258",
        "isoCountryCode": "MZ",
        "timeZoneIds": ["Africa/Maputo"]
    },
    {
        "name": "Palestinian Territory, Occupied",
        "dialCode": "+970",
        "isoCountryCode": "PS",
        "timeZoneIds": ["Asia/Gaza", "Asia/Hebron"]
    },
    {
        "name": "Pitcairn",
        "dialCode": "+872",
        "isoCountryCode": "PN",
        "timeZoneIds": ["Pacific/Pitcairn"]
    },
    {
        "name": "Réunion",
        "dialCode": "+262",
        "isoCountryCode": "RE",
        "timeZoneIds": ["Indian/Reunion"]
    },
    {
        "name": "Russia",
        "dialCode": "+7",
        "isoCountryCode": "RU",
        "timeZoneIds": ["Asia/Anadyr", "Asia/Barnaul", "Asia/Chita", "Asia/Irkutsk", "Asia/Kamchatka", "Asia/Khandyga", "Asia/Krasnoyarsk", "Asia/Magadan", "Asia/Novokuznetsk", "Asia/Novosibirsk", "Asia/Omsk", "Asia/Sakhalin", "Asia/Srednekolymsk", "Asia/Tomsk", "Asia/Ust-Nera", "Asia/Vladivostok", "Asia/Yakutsk", "Asia/Yekaterinburg", "Europe/Astrakhan", "Europe/Kaliningrad", "Europe/Kirov", "Europe/Moscow", "Europe/Samara", "Europe/Saratov", "Europe/Ulyanovsk", "Europe/Volgograd"]            
    },
    {
        "name": "Saint Barthélemy",
        "dialCode": "+590",
        "isoCountryCode": "BL",
        "timeZoneIds": ["America/St_Barthelemy"]
    },
    {
        "name": "Saint Helena, Ascension and Tristan Da Cunha",
        "dialCode": "+290",
        "isoCountryCode": "SH",
        "timeZoneIds": ["Atlantic/St_Helena"]
    },
    {
        "name": "Saint Kitts and Nevis",
        "dialCode": "+1869",
        "isoCountryCode": "KN",
        "timeZoneIds": ["America/St_Kitts"]
    },
    {
        "name": "Saint Lucia",
        "dialCode": "+1758",
        "isoCountryCode": "LC",
        "timeZoneIds": ["America/St_Lucia"]
    },
    {
        "name": "Saint Martin",
        "dialCode": "+590",
        "isoCountryCode": "MF",
        "timeZoneIds": ["America/Marigot"]
    },
    {
        "name": "Saint Pierre and Miquelon",
        "dialCode": "+508",
        "isoCountryCode": "PM",
        "timeZoneIds": ["America/Miquelon"]
    },
    {
        "name": "Saint Vincent and the Grenadines",
        "dialCode": "+1784",
        "isoCountryCode": "VC",
        "timeZoneIds": ["America/St_Vincent"]
    },
    {
        "name": "Sao Tome and Principe",
        "dialCode": "+239",
        "isoCountryCode": "ST",
        "timeZoneIds": ["Africa/Sao_Tome"]
    },
    {
        "name": "Somalia",
        "dialCode": "+252",
        "isoCountryCode": "SO",
        "timeZoneIds": ["Africa/Mogadishu"]
    },
    {
        "name": "Svalbard and Jan Mayen",
        "dialCode": "+47",
        "isoCountryCode": "SJ",
        "timeZoneIds": ["Arctic/Longyearbyen"]
    },
    {
        "name": "Syrian Arab Republic",
        "dialCode": "+963",
        "isoCountryCode": "SY",
        "timeZoneIds": ["Asia/Damascus"]
    },
    {
        "name": "Taiwan, Province of China",
        "dialCode": "+886",
        "isoCountryCode": "TW",
        "timeZoneIds": ["Asia/Taipei"]
    },
    {
        "name": "Tanzania, United Republic of",
        "dialCode": "+255",
        "isoCountryCode": "TZ",
        "timeZoneIds": ["Africa/Dar_es_Salaam"]
    },
    {
        "name": "Timor-Leste",
        "dialCode": "+670",
        "isoCountryCode": "TL",
        "timeZoneIds": ["Asia/Dili"]
    },
    {
        "name": "Venezuela, Bolivarian Republic of",
        "dialCode": "+58",
        "isoCountryCode": "VE",
        "timeZoneIds": ["America/Caracas"]
    },
    {
        "name": "Vietnam",
        "dialCode": "+84",
        "isoCountryCode": "VN",
        "timeZoneIds": ["Asia/Ho_Chi_Minh"]
    },
    {
        "name": "Virgin Islands, British",
        "dialCode": "+1284",
        "isoCountryCode": "VG",
        "timeZoneIds": ["America/Tortola"]
    },
    {
        "name": "Virgin Islands, U.S.",
        "dialCode": "+1340",
        "isoCountryCode": "VI",
        "timeZoneIds": ["America/St_Thomas"]
    }
]
"""

        /**
         * Parsed lazily on first use and shared by every PhoneForm; the first instance pays the
         * parse cost, usually in init through deviceCountry. Kotlin's default lazy mode is
         * synchronized, so the parse runs once even across threads.
         */
        private val allCountries: Array<Country> by lazy {
            // optJSONObject returns null for a non-object entry, and mapNotNull drops it; an
            // object missing a required key still throws from the Country constructor.
            val array = JSONArray(COUNTRIES_JSON)
            (0 until array.length())
                .mapNotNull { index -> array.optJSONObject(index)?.let { Country(it) } }
                .toTypedArray()
        }
    }
}
