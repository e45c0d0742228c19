/*
 * Dialog fragment showing the loading layout with an optional message. create stores a non-blank
 * message in the arguments, onCreate reads it back, and onViewCreated shows the text or hides its
 * view. The dialog window is made transparent with a light dim so only the layout content appears
 * over the screen.
 */
package com.melvonix.tpg.common.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

class LoadingFragment : DialogFragment() {

    companion object {

        private const val ARG_MESSAGE = "LoadingFragment.message"

        fun create(message: String? = null): LoadingFragment {
            return LoadingFragment().apply {
                // A null or blank message, for example "  ", sets no arguments, so message stays
                // null and the text view is hidden.
                message?.takeIf { it.isNotBlank() }?.let {
                    arguments = Bundle().apply {
                        putString(ARG_MESSAGE, it)
                    }
                }
            }
        }
    }

    private var message: String? = null

    private var messageTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            message = bundle.getString(ARG_MESSAGE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageTextView = view.findViewById(R.id.messageTextView)
        // The transparent background removes the default dialog frame, and a dim amount of 0.2
        // darkens the content behind only slightly.
        requireDialog().window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), android.R.color.transparent))
        requireDialog().window?.setDimAmount(0.2F)
        if (message != null) {
            messageTextView?.text = message
            messageTextView?.visibility = View.VISIBLE
        } else {
            messageTextView?.visibility = View.GONE
        }
    }
}
