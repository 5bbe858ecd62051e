/*
 * Hosts a payment page inside a WebView and turns what the page does into app navigation.
 * newInstance stores the start URL, onCreateView configures the WebView and its clients, and
 * onActivityCreated loads the URL. Callback intercepts navigations to leave for OrderActivity once
 * a return URL under APP_HOST carries a transaction id. It also drives the ViewFlipper: child 0
 * while a page loads, 1 once it has finished, 2 on a host-lookup error. Page script can call the
 * @JavascriptInterface methods, which act only while currentPageUrl passes isAppPage.
 */
package com.mivario.eda.payment

import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import kotlin.jvm.JvmStatic

import com.mivario.eda.R
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.main.MainActivity
import com.mivario.eda.orders.OrderActivity

class PaymentFragment : BaseFragment() {

    private lateinit var webView: WebView
    /**
     * Shows child 0, 1 or 2 depending on the load state set by Callback.
     */
    private lateinit var flipper: ViewFlipper
    private lateinit var errorRequestText: TextView
    private lateinit var retryRequestButton: Button

    @Volatile
    private var currentPageUrl: String? = null

    private fun isAppPage(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        val host = uri.host ?: return false
        return uri.scheme == "https" && (host == APP_HOST || host.endsWith(".$APP_HOST"))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        with(webView) {
            settings.userAgentString = "AndroidEdaApp"
            // Runs after onCreateView, so webView is already configured. With no argument, an
            // empty string is loaded.
            loadUrl(arguments?.getString(PAYMENT_URL) ?: "")
        }
    }

