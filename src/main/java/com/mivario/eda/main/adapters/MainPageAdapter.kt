/*
 * Renders a page made of mixed sections in a RecyclerView: each section's type value picks a
 * layout and a view holder, which fills a nested list of cuisines, dishes or places, a row of
 * social icon buttons, or an advert pager. Taps on nested items are forwarded to
 * itemsClickListener along with the section they came from. Expand buttons log an analytics event
 * and replace content_frame in fragment.rootFragmentManager with a full list screen, pushed on the
 * back stack. Advert holders run a Timer that flips pages; it starts when the holder is attached
 * to the window and is cancelled when detached. All holders share the outer context and fragment.
 */
package com.mivario.eda.main.adapters

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.tabs.TabLayout
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.BasePageContainerFragment
import com.mivario.eda.base.Utils
import com.mivario.eda.base.listeners.OnCuisineItemClickListener
import com.mivario.eda.base.listeners.OnDishItemClickListener
import com.mivario.eda.base.listeners.OnPlaceItemClickListener
import com.mivario.eda.cuisines.adapters.CuisinesAdapter
import com.mivario.eda.cuisines.models.Cuisine
import com.mivario.eda.dish.DishListFragmentExt
import com.mivario.eda.dish.adapters.DishesAdapter
import com.mivario.eda.dish.models.Dish
import com.mivario.eda.main.MainPageFragment
import com.mivario.eda.main.models.AdvertSection
import com.mivario.eda.main.models.CuisinesSection
import com.mivario.eda.main.models.DishesSection
import com.mivario.eda.main.models.PlacesSection
import com.mivario.eda.main.models.Section
import com.mivario.eda.main.models.SectionType
import com.mivario.eda.main.models.SectionViewType
import com.mivario.eda.main.models.SocialSection
import com.mivario.eda.place.PlacesListByRatingFragment
import com.mivario.eda.place.adapters.PlacesAdapter
import com.mivario.eda.place.models.Place
import com.mivario.eda.search.SearchFragment

import java.util.Timer
import java.util.TimerTask

/**
 * Reads sections by position on every call and keeps no copy of its own, so any change to the list
 * needs a matching RecyclerView notify call. context may be null; the social and advert code
 * dereferences it with !! in places.
 */
