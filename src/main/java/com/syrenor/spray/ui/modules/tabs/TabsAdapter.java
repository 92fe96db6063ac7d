/*
 * Serves five fixed pages by position, creating each fragment on first request and caching it in a
 * map so later getItem calls for that position return the same instance.
 */
package com.syrenor.spray.ui.modules.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.syrenor.spray.ui.modules.friends.FriendsFragment;
import com.syrenor.spray.ui.modules.maintabs.rooms.InboxFragment;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayBoxFragment;
import com.syrenor.spray.ui.modules.settings.SettingsFragment;
import com.syrenor.spray.ui.modules.user.UserFragment;

import java.util.HashMap;

public class TabsAdapter extends FragmentStatePagerAdapter {
    private static int TABS_COUNT = 5;
    public static int OFFSCREEN_PAGE_LIMIT = 4;

    public static int INITIAL_OFFSCREEN_PAGE_LIMIT = 1;

    private HashMap<Integer, Fragment> fragments;

    public TabsAdapter(FragmentManager fm) {
        super(fm);
        fragments = new HashMap<>(TABS_COUNT);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A position outside 0 to 4 leaves fragment null, and that null is cached and returned on
        // every later request for it.
        if (fragments.containsKey(position)) {
            fragment = fragments.get(position);
        } else {
            // The case order fixes the page order: settings, user, spray box, inbox, friends.
            switch (position) {
                case 0:
                    fragment = new SettingsFragment();
                    break;
                case 1:
                    fragment = new UserFragment();
                    break;
                case 2:
                    fragment = new SprayBoxFragment();
                    break;
                case 3:
                    fragment = new InboxFragment();
                    break;
                case 4:
                    fragment = new FriendsFragment();
                    break;
            }
            fragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return TABS_COUNT;
    }
}
