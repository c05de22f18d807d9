/*
 * Runs one tab's machine in a frame and stores the resulting fragment in that tab's item. It then
 * pushes the updated item list into the view pager's adapter so the pages are rebuilt.
 */
package tech.pritafen.eitri.android.internal

import android.util.Log
import androidx.viewpager2.widget.ViewPager2
import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity
import tech.pritafen.eitri.eitri_android.R

internal class BottomTabsRefresher(
    private val machine: EitriMachine,
    private val input: RunInput,
    private val tab: EitriTabViewActivityInput,
    private val index: Int,
    private val activity: EitriBottomTabViewActivity,
) {
    suspend fun refresh() {
        // Any exception from running the machine or updating the pager is logged and swallowed, so
        // the caller never sees a failure.
        try {
            val result = machine.runInFrame(input)
            // index must lie within itemList, and an out-of-range index throws and ends up in the
            // log.
            tab.itemList[index].eitriAppFrame.eitriAppFragment = result.fragment
            val viewPager: ViewPager2 = activity.findViewById(R.id.viewPager)
            val adapter = viewPager.adapter as? TabPagerAdapter
            // The adapter is only touched while the activity and its fragment manager are alive;
            // otherwise the fragment is stored but the pager is left as is.
            if (adapter != null &&
                !activity.isDestroyed &&
                !activity.supportFragmentManager.isDestroyed
            ) {
                adapter.items = tab.itemList
                adapter.notifyDataSetChanged()
                activity.applySafeAreaOnMachines()
            }
        } catch (exception: Exception) {
            Log.e("EitriBottomTabView", "processTabsWithError", exception)
        }
    }
}
