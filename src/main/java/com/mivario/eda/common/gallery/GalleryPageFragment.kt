/*
 * Shows one gallery image in a zoomable PhotoView, with an optional caption under it. newInstance
 * puts the URL and comment into the arguments. onCreateView binds the two views, and
 * onActivityCreated reloads the values from saved state or arguments, loads the image with Glide
 * and shows or hides the caption. onSaveInstanceState writes the same keys so that a recreated
 * page gets them back.
 */
package com.mivario.eda.common.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.chrisbanes.photoview.PhotoView
import com.mivario.eda.R
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.main.GlideApp

class GalleryPageFragment : BaseFragment() {
    private var mImageUrl: String? = null
    /**
     * Assigned in onCreateView and read in onActivityCreated, which runs afterwards; touching them
     * before onCreateView throws.
     */
    lateinit var mTouchImageView: PhotoView
    lateinit var mCommentView: TextView
    private var mComment: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRefreshCartStateOnResume = false
        mImageUrl = arguments?.getString(IMAGE_URL)
        mComment = arguments?.getString(COMMENT)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.item_lists_image, container, false)
        mTouchImageView = view.findViewById(R.id.zoomable_image)
        mCommentView = view.findViewById(R.id.comment)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(IMAGE_URL, mImageUrl)
        outState.putString(COMMENT, mComment)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Once the fragment has been recreated, saved state wins over the arguments; both use the
        // same keys.
        if (savedInstanceState == null) {
            mImageUrl = arguments?.getString(IMAGE_URL)
            mComment = arguments?.getString(COMMENT)
        } else {
            mImageUrl = savedInstanceState.getString(IMAGE_URL)
            mComment = savedInstanceState.getString(COMMENT)
        }

        // The placeholder shows until Glide has loaded the image into the view.
        GlideApp.with(requireContext())
                .load(mImageUrl)
                .placeholder(R.drawable.image_loader_placeholder)
                .into(mTouchImageView)

        // A null or empty comment hides the caption completely, since GONE takes no layout space.
        // Otherwise the text is set and the view is made visible again.
        if (mComment.isNullOrEmpty()) {
            mCommentView.visibility = View.GONE
        } else {
            mCommentView.text = mComment
            mCommentView.visibility = View.VISIBLE
        }
    }

    companion object {
        const val IMAGE_URL = "image_url"
        const val COMMENT = "image_comment"
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_THRESHOLD_VELOCITY = 200

        @JvmStatic
        fun newInstance(imageUrl: String, comment: String?): GalleryPageFragment {
            return GalleryPageFragment().apply {
                arguments = Bundle().apply {
                    putString(IMAGE_URL, imageUrl)
                    putString(COMMENT, comment)
                }
            }
        }
    }
}
