/*
 * Shows one URL in an embedded WebView under a toolbar. It is built through create, which puts the
 * URL and an optional title into the fragment arguments and keeps an optional dismiss callback as
 * a field. onCreate reads the arguments back, and onViewCreated binds the views, sets up the
 * WebView and loads the URL. The toolbar's navigation button first steps back through the WebView
 * history and leaves the fragment only when no history remains. Links followed inside the page are
 * routed by the lazily built client: http(s) stays in the WebView, tel: and mailto: go to other
 * apps, and anything else goes to a chooser.
 */
package com.melvonix.tpg.common.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

class WebViewFragment : Fragment() {

    companion object {
        private const val ARG_URL = "WebViewFragment.url"
        private const val ARG_TITLE = "WebViewFragment.title"

        /**
         * The dismiss callback is stored on the instance, not in the arguments Bundle, and the
         * title key is written only when a title is given, so onCreate reads null for it
         * otherwise.
         */
        fun create(url: String, title: String? = null, dismissAction: (() -> Unit)? = null) = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                title?.let { putString(ARG_TITLE, it) }
            }
            this.dismissAction = dismissAction
        }
    }

    private lateinit var url: String
    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView
    private var dismissAction: (() -> Unit)? = null
    private var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            url = args.getString(ARG_URL) ?: ""
            title = args.getString(ARG_TITLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        webView = view.findViewById(R.id.webView)

        // Pressing back walks the page history first, for example after two in-page clicks it
        // takes two presses before the fragment itself is dismissed.
        toolbar.setNavigationOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // When nested in a parent fragment, the parent is asked to remove this one; the
                // elvis falls through to navigateUp only when that expression yields null, for
                // example when there is no parent.
                parentFragment?.remove(this) ?: findNavController().navigateUp()
                dismissAction?.invoke()
            }
        }

        // Without a title the toolbar shows the raw URL.
        toolbar.title = title ?: url
        // The client is assigned before loadUrl so that navigations started from the loaded page
        // pass through shouldOverrideUrlLoading.
        webView.webViewClient = webViewClient
        webView.settings.run {
            allowContentAccess = true
            javaScriptEnabled = true
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
        }
        webView.loadUrl(url)
    }

    /**
     * Returning false lets the WebView load the URL itself, and returning true marks the request
     * as handled here.
     */
    private val webViewClient: WebViewClient by lazy {
        object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The prefix check also matches https URLs, so both schemes keep loading inside
                // the WebView.
                if (request?.url?.toString()?.startsWith("http") == true) {
                    return false
                } else if (request?.url?.toString()?.startsWith("tel:") == true) {
                    val intent = Intent(Intent.ACTION_DIAL).apply { data = request.url }
                    // If no app can handle the dial intent, false is returned and the WebView is
                    // left to handle the tel: URL.
                    if (intent.resolveActivity(requireContext().packageManager) == null) return false
                    startActivity(intent)
                    return true
                } else if (request?.url?.toString()?.startsWith("mailto:") == true) {
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = request.url
                        // EXTRA_EMAIL gets the address with the scheme stripped, for example
                        // "mailto:x@y" becomes "x@y".
                        putExtra(Intent.EXTRA_EMAIL, request.url.toString().replace("mailto:", ""))
                    }
                    if (intent.resolveActivity(requireContext().packageManager) == null) return false
                    startActivity(intent)
                    return true
                } else {
                    // All other schemes are offered to the user through a chooser, and the WebView
                    // never loads them.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request?.url?.toString()))
                    startActivity(Intent.createChooser(intent, "Open with..."))
                    return true
                }
            }
        }
    }

}
