/*
 * Shows a paged list of dishes fetched by DishListController and switches a ViewFlipper to child 1
 * for the list or child 2 for an error. In onCreate the display type is read from the default
 * shared preferences and a local broadcast receiver for type changes is registered. In
 * onActivityCreated the fragment subscribes to the controller and either starts a load or replays
 * a result the controller still holds. The first successful page builds the adapter and a scroll
 * listener; later pages are appended, and the listener asks for the next page by passing the
 * adapter's item count as the offset. The controller subscription and the receiver both stay until
 * onDestroy.
 */
package com.mivario.eda.dish

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.dish.adapters.DishesAdapter
import com.mivario.eda.dish.controllers.DishListController
import com.mivario.eda.dish.controllers.responses.DishListResponse
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.main.models.SectionViewType

/**
 * Фрагмент со списком блюд
 */
open class DishListFragment : BaseFragment(), DataLoadListener {

    /**
     * Set in onCreateView, so setRecyclerViewLayoutManager and the scroll listener may only run
     * once the view exists.
     */
    protected lateinit var dishList: RecyclerView

    /** Контроллер списка блюд */
    protected var dishListController = DishListController()

    /**
     * Stays null until onCreate, and the receiver skips saving the type while it is null.
     */
    private var preferences: SharedPreferences? = null

    /** Адаптер списка блюд */
    protected var dishesAdapter: DishesAdapter? = null

    protected lateinit var flipper: ViewFlipper

    /**
     * Replaced whenever onSucceeded builds a new adapter, so a listener assigned from outside
     * before the first page arrives is overwritten.
     */
    var onDishItemClickListener: OnDishItemClickListener? = null

    /** Отображать ли корзину в карточке блюда */
    protected var isShowCartIconInItems: Boolean = true

    /** Отображать название заведения в карточке блюда */
    protected var isShowPlaceNameInItems: Boolean = false

    /** Использовать тип отображения по умолчанию вместо сохранённого пользователем */
    protected var isUseDefaultViewType: Boolean = false

    /** Тип отображения карточек блюда */
    private var itemsViewType: SectionViewType = SectionViewType.ListGrid

    /** Общее количество блюд в списке */
    private var totalItems = 0

    /**
     * Не обновлять состояние корзины при каждом onResume
     */
    init {
        isRefreshCartStateOnResume = false
    }

