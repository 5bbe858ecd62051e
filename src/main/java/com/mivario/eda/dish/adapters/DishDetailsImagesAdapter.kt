/*
 * Shows a list of image URLs as center-cropped images loaded with Glide, and opens GalleryActivity
 * at the tapped picture. The holder is an inner class, so it reads the adapter's items and context
 * directly. When an image is tapped, the holder passes its position and a fresh copy of every URL,
 * so the gallery's index matches the order of the items.
 */
package com.mivario.eda.dish.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.common.gallery.GalleryActivity
import com.mivario.eda.main.GlideApp

class DishDetailsImagesAdapter(context: Context) : BaseAdapter(context) {

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int)
            : RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_image, parent, false)

        return DishPhotoHolder(
            itemView,
        )
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int, viewType: Int) {
        holder as DishPhotoHolder
        // Non-String items are skipped, so a recycled holder keeps whatever image it last showed.
        if (items[position] is String) {
            holder.bind(items[position] as String)
        }
    }

    /**
     * Builds a new list on each call; the cast throws ClassCastException if any item is not a
     * String.
     */
    fun getImageUrlList(): ArrayList<String> {
        val images = ArrayList<String>()
        for(item in items){
            images.add(item as String)
        }
        return images
    }

    inner class DishPhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private var image = itemView.findViewById<ImageView>(R.id.image)

        fun bind(url: String) {
            // Throws if the adapter's context is null; the click listener is replaced on every
            // bind.
            GlideApp.with(context!!).load(url).centerCrop().into(image)

            setOnClick()
        }

        // Opens the gallery at the tapped image
        private fun setOnClick(){
            image.setOnClickListener {
                Analytics.trackEvent("Детали блюда", mapOf(
                    "Переход в галерею" to ""))
                val galleryIntent = Intent(context, GalleryActivity::class.java)
                galleryIntent.putExtra("index", adapterPosition)
                galleryIntent.putStringArrayListExtra("images", getImageUrlList())
                context?.startActivity(galleryIntent)
            }
        }
    }
}
