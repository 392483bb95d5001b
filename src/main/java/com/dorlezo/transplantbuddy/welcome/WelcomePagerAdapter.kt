/*
 * Supplies the welcome pager's fragments: a fixed first page, then one AppHighlightPageFragment
 * per highlight.
 */
package com.dorlezo.transplantbuddy.welcome

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class WelcomePagerAdapter(
    private val appHighlights: List<AppHighlight>,
    fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        // One extra page for the fixed first page.
        return appHighlights.size + 1
    }

    override fun getItem(position: Int): Fragment {
        // Position 0 is the first page; position 2 shows appHighlights[1].
        return if (position == 0)
            WelcomeFirstPageFragment()
        else
            AppHighlightPageFragment.newInstance(appHighlights[position - 1])
    }
}
