/*
 * Shows an exception's localized message in a full-window dialog with a dimmed transparent
 * background and a single dismiss button. newInstance puts the message into the arguments Bundle
 * and keeps the dismiss callback only as a field. onCreate reads the message back, and
 * onViewCreated binds the views, styles the window and wires up the button.
 */
package com.melvonix.tpg.common.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

class ErrorFragment: DialogFragment() {

    //Views
    private var errorTextView: TextView? = null
    private var dismissButton: Button? = null

    private var errorMessage: String? = null
    private var dismissAction: (() -> Unit)? = null

    companion object {
        private const val ARG_ERROR_MESSAGE = "ErrorFragment.errorMessage"

        fun newInstance(exception: Exception, dismissAction: (() -> Unit)? = null): ErrorFragment {
            val instance = ErrorFragment()
            instance.dismissAction = dismissAction
            val args = Bundle()
            // localizedMessage can be null; in that case onCreate reads null, and the fixed
            // fallback text is shown instead.
            args.putString(ARG_ERROR_MESSAGE, exception.localizedMessage)
            instance.arguments = args
            return instance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            errorMessage = it.getString(ARG_ERROR_MESSAGE, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        errorTextView = view.findViewById(R.id.errorTextView)
        dismissButton = view.findViewById(R.id.dismissButton)

        //Background Window
        requireDialog().window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), android.R.color.transparent))
        // Uses the same 0.4 dim amount as AlertFragment's no-icon case.
        requireDialog().window?.setDimAmount(0.4f)

        //Layout
        requireDialog().window?.attributes?.apply {
            // Stretches the window to fill the screen, and the attributes are assigned back so the
            // new size takes effect.
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            requireDialog().window?.attributes = this
        }

        //ERROR TEXT
        errorTextView?.text = errorMessage ?: "An unknown error has occurred."

        //DISMISS BUTTON
        dismissButton?.setOnClickListener {
            // Dismisses first and then runs the optional callback; with no callback the button
            // only closes the dialog.
            requireDialog().dismiss()
            dismissAction?.invoke()
        }
    }
}
