/*
 * Shows one announcement fetched by id through an AnnounceController and lets its button run an
 * action. The id is read from the arguments in onCreate and the views are bound in onCreateView.
 * Only then does onActivityCreated register the fragment as listener and either start a request or
 * replay the stored outcome. The started, succeeded and failed callbacks switch a ViewFlipper
 * between the wait, content and error children. On success the HTML goes into a WebView, the
 * toolbar gets the title, and the button's action string chooses between closing, discounts, a
 * category list or an outside intent.
 */
package com.mivario.eda.announcements

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.announcements.controllers.AnnounceController
import com.mivario.eda.announcements.controllers.responses.AnnounceResponse
import com.mivario.eda.announcements.models.Announce
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.discounts.DiscountsFragment
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.other.SettingActivity
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.PlacesListFragment

class AnnounceFragment : BaseFragment(), DataLoadListener {

    /**
     * Each fragment instance owns its controller. The controller keeps the last result and
     * response, so onActivityCreated can replay them instead of fetching again.
     */
    private val announceController = AnnounceController()

    /**
     * Stays empty if the arguments lack the key, and that empty id is then both requested and
     * tracked.
     */
    private var announceId: String = ""
    /**
     * Holds the last successful result; the button listener reads its extras when it is clicked,
     * not when it is set up.
     */
    private var announce: Announce? = null

    private lateinit var flipper: ViewFlipper
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button
    private lateinit var content: WebView
    private lateinit var button: Button
    private lateinit var toSettings: TextView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        announceController.registerListener(this)

        // A null result starts a new request. Otherwise the type of the stored response picks the
        // callback, so a recreated view shows the earlier outcome. A response of any other type
        // leaves the flipper unchanged.
        if(announceController.result == null) {
            announceController.getAnnounce(announceId)
        }
        else {
            val resultResponse =  announceController.resultResponse
            if(resultResponse is AnnounceResponse) {
                onSucceeded(announceController)
            }
            else if(resultResponse is ErrorResponse) {
                onFailed(announceController)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            it.getString(ANNOUNCE_ID)?.let { announceId = it }
        }
        // The announce id is the map key, so each view is logged under its own id.
        Analytics.trackEvent("Анонс", mapOf(announceId to "Просмотр"))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_announce, container, false)
        // toolbar is the inherited property that onSucceeded later titles.
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.main_menu)

        flipper = view.findViewById(R.id.flipper)
        errorMessage = view.findViewById(R.id.error_text)
        retryButton = view.findViewById(R.id.retry_button)
        // Retry asks again with the same id, and the outcome comes back through the same listener
        // callbacks.
        retryButton.setOnClickListener{ announceController.getAnnounce(announceId) }
        content = view.findViewById(R.id.announce_content)
        button = view.findViewById(R.id.announce_button)
        toSettings = view.findViewById(R.id.to_settings)
        toSettings.setOnClickListener {
            val intent = Intent(context, SettingActivity::class.java)
            startActivity(intent)
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onActivityCreated; until this runs, the controller can
        // still call into this fragment.
        announceController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        // A callback that arrives while the fragment is not added is dropped, so the views and the
        // activity are not touched.
        if(!isAdded){
            return
        }

        flipper.displayedChild = PLEASE_WAIT_LAYOUT
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if(!isAdded){
            return
        }

        // Reads the fragment's own controller rather than the controller argument.
        announce = announceController.result
        toolbar?.title = announce?.title

        // Links inside the announce are opened outside of the app
        var client = object: WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The content child appears only once the WebView has rendered, so the wait child
                // covers the loading.
                flipper.displayedChild = CONTENT_LAYOUT
            }

            // This overload and the request-based one below do the same thing. Both return true,
            // so the WebView never navigates on its own.
            override fun shouldOverrideUrlLoading(view : WebView, url : String?) : Boolean {
                val intent= Intent(Intent.ACTION_VIEW,Uri.parse(url))
                view.context.startActivity(intent)
                return true
            }

            override fun shouldOverrideUrlLoading(view : WebView, request: WebResourceRequest) : Boolean {
                val intent= Intent(Intent.ACTION_VIEW,request.url)
                view.context.startActivity(intent)
                return true
            }
        }

        content.webViewClient =  client
        // A null base URL with inline HTML means relative links in the content have no origin to
        // resolve against. With no content there is no page to finish, so the content child is shown
        // at once.
        announce?.content?.let { content.loadDataWithBaseURL(null, it, "text/html", "utf-8", null) }
            ?: run { flipper.displayedChild = CONTENT_LAYOUT }

        // A missing action gives an empty string, so the button does nothing.
        val actionHandler = announce?.action.orEmpty()
        button.text = announce?.buttonText
        button.setOnClickListener {
            if(actionHandler.isEmpty()) {
                return@setOnClickListener
            }
            Analytics.trackEvent("Анонс", mapOf(announceId to "Нажатие кнопки"))

            // The action string becomes the intent action, and every extra pair is copied onto it.
            // The three built-in actions ignore that intent.
            val intent = Intent(actionHandler)
            val extra = announce?.extra
                extra?.forEach { intent.putExtra(it.key, it.value) }
                // For example, "DiscountsHandlerAction" swaps content_frame to DiscountsFragment,
                // while "CloseHandlerAction" only finishes the hosting activity.
                when (actionHandler) {
                    "CloseHandlerAction" ->
                        activity?.finish()
                    "DiscountsHandlerAction" -> {
                        // replace removes whatever fragment sits in content_frame, this one
                        // included. No back stack entry is added.
                        activity?.supportFragmentManager?.beginTransaction()
                            ?.replace(
                                R.id.content_frame,
                                DiscountsFragment.newInstance(),
                                "announce_fragment"
                            )?.commit()
                    }
                    "CategoryHandlerAction" -> {
                        if (extra != null) {
                            // Both values are found by key; with duplicate keys, first takes the
                            // earliest pair.
                            val cuisineId = extra.first { it.key == PlaceDetailsActivity.CUISINE_ID }.value
                            val cuisineTitle = extra.first { it.key == "title" }.value
                            activity?.supportFragmentManager?.beginTransaction()
                                ?.replace(
                                    R.id.content_frame,
                                    PlacesListFragment.newInstance(cuisineId, cuisineTitle, SectionViewType.ListGrid)
                                )?.commit()
                        }
                    }
                    else -> {
                        // Unknown actions are launched as an external intent and this screen is
                        // closed; an action that nothing handles leaves the screen open.
                        try {
                            context?.startActivity(intent)
                            activity?.finish()
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }

        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if(!isAdded){
            return
        }

        flipper.displayedChild = ERROR_LAYOUT
        // Uses the message of the controller that reported the failure.
        errorMessage.text = controller.errorMessage
    }


    companion object {
        /**
         * The same key is written by newInstance and read back in onCreate.
         */
        private const val ANNOUNCE_ID = "announce_id"

        @JvmStatic
        fun newInstance(announceId: String) = AnnounceFragment().apply {
            arguments = Bundle().apply {
                putString(ANNOUNCE_ID, announceId)
            }
        }
    }
}
