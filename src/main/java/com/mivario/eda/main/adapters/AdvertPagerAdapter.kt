/*
 * Pages through the items of one advert section, building a new page fragment for each position,
 * and resumes only the current page.
 */
package com.mivario.eda.main.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.mivario.eda.main.AdvertPageFragment
import com.mivario.eda.main.models.AdvertSection

class AdvertPagerAdapter(
    private val fm: FragmentManager,
    private val section: AdvertSection
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return AdvertPageFragment.newInstance(section.items[position])
    }

    override fun getCount(): Int = section.items.size

    /**
     * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

}
