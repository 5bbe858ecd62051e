/*
 * Shows a swipeable pager of dish detail pages, opened at the dish whose id was passed in. The
 * fragment registers with the shared DishIdesController, asks it for the id list for this dish,
 * and reacts to its start, success and failure callbacks. Those callbacks switch a ViewFlipper
 * between a loading child (0), the pager (1) and an error child (2). On success the id list feeds
 * an inner adapter that builds one DishDetailsFragment per id.
 */
package com.mivario.eda.dish

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.dish.controllers.DishIdesController

class DishDetailsPagesFragment : BaseFragment(), DataLoadListener {
    companion object {
        private const val DISH_ID = "dish_id"

        /**
         * Number of pages kept built on each side of the visible one, so nearby detail pages don't
         * reload while swiping.
         */
        private const val DISH_DETAILS_PAGES_LIMIT = 5

        /**
         * Stores the id in the argument bundle so it survives fragment recreation; onAttach copies
         * it back into dishId.
         */
        fun newInstance(dishId: String): DishDetailsPagesFragment {
            val params = Bundle()
            params.putString(DISH_ID, dishId)
            val fragment = DishDetailsPagesFragment()
            fragment.arguments = params
            return fragment
        }
    }

    private lateinit var flipper: ViewFlipper
    private lateinit var dishesDetailPager: ViewPager
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView

    private var dishId: String = ""
    private lateinit var dishIdesController: DishIdesController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dishIdesController = DishIdesController.instance
    }

    override fun onAttach(context: Context) {
        // Read before onCreate, so dishId is set before any request is made; without an argument
        // it stays the empty string.
        arguments?.getString(DISH_ID)?.let { dishId = it }
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_dish_details_pages, container, false)

        toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.inflateMenu(R.menu.menu_with_sharing)

        flipper = root.findViewById(R.id.flipper)
        dishesDetailPager = root.findViewById(R.id.dishes_pager)
        dishesDetailPager.offscreenPageLimit = DISH_DETAILS_PAGES_LIMIT

        retryButton = root.findViewById(R.id.retry_button)
        errorMessage = root.findViewById(R.id.error_text)

        // Retry repeats the same request, and its callbacks drive the flipper again.
        retryButton.setOnClickListener {
            dishIdesController.getContent(dishId)
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registering before requesting lets this fragment receive onStarted and the result;
        // onDestroy removes it so the shared controller stops calling back into a dead fragment.
        dishIdesController.registerListener(this)
        dishIdesController.getContent(dishId)
    }

    override fun onDestroy() {
        super.onDestroy()
        dishIdesController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        // isAdded skips callbacks that arrive while the fragment is detached and its views may be
        // unusable.
        if (isAdded) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            val ides = dishIdesController.result
            dishesDetailPager.adapter = DishDetailsPagerAdapter(ides)
            dishesDetailPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    Analytics.trackEvent(
                        "Детали блюда",
                        mapOf("Блюдо перелистнуто" to "")
                    )
                }
            })
            // Opens the pager on the passed dish: for ids [12, 7, 30] and dishId "7", indexOf
            // gives 1.
            val currentItem = ides.indexOf(dishId.toInt())
            dishesDetailPager.currentItem = currentItem
            flipper.displayedChild = 1
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        // Once the pager is showing, a failure only raises a toast so the loaded pages stay
        // visible; otherwise the error child replaces the loading view.
        if (flipper.displayedChild != 1) {
            flipper.displayedChild = 2
            errorMessage.text = controller.errorMessage
        } else {
            Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Using childFragmentManager ties the pages to this fragment's lifecycle, and the behavior
     * flag lets only the visible page reach the resumed state.
     */
    inner class DishDetailsPagerAdapter(val ides: ArrayList<Int>) : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            // The adapter holds ids as Ints, but DishDetailsFragment takes a string id, so each is
            // converted back.
            return DishDetailsFragment.newInstance(ides[position].toString())
        }

        override fun getCount(): Int {
            return ides.size
        }

    }

}
