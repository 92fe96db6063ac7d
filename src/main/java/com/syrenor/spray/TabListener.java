package com.syrenor.spray;

import android.support.design.widget.TabLayout;

/**
 * Tab listener that only reacts to a newly selected tab.
 */
public abstract class TabListener implements TabLayout.OnTabSelectedListener {

    public abstract void tabSelected(TabLayout.Tab tab);

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
