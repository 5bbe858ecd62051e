/*
 * Lists the user's own order reviews, one row per MyOrderReview taken from the base adapter's
 * items. Binding fills the texts and hides the answer block when there is no answer. It hides the
 * rating block when the rating string is empty, loads the place logo, and shows the review's
 * photos in a horizontal strip whose taps open GalleryActivity. Tapping elsewhere on the row hands
 * the review's orderId to the listener set through setOnMyReviewClickListener, if any.
 */
package com.mivario.eda.reviews.orders.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.listeners.OnMyReviewItemClickListener
import com.mivario.eda.common.gallery.GalleryActivity
import com.mivario.eda.main.GlideApp
import com.mivario.eda.reviews.orders.models.MyOrderReview

class MyReviewFormsAdapter(context: Context) : BaseAdapter(context) {

    /**
     * Stays null until setOnMyReviewClickListener is called; row taps before then do nothing.
     */
    private var onMyReviewItemClickListener: OnMyReviewItemClickListener? = null

    fun setOnMyReviewClickListener(listener: OnMyReviewItemClickListener) {
        this.onMyReviewItemClickListener = listener
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MyOrderReviewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_my_order_review,
                parent,
                false
            )
        )
    }

    /**
     * Casts both holder and item, so every entry in items must be a MyOrderReview and the holder
     * must come from onCreateItemViewHolder.
     */
    override fun onBindItemViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        viewType: Int
    ) {
        (holder as MyOrderReviewHolder).bind(items[position] as MyOrderReview)
    }

    inner class MyOrderReviewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val placeName = itemView.findViewById<TextView>(R.id.place_name)
        private val placeCity = itemView.findViewById<TextView>(R.id.place_city)
        private val placeLogo = itemView.findViewById<ImageView>(R.id.place_logo)
        private val comment = itemView.findViewById<TextView>(R.id.comment)
        private val date = itemView.findViewById<TextView>(R.id.date)
        private val answerHeader = itemView.findViewById<View>(R.id.answer_header)
        private val answer = itemView.findViewById<TextView>(R.id.answer)
        private val ratingLayout = itemView.findViewById<View>(R.id.rating_layout)
        private val rating = itemView.findViewById<TextView>(R.id.my_rating)
        private val photos = itemView.findViewById<RecyclerView>(R.id.review_photos)

        fun bind(myReview: MyOrderReview) {
            placeName.text = myReview.placeName
            placeCity.text = myReview.placeCity
            comment.text = myReview.comment
            answer.text = myReview.answer
            date.text = myReview.date

            // answer.text is written above either way; this toggles header and text together,
            // treating null and empty alike.
            if (myReview.answer.isNullOrEmpty()) {
                answerHeader.visibility = View.GONE
                answer.visibility = View.GONE
            } else {
                answerHeader.visibility = View.VISIBLE
                answer.visibility = View.VISIBLE
            }

            // An empty rating hides the whole rating layout; the text is written only when it will
            // be shown.
            if (myReview.rating.isEmpty()) {
                ratingLayout.visibility = View.GONE
            } else {
                ratingLayout.visibility = View.VISIBLE
                rating.text = myReview.rating
            }

            GlideApp.with(context!!)
                .load(myReview.placeLogo)
                .placeholder(R.drawable.image_loader_placeholder)
                .into(placeLogo)

            // The layout manager, and below a new photo adapter, are set on each bind, so a
            // recycled row shows the photos of the review now bound to it.
            photos.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            if (myReview.photos.isEmpty()) {
                photos.visibility = View.GONE
            } else {
                photos.visibility = View.VISIBLE
                // Uses the gallery package's photo adapter, whose click callback also passes
                // per-image comments; these go to the gallery with the images and the start index.
                val adapter = com.mivario.eda.common.gallery.adapters.AttachedPhotosAdapter(context, myReview.photos, object : com.mivario.eda.common.gallery.adapters.AttachedPhotosAdapter.OnClickImageListener {
                    override fun onClickImage(position: Int, images: ArrayList<String>, comments: ArrayList<String>) {
                        Analytics.trackEvent("Отзывы о блюде", mapOf("Отзыв" to "Переход в галерею"))
                        // The outer adapter's context builds the intent; startActivity is skipped
                        // when that context is null.
                        val intent = Intent(this@MyReviewFormsAdapter.context, GalleryActivity::class.java)
                        intent.putExtra("index", position)
                        intent.putStringArrayListExtra("images", images)
                        intent.putStringArrayListExtra("images_comments", comments)
                        this@MyReviewFormsAdapter.context?.startActivity(intent)
                    }
                })
                photos.adapter = adapter
            }

            itemView.setOnClickListener {
                onMyReviewItemClickListener?.onClick(myReview.orderId)
            }
        }
    }
}
