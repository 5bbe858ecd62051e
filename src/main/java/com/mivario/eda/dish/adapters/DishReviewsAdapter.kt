/*
 * Builds a short preview of a dish's reviews: at most two reviews followed by a "show all" footer,
 * or a single empty placeholder when there are none. The item list is built once in init from
 * dishReviews. Footer and PlugEmpty instances act as markers that getItemViewType turns into view
 * type codes, and onCreateViewHolder maps each code to a layout. Tapping the footer opens
 * DishReviewsFragment for the dish and puts that transaction on the back stack.
 */
package com.mivario.eda.dish.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.dish.DishDetailsPagesFragment
import com.mivario.eda.reviews.dishes.DishReviewsFragment
import com.mivario.eda.reviews.dishes.adapters.DishReviewsAdapter.DishReviewItemViewHolder
import com.mivario.eda.reviews.dishes.models.DishReviewItem
import com.mivario.eda.reviews.dishes.models.DishReviews

class DishReviewsAdapter constructor(
    val context: Context?,
    var dishReviews: DishReviews,
    val fragment: BaseFragment,
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder, one layout
     * per code.
     */
    companion object {
        private const val DISH_ITEM = 0
        private const val ALL_DISHES_ITEM = 1
        private const val NO_REVIEWS = 2
    }
    /**
     * Holds DishReviewItem, Footer or PlugEmpty objects; it is filled only in init, so assigning a
     * new dishReviews later does not change what is shown.
     */
    val items = ArrayList<Any>()

    init {
        // More than two reviews: show the first two and a "show all" button
        if(dishReviews.total > 2){
            items.add(dishReviews.reviews[0])
            items.add(dishReviews.reviews[1])
            addFooter()
        } else items.addAll(dishReviews.reviews)
        // A total of 0 discards anything copied from reviews and leaves only the placeholder, e.g.
        // items = [PlugEmpty].
        if(dishReviews.total == 0){
            items.clear()
            addPlugEmpty()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View

        // Any code other than the three constants ends in a NullPointerException from the else
        // branch.
        return when(viewType){

            DISH_ITEM -> {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dish_review, parent, false)
                DishReviewItemViewHolder(context!!, itemView)
            }
            ALL_DISHES_ITEM -> {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_divider_button, parent, false)
                ShowAllDishReviewsViewHolder(itemView)
            }
            NO_REVIEWS -> {
                itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_empty_reviews, parent, false)
                PlugEmptyViewHolder(itemView)
            }
            else -> null!!
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Everything that is not a marker is treated as a review, so onBindViewHolder casts it to
     * DishReviewItem.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is Footer -> ALL_DISHES_ITEM
            is PlugEmpty -> NO_REVIEWS
            else -> DISH_ITEM
        }
    }

    /**
     * PlugEmptyViewHolder has nothing to bind; the footer only needs its click listener.
     */
    override fun onBindViewHolder(placeHolder: RecyclerView.ViewHolder, position: Int) {
        if(placeHolder is DishReviewItemViewHolder)
            placeHolder.bind((items[position] as DishReviewItem))
        else if(placeHolder is ShowAllDishReviewsViewHolder){
            placeHolder.bind()
        }
    }

    inner class Footer
    inner class PlugEmpty

    inner class ShowAllDishReviewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val showAllBtn: TextView = itemView.findViewById(R.id.divider_button)

        fun bind(){
            showAllBtn.setOnClickListener {
                Analytics.trackEvent("Детали блюда", mapOf(
                    "Нажатие кнопки" to showAllBtn.text
                ))

                // When this fragment is nested in DishDetailsPagesFragment, the parent's manager
                // does the replace, so content_frame is swapped at that level; addToBackStack lets
                // Back return to the details.
                if(fragment.parentFragment is DishDetailsPagesFragment){
                    fragment.parentFragment?.fragmentManager?.beginTransaction()
                        ?.replace(R.id.content_frame, DishReviewsFragment.newInstance(dishReviews.dish.id))
                        ?.addToBackStack(null)?.commit()

                } else {
                    fragment.fragmentManager?.beginTransaction()
                        ?.replace(R.id.content_frame, DishReviewsFragment.newInstance(dishReviews.dish.id))
                        ?.addToBackStack(null)?.commit()
                }
            }
        }
    }

    inner class PlugEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun addFooter(){
        items.add(Footer())
    }

    private fun addPlugEmpty(){
        items.add(PlugEmpty())
    }

}
