/*
 * Shows a full-window dialog with an optional title, message, icon and up to two buttons. The
 * companion create puts the texts and icon id into the arguments Bundle and keeps the two button
 * callbacks only as fields. onCreate reads the Bundle back into fields, and onViewCreated then
 * binds the views, styles the window and sets visibility, alignment and button widths from those
 * fields. A non-zero icon id switches to a centred layout on the WHITE_1 window background, while
 * zero gives a start-aligned alert on a dimmed transparent window.
 */
package com.melvonix.tpg.common.android

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.melvonix.tpg.common.android.view.AppTheme

class AlertFragment: DialogFragment() {

    //Views
    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var iconImageView: ImageView
    private lateinit var positiveButton: Button
    private lateinit var negativeButton: Button

    private var title: String? = null
    private var message: String? = null
    /**
     * Zero means no icon, and every styling branch in onViewCreated compares this value with zero.
     */
    private var iconResourceId: Int = 0
    private var positiveButtonTitle: String? = null
    private var negativeButtonTitle: String? = null
    /**
     * Set only by create and never put in the Bundle; a null action leaves its button only
     * dismissing the dialog.
     */
    private var positiveButtonAction: (() -> Unit)? = null
    private var negativeButtonAction: (() -> Unit)? = null

    companion object {
        private const val ARG_TITLE = "AlertFragment.title"
        private const val ARG_MESSAGE = "AlertFragment.message"
        private const val ARG_ICON_RESOURCE_ID = "AlertFragment.iconResourceId"
        private const val ARG_POSITIVE_BUTTON_TITLE = "AlertFragment.positiveButtonTitle"
        private const val ARG_NEGATIVE_BUTTON_TITLE = "AlertFragment.negativeButtonTitle"

        /**
         * A null argument is left out of the Bundle, so the defaults in onCreate apply: for
         * example iconResourceId = null reads back as 0 and gives the no-icon layout.
         */
        fun create(title: String?,
                   message: String?,
                   iconResourceId: Int?,
                   positiveButtonTitle: String? = null,
                   positiveButtonAction: (() -> Unit)? = null,
                   negativeButtonTitle: String? = null,
                   negativeButtonAction: (() -> Unit)? = null): AlertFragment {
            val instance = AlertFragment()
            val args = Bundle()
            title?.let { args.putString(ARG_TITLE, it) }
            message?.let { args.putString(ARG_MESSAGE, it) }
            iconResourceId?.let { args.putInt(ARG_ICON_RESOURCE_ID, it) }
            positiveButtonTitle?.let { args.putString(ARG_POSITIVE_BUTTON_TITLE, it) }
            negativeButtonTitle?.let { args.putString(ARG_NEGATIVE_BUTTON_TITLE, it) }
            instance.arguments = args
            instance.positiveButtonAction = positiveButtonAction
            instance.negativeButtonAction = negativeButtonAction
            return instance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, such as an instance built without create, every field keeps its
        // initial null or 0.
        arguments?.let {
            title = it.getString(ARG_TITLE, null)
            message = it.getString(ARG_MESSAGE, null)
            iconResourceId = it.getInt(ARG_ICON_RESOURCE_ID, 0)
            positiveButtonTitle = it.getString(ARG_POSITIVE_BUTTON_TITLE, null)
            negativeButtonTitle = it.getString(ARG_NEGATIVE_BUTTON_TITLE, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_alert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleTextView = view.findViewById(R.id.titleTextView)
        messageTextView = view.findViewById(R.id.messageTextView)
        iconImageView = view.findViewById(R.id.iconImageView)
        positiveButton = view.findViewById(R.id.positiveButton)
        negativeButton = view.findViewById(R.id.negativeButton)

        //Layout
        requireDialog().window?.attributes?.apply {
            // Stretches the dialog window to fill the screen, and the changed attributes are
            // assigned back to the window so they take effect.
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            requireDialog().window?.attributes = this
        }

        //Background Window
        if (iconResourceId != 0) {
            // With an icon, the window background comes from the AppTheme WHITE_1 resource and no
            // dim amount is set here.
            requireDialog().window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), AppTheme.Color.WHITE_1.resourceId))
        } else {
            // Without an icon, the window is transparent and the content behind it is dimmed by
            // 0.4.
            requireDialog().window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), android.R.color.transparent))
            requireDialog().window?.setDimAmount(0.4f)
        }

        //TITLE
        titleTextView.apply {
            text = title
            // isNullOrBlank hides the view for null, empty or whitespace-only text, so no empty
            // gap is left.
            visibility = if(title.isNullOrBlank()){ View.GONE }else{ View.VISIBLE }
            gravity = if(iconResourceId != 0){ Gravity.CENTER }else{ Gravity.START }
        }

        //MESSAGE
        messageTextView.apply {
            text = message
            visibility = if(message.isNullOrBlank()){ View.GONE }else{ View.VISIBLE }
            // Same rule as the title with the test inverted: start-aligned without an icon,
            // centred with one.
            gravity = if(iconResourceId == 0){ Gravity.START }else{ Gravity.CENTER }
        }

        //ICON
        if (iconResourceId != 0) {
            iconImageView.apply {
                setImageResource(iconResourceId)
                visibility = View.VISIBLE
            }
        } else {
            iconImageView.visibility = View.GONE
        }

        //POSITIVE BUTTON
        positiveButton.apply {
            text = positiveButtonTitle
            // A button whose title is null or blank is hidden, so its listener cannot fire; the
            // negative button follows the same rule.
            visibility = if(positiveButtonTitle.isNullOrBlank()){ View.GONE }else{ View.VISIBLE }
            setOnClickListener {
                // The dialog is dismissed before the callback runs, so anything the callback shows
                // appears after this dialog is told to close.
                requireDialog().dismiss()
                positiveButtonAction?.invoke()
            }
        }

        //NEGATIVE BUTTON
        negativeButton.apply{
            text = negativeButtonTitle
            visibility = if(negativeButtonTitle.isNullOrBlank()){ View.GONE }else{ View.VISIBLE }
            setOnClickListener {
                requireDialog().dismiss()
                negativeButtonAction?.invoke()
            }
        }

        //POSITIVE BUTTON WEIGHT
        if (negativeButton.visibility == View.VISIBLE || iconResourceId != 0) {
            ((positiveButton.layoutParams as? LinearLayout.LayoutParams)?.apply {
                // Width 0 with weight 1 lets the positive button share the row's space when the
                // negative button is visible or an icon is shown; as? yields null for other layout
                // params, and then the block is skipped.
                width = 0
                weight = 1.0f
                positiveButton.layoutParams = this
            })
        } else {
            ((positiveButton.layoutParams as? LinearLayout.LayoutParams)?.apply {
                // With a single button and no icon, the positive button wraps its text and takes
                // no spare space.
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                weight = 0.0f
                positiveButton.layoutParams = this
            })
        }
    }
}