    companion object {
        const val COLUMN_COUNT = "column_count"
        const val ARGUMENTS = "args"
        const val TITLE = "title"
        /**
         * One string serves as the preference key, the broadcast action and the intent extra name
         * for the display type.
         */
        const val SECTION_VIEW_TYPE = "SectionViewType"

        @JvmStatic
        fun newInstance(args: String, columnCount: Int): DishListFragment {
            return DishListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGUMENTS, args)
                    putInt(COLUMN_COUNT, columnCount)
                }
            }
        }
    }

    override fun refresh() {
        // Clearing the items and resetting totalItems first means the fresh first page lands in an
        // empty adapter, and scroll loads stay blocked until a success sets the total again.
        dishesAdapter?.items?.clear()
        totalItems = 0
        dishesAdapter?.notifyDataSetChanged()
        dishListController.getContent(arguments?.getString(ARGUMENTS))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a title the event is nested under it, for example {title: {"Просмотр": ""}}; with
        // no title or an empty one the flat map is sent.
        arguments?.getString(TITLE).let {
            if (it.isNullOrEmpty()){
                Analytics.trackEvent("Список блюд", mapOf("Просмотр" to ""))
            } else {
                Analytics.trackEvent("Список блюд", mapOf(it to mapOf("Просмотр" to "")))
            }
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        if (!isUseDefaultViewType) {
            // SectionViewType.valueOf throws IllegalArgumentException if the stored string is not
            // the name of an enum constant.
            itemsViewType = SectionViewType.valueOf(
                preferences?.getString(SECTION_VIEW_TYPE, SectionViewType.ListGrid.name)
                    ?: SectionViewType.ListGrid.name
            )
        }

        // The action matches SECTION_VIEW_TYPE, the same string the receiver later reads as an
        // extra.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(broadcastReceiver, IntentFilter(SECTION_VIEW_TYPE))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The subscription is made before any request below is started, and it lasts until
        // onDestroy.
        dishListController.registerListener(this)
        // A result kept by the controller from an earlier load is replayed instead of fetched
        // again, so recreating the view does not repeat the request. A non-null result of neither
        // response type shows nothing. An adapter kept from the earlier view already holds every
        // loaded page, so the new list only gets it and its own scroll listener.
        if (dishListController.result == null) {
            dishListController.getContent(arguments?.getString(ARGUMENTS))
        } else {
            if (dishListController.resultResponse is DishListResponse && dishesAdapter != null) {
                dishList.adapter = dishesAdapter
                addScrollListener()
                flipper.displayedChild = 1
            } else if (dishListController.resultResponse is DishListResponse) {
                onSucceeded(dishListController)
            } else if (dishListController.resultResponse is ErrorResponse) {
                onFailed(dishListController)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_dish_list, container, false)
        flipper = view.findViewById(R.id.flipper)
        dishList = view.findViewById(R.id.dish_list)

        // On a fresh view dishList has no layout manager yet, so the scroll position starts at 0,
        // and the adapter set here is null until the first page arrives.
        setRecyclerViewLayoutManager(itemsViewType)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every item held by the adapter on each resume, and does nothing before the first
        // page has created it.
        dishesAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because both unsubscriptions happen here rather than when the view is destroyed,
        // onSucceeded and onFailed check isAdded before they touch any views.
        dishListController.unregisteredListener(this)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    override fun onStarted(controller: BaseController<*, *>) {
        // On the very first load the adapter does not exist yet, so no loading footer appears.
        dishesAdapter?.addFooterLoad()
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        // The callback receives any BaseController, so only a DishListController result is read as
        // a dish page.
        if (isAdded && controller is DishListController) {
            dishesAdapter?.removeFooterLoad()

            // The adapter is null only before the first page has reached this view; every later
            // page takes the append branch.
            if (dishList.adapter == null) {
                onDishItemClickListener = object : OnDishItemClickListener {
                    override fun onClick(dish: Dish) {
                        arguments?.getString(TITLE).let {
                            if (it.isNullOrEmpty()){
                                Analytics.trackEvent("Список блюд", mapOf("Переход к блюду" to ""))
                            } else {
                                Analytics.trackEvent("Список блюд", mapOf(it to mapOf("Переход к блюду" to "")))
                            }
                        }
                        startActivity(
                            Intent(context, DishDetailsActivity::class.java).putExtra(
                                "dish_id",
                                dish.id
                            )
                        )
                    }
                }

                // Передаем в адаптер метод обновления состояния корзины:
                // родительского фрагмента, если у этого фрагмента нет тулбара
                val refreshCartState = if (toolbar == null) {
                    (parentFragment as BaseFragment)::refreshCartState
                } else {
                    this::refreshCartState
                }

                dishesAdapter = DishesAdapter(
                    context,
                    itemsViewType,
                    onDishItemClickListener,
                    isShowCartIconInItems,
                    isShowPlaceNameInItems,
                    refreshCartState
                )

                dishList.adapter = dishesAdapter
                // The first page fills the adapter right after it is attached, so the scroll
                // listener below sees a populated list.
                dishesAdapter?.addItems(dishListController.result.dishes)

                addScrollListener()
            } else {
                dishesAdapter?.addItems(dishListController.result.dishes)
            }

            flipper.displayedChild = 1

            // Overwritten on each page with the controller's latest total, and the scroll listener
            // compares the loaded item count against it.
            totalItems = dishListController.result.total
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            dishesAdapter?.removeFooterLoad()
            // Child 2 replaces the whole list, even when earlier pages had already loaded.
            flipper.displayedChild = 2
        }
    }

    /** Добавление слушателя скролла к списку блюд */
    private fun addScrollListener() {
        dishList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // True once the last visible row reaches the end: for example, 6 children on
                // screen with the first visible at 14 against an itemCount of 20 gives 20 >= 20.
                // The cast also holds for GridLayoutManager, which extends LinearLayoutManager.
                val loadMoreItems =
                    recyclerView.layoutManager?.childCount!! + (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() >= recyclerView.layoutManager?.itemCount!!
                // Если контроллер не занят загрузкой, достигнут конец списка
                // и есть интернет, продолжаем загрузку
                if (!dishListController.isWorking
                    && loadMoreItems
                    && isNetworkAvailable()
                    && dishList.adapter!!.itemCount < totalItems
                ) {
                    // The offset is the number of items already shown; for example, with 20 loaded
                    // and a total of 45, the next request starts at 20. isWorking keeps repeated
                    // scroll events from starting a second request while one is still running.
                    dishListController.getContent(
                        arguments?.getString(ARGUMENTS),
                        dishList.adapter!!.itemCount
                    )
                }
            }
        })
    }

    /** Проверка доступности сети */
    fun isNetworkAvailable(): Boolean {
        // Needs an attached context, because a null context makes this cast fail.
        val cm: ConnectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /** Установка и конфигурация recyclerView в зависимости от типа отображения */
    fun setRecyclerViewLayoutManager(viewListType: SectionViewType) {
        // Keeps the first fully visible item, so switching the display type leaves the user at
        // roughly the same place.
        val scrollPosition =
            // If a layout manager has already been set, get current scroll position.
            if (dishList.layoutManager != null) {
                (dishList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            } else {
                0
            }

        // The adapter learns the new type before it is reattached below.
        dishesAdapter?.itemViewType = viewListType

        // Элементы с типами 1 и 2 занимают всю строку сетки
        val layoutManager = when (viewListType) {
            // In the two-column grid, for example, a loading footer at position 20 spans 2 columns
            // and fills its row, while each dish spans 1.
            SectionViewType.ListGrid -> GridLayoutManager(context, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        when (dishesAdapter?.getItemViewType(position)) {
                            // With 2 columns, the loading and error footers take the full row. Every other
                            // item takes one column.
                            BaseAdapter.FOOTER_LOAD_ITEM -> 2
                            BaseAdapter.FOOTER_ERROR_ITEM -> 2
                            else -> 1
                        }
                }
            }
            // A single column needs no span lookup.
            SectionViewType.ListStream -> LinearLayoutManager(context)
            else -> GridLayoutManager(context, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        when (dishesAdapter?.getItemViewType(position)) {
                            BaseAdapter.FOOTER_LOAD_ITEM -> 2
                            BaseAdapter.FOOTER_ERROR_ITEM -> 2
                            else -> 1
                        }
                }
            }
        }

        dishList.layoutManager = layoutManager
        // Setting the adapter again makes the list rebuild its rows under the new layout manager
        // and type.
        dishList.adapter = dishesAdapter

        // Set scroll position.
        dishList.scrollToPosition(scrollPosition)
    }

    /** Принимаем broadcast для смены типа отображения */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                val viewType = intent.getStringExtra(SECTION_VIEW_TYPE)
                // A missing extra stores null, which SharedPreferences treats as removing the key,
                // so the next onCreate falls back to ListGrid.
                preferences?.edit()?.putString(SECTION_VIEW_TYPE, viewType)?.apply()
                viewType?.let {
                    // An extra that is not an enum constant name makes valueOf throw inside the
                    // receiver.
                    setRecyclerViewLayoutManager(SectionViewType.valueOf(it))
                }
            }

        }
    }
}
