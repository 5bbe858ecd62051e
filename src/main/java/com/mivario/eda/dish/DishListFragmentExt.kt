/*
 * Extends the base dish-list fragment with a cuisine spinner that filters the list. The cuisine
 * list is fetched from a shared controller on each resume, and a catch-all entry with id "-1" is
 * prepended to it. When the user picks another cuisine, the "args" argument is rebuilt from the
 * untouched original query and the list is refreshed. The chosen cuisine id is saved with the
 * instance state and reselected by id once the spinner has items.
 */
package com.mivario.eda.dish

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.ViewFlipper

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.cuisines.controllers.CuisinesListController
import com.mivario.eda.cuisines.models.Cuisine
import com.mivario.eda.dish.adapters.DishesAdapter

class DishListFragmentExt : DishListFragment() {
    private lateinit var cuisinesSpinner: Spinner
    private lateinit var cuisinesListController: CuisinesListController
    private lateinit var originArgs: String
    private var cuisineId: String = ""
    private var cuisines: ArrayList<Cuisine>? = null

    /**
     * These flags set behaviour that the base fragment implements. They are set at construction,
     * before any lifecycle callback runs.
     */
    init {
        isRefreshCartStateOnResume = true
        isShowCartIconInItems = false
        isShowPlaceNameInItems = true
        isUseDefaultViewType = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the query from newInstance unchanged. Each filter is then built from this base, so
        // cuisine parameters never pile up in "args".
        originArgs = arguments?.getString(ORIGIN_ARGS) ?: ""

        cuisinesListController = CuisinesListController.instance
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_dish_list_ext, container, false)
        toolbar = root.findViewById(R.id.toolbar)
        toolbar?.apply {
            title = arguments?.getString("title")
        }
        toolbar?.apply {
            inflateMenu(R.menu.main_menu)
            setOnClickListener {
                dishList.smoothScrollToPosition(0)
            }
        }
        flipper = root.findViewById(R.id.flipper)
        cuisinesSpinner = root.findViewById(R.id.cuisines_spinner)
        dishList = root.findViewById(R.id.dish_list)

        cuisinesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner reports its first selection when an adapter is set, while cuisineId
                // is still empty. That call only records the id and skips the refresh. Later,
                // picking id "5" with originArgs "a=1" gives "a=1&cuisine_id=5". Picking "-1"
                // gives plain "a=1".
                cuisines?.let {
                    if (cuisineId != it[position].id) {
                        val oldId = cuisineId
                        cuisineId = it[position].id
                        if (oldId == "") return
                        arguments?.putString(
                            "args",
                            if (cuisineId == "-1") originArgs else originArgs + CUISINE_PARAM + cuisineId
                        )
                        refresh()
                        // Switches the flipper back to its first child so the refreshed list is
                        // shown again.
                        flipper.displayedChild = 0
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Two columns. The span lookup below lets footers fill a whole row.
        val lmg = GridLayoutManager(context, 2)
        lmg.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = dishesAdapter?.getItemViewType(position)
                // The loading and error footers take both columns of the two-column grid; every other item
                // takes one.
                return if (viewType == BaseAdapter.FOOTER_LOAD_ITEM || viewType == BaseAdapter.FOOTER_ERROR_ITEM) 2
                else 1
            }
        }
        dishList.layoutManager = lmg

        return root
    }

    override fun onResume() {
        super.onResume()
        // Requests the cuisines again on every resume. The listener is removed only after a
        // successful load, so after a failure it stays registered until a load succeeds.
        cuisinesListController.registerListener(this)
        cuisinesListController.getContent(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SELECTED_CUISINE, cuisineId)
    }

    /**
     * The spinner can only be reselected here if it already has an adapter. Otherwise onSucceeded
     * reselects it later from the same cuisineId.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.getString(SELECTED_CUISINE)?.let {
            cuisineId = it
            for (i in 0 until cuisinesSpinner.count) {
                if ((cuisinesSpinner.adapter as CuisinesAdapter).getItem(i)?.id == cuisineId) {
                    cuisinesSpinner.setSelection(i)
                    break
                }
            }
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        super.onSucceeded(controller)
        // The result can arrive after the fragment is detached, when requireContext and the views
        // would no longer be usable.
        if (!isAdded) return
        when (controller) {
            is CuisinesListController -> {
                dishesAdapter?.also(DishesAdapter::removeFooterLoad)
                cuisines = controller.result
                cuisines?.let { savedCuisines ->
                    val cuisineAll = Cuisine("-1", "Все категории")
                    // The controller's list gets the catch-all entry only if it doesn't already
                    // hold an equal one. This avoids a duplicate when the same list comes back
                    // again.
                    if (!savedCuisines.contains(cuisineAll)) savedCuisines.add(0, cuisineAll)
                    cuisinesSpinner.adapter = CuisinesAdapter(
                        requireContext(),
                        R.layout.item_cuisine_spinner_dropdown,
                        savedCuisines
                    )
                    // Reselects the stored cuisine by id. If nothing matches, for example when
                    // cuisineId is empty, the spinner stays at position 0, the catch-all entry.
                    for (i in 0 until cuisinesSpinner.count) {
                        if ((cuisinesSpinner.adapter as CuisinesAdapter).getItem(i)?.id == cuisineId) {
                            cuisinesSpinner.setSelection(i)
                            break
                        }
                    }
                }
                cuisinesListController.unregisteredListener(this)
            }
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        super.onFailed(controller)
        if (!isAdded) return
        when (controller) {
            is CuisinesListController -> {
                dishesAdapter?.also(DishesAdapter::removeFooterLoad)
                // Shows the flipper's third child when loading the cuisines fails.
                flipper.displayedChild = 2
            }
        }
    }

    inner class CuisinesAdapter(context: Context, resource: Int, objects: ArrayList<Cuisine>) :
        ArrayAdapter<Cuisine>(context, resource, objects)

    companion object {
        private const val ORIGIN_ARGS = "ORIGIN_ARGS"
        private const val SELECTED_CUISINE = "SELECTED_CUISINE"
        private const val CUISINE_PARAM = "&cuisine_id="

        @JvmStatic
        fun newInstance(title: String, args: String): DishListFragmentExt {
            val fragment = DishListFragmentExt()
            val arguments = Bundle()
            arguments.putString("args", args)
            arguments.putString(ORIGIN_ARGS, args)
            arguments.putString("title", title)
            fragment.arguments = arguments
            return fragment
        }
    }
}
