/*
 * Feeds tab fragments to a ViewPager from an array of EitriTabViewActivityItem, resuming only the
 * visible page; updateItems swaps the array and refreshes the pager.
 */
package tech.pritafen.eitri.android.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class CustomPagerAdapter(fm: FragmentManager, private var inputList: Array<EitriTabViewActivityItem>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        val eitriAppLoaderFragment = inputList[position].eitriAppFrame
        // Falls back from the loaded app fragment to the custom fragment and then to an
        // EmptyFragment, so a page never comes back null.
        return eitriAppLoaderFragment.eitriAppFragment ?: eitriAppLoaderFragment.customFragment
        ?: EmptyFragment()
    }


    override fun getCount(): Int = inputList.size

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager drop and recreate error fragments on notifyDataSetChanged,
        // while all others stay in place.
        return if (obj is EitriTabViewErrorFragment) {
            POSITION_NONE
        } else {
            POSITION_UNCHANGED
        }
    }

    fun updateItems(inputList: Array<EitriTabViewActivityItem>) {
        this.inputList = inputList
        notifyDataSetChanged()
    }
}
