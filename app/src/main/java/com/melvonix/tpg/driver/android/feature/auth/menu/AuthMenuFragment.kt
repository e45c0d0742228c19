/*
 * Runs the sign-in menu screen from AuthMenuStateMachine. The fragment turns lifecycle starts and
 * button taps into state-machine calls, and reacts to each published state by loading settings,
 * opening login or navigating up. State lives in the view model and survives the trip to the login
 * screen, so onStart chooses between presenting afresh and stepping back. The terms text and the
 * version label are built each time the view is created.
 */
package com.melvonix.tpg.driver.android.feature.auth.menu

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.openUrl
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.driver.android.R

class AuthMenuFragment : Fragment(), Observer<AuthMenuStateMachine.State> {
    /**
     * Lazy, so the first use fetches the view model and subscribes this fragment; that first use
     * is onStart or a click handler. The fragment is both the lifecycle owner and the observer.
     */
    private val stateMachine: AuthMenuStateMachine by lazy {
        val stateMachine = ViewModelProvider(this).get(AuthMenuStateMachine::class.java)
        stateMachine.observe(this, this)
        stateMachine
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_auth_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener {
            stateMachine.showLogin()
        }

        setSpannableTermsAndConditionsText()
        requireView().findViewById<Button>(R.id.termsButton).setOnClickListener {
            // Only the first setting with this key is used. With no such setting, or a null value,
            // the tap does nothing; the Presenting state loads settings when the key is missing.
            OMUniverse.shared().settingsWithKey("tpg_transporter_terms_url").firstOrNull()?.let {
                it.value?.let {
                    openUrl(it)
                }
            }
        }

        // The environment name is lowercased and then capitalized, so a name like STAGING shows as
        // "[Staging]" on its own line under the build label.
        requireView().findViewById<TextView>(R.id.versionTextView).text = "" +
                "v3.3.1" +
                " #1538" +
                "\n[" + OMUniverse.shared().environment.name.toLowerCase().capitalize() + "]"
    }

    private fun setSpannableTermsAndConditionsText() {
        val builder = SpannableStringBuilder()

        // The first sentence is drawn in colorBlack2 and the link text in colorAccent; each span
        // covers its whole piece.
        val black = ContextCompat.getColor(requireContext(), R.color.colorBlack2)
        val yellow = ContextCompat.getColor(requireContext(), R.color.colorAccent)

        val part1 = "Usage of this app is subject to the "
        val text1 = SpannableString(part1)
        text1.setSpan(ForegroundColorSpan(black), 0, part1.length, 0)
        builder.append(text1)

        val part2 = "Terms & Conditions."
        val text2 = SpannableString(part2)
        text2.setSpan(ForegroundColorSpan(yellow), 0, part2.length, 0)
        builder.append(text2)

        requireView().findViewById<Button>(R.id.termsButton).setText(builder, TextView.BufferType.SPANNABLE)
    }

    override fun onStart() {
        super.onStart()

        // Any state other than Start means the user returned from a later screen. back() moves
        // LinkToLogin or LinkToRegister back to Presenting and leaves other states unchanged.
        when (stateMachine.state) {
            is AuthMenuStateMachine.State.Start -> stateMachine.present()
            else -> stateMachine.back()
        }
    }

    override fun onChanged(state: AuthMenuStateMachine.State?) {
        // Updates that arrive while no view exists are dropped. popFragmentStack runs before every
        // state is handled.
        val view = view ?: return

        popFragmentStack()

        // LinkToRegister reaches the else branch here, so nothing happens for it on this screen.
        when (state) {
            is AuthMenuStateMachine.State.Start -> {
                // pass
            }

            is AuthMenuStateMachine.State.Presenting -> {
                if (OMUniverse.shared().settingsWithKey("tpg_transporter_terms_url").isEmpty()) {
                    OMUniverse.shared().loadSettings()
                }
            }

            is AuthMenuStateMachine.State.LinkToLogin -> {
                Navigation.findNavController(view).navigate(AuthMenuFragmentDirections.actionAuthMenuFragmentToAuthLoginFragment())
            }

            is AuthMenuStateMachine.State.Completed -> {
                Navigation.findNavController(view).navigateUp()
            }
            else -> {}
        }
    }
}
