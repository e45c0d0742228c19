/*
 * Shows a full-screen confirmation page inside a navigation graph. onCreate copies an image id,
 * title, body, optional id text and a dismiss-button label from the arguments Bundle.
 * onViewCreated then writes these values into the layout's views. The dismiss button navigates up
 * through the NavController, so the fragment has to be hosted by a navigation host.
 */
package com.melvonix.tpg.common.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

class ConfirmationFragment : Fragment() {

    private var imageSrc: Int? = null
    private var titleText: String? = null
    private var bodyText: String? = null
    private var dismissText: String? = null
    private var idText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 for a missing key, so imageSrc is null only when there are no
            // arguments at all.
            imageSrc = it.getInt("imageSrc")
            titleText = it.getString("title")
            bodyText = it.getString("body")
            // A missing button label falls back to the platform's OK string.
            dismissText = it.getString("dismissButtonTitle") ?: context?.getString(android.R.string.ok)
            idText = it.getString("idText")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A present id text gives the title colorPrimary; otherwise the title uses colorAccent.
        val titleColour = if (idText != null) {
            ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        } else {
            ContextCompat.getColor(requireContext(), R.color.colorAccent)
        }

        // When imageSrc is null, 0 is passed, so the image view shows no drawable.
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(imageSrc ?: 0)
        requireView().findViewById<TextView>(R.id.titleTextView).text = titleText
        requireView().findViewById<TextView>(R.id.titleTextView).setTextColor(titleColour)
        requireView().findViewById<TextView>(R.id.bodyTextView).text = bodyText

        // The id line is shown only when idText was supplied; otherwise GONE removes it from the
        // layout.
        if (idText == null) {
            requireView().findViewById<TextView>(R.id.idTextView).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.idTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.idTextView).text = idText
        }

        requireView().findViewById<Button>(R.id.dismissButton).text = dismissText
        requireView().findViewById<Button>(R.id.dismissButton).setOnClickListener {
            Navigation.findNavController(requireView()).navigateUp()
        }
    }
}
