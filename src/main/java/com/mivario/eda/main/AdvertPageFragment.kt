/*
 * Shows one advert page, opening the place details screen when the advert is tied to a place.
 * newInstance packs an AdvertItem into string arguments, and onCreate parses them back into a
 * fresh AdvertItem that onCreateView and every click listener read. Tapping the label swaps
 * between the advert layout with its background image and an info panel whose owner link opens a
 * URL and whose token copies an id to the clipboard. onResume always brings back the advert layout
 * if the page was left on the info panel. The fragment is registered with the shared
 * AdvertController from onActivityCreated until onDestroy, and its load callbacks do nothing.
 */
package com.mivario.eda.main

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.main.controllers.AdvertController
import com.mivario.eda.main.models.AdvInfo
import com.mivario.eda.main.models.AdvertItem
import com.mivario.eda.place.PlaceDetailsActivity

import java.security.MessageDigest

class AdvertPageFragment : Fragment(), DataLoadListener {

    private lateinit var adTitle: TextView
    private lateinit var description: TextView
    /**
     * Rebuilt from the arguments in onCreate, so the click listeners read the values passed to
     * newInstance.
     */
    private lateinit var advert: AdvertItem
    private lateinit var adBtn: Button
    private lateinit var backgroundImage: ImageView
    private lateinit var advertController: AdvertController
    /**
     * advLayout and backgroundImage are shown together while advInfo is hidden, and the label
     * click and onResume keep these three in that paired state.
     */
    private lateinit var advLayout: View
    private lateinit var advInfo: View
    private lateinit var advOwner: View
    private lateinit var advToken: View
    private lateinit var advLabel: View

