/*
 * Fills a photo bar with review images for a place or a dish and opens GalleryActivity when an
 * item is tapped. refreshPhotoBar registers the adapter as the load listener of its
 * ReviewImagesController and requests at most LIMIT images for mId. onSucceeded unregisters the
 * adapter and replaces items with the result. It then shows or hides barLayout and, when the
 * server total exceeds LIMIT, appends an Int counting the images left out. items therefore mixes
 * ReviewImage entries with at most one trailing Int, and getItemViewType picks the holder from
 * that runtime class. Both holders launch the gallery with the same extras; only the start index
 * differs.
 */
package com.mivario.eda.common.gallery.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.common.gallery.GalleryActivity
import com.mivario.eda.common.gallery.GalleryPagesUpdatableFragment.ImagesControllerType
import com.mivario.eda.common.gallery.controllers.ReviewImagesController
import com.mivario.eda.common.gallery.models.ReviewImage
import com.mivario.eda.main.GlideApp

class ImagePhotoBarAdapter(
    context: Context,
    private val barLayout: LinearLayout,
    private val controllerType: ImagesControllerType,
    private var mId: String
) : BaseAdapter(context), DataLoadListener {

    /**
     * COUNT_ITEM and PHOTO_ITEM serve only as view-type keys; LIMIT both caps the request and is
     * subtracted from the total to get the count item.
     */
    companion object {
        private const val COUNT_ITEM = 4
        private const val PHOTO_ITEM = 3
        private const val LIMIT = 10
    }

    /**
     * Holds the server-reported total rather than items.size, and is sent to the gallery as
     * "size".
     */
    private var totalImageCount = 0

    /**
     * The context passed in is kept only when the adapter has none yet.
     */
    fun refreshPhotoBar(context: Context) {
        if (this.context == null) {
            this.context = context
        }
        imageListController.registerListener(this)
        when (controllerType) {
            ImagesControllerType.PLACE -> imageListController.getPlaceReviewImages(mId, limit = LIMIT)
            ImagesControllerType.DISH -> imageListController.getDishReviewImages(mId, limit = LIMIT)
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == COUNT_ITEM) {
            CountTextHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_image_count_text, parent, false)
            )
        } else {
            PhotoHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_small_image, parent, false)
            )
        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        if (holder is PhotoHolder) {
            // These casts hold because getItemViewType chose the holder from the same item's
            // runtime type.
            holder.bind((items[position] as ReviewImage).previewUrl)
        } else if (holder is CountTextHolder) {
            holder.bind(items[position] as Int)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is Int) {
            COUNT_ITEM
        } else {
            PHOTO_ITEM
        }
    }

    /**
     * The trailing Int is skipped, so this list holds only image URLs.
     */
    fun getImageUrlList(): ArrayList<String> {
        val list = ArrayList<String>()
        for (item in items) {
            if (item is ReviewImage) {
                list.add(item.imageUrl)
            }
        }
        return list
    }

    /**
     * Filtering the same way as getImageUrlList keeps both lists the same length, with "" standing
     * in for missing comments.
     */
    fun getCommentsList(): ArrayList<String> {
        val list = ArrayList<String>()
        for (item in items) {
            if (item is ReviewImage) {
                if (item.comment.isNullOrEmpty()) {
                    list.add("")
                } else {
                    list.add(item.comment!!)
                }
            }
        }
        return list
    }

    override fun onStarted(controller: BaseController<*, *>) {
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        // The adapter is unregistered first, so later loads by this controller reach it only after
        // refreshPhotoBar registers it again.
        controller.unregisteredListener(this)
        items.clear()
        val result = imageListController.getResult()
        totalImageCount = result.total
        items.addAll(result.images)
        // An empty result hides the whole bar instead of leaving an empty strip.
        if (items.size == 0) {
            barLayout.visibility = View.GONE
        } else {
            barLayout.visibility = View.VISIBLE
        }
        notifyDataSetChanged()

        // Trailing item holding the number of images not shown in the bar
        if (result.total > LIMIT) {
            // For a total of 25 with LIMIT 10, the Int 15 is appended and CountTextHolder shows
            // "+15".
            items.add(result.total - LIMIT)
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        controller.unregisteredListener(this)
    }

    private val imageListController = ReviewImagesController()

    inner class CountTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val countText: TextView = itemView.findViewById(R.id.image_count)

        init {
            itemView.setOnClickListener {
                Analytics.trackEvent(
                    "Лента фотографий", mapOf(
                        "Смотреть все фото" to ""
                    )
                )
                // The count item always opens the gallery at its first image.
                val intent = Intent(context, GalleryActivity::class.java)
                intent.putExtra("index", 0)
                intent.putStringArrayListExtra("images", getImageUrlList())
                intent.putStringArrayListExtra("images_comments", getCommentsList())
                intent.putExtra("size", totalImageCount)
                intent.putExtra("id", mId)
                intent.putExtra("type", controllerType.type)
                context?.startActivity(intent)
            }
        }

        fun bind(count: Int) {
            // Shows how many images lie beyond the bar, prefixed with a plus sign.
            countText.text = "+$count"
        }

    }

    inner class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image: ImageView = itemView.findViewById(R.id.image)

        init {
            image.setOnClickListener {
                Analytics.trackEvent(
                    "Лента фотографий", mapOf(
                        "Переход в галерею" to ""
                    )
                )
                val intent = Intent(context, GalleryActivity::class.java)
                // Photos come before the count item, so adapterPosition matches the index in the
                // URL list from getImageUrlList.
                intent.putExtra("index", adapterPosition)
                intent.putStringArrayListExtra("images", getImageUrlList())
                intent.putStringArrayListExtra("images_comments", getCommentsList())
                intent.putExtra("size", totalImageCount)
                intent.putExtra("id", mId)
                intent.putExtra("type", controllerType.type)
                context?.startActivity(intent)
            }
        }

        fun bind(url: String) {
            // context!! throws if no context was ever supplied.
            GlideApp.with(context!!).load(url).centerCrop().into(image)
        }

    }

}
