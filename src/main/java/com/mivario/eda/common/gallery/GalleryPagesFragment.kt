/*
 * Shows a swipeable gallery of images, one child page per URL, each paired with the comment at the
 * same index. The image and comment lists come from the arguments set by newInstance. They are
 * also written into the saved state, so after recreation they are read from there instead. The
 * adapter is built in onActivityCreated, after onCreateView has found the view pager. Subclasses
 * read and extend the protected lists, index, id and totalSize.
 */
package com.mivario.eda.common.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.mivario.eda.R
import com.mivario.eda.base.BaseFragment

open class GalleryPagesFragment : BaseFragment() {

    companion object {
        /**
         * Only images and comments are stored here, with no index or id, so onActivityCreated
         * falls back to 0 and "0" for those two.
         */
        @JvmStatic
        fun newInstance(imagesUrl: ArrayList<String>, comments: ArrayList<String>) = GalleryPagesFragment().apply {
            val arg = Bundle()
            arg.putStringArrayList("images", imagesUrl)
            arg.putStringArrayList("images_comments", comments)
            arguments = arg
        }
    }

    protected var mImagesUrl: ArrayList<String>? = ArrayList()
    protected var mComments: ArrayList<String>? = ArrayList()
    lateinit var mPager: ViewPager2
    lateinit var mActionBar: ActionBar

    protected var mSelectedIndex = 0
    protected var mId = "0"

    /**
     * The pager's current page is saved, not the index first requested, so a recreated fragment
     * resumes on the page the user was viewing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("images", mImagesUrl)
        outState.putStringArrayList("images_comments", mComments)
        outState.putInt("index", mPager.currentItem)
        outState.putString("id", mId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_image_list, container, false)
        mPager = view.findViewById(R.id.photo_pager)
        return view
    }

    /**
     * This stays 0 until onActivityCreated, which fills it from the list size only if nothing has
     * set it yet; subclasses may replace it with a total from elsewhere.
     */
    protected var totalSize = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host must be an AppCompatActivity with a support action bar, or the cast or the !!
        // throws.
        mActionBar = (activity as AppCompatActivity).supportActionBar!!
        if (savedInstanceState == null) {
            mImagesUrl = arguments?.getStringArrayList("images")
            mComments = arguments?.getStringArrayList("images_comments")
            mSelectedIndex = arguments?.getInt("index", 0)!!
            mId = arguments?.getString("id", "0")!!
        } else {
            mImagesUrl = savedInstanceState.getStringArrayList("images")
            mComments = savedInstanceState.getStringArrayList("images_comments")
            mSelectedIndex = savedInstanceState.getInt("index", 0)
            mId = savedInstanceState.getString("id", "0")
        }
        if (totalSize == 0) {
            totalSize = mImagesUrl?.size ?: 0
        }
        mPager.adapter = object : FragmentStateAdapter(childFragmentManager, lifecycle) {

            override fun getItemCount(): Int {
                // The count is read from the live list, so items appended to mImagesUrl appear
                // once the adapter is notified.
                return mImagesUrl?.size ?: 0
            }

            override fun createFragment(position: Int): Fragment {
                return GalleryPageFragment.newInstance(mImagesUrl!![position],
                    mComments?.let {
                        if (position < it.size) {
                            it[position]
                        } else {
                            ""
                        }
                    })
            }


        }
    }
}
