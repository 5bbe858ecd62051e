/*
 * Lists dish reviews in a RecyclerView with a count header fixed at position 0, so each adapter
 * position is one more than its index in items. getItemViewType picks the header, a review or one
 * of the base adapter's footer markers, and the create and bind methods build and fill the
 * matching holder. Each review holder shows its text fields, hides empty ones and sets up a
 * horizontal photo strip whose taps open the gallery.
 */
package com.mivario.eda.reviews.dishes.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.Utils
import com.mivario.eda.common.gallery.GalleryActivity
import com.mivario.eda.common.gallery.adapters.AttachedPhotosAdapter
import com.mivario.eda.reviews.dishes.models.DishReviewItem

/**
 * total is the count shown in the header and does not depend on how many items are loaded; after
 * changing it, position 0 must be rebound for the header to show the new value.
 */
class DishReviewsAdapter(context: Context?, var total: Int) : BaseAdapter(context) {

    companion object {
        const val TYPE_HEADER = 3
        const val TYPE_ITEM = 4
    }

    /**
     * For position 3, items[2] decides the type: footer marker objects map to the base adapter's
     * footer types and anything else is treated as a review.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER
        else items[position - 1].let {
            when (it) {
                is FooterLoadItem -> FOOTER_LOAD_ITEM
                is FooterErrorItem -> FOOTER_ERROR_ITEM
                else -> TYPE_ITEM
            }
        }
    }

    /**
     * The extra row is the header, so an empty list still shows one row with the count.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dish_review, parent, false)
                // Throws if the adapter was created with a null context.
                DishReviewItemViewHolder(context!!, view)
            }
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_count_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> null!!
        }
    }

    /**
     * Review rows read items[position - 1] and cast it, so every non-footer item must be a
     * DishReviewItem or binding throws ClassCastException.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        when (holder) {
            is DishReviewItemViewHolder -> holder.bind(items[position - 1] as DishReviewItem)
            is HeaderViewHolder -> holder.bind()
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemsCount: TextView = itemView.findViewById(R.id.items_count)

        fun bind() {
            itemsCount.text = "$total ${getEndingString(total)}"
        }

        /**
         * Picks the Russian plural form for the count: last two digits from 11 to 19 take the
         * "many" form, otherwise the last digit decides, so 112 gives the "many" form, 21 the
         * singular and 23 the "few" form.
         */
        private fun getEndingString(count: Int): String {
            var index = count % 100
            if (index in 11..19) {
                return "отзывов"
            }

            index %= 10
            return when (index) {
                1 -> "отзыв"
                2, 3, 4 -> "отзыва"
                else -> "отзывов"
            }
        }
    }

    /**
     * Nested rather than inner, so it uses the context passed in instead of the adapter's.
     */
    class DishReviewItemViewHolder(val context: Context, itemView: View): RecyclerView.ViewHolder(itemView) {
        private val userName = itemView.findViewById<TextView>(R.id.order_user_name)
        private val dishRating = itemView.findViewById<TextView>(R.id.dish_rating)
        private val comment = itemView.findViewById<TextView>(R.id.review_text)
        private val updateAt = itemView.findViewById<TextView>(R.id.review_date)
        private val images = itemView.findViewById<RecyclerView>(R.id.photos)

        private val answerHeader = itemView.findViewById<TextView>(R.id.answer_header)
        private val placeAnswer = itemView.findViewById<TextView>(R.id.place_answer)

        /**
         * Set by bind before the helpers read it; calling them earlier throws.
         */
        private lateinit var dishReviewItem: DishReviewItem

        fun bind(dishReviewItem: DishReviewItem) {
            this.dishReviewItem = dishReviewItem
            initFields()
            fillPhotoList()
        }

        private fun initFields() {
            userName.text = dishReviewItem.name
            dishRating.text = dishReviewItem.rating
            val commentText = dishReviewItem.comment
            comment.text = commentText
            updateAt.text = Utils.formatDate(dishReviewItem.updatedAt)

            val answer = dishReviewItem.answer
            placeAnswer.text = answer
            hideEmptyText(answer, commentText)
        }

        /**
         * Sets VISIBLE as well as GONE because holders are recycled, and a row hidden for one
         * review would otherwise stay hidden for the next; null and empty strings both count as
         * empty.
         */
        private fun hideEmptyText(answ: String?, comm: String?) {
            if (answ == null || answ == "") {
                answerHeader.visibility = View.GONE
                placeAnswer.visibility = View.GONE
            } else {
                answerHeader.visibility = View.VISIBLE
                placeAnswer.visibility = View.VISIBLE
            }
            if (comm == null || comm == "") {
                comment.visibility = View.GONE;
            } else {
                comment.visibility = View.VISIBLE
            }
        }

        /**
         * Gives the strip a new layout manager and adapter on every bind, so a recycled holder
         * never shows the previous review's photos.
         */
        private fun fillPhotoList() {
            val images = dishReviewItem.images
            this.images.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            this.images.adapter = AttachedPhotosAdapter(context, images, object : AttachedPhotosAdapter.OnClickImageListener {
                // Logs the analytics event, then opens the gallery at the tapped index with the
                // photo list and their comments as extras.
                override fun onClickImage(position: Int, images: ArrayList<String>, comments: ArrayList<String>) {
                    Analytics.trackEvent("Отзывы о блюде", mapOf("Отзыв" to "Переход в галерею"))
                    val intent = Intent(context, GalleryActivity::class.java)
                    intent.putExtra("index", position)
                    intent.putStringArrayListExtra("images", images)
                    intent.putStringArrayListExtra("images_comments", comments)
                    context.startActivity(intent)
                }
            })
        }
    }
}
