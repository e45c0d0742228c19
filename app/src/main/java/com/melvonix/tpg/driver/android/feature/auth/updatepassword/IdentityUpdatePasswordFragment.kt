/*
 * Shows the update-password form, reads the old and new passwords, finds the current user's
 * username/password identity and hands it to the state machine, then renders each state it
 * observes. Control runs from the button click to updatePassword, then to the state machine, and
 * back through onChanged when the state changes. The state machine comes from ViewModelProvider,
 * so it outlives configuration changes, and it keeps its state when the view is recreated.
 */
package com.melvonix.tpg.driver.android.feature.auth.updatepassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.view.auth.UpdatePasswordForm
import com.melvonix.tpg.driver.android.R

class IdentityUpdatePasswordFragment : Fragment(), Observer<IdentityUpdatePasswordStateMachine.State> {

    private val stateMachine: IdentityUpdatePasswordStateMachine by lazy {
        ViewModelProvider(this).get(IdentityUpdatePasswordStateMachine::class.java).apply {
            // The fragment is both the lifecycle owner and the observer. Registration happens only
            // on the first access of this lazy property, which is the present() call in
            // onViewCreated.
            observe(this@IdentityUpdatePasswordFragment, this@IdentityUpdatePasswordFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_identity_update_password, container, /*attachToRoot*/ false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            Navigation.findNavController(view).navigateUp()
        }

        requireView().findViewById<Button>(R.id.changePasswordButton).setOnClickListener {
            hideSoftInputKeyboard()
            updatePassword()
        }

        // This is the first access to stateMachine, so it also registers the observer. present
        // only acts in Start, so a retained machine that is already further along ignores this
        // call.
        stateMachine.present()
    }

    private fun updatePassword() {
        // An invalid form stops everything here, and the state machine is never touched.
        val isFormValid = requireView().findViewById<UpdatePasswordForm>(R.id.updatePasswordForm).isValid()
        if (!isFormValid) {
            return
        }

        // get form data
        val change = requireView().findViewById<UpdatePasswordForm>(R.id.updatePasswordForm).model() ?: return
        
        // get identity
        val user = OMUniverse.shared().currentUser?.user ?: return
        // Takes the first identity whose type is USERPASS. A missing user, identity list, match or
        // resolved object ends the method without any state change.
        val identityRef = user.identities?.firstOrNull { it.actualObject?.identityType == Identity.IdentityType.USERPASS } ?: return
        val identity = identityRef.actualObject ?: return

        // old password goes into the identity's challenge
        identity.challenge = change.from

        OMUniverse.shared().touch(identity)
        // The state machine ignores this unless it is Presenting, so a second tap while Updating
        // has no effect.
        stateMachine.updatePassword(identity, change.to)
    }

    override fun onChanged(state: IdentityUpdatePasswordStateMachine.State) {
        // If the fragment is detached, the method returns before popping the stack or drawing
        // anything.
        val context = context ?: return
        popFragmentStack()
        
        when (state) {
                
            is IdentityUpdatePasswordStateMachine.State.Start -> {
                // nothing to show
            }

            is IdentityUpdatePasswordStateMachine.State.Presenting -> {
                // Passing null reconfigures the form, which also happens after retry returns the
                // machine to Presenting.
                requireView().findViewById<UpdatePasswordForm>(R.id.updatePasswordForm).configure(null)
            }

            is IdentityUpdatePasswordStateMachine.State.Updating -> {
                showLoading()
            }

            is IdentityUpdatePasswordStateMachine.State.ShowingError -> {
                // Dismissing the error through this callback calls retry, which moves the state
                // from ShowingError back to Presenting.
                showError(state.error) {
                    stateMachine.retry()
                }
            }

            is IdentityUpdatePasswordStateMachine.State.Completed -> {
                // Because the dialog cannot be cancelled, pressing OK is the only way out, and it
                // navigates up.
                AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle("Password Updated")
                    .setMessage("Password changed successfully. Please log in using your new password in your next login.")
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        Navigation.findNavController(requireView()).navigateUp()
                    }
                    .show()
            }
            
        }
    }
    
}
