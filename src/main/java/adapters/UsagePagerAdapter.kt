/*
 * Serves a ViewPager a fixed list of fragments and tab titles, index for index.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages in the order they are added. The pages are told through setUserVisibleHint when they
 * become the current one.
 */
@Suppress("DEPRECATION")
class UsagePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {
	/**
	 * Kept the same length as titles by addFragment.
	 */
	private val fragments = ArrayList<Fragment>()
	private val titles = ArrayList<String>()

	/**
	 * No notifyDataSetChanged follows, so add all pages before the adapter is given to a
	 * ViewPager.
	 */
	fun addFragment(fragment: Fragment, title: String) {
		fragments.add(fragment)
		titles.add(title)
	}

	override fun getItem(position: Int): Fragment = fragments[position]

	override fun getCount(): Int = fragments.size

	override fun getPageTitle(position: Int): CharSequence = titles[position]
}