class MainPageAdapter constructor(
    private val sections: ArrayList<Section<*>>,
    var context: Context?,
    var fragment: BaseFragment
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced on every DishesSectionViewHolder bind, so it holds only the dishes adapter bound
     * most recently, not one per section.
     */
    var adapter: DishesAdapter? = null
    /**
     * Optional; while it is null, taps on cuisine, dish and place items do nothing because of the
     * safe calls.
     */
    var itemsClickListener: OnItemsClickListener? = null

    /**
     * Maps the value from getItemViewType to a layout and a holder. PlacesList and
     * PlacesListByRating share one layout and holder. Any other value reaches null!! and throws a
     * NullPointerException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SectionType.CuisinesList.value) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_section_cuisines, parent, false)
            CuisinesSectionViewHolder(
                view
            )

        } else {
            if (viewType == SectionType.DishesList.value) {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_section_dishes, parent, false)
                DishesSectionViewHolder(view)
            } else {
                // Both place types use the same holder; the section's own type is later passed to
                // PlacesAdapter, so the two can still look different.
                if (viewType == SectionType.PlacesList.value || viewType == SectionType.PlacesListByRating.value) {
                    val view =
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_section_places, parent, false)
                    PlacesSectionViewHolder(view)
                } else {
                    if (viewType == SectionType.SocialSection.value) {
                        val view =
                            LayoutInflater.from(parent.context)
                                .inflate(R.layout.item_section_social, parent, false)
                        SocialSectionViewHolder(view)
                    } else if (viewType == SectionType.AdvertSection.value) {
                        val view =
                            LayoutInflater.from(parent.context)
                                .inflate(R.layout.layout_view_pager_dots, parent, false)
                        AdvertSectionViewHolder(view)
                    } else {
                        // unknown view type
                        null!!
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return sections.size
    }

    /**
     * Each holder's bind casts the section to its concrete class, so a section whose type value
     * does not match its class throws ClassCastException here. Holder classes not listed are left
     * unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CuisinesSectionViewHolder -> {
                holder.bind(sections[position])
            }
            is PlacesSectionViewHolder -> {
                holder.bind(sections[position])
            }
            is DishesSectionViewHolder -> {
                holder.bind(sections[position])
            }
            is SocialSectionViewHolder -> {
                holder.bind(sections[position])
            }
            is AdvertSectionViewHolder -> {
                holder.bind(sections[position])
            }
        }
    }

    /**
     * A section with a null type throws a NullPointerException through !!. The returned value must
     * equal one of the SectionType values tested in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return sections[position].type?.value!!
    }

    /**
     * Shows a titled cuisines list; its expand button always opens the full cuisines page,
     * whatever the section's params.
     */
    inner class CuisinesSectionViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.title)
        private val list: RecyclerView = itemView.findViewById(R.id.list)
        private val expandButtonLayout: View = itemView.findViewById(R.id.expand_button_layout)
        private val expandButton: TextView = itemView.findViewById(R.id.expand_button)

        fun bind(section: Section<*>) {
            title.text = section.title
            // ListGrid gives two columns. Any other view type keeps the manager the list already
            // has, which on a recycled holder is the one from its last bind.
            list.layoutManager =
                when (section.sectionViewType) {
                    SectionViewType.ListHorizontal -> {
                        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                    }
                    SectionViewType.ListVertical -> {
                        LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    }
                    SectionViewType.ListGrid -> {
                        GridLayoutManager(context, 2)
                    }
                    else -> list.layoutManager
                }
            // Throws ClassCastException when a cuisines view type is paired with another section
            // class.
            val cuisinesSection = section as CuisinesSection
            // The button is shown only when the section is expandable and has label text.
            // Otherwise it is set to GONE, so a recycled holder does not keep a button left over
            // from an earlier section.
            if (section.expandable && !section.expandableText.isNullOrEmpty()) {
                expandButtonLayout.visibility = View.VISIBLE
                expandButton.text = section.expandableText
                expandButtonLayout.setOnClickListener {
                    // Analytics screen name: a fixed label for the main page and for search,
                    // otherwise the fragment's fully qualified class name.
                    val screen = when (fragment) {
                        is MainPageFragment -> {
                            "Главная"

                        }
                        is SearchFragment -> {
                            "Поиск"

                        }
                        else -> {
                            fragment.javaClass.name
                        }
                    }

                    Analytics.trackEvent(
                        screen,
                        mapOf("Нажатие кнопки" to section.expandableText)
                    )
                    // Adding the transaction to the back stack lets Back return to the page that
                    // holds this list.
                    fragment.rootFragmentManager.beginTransaction()
                        .replace(R.id.content_frame, BasePageContainerFragment.newInstance(BasePageContainerFragment.PAGE_CUISINES))
                        .addToBackStack(null)
                        .commit()
                }
            } else {
                expandButtonLayout.visibility = View.GONE
            }
            // A new adapter is built on every bind; each cuisine tap is passed on together with
            // this section.
            list.adapter = CuisinesAdapter(
                cuisinesSection.items, section.sectionViewType, context,
                object : OnCuisineItemClickListener {
                    override fun onClick(cuisine: Cuisine) {
                        itemsClickListener?.onCuisineItemClick(cuisine, cuisinesSection)
                    }
                })
        }
    }

    /**
     * Same layout contract as the cuisines holder, but the expand button opens a dish list built
     * from the section's title and expandableParams.
     */
    inner class DishesSectionViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.title)
        private val list: RecyclerView = itemView.findViewById(R.id.list)
        private val expandButtonLayout: View = itemView.findViewById(R.id.expand_button_layout)
        private val expandButton: TextView = itemView.findViewById(R.id.expand_button)

        fun bind(section: Section<*>) {
            title.text = section.title

            if (section.expandable && !section.expandableText.isNullOrEmpty()) {
                expandButtonLayout.visibility = View.VISIBLE
                expandButton.text = section.expandableText
                expandButtonLayout.setOnClickListener {
                    val screen = when (fragment) {
                        is MainPageFragment -> {
                            "Главная"

                        }
                        is SearchFragment -> {
                            "Поиск"

                        }
                        else -> {
                            fragment.javaClass.name
                        }
                    }

                    Analytics.trackEvent(
                        screen,
                        mapOf("Нажатие кнопки" to section.expandableText)
                    )

                    // A null expandableParams is sent as an empty string, so the list screen
                    // always gets a non-null argument.
                    fragment.rootFragmentManager.beginTransaction()
                        .replace(
                            R.id.content_frame,
                            DishListFragmentExt.newInstance(
                                section.title,
                                section.expandableParams ?: ""
                            )
                        )
                        .addToBackStack(null)
                        .commit()
                }
            } else {
                expandButtonLayout.visibility = View.GONE
            }

            list.layoutManager =
                when (section.sectionViewType) {
                    SectionViewType.ListHorizontal -> {
                        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                    }
                    SectionViewType.ListVertical -> {
                        LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    }
                    SectionViewType.ListGrid -> {
                        GridLayoutManager(context, 2)
                    }
                    else -> list.layoutManager
                }
            val dishesSection = section as DishesSection
            // Created with an empty anonymous subclass body and filled through addItems after
            // construction. It is also stored in the outer adapter field.
            adapter = DishesAdapter(
                context,
                section.sectionViewType,
                object :
                    OnDishItemClickListener {
                    override fun onClick(dish: Dish) {
                        itemsClickListener?.onDishItemClick(dish, dishesSection)
                    }
                }
            ) {

            }
            adapter?.addItems(dishesSection.items)
            list.adapter = adapter
        }
    }

    /**
     * Serves both PlacesList and PlacesListByRating. In both cases the expand button opens
     * PlacesListByRatingFragment with the title and params.
     */
    inner class PlacesSectionViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.title)
        private val list: RecyclerView = itemView.findViewById(R.id.list)
        private val expandButtonLayout: View = itemView.findViewById(R.id.expand_button_layout)
        private val expandButton: TextView = itemView.findViewById(R.id.expand_button)

        fun bind(section: Section<*>) {
            title.text = section.title
            if (section.expandable && !section.expandableText.isNullOrEmpty()) {
                expandButtonLayout.visibility = View.VISIBLE
                expandButton.text = section.expandableText
                expandButtonLayout.setOnClickListener {
                    val screen = when (fragment) {

                        is MainPageFragment -> {
                            "Главная"

                        }
                        is SearchFragment -> {
                            "Поиск"

                        }
                        else -> {
                            fragment.javaClass.name
                        }
                    }

                    Analytics.trackEvent(
                        screen,
                        mapOf("Нажатие кнопки" to section.expandableText)
                    )

                    fragment.rootFragmentManager.beginTransaction()
                        .replace(
                            R.id.content_frame,
                            PlacesListByRatingFragment.newInstance(
                                section.title,
                                section.expandableParams ?: ""
                            )
                        )
                        .addToBackStack(null)
                        .commit()
                }
            } else {
                expandButtonLayout.visibility = View.GONE
            }

            val placesSection = section as PlacesSection
            list.layoutManager =
                when (section.sectionViewType) {
                    SectionViewType.ListHorizontal -> {
                        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                    }
                    SectionViewType.ListVertical -> {
                        LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    }
                    SectionViewType.ListGrid -> {
                        GridLayoutManager(context, 2)
                    }
                    else -> list.layoutManager
                }
            // section.type is passed along so the nested adapter can tell plain place lists from
            // rating lists.
            list.adapter = PlacesAdapter(
                placesSection.items,
                context,
                section.sectionViewType,
                section.type,
                object : OnPlaceItemClickListener {
                    override fun onClick(place: Place) {
                        itemsClickListener?.onPlaceItemClick(place, placesSection)
                    }
                }
            )
        }
    }

    /**
     * Builds one icon button per social link at bind time. Each button gets its icon from the
     * network and opens its link on tap.
     */
    inner class SocialSectionViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val socialContainer: LinearLayout = itemView.findViewById(R.id.social_container)
        private val title: TextView = itemView.findViewById(R.id.title)

        fun bind(section: Section<*>) {
            // A null or empty title collapses the title view so it takes no space.
            if (section.title.isNullOrEmpty()) {
                title.visibility = View.GONE
            } else {
                title.visibility = View.VISIBLE
                title.text = section.title
            }
            // Clearing the container first keeps a rebind of a recycled holder from adding a
            // second set of buttons.
            socialContainer.removeAllViews()
            val socialSection = section as SocialSection
            for (social in socialSection.items) {
                val button = getSocialButton(social.iconUrl)
                socialContainer.addView(button)
                // Throws if context is null. The image is cached on disk and set as the button
                // background once loaded. onLoadCleared is empty, so the background stays in place
                // after Glide clears the request.
                Glide.with(context!!)
                    .asDrawable()
                    .load(social.iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(object : CustomTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {

                            button.background = resource
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                    })
                setOnClick(button, social.url)

            }
        }

        /**
         * Makes a square button whose size is 35 and side margins are 3, each converted through
         * Utils.toDpi. It requires a non-null context.
         */
        private fun getSocialButton(iconUrl: String): ImageButton {
            val button = ImageButton(context)
            val size = Utils.toDpi(context!!, 35)
            val layoutParams =
                LinearLayout.LayoutParams(size, size)
            layoutParams.marginEnd = Utils.toDpi(context!!, 3)
            layoutParams.marginStart = Utils.toDpi(context!!, 3)
            button.layoutParams = layoutParams
            return button
        }

        /**
         * On a tap it logs the link under the current screen name, then opens the link with
         * ACTION_VIEW. If no app can handle it, a long toast shows the link and the stack trace is
         * printed. If context is null, nothing is started.
         */
        private fun setOnClick(button: ImageButton, url: String) {
            button.setOnClickListener {
                val screen = when (fragment) {

                    is MainPageFragment -> {
                        "Главная"

                    }
                    is SearchFragment -> {
                        "Поиск"

                    }
                    else -> {
                        fragment.javaClass.name
                    }
                }

                Analytics.trackEvent(screen, mapOf("Социальные сети" to url))
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    context?.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        context,
                        "Не удается перейти по адресу:\n$url\nВозможно у вас не установлено необходимое приложение",
                        Toast.LENGTH_LONG
                    ).show()
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * Shows advert pages with dot indicators and auto-scrolls them while the holder is attached to
     * the window.
     */
    inner class AdvertSectionViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val viewPager: ViewPager = itemView.findViewById(R.id.view_pager)
        /**
         * Set in bind. The timer task reads it, which works because RecyclerView binds a holder
         * before it attaches it.
         */
        lateinit var mSection: AdvertSection
        /**
         * Created only in startTimer, so stopTimer before any startTimer throws
         * UninitializedPropertyAccessException. Each attach replaces it with a new Timer.
         */
        lateinit var advertScrollTimer: Timer
        private val tabDots: TabLayout = itemView.findViewById(R.id.tab_dots)

        fun bind(section: Section<*>) {
            mSection = section as AdvertSection
            val advertPagerAdapter: AdvertPagerAdapter =
                AdvertPagerAdapter(fragment.rootFragmentManager, mSection)
            // Keeps up to four pages on each side of the current one alive, so nearby pages are
            // not rebuilt while scrolling.
            viewPager.offscreenPageLimit = 4
            viewPager.adapter = advertPagerAdapter
            // With autoRefresh set to true, the dots follow later changes to the pager adapter.
            tabDots.setupWithViewPager(viewPager, true)
            // Dots are hidden when there are zero or one adverts, since there is nothing to page
            // between.
            if (section.items.size <= 1) {
                tabDots.visibility = View.GONE
            } else {
                tabDots.visibility = View.VISIBLE
            }
            viewPager.refreshDrawableState()
        }

        /**
         * The first tick comes after ADVERT_PAGE_PAUSE and then every ADVERT_PAGE_PAUSE after
         * that. Ticks run on the Timer's own thread, so the pager is changed inside runOnUiThread.
         * If the fragment has no activity, that tick does nothing.
         */
        fun startTimer() {
            advertScrollTimer = Timer()
            advertScrollTimer.schedule(object : TimerTask() {
                override fun run() {
                    fragment.activity?.runOnUiThread {
                        // Advances and wraps around: with 3 items the pages go 0, 1, 2, 0. With 0
                        // items, size minus 1 is -1, so the else branch keeps setting page 0.
                        if (viewPager.currentItem < mSection.items.size - 1) {
                            viewPager.currentItem = viewPager.currentItem + 1
                        } else {
                            viewPager.currentItem = 0
                        }

                        viewPager.setCurrentItem(viewPager.currentItem, true)
                    }
                }
            }, ADVERT_PAGE_PAUSE, ADVERT_PAGE_PAUSE)
        }

        /**
         * A cancelled Timer cannot be scheduled again, which is why startTimer creates a new one
         * on the next attach.
         */
        fun stopTimer() {
            advertScrollTimer.cancel()
        }
    }

    /**
     * Implemented by the host screen. Each callback gets the tapped item and the section it
     * belongs to, so the host can tell which list was used.
     */
    interface OnItemsClickListener {
        fun onPlaceItemClick(placeItem: Place, section: PlacesSection)
        fun onCuisineItemClick(cuisineItem: Cuisine, section: CuisinesSection)
        fun onDishItemClick(dishItem: Dish, section: DishesSection)
    }

    companion object {
        /**
         * Milliseconds: 7000 gives 7 seconds before the first advert page change and between later
         * ones.
         */
        const val ADVERT_PAGE_PAUSE: Long = 7000
    }

    /**
     * Starting the timer on attach, not on bind, means only visible advert sections scroll.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is AdvertSectionViewHolder) {
            holder.startTimer()
        }
    }

    /**
     * Stopping on detach keeps a holder that has scrolled off screen, or been recycled, from
     * flipping pages in the background.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is AdvertSectionViewHolder) {
            holder.stopTimer()
        }
    }
}
