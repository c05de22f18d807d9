/*
 * ViewPager2 adapter with one page per tab item, returning the fragment each item's frame already
 * owns. When an item has no fragment, or its fragment is already attached, the adapter may trigger
 * an app restart and returns a fresh EmptyFrameFragment. Page identity follows the current items
 * array, which is public and can be replaced.
 */
package tech.pritafen.eitri.android.internal;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class TabPagerAdapter extends FragmentStateAdapter {
    public EitriTabViewActivityItem[] items;
    public final FragmentActivity activity;

    @Override
    public Fragment createFragment(int position) {
        // The app fragment is preferred, and the custom fragment is the fallback.
        EitriTabViewActivityItem item = this.items[position];
        Fragment fragment = item.getEitriAppFrame().getEitriAppFragment();
        if (fragment == null) {
            fragment = item.getEitriAppFrame().getCustomFragment();
            if (fragment == null) {
                // An item with a custom action but no fragment gets the placeholder without a
                // restart.
                if (item.getEitriAppFrame().getCustomAction() == null) {
                    Log.e("EitriBottomTabView", "fragment not found. restarting...");
                    EitriRestarter.restartApp(this.activity.getApplicationContext());
                }

                fragment = new EmptyFrameFragment();
                return fragment;
            }
        }

        // An already-added fragment can't be given to the pager again, so after asking for a
        // restart the adapter returns a new placeholder.
        if (fragment.isAdded()) {
            Log.e("EitriBottomTabView", "fragment already added. restarting...");
            EitriRestarter.restartApp(fragment.requireContext());
            fragment = new EmptyFrameFragment();
        }

        return fragment;
    }

    @Override
    public int getItemCount() {
        return this.items.length;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from EitriTabViewActivityItem.hashCode. containsItem must use the same mapping, and
        // items with equal hashes share an id.
        return (long)(this.items[position].hashCode());
    }

    @Override
    public boolean containsItem(long itemId) {
        EitriTabViewActivityItem[] tabItems = this.items;
        int length = tabItems.length;

        // A linear scan over the current items. Any item whose hash matches counts, so the pager
        // keeps that page's saved fragment state.
        for(int i = 0; i < length; ++i) {
            EitriTabViewActivityItem item = tabItems[i];
            if ((long)item.hashCode() == itemId) {
                return true;
            }
        }

        return false;
    }

    public TabPagerAdapter( FragmentActivity activity,  EitriTabViewActivityItem[] items) {
        super(activity);
        this.items = items;
        this.activity = activity;
    }
}
