/*
 * Hosts one top-level page as its only child fragment, chosen from the page type given to
 * newInstance. onCreate picks the type and builds the page, and onCreateView installs it once
 * under a fixed tag. onSaveInstanceState stores the type, so a recreated container rebuilds the
 * same kind of page.
 */
package com.mivario.eda.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.mivario.eda.R
import com.mivario.eda.cuisines.CuisinesListFragment
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.orders.OrdersListFragment
import com.mivario.eda.other.SectionsMenuFragment
import com.mivario.eda.search.SearchFragment

class BasePageContainerFragment : BaseFragment() {

    private var pageType = 0
    private lateinit var fragmentPage: Fragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over arguments. With neither present, or without the key, the
        // type is PAGE_MAIN (0), and unknown values also fall back to MainPageFragment.
        pageType = (savedInstanceState ?: arguments)?.getInt(PAGE_TYPE) ?: PAGE_MAIN
        fragmentPage = when (pageType) {
            PAGE_OTHER -> SectionsMenuFragment()
            PAGE_CUISINES -> CuisinesListFragment()
            PAGE_SEARCH -> SearchFragment()
            PAGE_MY_ORDERS -> OrdersListFragment.newInstance("all")
            PAGE_MAIN -> MainPageFragment()
            else -> MainPageFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.fragment_container, container, false)

        // After recreation the child manager restores the old child itself; replacing again would
        // add a second copy, so fragmentPage is pointed at the restored one.
        if (savedInstanceState == null) {
            // The literal tag "javaClass" must match the lookup in the else branch.
            childFragmentManager.beginTransaction().replace(R.id.content_frame, fragmentPage, "javaClass").commit()
        } else {
            fragmentPage = childFragmentManager.findFragmentByTag("javaClass") ?: fragmentPage
        }

        return fragmentView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(PAGE_TYPE, pageType)
    }



    /**
     * Passes the container's hidden state on to the page, so the page reacts when the container is
     * hidden or shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        fragmentPage.onHiddenChanged(hidden)
    }

    companion object {
        const val PAGE_TYPE = "page_type"
        const val PAGE_MAIN = 0
        const val PAGE_CUISINES = 1
        const val PAGE_SEARCH = 2
        const val PAGE_MY_ORDERS = 3
        const val PAGE_OTHER = 4

        /**
         * This is the only way the type reaches onCreate on first creation; without arguments, the
         * main page is shown.
         */
        fun newInstance(pageType: Int): BasePageContainerFragment {
            val fragment = BasePageContainerFragment()

            val args = Bundle()
            args.putInt(PAGE_TYPE, pageType)
            fragment.arguments = args

            return fragment
        }







    }
}
