/*
 * Adds incremental loading to the base gallery and shows "Фото N из M" in the action bar. When the
 * user swipes to the last loaded page while fewer images than the known total are present, it asks
 * ReviewImagesController for more place or dish review images. The controller answers through the
 * DataLoadListener callbacks. On success, the results are appended to the URL and comment lists
 * shared with the base class, and the adapter is refreshed. The listener is registered when the
 * view is created and removed in onDestroy.
 */
package com.mivario.eda.common.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.common.gallery.controllers.ReviewImagesController

class GalleryPagesUpdatableFragment : GalleryPagesFragment(), DataLoadListener {

    /**
     * While a request is running, its isWorking flag blocks another one; its result and
     * errorMessage are read in the callbacks below.
     */
    private var imageListController = ReviewImagesController()

    enum class ImagesControllerType(val type: Int) {
        PLACE(1),
        DISH(2)
    }

    private var type: ImagesControllerType? = null
    private var typeNumber = 0

    companion object {
        @JvmStatic
        fun newInstance(
            imagesUrl: ArrayList<String>?,
            selectedIndex: Int,
            totalSize: Int = 0,
            typeNumber: Int = 0,
            id: String?,
            comments: ArrayList<String> = ArrayList()
        ): GalleryPagesUpdatableFragment {
            return GalleryPagesUpdatableFragment().apply {
                val arg = Bundle()
                arg.putStringArrayList("images", imagesUrl)
                arg.putStringArrayList("images_comments", comments)
                arg.putInt("index", selectedIndex)
                arg.putInt(
                    "size",
                    totalSize
                )
                arg.putInt("type", typeNumber)
                arg.putString("id", id)
                arguments = arg
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("size", totalSize)
        outState.putInt("type", typeNumber)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        imageListController.registerListener(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The base call must run first, because it fills mImagesUrl, mSelectedIndex, mId,
        // mActionBar and the adapter used below; totalSize is then overwritten here.
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState == null) {
            totalSize = arguments?.getInt("size", 0)!!
            typeNumber = arguments?.getInt("type", 0)!!
        } else {
            totalSize = savedInstanceState.getInt("size", 0)
            typeNumber = savedInstanceState.getInt("type", 0)
        }
        // Any number other than 1 or 2 leaves type null, which makes canLoad return false, so no
        // further pages are ever requested.
        when (typeNumber) {
            1 -> {
                type = ImagesControllerType.PLACE
            }
            2 -> {
                type = ImagesControllerType.DISH
            }
        }
        // Example: with 10 URLs and size 0, the title reads "Фото 1 из 10" and nothing loads,
        // because itemCount never drops below totalSize.
        if (totalSize == 0) {
            totalSize = mImagesUrl!!.size
        }
        mActionBar.title = String.format("Фото %s из %s", mSelectedIndex + 1, totalSize)
        mPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                mActionBar.title = String.format("Фото %s из %s", position + 1, totalSize)
                //Если подходит к концу и нужно загрузить данные
                if (canLoad(position + 1)) {
                    when (type) {
                        ImagesControllerType.PLACE -> {
                            imageListController.getPlaceReviewImages(
                                mId,
                                mImagesUrl!!.size
                            )
                        }
                        ImagesControllerType.DISH -> {
                            imageListController.getDishReviewImages(
                                mId,
                                mImagesUrl!!.size
                            )
                        }
                        else -> {
                        }
                    }
                }
            }

        })
        // The callback is registered before this jump, so moving to mSelectedIndex goes through
        // onPageSelected and updates the title.
        mPager.setCurrentItem(mSelectedIndex)
    }

    override fun onDestroy() {
        super.onDestroy()
        imageListController.unregisteredListener(this)
    }

    /**
     * This takes a 1-based position. Example: with 10 pages loaded and a total of 25, selecting
     * index 9 calls canLoad(10), which is true, and the request passes the current list size of
     * 10.
     */
    private fun canLoad(position: Int): Boolean {
        return mPager.adapter?.let {
            position == it.itemCount && it.itemCount < totalSize && type != null && !imageListController.isWorking
        } ?: false
    }

    override fun onStarted(controller: BaseController<*, *>) {
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        // notifyDataSetChanged makes the adapter re-read getItemCount from the longer list, so the
        // new pages can be swiped to.
        mImagesUrl?.addAll(imageListController.result.onlyImageUrls)
        mComments?.addAll(imageListController.result.onlyComments)
        mPager.adapter?.notifyDataSetChanged()
    }

    override fun onFailed(controller: BaseController<*, *>) {
        // This only shows the controller's error text; the lists and the adapter stay unchanged.
        Toast.makeText(context, imageListController.errorMessage, Toast.LENGTH_LONG).show()
    }

}
