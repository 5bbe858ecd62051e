/*
 * Shows a place's reviews in a RecyclerView: a count header at position 0, then review cards and
 * the base adapter's load and error footer rows from its items list. Each review card binds a
 * PlaceReviewItem, opens the order review screen when tapped and opens a gallery from its photo
 * strip. The card also sends like and dislike votes through its own LikeController, which it
 * listens to. While a vote request runs both vote buttons are disabled; on success the returned
 * vote and counts are written into the voted item and its row is refreshed, and on failure the
 * previous vote is restored and the error is shown as a toast.
 */
package com.mivario.eda.reviews.places.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.Utils
import com.mivario.eda.common.gallery.GalleryActivity
import com.mivario.eda.common.gallery.adapters.AttachedPhotosAdapter
import com.mivario.eda.reviews.orders.OrderReviewActivity
import com.mivario.eda.reviews.places.controllers.LikeController
import com.mivario.eda.reviews.places.models.PlaceReviewItem

/**
 * total is read only when the header binds, so a new value appears after the header row is
 * rebound.
 */
class PlaceReviewsAdapter(context: Context?, var total: Int) : BaseAdapter(context) {

    companion object {
        /**
         * View type codes returned by getItemViewType and matched in onCreateItemViewHolder to
         * pick the holder class.
         */
        const val TYPE_HEADER = 3
        const val TYPE_ITEM = 4
    }

    // Position 0 is the count header, so items are shifted by one
    override fun getItemViewType(position: Int): Int =
        if (position == 0) {
            TYPE_HEADER
        } else {
            // Adapter position 1 maps to items[0], position 2 to items[1], and so on.
            when (items[position-1]) {
                is FooterLoadItem -> FOOTER_LOAD_ITEM
                is FooterErrorItem -> FOOTER_ERROR_ITEM
                else -> TYPE_ITEM
            }
        }