    override fun onResume() {
        super.onResume()
        // If the info panel was left open, the page returns to the advert view when it comes back
        // to the foreground.
        if (advLayout.visibility == View.GONE) {
            backgroundImage.visibility = View.VISIBLE
            advLayout.visibility = View.VISIBLE
            advInfo.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getInstance makes a new controller each time, so each advert page posts and listens
        // through its own.
        advertController = AdvertController.getInstance()

        advert = AdvertItem()

        arguments?.let {
            val placeId = it.getString(PLACE_ID)
            // A missing placeId becomes 0, which onCreateView treats as an advert with no place
            // and hides the button.
            advert.placeId = if (placeId != null) placeId.toInt() else 0
            advert.title = it.getString(TITLE) ?: ""
            advert.description = it.getString(DESCRIPTION) ?: ""
            val announceId = it.getString(ANNOUNCE_ID)
            advert.announceId = if (announceId != null) announceId.toInt() else 0
            advert.backgroundImageUrl = it.getString(BACKGROUND) ?: ""
            // The two-argument getString returns "" when the key is absent, so AdvInfo always gets
            // non-null strings.
            val advErId = it.getString(ADV_ER_ID, "")
            val advAbout = it.getString(ADV_ABOUT, "")
            advert.advInfo = AdvInfo(advErId, advAbout)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.item_section_advert, container, false)
        advInfo = rootView.findViewById(R.id.adv_info)
        advLayout = rootView.findViewById(R.id.adv_layout)
        advLabel = rootView.findViewById(R.id.adv_label)
        advOwner = rootView.findViewById(R.id.adv_owner)
        // Opens aboutAdv with ACTION_VIEW, letting whatever app handles that URI show the owner
        // page; a link that nothing opens (an empty one) is ignored.
        advOwner.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(advert.advInfo.aboutAdv)
            try {
                requireContext().startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
        advToken = rootView.findViewById(R.id.adv_token)
        // Copies erId as plain text and confirms with a short toast.
        advToken.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Скопированный текст", advert.advInfo.erId)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Текст скопирован в буфер обмена", Toast.LENGTH_SHORT).show()
        }
        // Each tap flips between the two states: advert layout with background, or the info panel
        // alone.
        advLabel.setOnClickListener {
            if (advLayout.visibility == View.VISIBLE) {
                backgroundImage.visibility = View.GONE
                advLayout.visibility = View.GONE
                advInfo.visibility = View.VISIBLE
            } else {
                backgroundImage.visibility = View.VISIBLE
                advLayout.visibility = View.VISIBLE
                advInfo.visibility = View.GONE
            }
        }
        adTitle = rootView.findViewById(R.id.title)
        description = rootView.findViewById(R.id.description)
        adBtn = rootView.findViewById(R.id.advert_btn)
        backgroundImage = rootView.findViewById(R.id.background_layout)
        adTitle.text = advert.title
        // The description is HTML, and the link movement method makes its links tappable.
        description.text = HtmlCompat.fromHtml(advert.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
        description.movementMethod = LinkMovementMethod.getInstance()

        // With no place the button is gone and the description gets 7 lines, otherwise the button
        // is shown and the description is capped at 5.
        if (advert.placeId.toString() == "0" || advert.placeId.toString().isEmpty()) {
            adBtn.visibility = View.GONE
            description.maxLines = MAX_LINES
        } else {
            // Logs the announcement id to analytics and posts it to the controller before opening
            // the place screen with placeId under the "place_id" extra.
            adBtn.setOnClickListener {
                Analytics.trackEvent(
                    "Главная",
                    mapOf("Переход из новости" to advert.announceId)
                )
                advertController.logFollower(advert.announceId.toString())
                val intent = Intent(context, PlaceDetailsActivity::class.java)
                startActivity(intent.putExtra("place_id", advert.placeId.toString()))
            }
            description.maxLines = MIN_LINES
        }

        // The crop runs on the loaded image before it reaches backgroundImage.
        GlideApp.with(requireActivity()).load(advert.backgroundImageUrl)
            .transform(CutOffFucking())
            .into(backgroundImage)
        return rootView
    }

    /**
     * Scales by system density and truncates, e.g. 10 dp at density 2.0 gives 20 px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * Inverse of dpToPx, truncating, e.g. 25 px at density 2.0 gives 12 dp.
     */
    fun pxToDp(px: Int): Int {
        return (px / Resources.getSystem().displayMetrics.density).toInt()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registered here and removed in onDestroy.
        advertController.registerListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        advertController.unregisteredListener(this)
    }

    override fun onStarted(controller: BaseController<*, *>) {

    }

    override fun onSucceeded(controller: BaseController<*, *>) {

    }

    override fun onFailed(controller: BaseController<*, *>) {

    }


    companion object {

        private const val PLACE_ID = "placeId"
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val ANNOUNCE_ID = "announceId"
        private const val BACKGROUND = "background"
        private const val ADV_ER_ID = "adv_er_id"
        private const val ADV_ABOUT = "adv_about"
        private const val MIN_LINES = 5
        private const val MAX_LINES = 7

        /**
         * Ids are stored as strings and parsed back to Int in onCreate, and a null erId or
         * aboutAdv comes back as "".
         */
        fun newInstance(advert: AdvertItem): AdvertPageFragment {
            val fragment = AdvertPageFragment()
            val args = Bundle()
            args.putString(PLACE_ID, advert.placeId.toString())
            args.putString(TITLE, advert.title)
            args.putString(DESCRIPTION, advert.description)
            args.putString(ANNOUNCE_ID, advert.announceId.toString())
            args.putString(BACKGROUND, advert.backgroundImageUrl)
            args.putString(ADV_ER_ID, advert.advInfo.erId)
            args.putString(ADV_ABOUT, advert.advInfo.aboutAdv)
            fragment.arguments = args
            return fragment
        }
    }

    // Crops the image to its leftmost 500 pixels (or fewer), keeping the full height
    class CutOffFucking : BitmapTransformation() {

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {}

        override fun transform(
            pool: BitmapPool,
            toTransform: Bitmap,
            outWidth: Int,
            outHeight: Int
        ): Bitmap {
            // outWidth and outHeight are ignored: the result is at most 500 px wide, and its
            // height matches the source.
            return Bitmap.createBitmap(toTransform, 0, 0, minOf(500, toTransform.width), toTransform.height)
        }
    }
}
