/*
 * Full-screen WebView that loads the delivery-zone map page passed in its arguments. onCreateView
 * inflates the layout, sets up the toolbar, clears the WebView cache and enables JavaScript.
 * onActivityCreated runs afterwards, so webView is already assigned when it sets the user agent
 * and loads the URL.
 */
package com.mivario.eda.place

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.mivario.eda.R
import com.mivario.eda.base.BaseFragment

class PlaceDeliveryMapFragment : BaseFragment() {
    private lateinit var webView: WebView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        webView.settings.userAgentString = "AndroidEdaApp"
        // If the argument is missing, an empty URL is loaded.
        webView.loadUrl(arguments?.getString(MAP_URL) ?: "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_map, container, false)
        toolbar = root.findViewById(R.id.toolbar)
        toolbar?.title = "Зоны доставки на карте"
        // Tapping the toolbar scrolls the page back to the top. webView is assigned on the next
        // line, before any click can arrive.
        toolbar?.setOnClickListener { webView.scrollTo(0, 0) }
        webView = root.findViewById(R.id.webView)
        webView.clearCache(true)
        webView.settings.javaScriptEnabled = true
        return root
    }

    companion object {
        private const val MAP_URL = "map_url"

        @JvmStatic
        fun newInstance(mapUrl: String): PlaceDeliveryMapFragment {
            val fragment = PlaceDeliveryMapFragment()
            val args = Bundle()
            args.putString(MAP_URL, mapUrl)
            fragment.arguments = args
            return fragment
        }
    }
}