    /**
     * The extra row is the header, so an empty items list still yields one row showing the count.
     */
    override fun getItemCount() = items.size + 1

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_count_header, parent, false)
            )
            TYPE_ITEM -> PlaceReviewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_review_place_card, parent, false)
            )
            else -> null!!
        }

    /**
     * The same one-row shift as getItemViewType applies here; holders of other types get nothing
     * bound in this method.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        when (holder) {
            is PlaceReviewHolder -> holder.bind(items[position - 1] as PlaceReviewItem)
            is HeaderViewHolder -> holder.bind()
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemsCount: TextView = itemView.findViewById(R.id.items_count)

        fun bind() {
            itemsCount.text = "$total ${getEndingString(total)}"
        }

        /**
         * Picks the Russian plural form of the word for review from the count. Counts ending in 11
         * to 19 take the plural, for example 112 gives 12. Otherwise the last digit decides: 1
         * gives the singular (21 gives "отзыв"), 2 to 4 give the paucal form (104 gives "отзыва"),
         * and anything else gives the plural. A negative count leaves a negative remainder and so
         * also falls through to the plural.
         */
        private fun getEndingString(count: Int): String {
            var tmp = count % 100
            return if (tmp >= 11 && tmp < 20)
                "отзывов"
            else {
                tmp %=10
                when(tmp) {
                    1 -> "отзыв"
                    2, 3, 4 -> "отзыва"
                    else -> "отзывов"
                }
            }
        }
    }

    inner class PlaceReviewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), DataLoadListener {

        private val name : TextView = itemView.findViewById(R.id.nickName)
        private val ratingNum : TextView = itemView.findViewById(R.id.ratingNum)
        private val comment : TextView = itemView.findViewById(R.id.comment)
        private val date : TextView = itemView.findViewById(R.id.date)
        private val photoList : RecyclerView = itemView.findViewById(R.id.photos)
        private val answerHeader : TextView = itemView.findViewById(R.id.answer_header)
        private val answer : TextView = itemView.findViewById(R.id.place_answer)

        private val likeCount : TextView = itemView.findViewById(R.id.likeCount)
        private val likeBtn : ImageView = itemView.findViewById(R.id.likeBtn)
        private val dislikeCount : TextView = itemView.findViewById(R.id.dislikeCount)
        private val dislikeBtn : ImageView = itemView.findViewById(R.id.dislikeBtn)

        /**
         * Each holder owns one controller and keeps it when the holder is recycled for another
         * review.
         */
        private var likeController = LikeController()
        private lateinit var placeReviewItem : PlaceReviewItem
        // The review voted for; the holder may show another review when the reply comes.
        private lateinit var votedItem : PlaceReviewItem
        /**
         * The vote shown by the last enableButtons call, which onFailed puts back if a vote
         * request fails.
         */
        private var lastChose: PlaceReviewItem.Vote? = null

        /**
         * Order matters: text and listeners are set first, and enableButtons then sets the button
         * images from myVote and records lastChose for a possible rollback.
         */
        fun bind(placeReviewItem: PlaceReviewItem) {
            this.placeReviewItem = placeReviewItem
            likeController.registerListener(this)

            initFields()
            setButtonsOnClick()
            fillPhotoList()
            enableButtons()
            // The lambda captures this bind's review, so each rebind replaces the order id it
            // opens.
            itemView.setOnClickListener {
                context?.startActivity(
                    Intent(context, OrderReviewActivity::class.java)
                        .putExtra("order_id", placeReviewItem.orderId)
                )
            }
        }

        private fun initFields() {
            name.text = placeReviewItem.name
            ratingNum.text = placeReviewItem.rating
            date.text = Utils.formatDate(placeReviewItem.lastUpdate)
            comment.text = placeReviewItem.comment
            answer.text = placeReviewItem.answer
            likeCount.text = placeReviewItem.likesCount
            dislikeCount.text = placeReviewItem.dislikesCount

            hideEmptyText(placeReviewItem.answer, placeReviewItem.comment)
        }

        /**
         * Both branches set visibility explicitly because a recycled card may still carry the
         * hidden state from a previous review. A null or empty answer hides the answer header
         * together with the answer.
         */
        private fun hideEmptyText(answ: String?, comm: String?) {
            if (answ.isNullOrEmpty()) {
                answerHeader.visibility = View.GONE
                answer.visibility = View.GONE
            } else {
                answerHeader.visibility = View.VISIBLE
                answer.visibility = View.VISIBLE
            }

            if (comm.isNullOrEmpty()) {
                comment.visibility = View.GONE
            } else {
                comment.visibility = View.VISIBLE
            }
        }

        private fun setButtonsOnClick() {
            likeBtn.setOnClickListener{
                Analytics.trackEvent(
                    "Отзывы о заведении",
                    mapOf("Отзыв"
                        to mapOf("Нажатие кнопки"
                            to "Лайк"))
                )
                // The image is switched before the server replies. onSucceeded's row refresh or
                // onFailed's enableButtons later corrects it.
                if(placeReviewItem.myVote != PlaceReviewItem.Vote.LIKE){
                    likeBtn.setImageResource(R.drawable.like_sel_selected)
                } else {
                    likeBtn.setImageResource(R.drawable.like_sel)
                }
                // Recorded before posting, so the callbacks update the review that was voted on
                // even if this holder has been rebound to another one.
                votedItem = placeReviewItem
                likeController.postReview(placeReviewItem.id, PlaceReviewItem.Vote.LIKE)
            }
            dislikeBtn.setOnClickListener{
                Analytics.trackEvent(
                    "Отзывы о заведении",
                    mapOf("Отзыв"
                        to mapOf("Нажатие кнопки"
                            to "Дизлайк"))
                )
                if(placeReviewItem.myVote != PlaceReviewItem.Vote.DISLIKE){
                    dislikeBtn.setImageResource(R.drawable.like_sel_selected)
                } else {
                    dislikeBtn.setImageResource(R.drawable.like_sel)
                }
                // The vote is stored locally before the request. onFailed rolls it back from
                // lastChose.
                placeReviewItem.myVote = PlaceReviewItem.Vote.DISLIKE
                votedItem = placeReviewItem
                likeController.postReview(placeReviewItem.id, PlaceReviewItem.Vote.DISLIKE)
            }
        }

        private fun fillPhotoList() {
            val images = placeReviewItem.images
            // A new layout manager and photo adapter are created on every bind, so a recycled card
            // never keeps the previous review's images.
            photoList.layoutManager =
                LinearLayoutManager(this@PlaceReviewsAdapter.context, RecyclerView.HORIZONTAL, false)
            photoList.adapter =
                AttachedPhotosAdapter(this@PlaceReviewsAdapter.context, images, object : AttachedPhotosAdapter.OnClickImageListener {
                    // The gallery gets the tapped index plus the full image and comment lists as
                    // intent extras.
                    override fun onClickImage(position: Int, images: ArrayList<String>, comments: ArrayList<String>) {
                        Analytics.trackEvent(
                            "Отзывы о заведении",
                            mapOf("Отзыв"
                                to "Переход в галерею")
                        )
                        val intent = Intent(this@PlaceReviewsAdapter.context, GalleryActivity::class.java)
                        intent.putExtra("index", position)
                        intent.putStringArrayListExtra("images", images)
                        intent.putStringArrayListExtra("images_comments", comments)
                        context?.startActivity(intent)
                    }
                })
        }

        /**
         * Any vote other than LIKE or DISLIKE, including null, shows both buttons unselected.
         */
        private fun enableButtons() {
            when (placeReviewItem.myVote) {
                PlaceReviewItem.Vote.LIKE -> {
                    likeBtn.setImageResource(R.drawable.like_sel_selected)
                    dislikeBtn.setImageResource(R.drawable.like_sel)
                    lastChose = PlaceReviewItem.Vote.LIKE
                }
                PlaceReviewItem.Vote.DISLIKE -> {
                    likeBtn.setImageResource(R.drawable.like_sel)
                    dislikeBtn.setImageResource(R.drawable.like_sel_selected)
                    lastChose = PlaceReviewItem.Vote.DISLIKE
                }
                else -> {
                    likeBtn.setImageResource(R.drawable.like_sel)
                    dislikeBtn.setImageResource(R.drawable.like_sel)
                    lastChose = null
                }
            }
        }

        /**
         * Disabling both buttons for the length of the request stops a second vote from being sent
         * before the first one is answered.
         */
        override fun onStarted(controller: BaseController<*, *>) {
            likeBtn.isEnabled = false
            dislikeBtn.isEnabled = false
        }

        override fun onSucceeded(controller: BaseController<*, *>) {
            val result = likeController.result
            votedItem.myVote = result.myVote
            votedItem.likesCount = result.likeCount.toString()
            votedItem.dislikesCount = result.dislikeCount.toString()
            // The +1 skips the header. If votedItem is no longer in items, indexOf returns -1 and
            // position 0, the header, is refreshed instead.
            this@PlaceReviewsAdapter.notifyItemChanged(items.indexOf(votedItem) + 1)
            likeBtn.isEnabled = true
            dislikeBtn.isEnabled = true
        }

        /**
         * The rollback targets the currently bound review, restoring its vote to lastChose and
         * redrawing the buttons from it.
         */
        override fun onFailed(controller: BaseController<*, *>) {
            likeBtn.isEnabled = true
            dislikeBtn.isEnabled = true
            placeReviewItem.myVote = lastChose
            enableButtons()
            Toast.makeText(this@PlaceReviewsAdapter.context, likeController.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
