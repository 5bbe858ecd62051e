/*
 * Hosts the "other" menu. It builds a fixed list of sections once in onCreate and shares that same
 * list with a SectionsAdapter once the activity is created. A "my reviews" section is inserted at
 * index 1 while an account exists and removed when none does. That check reruns on create, on
 * logout, on resume and when the fragment is shown again, each time followed by a full rebind.
 * Section clicks either replace the root content with another fragment on the back stack or start
 * the settings activity.
 */
package com.mivario.eda.other

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.EdaApp
import com.mivario.eda.discounts.DiscountsFragment
import com.mivario.eda.main.MainActivity
import com.mivario.eda.place.PlacesListByRatingFragment
import com.mivario.eda.reviews.orders.MyOrderReviewsFragment
import java.util.ArrayList

class SectionsMenuFragment : BaseFragment() {
    private lateinit var sectionsList: androidx.recyclerview.widget.RecyclerView
    /**
     * This is the same instance the adapter draws from; any change must be followed by
     * notifyDataSetChanged.
     */
    private val sections: ArrayList<SectionMenu> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.trackEvent("Другое", mapOf("Просмотр" to ""))
        // The Profile entry at index 0 lies under the adapter's header row, so its icon and name
        // are not shown.
        sections.add(SectionMenu(SectionMenu.Section.Profile, R.drawable.ic_my_orders))
        sections.add(SectionMenu(SectionMenu.Section.PlacesList, R.drawable.ic_ratings))
        sections.add(SectionMenu(SectionMenu.Section.Discount, R.drawable.ic_discount))
        sections.add(SectionMenu(SectionMenu.Section.Settings, R.drawable.ic_settings))
        sections.add(SectionMenu(SectionMenu.Section.About, R.drawable.ic_about))
        // With an account, the list becomes Profile, MyReviews, PlacesList, Discount, Settings,
        // About.
        showOrHideMyReviews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_section_list, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.setTitle("Другое")
        isUpButtonVisible = false
        sectionsList = view.findViewById(R.id.sections_list)
        sectionsList.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // sectionsList must already have been set in onCreateView before the adapter is attached
        // here.
        sectionsList.adapter = SectionsAdapter(sections, this)
        (sectionsList.adapter as SectionsAdapter).sectionsAdapterEventListener = object : SectionsAdapter.OnSectionsAdapterEventListener {
            override fun onSectionClick(item: SectionMenu) {
                Analytics.trackEvent("Другое", mapOf("Нажатие кнопки" to item.section.sectionName))
                // Profile has no branch and falls to else; its position is the header, whose
                // holder never reports section clicks.
                when (item.section) {
                    SectionMenu.Section.About -> transaction(AboutFragment.newInstance())
                    SectionMenu.Section.Settings -> startActivity(Intent(activity, SettingActivity::class.java))
                    SectionMenu.Section.Discount -> transaction(DiscountsFragment.newInstance())
                    SectionMenu.Section.PlacesList -> transaction(PlacesListByRatingFragment.newInstance(SectionMenu.Section.PlacesList.sectionName))
                    SectionMenu.Section.MyReviews -> transaction(MyOrderReviewsFragment.newInstance())
                    else -> {}
                }

            }

            // The logout path calls notifyDataSetChanged right after this listener returns, so the
            // removed MyReviews row is redrawn at once.
            override fun onLogout() {
                showOrHideMyReviews()
            }

        }
    }

    private fun transaction(fragment: Fragment) {
        // Adding to the back stack lets Back return to this menu.
        rootFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit()
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).bottomNavigationView.visibility = View.VISIBLE
        showOrHideMyReviews()
        (sectionsList.adapter as SectionsAdapter).notifyDataSetChanged()
    }

    /**
     * Repeated calls never duplicate the row: insertion happens only when no MyReviews entry is
     * found. Signed in with five base entries, the list grows to six, a second call leaves six,
     * and after logout it drops back to five. Callers must rebind afterwards.
     */
    private fun showOrHideMyReviews() {
        if (!EdaApp.isAccountExists()) {
            var sectionMyReviews: SectionMenu? = null
            sections.forEach { if (it.section == SectionMenu.Section.MyReviews) sectionMyReviews = it }
            sectionMyReviews?.let { sections.remove(it) }
        } else {
            var sectionMyReviews: SectionMenu? = null
            sections.forEach { if (it.section == SectionMenu.Section.MyReviews) sectionMyReviews = it }
            if (sectionMyReviews == null) {
                // Index 1 makes it the first ordinary row, right below the header.
                sections.add(1, SectionMenu(SectionMenu.Section.MyReviews, R.drawable.ic_review))
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden)
            // When the fragment is not resumed, the list is left alone and onResume later does the
            // same update.
            if (isResumed) {
                showOrHideMyReviews()
                sectionsList.adapter?.notifyDataSetChanged()
            }
    }

}
