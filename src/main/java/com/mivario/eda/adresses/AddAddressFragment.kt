/*
 * Shows the server's add-address form in a WebView and hands the address the page submits back to
 * the previous screen. onCreateView sets up the views, and onActivityCreated then sets cookies and
 * loads the form, so webView must already exist by then. The flipper shows child 0 while a page
 * loads, child 1 when it finishes, and child 2 after a failed host lookup. Page script calls
 * onAddressAdded, which posts the address as a fragment result and pops this fragment.
 */
package com.mivario.eda.adresses

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment

class AddAddressFragment : BaseFragment() {

    private lateinit var flipper: ViewFlipper

    private lateinit var errorRequestText: TextView

    private lateinit var retryRequestButton: Button

    private lateinit var webView: WebView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each cookie is a plain name=value pair such as "guid=" plus the id, set on BASE_URL
        // before loadUrl so the first request carries all four.
        CookieManager.getInstance()
            .setCookie(BaseController.BASE_URL, String.format("%s=%s", "guid", BaseController.guid))
        CookieManager.getInstance()
            .setCookie(BaseController.BASE_URL, String.format("%s=%s", "device_id", BaseController.deviceId))
        CookieManager.getInstance()
                .setCookie(BaseController.BASE_URL, String.format("%s=%s", "version", BaseController.appVersionCode))
        CookieManager.getInstance()
                .setCookie(BaseController.BASE_URL, String.format("%s=%s", "hc", BaseController.city))

        // This replaces the WebView's user agent with a fixed string. getCustomHeaders still reads
        // the system default, so the server gets both.
        webView.settings.userAgentString = "AndroidEdaApp"
        // Only this first load passes the custom header; later navigations get it from
        // Callback.shouldOverrideUrlLoading.
        webView.loadUrl(BaseController.BASE_URL + END_POINT, getCustomHeaders(requireContext()))

        AddressesFragment.setStartToAddAddressAfterLaunch(false)
    }

    /**
     * A new map is built on every call, holding the single WebView-User-Agent entry.
     */
    fun getCustomHeaders(context: Context): Map<String, String>{
        val headers = HashMap<String, String>()
        val userAgent = WebSettings.getDefaultUserAgent(context)
        headers["WebView-User-Agent"] = userAgent
        return headers
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_address, container, false)

        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = "Добавить адрес"
        toolbar?.inflateMenu(R.menu.search_menu)
        toolbar?.setOnClickListener { view: View? -> webView.scrollTo(0, 0) }

        flipper = view.findViewById(R.id.flipper)
        errorRequestText = view.findViewById(R.id.error_text)
        webView = view.findViewById(R.id.webView)

        webView = view.findViewById(R.id.webView)
        webView.clearCache(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.allowFileAccess = true
        webView.settings.domStorageEnabled = true
        webView.settings.textZoom = 100
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = Callback(

        )
        // Pages can now call this fragment's @JavascriptInterface methods under the name
        // AndroidEdaApp.
        webView.addJavascriptInterface(this, "AndroidEdaApp")

        retryRequestButton = view.findViewById(R.id.retry_button)
        // A reload fires onPageStarted, which moves the flipper off the error screen again.
        retryRequestButton.setOnClickListener { webView.reload() }

        return view
    }

    // Called from the page's script once the address form has been submitted.
    @JavascriptInterface
    fun onAddressAdded(address: String) {
        // Bridge methods run on a WebView background thread, so reading webView.url and changing
        // fragments happen on the UI thread.
        activity?.runOnUiThread {
            // The address is accepted only while the current page is on BASE_URL's origin.
            if (!isBaseOrigin(webView.url)) {
                return@runOnUiThread
            }
            setFragmentResult(ADDRESS_ADDED_REQUEST_KEY, bundleOf(NEW_ADDRESS_KEY to address))
            // The result is set before popping, so the fragment registered for
            // ADDRESS_ADDED_REQUEST_KEY gets it as this one leaves.
            parentFragmentManager.popBackStackImmediate()
        }
    }

    private fun isBaseOrigin(url: String?): Boolean {
        if (url == null) return false
        val page = Uri.parse(url)
        val base = Uri.parse(BaseController.BASE_URL)
        return page.scheme != null && page.host != null &&
                page.scheme.equals(base.scheme, ignoreCase = true) &&
                page.host.equals(base.host, ignoreCase = true) &&
                page.port == base.port
    }

    private inner class Callback : WebViewClient() {
        /**
         * Every link is reloaded in this WebView with the custom header, and returning true keeps
         * the WebView from loading it a second time.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url, getCustomHeaders(requireContext()))
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Callbacks can arrive after the fragment is detached, so the views are touched only
            // while it is added.
            if (this@AddAddressFragment.isAdded) {
                flipper.displayedChild = 0
            }
        }

        /**
         * Both onReceivedError overloads funnel into handleError, so either callback path is
         * handled the same way.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            handleError(
                error.errorCode,
                error.description
            )
        }

        // Only a failed host lookup switches to the error screen.
        private fun handleError(errorCode: Int, description: CharSequence) {
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                errorRequestText.text = "Не удалось получить данные. Повторите запрос позже."
                flipper.displayedChild = 2
            }
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            handleError(errorCode, description)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            if (this@AddAddressFragment.isAdded) {
                // If a host lookup failed, the error screen stays up even though the page
                // finished.
                if (flipper.displayedChild != 2) {
                    view.scrollTo(0, 0)
                    flipper.displayedChild = 1
                }
            }
        }
    }

    companion object {

        /**
         * The receiver registers under this key and reads the address string stored under
         * NEW_ADDRESS_KEY.
         */
        const val ADDRESS_ADDED_REQUEST_KEY = "address_added_request_key"

        const val NEW_ADDRESS_KEY = "new_address_key"

        @JvmStatic
        fun newInstance(): AddAddressFragment = AddAddressFragment()

        private const val END_POINT = "/user_addresses/addressForm"
    }
}
