/*
 * Drives a list of review forms in a RecyclerView, made of dish review rows, place review rows and
 * text dividers, each drawn by its own holder picked from the item's class in getItemViewType.
 * Holders write the user's rating and comment straight back into the model objects in items, so
 * those models hold the edited state that getPlaceReview and other callers read later. The
 * editable flag is read at each bind and switches a form between an input field with a counter and
 * a read-only comment text. Photos move in two steps: a dish row's add button hands its item to
 * reviewsAdapterEventsListener, and addPhotoToDishReview later adds an image to the matching dish
 * and redraws that row.
 */
package com.mivario.eda.reviews.orders.adapters

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseAdapter
import com.mivario.eda.common.gallery.GalleryActivity
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.reviews.orders.models.DishReviewItem
import com.mivario.eda.reviews.orders.models.PlaceReviewItem
import com.mivario.eda.reviews.orders.models.ReviewImage

/**
 * Holders read editable only when they bind, so changing it reaches a row only once that row is
 * rebound, for example after a notify call.
 */
class ReviewsFormsAdapter(context: Context?, var editable: Boolean) :
    BaseAdapter(context) {

    /**
     * Gets the add-photo click from dish rows; while it is null the click does nothing.
     */
    var reviewsAdapterEventsListener: ReviewsAdapterEventsListener? = null

    /**
     * The three view type codes are used alongside the base class's own types. MAX_COMMENT_LENGTH
     * caps comment input, and MAX_PHOTO_COUNT caps photos per dish both in the form and in
     * addPhotoToDishReview.
     */
    companion object {
        const val DISH_REVIEW_ITEM = 3
        const val PLACE_REVIEW_ITEM = 4
        const val DIVIDER_TEXT_ITEM = 5
        const val MAX_COMMENT_LENGTH = 250
        const val MAX_PHOTO_COUNT = 4
    }

    /**
     * Receives the codes that getItemViewType produces. Each branch inflates its layout without
     * attaching it to parent, and the RecyclerView adds the view itself.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            DISH_REVIEW_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_review_dish_form, parent, false)
                DishReviewFormHolder(view)
            }

            PLACE_REVIEW_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_review_place_form, parent, false)
                PlaceReviewFormHolder(view)
            }

            DIVIDER_TEXT_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_divider_text, parent, false)
                DividerTextViewHolder(view)
            }

            else -> null!!
        }
    }

    /**
     * Returns the first PlaceReviewItem in items. It is the same object the place form edits, so
     * it already carries the user's current rating and comment.
     */
    fun getPlaceReview(): PlaceReviewItem {
        return items.firstOrNull { it is PlaceReviewItem } as PlaceReviewItem
    }

    /**
     * Adds the image to each dish row whose id equals image.dishId and redraws that row. A row
     * that already holds MAX_PHOTO_COUNT photos gets nothing.
     */
    fun addPhotoToDishReview(image: ReviewImage) {
        items
            .filterIsInstance<DishReviewItem>()
            .filter { it.id == image.dishId }
            .forEach {
                val position = items.indexOf(it)
                // This return leaves the whole method, not just the lambda, so once a full
                // matching dish is met no later match is visited. For example, a dish with 4
                // photos drops the image.
                if (it.yourPhotos.size >= MAX_PHOTO_COUNT) return
                it.yourPhotos.add(image)
                notifyItemChanged(position)
            }
    }

    /**
     * The casts hold because getItemViewType and onCreateItemViewHolder pair each type code with
     * one holder class and one item class. A code without a branch here binds nothing.
     */
    override fun onBindItemViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        viewType: Int
    ) {
        when (viewType) {
            DISH_REVIEW_ITEM -> {
                (holder as DishReviewFormHolder).bind(items.get(position) as DishReviewItem)
            }

            PLACE_REVIEW_ITEM -> {
                (holder as PlaceReviewFormHolder).bind(items.get(position) as PlaceReviewItem)
            }

            DIVIDER_TEXT_ITEM -> {
                (holder as DividerTextViewHolder).bind(items[position] as DividerTextItem)
            }

        }
    }

    /**
     * Asks the base class first. A row it reports as ITEM is mapped by its item class to this
     * adapter's codes, and an item of any other class keeps the base type. A row the base gives
     * any other type keeps that type unchanged.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = ITEM
        if (super.getItemViewType(position) == viewType) {
            viewType = when (val item = items.get(position)) {
                is DishReviewItem -> DISH_REVIEW_ITEM
                is PlaceReviewItem -> PLACE_REVIEW_ITEM
                is DividerTextItem -> DIVIDER_TEXT_ITEM
                else -> super.getItemViewType(position)
            }
        } else {
            viewType = super.getItemViewType(position)
        }
        return viewType
    }

    inner class DishReviewFormHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        private val dishName = itemView.findViewById<TextView>(R.id.dish_name)
        private val dishDescription = itemView.findViewById<TextView>(R.id.dish_description)
        private val dishImage = itemView.findViewById<ImageView>(R.id.dish_image)

        /**
         * Both bars get the item's rating, but bind always shows the new-style bar and makes it
         * dishRatingBar, while the old-style bar stays hidden.
         */
        private val dishRatingNewStyle = itemView.findViewById<RatingBar>(R.id.dish_rating)
        private val dishRatingOldStyle = itemView.findViewById<RatingBar>(R.id.dish_rating_old)
        var dishRatingBar: RatingBar = dishRatingNewStyle
        private var dishDisabledComment =
            itemView.findViewById<TextView>(R.id.disabled_comment) // readonly text view
        private val dishComment = itemView.findViewById<EditText>(R.id.dish_comment) // editable text view
        private val addPhotoButton = itemView.findViewById<ImageButton>(R.id.add_photo_button)
        private val attachedPhotoList = itemView.findViewById<RecyclerView>(R.id.photo_list)
        private var dishCommentLimitLabel = itemView.findViewById<TextView>(R.id.text_count_limit)
        /**
         * Set on each bind, although onClick and the listeners look the item up by adapterPosition
         * instead.
         */
        private var dishReviewItem: DishReviewItem? = null
        /**
         * Kept between binds so that the next bind can remove it before it sets new text.
         */
        private var commentWatcher: TextWatcher? = null

        /**
         * The click listener and layout manager do not depend on the item, so they are set once
         * per holder rather than on each bind.
         */
        init {
            addPhotoButton.setOnClickListener(this)
            attachedPhotoList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

        fun bind(dishReviewItem: DishReviewItem) {
            this.dishReviewItem = dishReviewItem
            // Tapping the image opens the dish's details, passing the dish id.
            dishImage.setOnClickListener({
                context?.startActivity(Intent(context, DishDetailsActivity::class.java)
                    .putExtra("dish_id", dishReviewItem.id))
            })
            // The placeholder shows until Glide has loaded the dish image into the view.
            Glide.with(context!!)
                .load(dishReviewItem.imageUrl)
                .placeholder(R.drawable.image_loader_placeholder)
                .into(dishImage)
            dishName.text = dishReviewItem.name
            dishDescription.text = dishReviewItem.description

            dishRatingNewStyle.rating = dishReviewItem.yourRating
            dishRatingOldStyle.rating = dishReviewItem.yourRating

            dishRatingNewStyle.visibility = View.VISIBLE
            dishRatingOldStyle.visibility = View.GONE

            dishRatingBar = dishRatingNewStyle
            // A read-only form turns the bar into an indicator, which shows the rating but ignores
            // touches.
            dishRatingBar.setIsIndicator(!editable)
            dishRatingBar.isActivated = true

            dishDisabledComment.text = dishReviewItem.yourComment
            // The last bind's watcher goes first, so watchers don't pile up on the field.
            dishComment.removeTextChangedListener(commentWatcher)
            dishComment.setText(dishReviewItem.yourComment)

            // With 3 photos the button shows, and with 4 it hides. A read-only form never shows
            // it.
            addPhotoButton.visibility =
                if (editable && dishReviewItem.yourPhotos.size < MAX_PHOTO_COUNT) View.VISIBLE
                else View.GONE
            // LengthFilter stops input from growing past 250 characters.
            dishComment.filters = arrayOf(InputFilter.LengthFilter(MAX_COMMENT_LENGTH))
            // The counter starts from the saved comment, so a 12-character comment shows 12/250.
            // The watcher keeps it current after that.
            dishCommentLimitLabel.text = buildString {
                append(dishReviewItem.yourComment.length)
                append("/")
                append(MAX_COMMENT_LENGTH)
            }

            // Looks the item up by adapterPosition when the rating changes, rather than using the
            // bound one, so the rating lands on whichever item sits at this row now.
            dishRatingBar.setOnRatingBarChangeListener { ratingBar, rating, fromTouch ->
                val dishReviewItem = items[adapterPosition] as DishReviewItem
                dishReviewItem.yourRating = rating
            }

            // Tapping the comment field while the rating is below 1 only shows an alert dialog. It
            // does not clear or disable the field.
            dishComment.setOnClickListener {
                if (dishRatingBar.rating < 1) {
                    val dialog = AlertDialog.Builder(context!!)
                        .setTitle("Внимание")
                        .setMessage("Сначала необходимо поставить оценку")
                        .setPositiveButton("OK", null)
                        .create()
                    dialog.show()
                }
            }

            // Only afterTextChanged does any work; the other two callbacks are empty.
            commentWatcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Each edit copies the full text into the item at the current position and
                    // refreshes the counter, so the model matches what is on screen.
                    val dishReviewItem = items[adapterPosition] as DishReviewItem
                    dishReviewItem.yourComment = s.toString()
                    dishCommentLimitLabel.text = buildString {
                        append(s?.length)
                        append("/")
                        append(MAX_COMMENT_LENGTH)
                    }
                }
            }
            // Added after setText, so loading the saved comment does not fire the watcher and
            // rewrite the item.
            dishComment.addTextChangedListener(commentWatcher)

            if (editable) {
                dishComment.visibility = View.VISIBLE
                dishCommentLimitLabel.visibility = View.VISIBLE
                dishDisabledComment.visibility = View.GONE
            } else {
                dishComment.visibility = View.GONE
                dishCommentLimitLabel.visibility = View.GONE
                // An empty saved comment hides the read-only view, so no blank comment block shows.
                dishDisabledComment.visibility =
                    if (dishDisabledComment.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            // Builds a new photo adapter on each bind over the item's own yourPhotos list. Its
            // remove callback rereads the size of that list to bring the add button back once the
            // count drops below MAX_PHOTO_COUNT.
            attachedPhotoList.adapter = AttachedPhotosAdapter(
                context,
                dishReviewItem.yourPhotos,
                editable,
                object : AttachedPhotosAdapter.OnClickImageListener {
                    // Logs an analytics event, then opens the gallery at the tapped index with the
                    // image list.
                    override fun onClickImage(position: Int, images: java.util.ArrayList<String>) {
                        Analytics.trackEvent(
                            "Отзывы о блюде",
                            mapOf(
                                "Отзыв" to "Переход в галерею"
                            )
                        )
                        val intent = Intent(context, GalleryActivity::class.java)
                        intent.putExtra("index", position)
                        intent.putStringArrayListExtra("images", images)
                        context?.startActivity(intent)
                    }
                },
                object : AttachedPhotosAdapter.OnRemovePhotoListener {
                    override fun onRemoveImage() {
                        addPhotoButton.visibility =
                            if (dishReviewItem.yourPhotos.size < MAX_PHOTO_COUNT) View.VISIBLE
                            else View.GONE
                    }
                }
            )
        }


        /**
         * Hands the listener the dish at this row at click time. addPhotoToDishReview matches
         * images back to rows by the dish id.
         */
        override fun onClick(v: View?) {
            reviewsAdapterEventsListener?.onAttachImageClick(items[adapterPosition] as DishReviewItem)
        }

    }

    /**
     * Holds the same form as a dish row but without photos, and adds a read-only block for the
     * place's answer. Unlike the dish row, its listeners write into the item captured at bind
     * time, not one looked up by adapterPosition.
     */
    inner class PlaceReviewFormHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val placeLogo = itemView.findViewById<ImageView>(R.id.place_logo)
        private val placeName = itemView.findViewById<TextView>(R.id.place_name)
        private val placeType = itemView.findViewById<TextView>(R.id.place_type)

        private val placeRatingNewStyle = itemView.findViewById<RatingBar>(R.id.place_rating)
        private val placeRatingOldStyle = itemView.findViewById<RatingBar>(R.id.place_rating_old)

        var placeRatingBar: RatingBar = placeRatingNewStyle
        private var placeDisabledComment = itemView.findViewById<TextView>(R.id.disabled_comment) // readonly text view
        private val placeComment = itemView.findViewById<EditText>(R.id.place_comment) // editable text view
        private var placeCommentLimitLabel = itemView.findViewById<TextView>(R.id.text_count_limit)
        private var answerLayout: LinearLayout = itemView.findViewById(R.id.answer_layout)
        private var placeAnswer: TextView = itemView.findViewById(R.id.place_answer)
        private var commentWatcher: TextWatcher? = null

        fun bind(placeReviewItem: PlaceReviewItem) {
            placeName.text = placeReviewItem.name
            // Tapping the name does exactly what tapping the logo does.
            placeName.setOnClickListener { placeLogo.callOnClick() }
            placeType.text = placeReviewItem.type

            Glide.with(context!!)
                .load(placeReviewItem.imageUrl)
                .placeholder(R.drawable.image_loader_placeholder)
                .into(placeLogo)
            // Opens the place's details, passing placeId.
            placeLogo.setOnClickListener {
                context?.startActivity(Intent(context, PlaceDetailsActivity::class.java)
                    .putExtra("place_id", placeReviewItem.placeId))
            }

            placeRatingNewStyle.rating = placeReviewItem.yourRating
            placeRatingOldStyle.rating = placeReviewItem.yourRating

            placeRatingNewStyle.visibility = View.VISIBLE
            placeRatingOldStyle.visibility = View.GONE

            // As in the dish row, the new-style bar is always the one shown and used, and a
            // read-only form makes it an indicator.
            placeRatingBar = placeRatingNewStyle
            placeRatingBar.setIsIndicator(!editable)
            placeRatingBar.isActivated = true

            placeDisabledComment.text = placeReviewItem.yourComment
            // The last bind's watcher, which holds the last bound item, goes before the new text.
            placeComment.removeTextChangedListener(commentWatcher)
            placeComment.setText(placeReviewItem.yourComment)
            placeComment.filters = arrayOf(InputFilter.LengthFilter(MAX_COMMENT_LENGTH))
            placeCommentLimitLabel.text = buildString {
                append(placeReviewItem.yourComment.length)
                append("/")
                append(MAX_COMMENT_LENGTH)
            }

            // The answer block shows only when the answer is non-null and non-empty. Otherwise it
            // is hidden, so a recycled view does not keep the previous place's answer.
            if (!placeReviewItem.answer.isNullOrEmpty()) {
                answerLayout.visibility = View.VISIBLE
                placeAnswer.text = placeReviewItem.answer
            } else {
                answerLayout.visibility = View.GONE
            }

            // Writes the new rating into the item captured by this bind.
            placeRatingBar.setOnRatingBarChangeListener { ratingBar, rating, fromTouch ->
                placeReviewItem.yourRating = rating
            }

            placeComment.setOnClickListener {
                if (placeRatingBar.rating < 1) {
                    val dialog = AlertDialog.Builder(context!!)
                        .setTitle("Внимание")
                        .setMessage("Сначала необходимо поставить оценку")
                        .setPositiveButton("OK", null)
                        .create()
                    dialog.show()
                }
            }

            commentWatcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Copies the full text into the bound item and updates the counter, for
                    // example 40/250 after 40 characters.
                    placeReviewItem.yourComment = s.toString()
                    placeCommentLimitLabel.text = buildString {
                        append(s?.length)
                        append("/")
                        append(MAX_COMMENT_LENGTH)
                    }
                }
            }
            // Added after setText, so the saved text does not fire the watcher.
            placeComment.addTextChangedListener(commentWatcher)

            // An editable form shows the input and counter. A read-only form hides both and makes
            // the saved comment visible when it has text.
            if (editable) {
                placeComment.visibility = View.VISIBLE
                placeDisabledComment.visibility = View.GONE
                placeCommentLimitLabel.visibility = View.VISIBLE
            } else {
                placeComment.visibility = View.GONE
                placeCommentLimitLabel.visibility = View.GONE
                if (!placeDisabledComment.text.isNullOrEmpty()) {
                    placeDisabledComment.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Plain model for a divider row. Because the class is open, subclasses also map to
     * DIVIDER_TEXT_ITEM and show their title.
     */
    open class DividerTextItem(
        var title: String
    )

    inner class DividerTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dividerText = itemView.findViewById<TextView>(R.id.divider_text)
        fun bind(dividerTextItem: DividerTextItem) {
            dividerText.text = dividerTextItem.title
        }
    }

    /**
     * Implemented outside the adapter to handle a dish row's add-photo button, receiving that
     * row's item.
     */
    interface ReviewsAdapterEventsListener {
        fun onAttachImageClick(dishReviewItem: DishReviewItem)
    }

}
