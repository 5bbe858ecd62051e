/*
 * Shows a search field whose text is sent to a SearchSuggestionController on every edit, and lists
 * the suggestions the controller returns. The starting query comes from the fragment arguments and
 * is both placed in the field and fetched once. The fragment listens to the controller as a
 * DataLoadListener from onActivityCreated until onDestroy, and onSucceeded copies the controller's
 * result into the adapter. Tapping a suggestion or pressing the keyboard's search key leaves this
 * screen and opens SearchResultAllFragment for that query.
 */
package com.mivario.eda.search

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.listeners.OnItemSuggestionClickListener
import com.mivario.eda.search.adapters.SuggestionsAdapter
import com.mivario.eda.search.controllers.SearchSuggestionController

class SearchSuggestionFragment: BaseFragment(), DataLoadListener {

    /**
     * Read from the arguments in onCreate. It is null when newInstance was given null, and then
     * the field starts empty and no first fetch is made.
     */
    private var searchQuery: String? = null
    private lateinit var searchInput: EditText
    /**
     * Set in onCreateView and shown only while the field holds text.
     */
    private var clearButton: MenuItem? = null
    private lateinit var suggestionList: RecyclerView

    private var suggestionsAdapter = SuggestionsAdapter()
    private var suggestionController = SearchSuggestionController()

    companion object {
        private const val SEARCH_QUERY = "search_query"

        @JvmStatic
        fun newInstance(query: String?): SearchSuggestionFragment {
            val fragment = SearchSuggestionFragment()
            val bundle = Bundle()
            bundle.putString(SEARCH_QUERY, query)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchQuery = arguments?.getString(SEARCH_QUERY)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registration comes before the first fetch so that its result reaches onSucceeded.
        suggestionController.registerListener(this)
        // setText in onCreateView runs before the TextWatcher is attached, so the prefilled text
        // does not fetch by itself; this call makes that first fetch.
        searchQuery?.let {
            suggestionController.getSuggestions(it)
        }
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onDestroy() {
        super.onDestroy()
        suggestionController.unregisteredListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_search_suggestion, container, false)

        toolbar = rootView.findViewById(R.id.toolbar)
        toolbar?.title = "Поиск"
        toolbar?.inflateMenu(R.menu.search_menu)
        // The shared search menu also holds a cart item, which this screen hides.
        toolbar?.menu?.findItem(R.id.cart)?.isVisible = false
        toolbar?.setOnMenuItemClickListener {
            when (it.itemId) {
                // Clearing fires afterTextChanged, which hides this item again and requests
                // suggestions for an empty string.
                R.id.clear_search -> {
                    searchInput.text.clear()
                    true
                }
                else -> true
            }
        }
        clearButton = toolbar?.menu?.findItem(R.id.clear_search)

        searchInput = rootView.findViewById(R.id.search_input)
        searchInput.setText(searchQuery)
        searchInput.requestFocus()
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, typing "a" shows the clear item, and deleting back to "" hides it.
                clearButton?.isVisible = !TextUtils.isEmpty(s)
                // Each edit makes a new request, including one for empty text.
                suggestionController.getSuggestions(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        });

        searchInput.setOnEditorActionListener {
            _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchInvoke(searchInput.text.toString())
            }
            // Returning false leaves the action unconsumed, even after a search has started.
            false
        }

        suggestionList = rootView.findViewById(R.id.suggestion_list)
        suggestionList.layoutManager = LinearLayoutManager(context)
        suggestionList.adapter = suggestionsAdapter

        suggestionsAdapter.setSuggestionClickListener(object : OnItemSuggestionClickListener {
            override fun onClick(query: String) {
                // The chosen suggestion is logged to analytics before navigating.
                val map = mapOf("Выбор подсказки" to query)
                Analytics.trackEvent("Поиск", map)
                searchInvoke(query)
            }

        })

        return rootView
    }

    /**
     * The three operations are queued on rootFragmentManager and run in this order: remove this
     * fragment, pop the top back stack entry, then show the results for the query in content_frame
     * as a new back stack entry.
     */
    private fun searchInvoke(query: String?) {
        rootFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
        rootFragmentManager.popBackStack()
        rootFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, SearchResultAllFragment.newInstance(query))
                .addToBackStack(null)
                .commit()
    }

    /**
     * Start and failure are ignored, so the list keeps the last suggestions it received.
     */
    override fun onStarted(controller: BaseController<*, *>) {
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        // A result that arrives while the fragment is not attached is dropped.
        if (isAdded) {
            // Replaces the whole list and redraws every row.
            suggestionsAdapter.items = suggestionController.result
            suggestionsAdapter.notifyDataSetChanged()
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
    }

}
