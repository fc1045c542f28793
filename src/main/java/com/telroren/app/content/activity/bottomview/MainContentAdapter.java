/*
 * Pager adapter with four fixed pages created once in the constructor, which also tracks the page
 * the pager reports as primary so callers can reach it through getCurrentFragment.
 */
package com.telroren.app.content.activity.bottomview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.chat.ChatMemberListFragment;
import com.telroren.app.content.activity.contactInfo.ContactInfoFragment;
import com.telroren.app.content.activity.yesno.YesNoFragment;

import java.util.ArrayList;

public class MainContentAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private BaseFragment currentFragment;

    public MainContentAdapter(FragmentManager fm) {
        super(fm);

        fragments.clear();

        fragments.add(ContactInfoFragment.newInstance(0));
        fragments.add(YesNoFragment.newInstance(1, 2));
        fragments.add(YesNoFragment.newInstance(2, 1));
        fragments.add(ChatMemberListFragment.newInstance(3));

    }

    @Override
    public Fragment getItem(int position) {
        // Positions run from 0 to 3, and each returns the same instance on every call.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Called by the pager whenever a page becomes primary; every page must extend BaseFragment or
     * the cast throws.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            currentFragment = ((BaseFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Null until the pager first reports a primary page.
     */
    public BaseFragment getCurrentFragment(){
        return currentFragment;
    }
}