    override fun onDestroy() {
        // Releases the WebView's resources before the fragment itself is torn down.
        webView.destroy()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_payment, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.title = "Оплата заказа"
        toolbar?.inflateMenu(R.menu.search_menu)
        // Tapping the toolbar scrolls the page back to the top.
        toolbar?.setOnClickListener {
            webView.scrollTo(0,0)
        }
        flipper = view.findViewById(R.id.flipper)
        errorRequestText = view.findViewById(R.id.error_text)
        webView = view.findViewById(R.id.webView)
        with(webView) {
            clearCache(true)
            settings.apply {
                javaScriptEnabled = true
                builtInZoomControls = true
                displayZoomControls = false
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                cacheMode = WebSettings.LOAD_DEFAULT
                allowFileAccess = true
                domStorageEnabled = true
                textZoom = 100
            }
            webViewClient = Callback()
            // Exposes the JavaScript bridge methods below to page script under the name
            // AndroidEdaApp.
            addJavascriptInterface(this@PaymentFragment, "AndroidEdaApp")
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // Answers window.open requests with a detached WebView. Its only job is to
                    // forward the requested URL to another app. Returning false without a context
                    // refuses the popup.
                    val webViewPopup = WebView(view?.context ?: return false)
                    // Links opened in a new window are handed to an external app (e.g. a bank app)
                    webViewPopup.webViewClient = object : WebViewClient() {
                        // Tries to open the URL in an external app. If no app handles it,
                        // startActivity throws, and a long toast tells the user to install the
                        // bank's app or choose another payment method.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            if (isAdded) {
                                val urlNewString = request?.url.toString()
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString))
                                if (view != null) {
                                    try {
                                        view.context?.startActivity(intent)
                                    } catch (exception: Exception) {
                                        exception.printStackTrace()
                                        Toast.makeText(
                                            activity,
                                            "Для оплаты по СБП необходимо установленное приложение данного банка. Установите приложение или выберите другой способ оплаты.",
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    }
                                }
                            }
                            return false
                        }
                    }
                    // The popup WebView is handed back through the message transport, and sending
                    // the message completes window.open.
                    val transport = resultMsg?.obj as? WebView.WebViewTransport
                    transport?.webView = webViewPopup
                    resultMsg?.sendToTarget()
                    return true
                }
            }
        }

        retryRequestButton = view.findViewById(R.id.retry_button)
        // The reload passes through onPageStarted, which sets child 0 again and so hides the error
        // screen.
        retryRequestButton.setOnClickListener {
            webView.reload()
        }

        return view
    }

    private inner class Callback : WebViewClient() {
        /**
         * Returning true stops the WebView's own load, and the URL is loaded manually with loadUrl
         * instead. After detachment nothing is loaded at all.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val urlString = request.url.toString()
            if (isAdded) {
                val path = request.url.path ?: ""
                // Only return paths under /orders, /p/success or /p/fail on an APP_HOST https page
                // are checked for an order id.
                if (isAppPage(urlString) &&
                            (path.startsWith("/orders") ||
                            path.startsWith("/p/success") ||
                            path.startsWith("/p/fail"))) {

                    val orderId = request.url.getQueryParameter("MNT_TRANSACTION_ID")
                    if (!orderId.isNullOrEmpty()) {
                        startActivity(Intent(context, OrderActivity::class.java).putExtra("order_id", orderId))
                        requireActivity().finish()
                        return false
                    }
                }
                // Any other URL shows child 0 and loads it in this WebView.
                flipper.displayedChild = 0
                view.loadUrl(urlString)
            }
            return true
        }

        /**
         * Records the page URL for the bridge guard. Pages whose URL contains either listed host
         * get the platform default user agent, and all other pages get the custom "AndroidEdaApp"
         * string.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            currentPageUrl = url
            if (isAdded) {
                if (url.contains("moneta.ru") || url.contains("payanyway.ru")) {
                    webView.settings.userAgentString = WebSettings.getDefaultUserAgent(requireContext())
                } else {
                    webView.settings.userAgentString = "AndroidEdaApp"
                }
                flipper.displayedChild = 0
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors of sub-resources such as images leave the loaded page in place.
            if (!request.isForMainFrame) return
            val errorCode = error.errorCode
            val errorDescription = error.description
            handleError(errorCode, errorDescription)
        }

        /**
         * Only ERROR_HOST_LOOKUP, the WebViewClient constant for a failed host lookup, shows the
         * error screen. Other codes leave the flipper as it is, so onPageFinished later shows
         * child 1.
         */
        private fun handleError(errorCode: Int, errorDescription: CharSequence?) {
            if (errorCode == ERROR_HOST_LOOKUP) {
                errorRequestText.text = "Не удалось получить данные. Повторите запрос позже."
                flipper.displayedChild = 2
            }
        }

        /**
         * Platform versions before the request-based overload report errors through this form
         * instead.
         */
        @SuppressWarnings("deprecation")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            handleError(errorCode, description)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // For URLs containing this string, the flipper and scroll position are left unchanged.
            if (url.contains("https://www.payanyway.ru")) return
            // onPageFinished also fires after a failed load, so the check keeps the error screen
            // (child 2) visible.
            if (isAdded && flipper.displayedChild != 2) {
                view.scrollTo(0,0)
                flipper.displayedChild = 1
            }
        }
    }

    /**
     * Like the other bridge methods, this one is called by page script on a WebView background
     * thread. It does nothing unless the current page passes isAppPage.
     */
    @JavascriptInterface
    fun onPaymentSuccess(orderId: String) {
        if (!isAppPage(currentPageUrl)) return
        val intent = Intent(context, OrderActivity::class.java)
        intent.action = "order_online_payment_success"
        intent.putExtra("order_id", orderId)
        // CLEAR_TOP closes activities above an existing OrderActivity in the task before it is
        // shown.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    @JavascriptInterface
    fun onPaymentFailed(orderId: String) {
        if (!isAppPage(currentPageUrl)) return
        val intent = Intent(context, OrderActivity::class.java)
        intent.action = "order_online_payment_fail"
        intent.putExtra("order_id", orderId)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    @JavascriptInterface
    fun onPaymentReturnBack() {
        if (!isAppPage(currentPageUrl)) return
        val intent = Intent(context, MainActivity::class.java)
        // With SINGLE_TOP added, an existing MainActivity receives the intent instead of being
        // recreated.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    @JavascriptInterface
    fun onPaymentError() {
        if (!isAppPage(currentPageUrl)) return
        // Toasts and finishing the activity need the UI thread, and this method is called from the
        // bridge thread.
        activity?.runOnUiThread {
            Toast.makeText(context, "При попытке оплаты произошла ошибка.", Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }

    companion object {
        private const val PAYMENT_URL = "payment_url"
        private const val APP_HOST = "edasakhalin.ru"

        @JvmStatic
        fun newInstance(paymentUrl: String): PaymentFragment {
            return PaymentFragment().apply {
                arguments = Bundle().apply {
                    putString(PAYMENT_URL, paymentUrl)
                }
            }
        }
    }
}
