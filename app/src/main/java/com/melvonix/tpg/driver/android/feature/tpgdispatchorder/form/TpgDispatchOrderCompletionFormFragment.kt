/*
 * Runs the screen where a driver completes a dispatch order: it reads the order id from the
 * navigation arguments, drives a view-model state machine and renders each state it emits.
 * Presenting sets the title and booking label, loading and error states show overlays, and
 * Completed navigates up. On first presentation a QR scanner child fragment is added, and its
 * first scanned code fills the completion code field. The confirmation photo form asks this
 * fragment to launch camera, gallery or permission requests, and the results are routed back to it
 * by request code. Submitting needs a photo and passes it with the code to the state machine.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.form

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.hideSoftInputKeyboard
import com.melvonix.tpg.common.android.popFragmentStack
import com.melvonix.tpg.common.android.showError
import com.melvonix.tpg.common.android.showLoading
import com.melvonix.tpg.common.android.view.form.PhotoPickerForm
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.tpgconfirmationphoto.TpgConfirmationPhotoForm
import com.melvonix.tpg.domain.logistics.TpgConfirmationPhoto
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.driver.android.R
import com.melvonix.tpg.driver.android.feature.qrscanner.QrScannerFragment
import java.io.File
import java.util.Locale
import java.util.UUID

class TpgDispatchOrderCompletionFormFragment() : Fragment(), Observer<TpgDispatchOrderCompletionFormStateMachine.State>, PhotoPickerForm.PhotoPickerDelegate {

    companion object {
        /**
         * Request codes tie each camera, gallery or permission result back to the photo form that
         * asked for it in onActivityResult and onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_PHOTO_PICKER_CAMERA = 1
        private const val REQUEST_CODE_PHOTO_PICKER_GALLERY = 2
        private const val REQUEST_CODE_PHOTO_PICKER_PERMISSION = 10
    }

    /**
     * The fragment registers itself as the observer the first time this is accessed, which in the
     * normal flow is the state read in onStart.
     */
    private val stateMachine : TpgDispatchOrderCompletionFormStateMachine by lazy {
        ViewModelProvider(this).get(TpgDispatchOrderCompletionFormStateMachine::class.java).also {
            it.observe(this, this)
        }
    }
    /**
     * Keeps the scanner from being added again when Presenting is emitted more than once. It is
     * not saved in the bundle, so a recreated fragment adds a scanner again.
     */
    private var didStartQrScanner = false
    /**
     * Held so onStart can remove the callback from the previous start before adding a new one, so
     * callbacks don't pile up.
     */
    private var backPressedCallback : OnBackPressedCallback? = null
    /**
     * Must hold a parsed id before onStart reaches the Start branch, because start() reads it
     * there.
     */
    private lateinit var tpgDispatchOrderId : OMReference<TpgDispatchOrder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            val args = TpgDispatchOrderCompletionFormFragmentArgs.fromBundle(it)
            // The argument string is parsed as a UUID and wrapped as a typed reference to the
            // order.
            val tpgDispatchOrderId = UUID.fromString(args.tpgDispatchOrderId) ?: return@let
            this.tpgDispatchOrderId = OMReference(tpgDispatchOrderId, TpgDispatchOrder::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tpg_dispatch_order_completion_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }

        // Limits the photo form to the camera, so gallery picking is not offered.
        requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).options.supportedSources = arrayOf(PhotoPickerForm.Source.CAMERA)
        requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).delegate = this

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            completeOrder()
        }
    }

    override fun onStart() {
        super.onStart()

        // Drops the callback added on an earlier start before a fresh one is registered.
        backPressedCallback?.remove()
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back is ignored while verifying or saving so the pending request is not
                // abandoned. In any other state it dismisses through the state machine.
                when (stateMachine.state) {
                    is TpgDispatchOrderCompletionFormStateMachine.State.Saving -> return
                    is TpgDispatchOrderCompletionFormStateMachine.State.VerifyingCode -> return
                    else -> stateMachine.dismiss()
                }
            }
        }
        // Passing this fragment as owner ties the callback to its lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        backPressedCallback = onBackPressedCallback

        // A fresh machine in Start begins loading the order. Any other state, for example after
        // returning from the camera or after recreation, calls back() instead of starting again.
        when (stateMachine.state) {
            is TpgDispatchOrderCompletionFormStateMachine.State.Start -> {
                stateMachine.start(tpgDispatchOrderId)
            }
            else -> stateMachine.back()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are dropped, so the photo form is never told about them.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Camera and gallery results are forwarded in the same way, and other request codes are
        // ignored.
        when (requestCode) {
            REQUEST_CODE_PHOTO_PICKER_CAMERA -> {
                requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).onActivityResult(requestCode, resultCode, data)
            }
            REQUEST_CODE_PHOTO_PICKER_GALLERY -> {
                requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).onActivityResult(requestCode, resultCode, data)
            }
            else -> return
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CODE_PHOTO_PICKER_PERMISSION -> {
                // The permission result is forwarded so the photo form can continue its request.
                requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
            else -> return
        }
    }

    /* Observer method implementation */

    override fun onChanged(state: TpgDispatchOrderCompletionFormStateMachine.State) {
        // A state that arrives after the fragment is detached is skipped, since the view lookups
        // below would fail.
        activity ?: return
        // Runs on every state, before the new state is rendered.
        popFragmentStack()

        when (state) {
            is TpgDispatchOrderCompletionFormStateMachine.State.Start -> {}
            is TpgDispatchOrderCompletionFormStateMachine.State.Presenting -> {
                // Any dispatch type other than Pickup takes the dropoff branch. For example, the
                // slug "ab12" gives "Pickup AB12". A missing booking or slug leaves "Pickup " with
                // nothing after it.
                if (state.item.dispatchType == TpgDispatchOrder.DispatchType.Pickup) {
                    requireView().findViewById<Toolbar>(R.id.toolbar).title = "Pickup Verification"
                    requireView().findViewById<TextView>(R.id.bookingNumberTextView).text = "Pickup " + (state.item.booking?.actualObject?.slug?.uppercase(Locale.getDefault()) ?: "")
                    requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).pickupDispatchOrder = state.item
                } else {
                    requireView().findViewById<Toolbar>(R.id.toolbar).title = "Dropoff Verification"
                    requireView().findViewById<TextView>(R.id.bookingNumberTextView).text = "Dropoff " + (state.item.booking?.actualObject?.slug?.uppercase(Locale.getDefault()) ?: "")
                    requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).dropoffDispatchOrder = state.item
                }

                if (!didStartQrScanner) {
                    val fragment = QrScannerFragment().apply {
                        // Only the first scanned code is used. An empty list leaves the code field
                        // as it is.
                        resultAction = { codeList ->
                            val code = codeList.firstOrNull()
                            if (code != null) {
                                this@TpgDispatchOrderCompletionFormFragment.requireView().findViewById<StringForm>(R.id.completionCodeForm).configure(code)
                            }
                        }
                    }

                    // Put in rootView in place of a scanner restored with this fragment, so it
                    // belongs to this fragment.
                    childFragmentManager.beginTransaction().replace(R.id.rootView, fragment).commit()
                    // Set after commit so later Presenting states skip adding the scanner.
                    didStartQrScanner = true
                }
            }
            is TpgDispatchOrderCompletionFormStateMachine.State.VerifyingCode -> {
                // Verifying and saving both show the loading overlay, and back is blocked while
                // either is active.
                showLoading()
            }
            is TpgDispatchOrderCompletionFormStateMachine.State.ShowingJobCompletedError -> {
                // Dismissing the error calls back() on the state machine.
                showError(state.error) {
                    stateMachine.back()
                }
            }
            is TpgDispatchOrderCompletionFormStateMachine.State.Saving -> {
                showLoading()
            }
            is TpgDispatchOrderCompletionFormStateMachine.State.ShowingError -> {
                showError(state.error) {
                    stateMachine.back()
                }
            }
            is TpgDispatchOrderCompletionFormStateMachine.State.Completed -> {
                // Leaves the form once the order is saved.
                Navigation.findNavController(requireView()).navigateUp()
            }
        }
    }

    /* PhotoPickerDelegate method implementation */

    override fun onPermissionRequired(photoPickerForm: PhotoPickerForm, permission: String) {
        // Requested through the fragment so the result arrives in onRequestPermissionsResult under
        // the permission code.
        requestPermissions(arrayOf(permission), REQUEST_CODE_PHOTO_PICKER_PERMISSION)
    }

    override fun onRequestCameraIntent(photoPickerForm: PhotoPickerForm, intent: Intent, file: File) {
        // Launched from the fragment so the result comes back to onActivityResult and can be
        // forwarded to the form.
        startActivityForResult(intent, REQUEST_CODE_PHOTO_PICKER_CAMERA)
    }

    override fun onRequestGalleryIntent(photoPickerForm: PhotoPickerForm, intent: Intent) {
        startActivityForResult(intent, REQUEST_CODE_PHOTO_PICKER_GALLERY)
    }

    /* Action methods */

    private fun completeOrder() {
        // Hides the keyboard so it does not sit over the alert or the loading overlay.
        hideSoftInputKeyboard()

        // A missing photo, or a model that is not a TpgConfirmationPhoto, stops submission with an
        // alert. The state machine is not called.
        val confirmationPhoto = requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).model() as? TpgConfirmationPhoto
        if (confirmationPhoto == null) {
            val alertDialog = AlertDialog.Builder(requireContext())
                .setTitle("Confirmation Photo")
                .setMessage("Photo is required to complete a job.")
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
            alertDialog.show()
            return
        }

        // An empty field is sent as an empty string rather than null.
        val completionCode = requireView().findViewById<StringForm>(R.id.completionCodeForm).model() ?: ""

        // The state machine takes over from here, emitting Saving and then Completed or an error
        // state, which onChanged renders.
        stateMachine.completeOrder(completionCode, confirmationPhoto)
    }
}
