/*
 * Shows review images as small thumbnails in a RecyclerView and, on a tap, passes the listener the
 * tapped position along with a URL list and a comment list built from the same items. The view
 * holder is inner so it can read the adapter's context, items and listener. Both lists are rebuilt
 * from the current items on every click, so they share length and order.
 */
package com.mivario.eda.common.gallery.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.common.gallery.models.ReviewImage
import com.mivario.eda.main.GlideApp

class AttachedPhotosAdapter(
        var context: Context?,
        var items: ArrayList<ReviewImage>,
        var listener: OnClickImageListener
) : RecyclerView.Adapter<AttachedPhotosAdapter.AttachedImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachedImageViewHolder {
        return AttachedImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_small_image, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AttachedImageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun getImageUrlList(): ArrayList<String> {
        val list = ArrayList<String>()
        for (item in items) {
            list.add(item.imageUrl)
        }
        return list
    }

    fun getCommentsList(): ArrayList<String> {
        val list = ArrayList<String>()
        for (item in items) {
            // A null or empty comment becomes "" so every image keeps a slot and comment indexes
            // line up with URL indexes.
            if (item.comment.isNullOrEmpty()) {
                list.add("")
            } else {
                list.add(item.comment!!)
            }
        }
        return list
    }

    inner class AttachedImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image: ImageView = itemView.findViewById(R.id.image)

        init {
            // adapterPosition is read when the click happens, so it is the holder's current
            // position, not the one it was bound at.
            image.setOnClickListener { listener.onClickImage(adapterPosition, getImageUrlList(), getCommentsList()) }
        }

        fun bind(reviewImage: ReviewImage) {
            // The thumbnail comes from previewUrl, while the listener receives the full imageUrl
            // values; context!! throws if the adapter was built with a null context.
            GlideApp.with(context!!).load(reviewImage.previewUrl).centerCrop().into(image)
        }
    }

    interface OnClickImageListener {
        fun onClickImage(position: Int, images: ArrayList<String>, comments: ArrayList<String> = ArrayList())
    }

}
