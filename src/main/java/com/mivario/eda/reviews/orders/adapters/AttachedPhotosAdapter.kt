/*
 * Shows a review's attached photos as a list and keeps each ReviewImage in step with the server. A
 * local photo is drawn from its file and, while its uploadStatus is Undefined, uploaded through a
 * new ReviewImagesController. A successful upload writes the server id and URLs back into that
 * same item; a failed one drops it. In editable mode each photo gets a remove button that asks for
 * confirmation, deletes by id on the server and only then removes the item. Both removal paths
 * call OnRemovePhotoListener before notifyItemRemoved, and a tap reports the tapped position with
 * the URLs of all items.
 */
package com.mivario.eda.reviews.orders.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.main.GlideApp
import com.mivario.eda.reviews.orders.controllers.ReviewImagesController
import com.mivario.eda.reviews.orders.models.ReviewImage
import io.github.lizhangqu.coreprogress.ProgressUIListener
import java.util.ArrayList

/**
 * Entries are removed from the caller's items list in place, so the caller sees the same list
 * shrink. context must be non-null whenever rows are bound, since bind dereferences it with !!.
 */
class AttachedPhotosAdapter(
    var context: Context?,
    var items: ArrayList<ReviewImage>,
    var editable: Boolean,
    val onClickImageListener: OnClickImageListener,
    val onRemoveImage: OnRemovePhotoListener? = null
) : RecyclerView.Adapter<AttachedPhotosAdapter.AttachedImageViewHolder>() {

    /**
     * Gets the tapped position with a freshly built list of every item's imageUrl in adapter
     * order, so the position indexes into that list.
     */
    interface OnClickImageListener {
        fun onClickImage(position: Int, images: ArrayList<String>)
    }

    /**
     * Called after an item has left items but before the adapter is notified, both when an upload
     * fails and when a server delete succeeds.
     */
    interface OnRemovePhotoListener {
        fun onRemoveImage()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachedImageViewHolder {
        return AttachedImageViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_attached_image,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: AttachedImageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class AttachedImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.image_load_progress)
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val removeImage: ImageView = itemView.findViewById(R.id.remove_image)

        fun bind(reviewImage: ReviewImage) {

            // Local images come from imageFile; any other item is shown from previewUrl with a
            // placeholder.
            if (reviewImage.isLocal()) {
                GlideApp.with(context!!).load(reviewImage.imageFile).centerCrop().into(image)
                // Only Undefined starts an upload; onStarted moves the item to Loading and success
                // moves it to Done, so binding the same item again does not upload it twice.
                if (reviewImage.uploadStatus == ReviewImage.UploadStatus.Undefined) {
                    ReviewImagesController()
                        .registerListener(object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {
                                reviewImage.uploadStatus = ReviewImage.UploadStatus.Loading
                                progressBar.visibility = View.VISIBLE
                            }

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                // Each bind builds a fresh controller for one request, so its
                                // listener unregisters itself as soon as a final result arrives.
                                controller.unregisteredListener(this)
                                // The result is cast to the uploaded ReviewImage; its id and URLs
                                // are copied into the bound item so a later delete or gallery tap
                                // uses server values.
                                val result = controller.getResult() as ReviewImage
                                reviewImage.id = result.id
                                reviewImage.imageUrl = result.imageUrl
                                reviewImage.previewUrl = result.previewUrl
                                reviewImage.uploadStatus = ReviewImage.UploadStatus.Done
                                progressBar.visibility = View.GONE
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT)
                                    .show()
                                // The index is read before remove so notifyItemRemoved gets the
                                // row's old position.
                                val position = items.indexOf(reviewImage)
                                items.remove(reviewImage)
                                onRemoveImage?.onRemoveImage()
                                notifyItemRemoved(position)
                            }

                        })
                        .uploadImage(reviewImage, object : ProgressUIListener() {
                            override fun onUIProgressChanged(
                                numBytes: Long,
                                totalBytes: Long,
                                percent: Float,
                                speed: Float
                            ) {
                                // Scales percent by 100 for the bar, e.g. 0.42 becomes 42.
                                progressBar.progress = (percent * 100).toInt()
                            }

                        })
                }
            } else {
                GlideApp.with(context!!).load(reviewImage.previewUrl)
                    .placeholder(R.drawable.image_loader_placeholder)
                    .centerCrop().into(image)
            }

            if (editable) {
                removeImage.visibility = View.VISIBLE
                removeImage.setOnClickListener {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setTitle("Внимание")
                    builder.setMessage("Удалить фото?")
                    // Nothing changes locally until the server replies; the item is removed only
                    // when the Boolean result is true, and a false result leaves the photo in
                    // place without a message.
                    builder.setPositiveButton("Да") { _, _ ->
                        ReviewImagesController()
                            .registerListener(object : DataLoadListener {
                                override fun onStarted(controller: BaseController<*, *>) {

                                }

                                override fun onSucceeded(controller: BaseController<*, *>) {
                                    controller.unregisteredListener(this)
                                    val isSuccess = controller.getResult() as Boolean
                                    if (isSuccess) {
                                        val position = items.indexOf(reviewImage)
                                        items.remove(reviewImage)
                                        onRemoveImage?.onRemoveImage()
                                        notifyItemRemoved(position)
                                    }
                                }

                                override fun onFailed(controller: BaseController<*, *>) {
                                    controller.unregisteredListener(this)
                                    Toast.makeText(
                                        context,
                                        controller.errorMessage,
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            })
                            .removeImage(reviewImage.id)
                    }
                    builder.setNegativeButton("Нет", null)
                    val dialog = builder.create()
                    dialog.show()
                }
            } else {
                removeImage.visibility = View.GONE
            }

            // adapterPosition is read at tap time, so it follows earlier removals instead of the
            // position the row was bound at.
            image.setOnClickListener {
                onClickImageListener.onClickImage(adapterPosition, imageUrlList)
            }
        }

        /**
         * Rebuilt from items on every read, so it matches the current list order and length.
         */
        val imageUrlList: ArrayList<String>
            get() {
                val list = ArrayList<String>()
                for (i in items) {
                    list.add(i.imageUrl)
                }
                return list
            }
    }
}
