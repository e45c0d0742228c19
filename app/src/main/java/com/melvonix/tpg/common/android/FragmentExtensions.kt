/*
 * Extension helpers that let a fragment add and remove child fragments, show loading, alert and
 * error dialogs through its own child fragment manager, hide the soft keyboard and open a URL in
 * an external viewer. The dialog helpers return without showing anything when the fragment is not
 * attached. Each transaction is committed rather than executed immediately, so its effect lands
 * after the call returns.
 */
package com.melvonix.tpg.common.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import io.sentry.Sentry

/**
 * The tag defaults to the child's simple class name, and when addToBackStack is true the same tag
 * also names the back-stack entry.
 */
fun Fragment.addChildFragment(
    child: Fragment,
    viewId: Int,
    tag: String? = child::class.simpleName,
    addToBackStack: Boolean = false
) {
    childFragmentManager.beginTransaction()
        .add(viewId, child, tag)
        .apply {
            if (addToBackStack) {
                addToBackStack(tag)
            }
        }
        .commit()
}

fun Fragment.remove(fragment: Fragment) {
    // Only an instance currently held by the child fragment manager is removed; any other fragment
    // is ignored without error.
    childFragmentManager.fragments.firstOrNull { it == fragment }?.let { removingFragment ->
        childFragmentManager.beginTransaction()
            .remove(removingFragment)
            .commit()
    }
}

/**
 * Removes whichever fragment is last in the child fragment list and returns it, or returns null
 * when there are no children.
 */
fun Fragment.popChildFragment(): Fragment? {
    val fragment = childFragmentManager.fragments.lastOrNull()
    fragment?.let {
        childFragmentManager.beginTransaction().remove(it).commit()
    }
    return fragment
}

fun Fragment.popFragmentStack(): Fragment? {
    (childFragmentManager.fragments.lastOrNull())?.let {
        if (it != this) {
            // commitAllowingStateLoss lets the removal proceed even after the fragment's state has
            // been saved, where a plain commit would throw.
            childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            return it
        } else {
            return null
        }
    }
    return null
}

fun Fragment.showLoading(message: String? = null) {
    if (!isAdded) return
    LoadingFragment.create(message).apply {
        isCancelable = false
        show(this@showLoading.childFragmentManager, LoadingFragment::class.simpleName)
    }
}

fun Fragment.showAlert(
    title: String?,
    message: String?,
    positiveButtonTitle: String? = "OK",
    positiveButtonAction: (() -> Unit)? = null,
    negativeButtonTitle: String? = null,
    negativeButtonAction: (() -> Unit)? = null,
    iconResourceId: Int? = null
) {
    if (!isAdded) return
    // At most one AlertFragment is shown at a time, so a call made while one is already present is
    // dropped, along with its button actions.
    if (childFragmentManager.fragments.none { it is AlertFragment }) {
        AlertFragment.create(
            title,
            message,
            iconResourceId,
            positiveButtonTitle,
            positiveButtonAction,
            negativeButtonTitle,
            negativeButtonAction
        ).apply {
            isCancelable = false
            show(this@showAlert.childFragmentManager, AlertFragment::class.simpleName)
        }
    }
}

fun Fragment.showError(error: Exception, dismissAction: (() -> Unit)? = null) {
    // The exception is reported before the isAdded check, so it is recorded even when no dialog
    // can be shown.
    Sentry.captureException(error)
    if (!isAdded) return
    ErrorFragment.newInstance(error, dismissAction).apply {
        isCancelable = false
        show(this@showError.childFragmentManager, ErrorFragment::class.simpleName)
    }
}

fun Fragment.hideSoftInputKeyboard() {
    // Does nothing when the fragment has no view yet or no longer has one.
    val view = this.view ?: return
    val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun View.hideSoftInputKeyboard() {
    val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(windowToken, 0)
}

fun Fragment.openUrl(url: String) {
    Intent(Intent.ACTION_VIEW, Uri.parse(url)).also { intent ->
        startActivity(intent)
    }
}
