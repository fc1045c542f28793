/*
 * Fragment that hosts two non-swipeable pages, the yes/no list and the matched chat list, and
 * switches the yes/no list between two show types from an options menu action. onCreateView reads
 * the show type from the arguments and builds the pager, and the pager's adapter stores both page
 * fragments in fields. The host's display, hide, refresh and GCM listener calls are then forwarded
 * to those fragments. Tapping the menu action updates its icon, tells YesNoHelper the list type
 * and passes the show type to the yes/no page.
 */
package com.telroren.app.content.activity.yesno;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.base.NonSwipeableViewPager;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListFragment;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.YesNoHelper;

import java.util.ArrayList;

public class YesNoSelectFragment extends BaseFragment {

    private View view;
    private Context mContext;

    /**
     * Both child fields are assigned in the ViewPagerAdapter constructor during initList and then
     * set to the fragments the pager actually shows, so they stay null until onCreateView has
     * run, and every forwarding method below depends on them.
     */
    private YesNoFragment yesNoFragment;
    private ChatMatchedMemberListFragment chatMatchedFragment;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NonSwipeableViewPager mViewPager;

    /**
     * Toggled by the menu action. It is read from the arguments with 0 as the default when
     * arguments exist, and set to 1 when there are none.
     */
    private int yesNoShowType;
    private MenuItem mYesNoMenuItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without this the host never calls onCreateOptionsMenu, so mYesNoMenuItem would stay null
        // and changeYesNoType would fail.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    public static YesNoSelectFragment newInstance(int index, int showType) {
        YesNoSelectFragment f = new YesNoSelectFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("yesNoShowType", showType);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_yesno, container, false);
        mContext = getActivity();

        if (getArguments() != null) {
            yesNoShowType = getArguments().getInt("yesNoShowType", 0);
        } else {
            yesNoShowType = 1;
        }
        initList(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_yesno, menu);
        mYesNoMenuItem = menu.findItem(R.id.action_yesno);

        // Type 1 shows the grid icon; every other value, including the default 0, shows the card
        // icon.
        if (yesNoShowType == 1) {
            mYesNoMenuItem.setIcon(R.drawable.ic_gridview);
        } else {
            mYesNoMenuItem.setIcon(R.drawable.ic_cardview);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_yesno:
                // Any value other than 1 becomes 1, so a starting value of 0 goes to 1 on the
                // first tap, then to 2, then back to 1.
                if (yesNoShowType == 1) {
                    yesNoShowType = 2;
                } else {
                    yesNoShowType = 1;
                }
                changeYesNoType(yesNoShowType);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    private void initList(View view) {
        mViewPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        // Uses the activity's fragment manager, so the two pages are managed by the activity and
        // not nested under this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager());

        // With only two pages, a limit of 1 keeps both alive, so neither page fragment is torn
        // down while the other is shown.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(adapter);
        // Starts on page 0, the yes/no list, without animation.
        mViewPager.setCurrentItem(0, false);

        AppGlobal.getImageResourseID(getContext(), "matched_listing_"+getResources().getString(R.string.language_name),R.drawable.matched_listing_tc);
    }

    public void changeYesNoType(int showType) {

        // Show type 2 sends list type 1 and shows the card icon; any other value sends 0 and shows
        // the grid icon. mYesNoMenuItem must already exist, so this requires onCreateOptionsMenu
        // to have run.
        if (showType == 2) {
            YesNoHelper.getSharedHelper(mContext).sendListType(1);
            mYesNoMenuItem.setIcon(R.drawable.ic_cardview);
        } else {
            YesNoHelper.getSharedHelper(mContext).sendListType(0);
            mYesNoMenuItem.setIcon(R.drawable.ic_gridview);
        }

        yesNoFragment.changeShowingType(showType);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void willBeDisplayed() {
        super.willBeDisplayed();
        if (mViewPager != null) {
            // Only the page that is showing is told it is displayed, while willBeHidden below
            // notifies both pages.
            if (mViewPager.getCurrentItem() == 1) {
                chatMatchedFragment.willBeDisplayed();
            } else {
                yesNoFragment.willBeDisplayed();
            }
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        if (mViewPager != null) {
            // Both children are notified, since either page may be the one on screen.
            yesNoFragment.willBeHidden();
            chatMatchedFragment.willBeHidden();
        }
    }

    @Override
    public void refresh() {
        // Page 1 holds the matched chat list, page 0 the yes/no list
        if (mViewPager.getCurrentItem() == 1) {
            // Unlike willBeDisplayed, this does not check mViewPager, so it must only be called
            // after onCreateView.
            chatMatchedFragment.refresh();
        } else {
            yesNoFragment.refresh();
        }
    }

    public void registerGCMListener() {
        // GCM listener calls go only to the matched chat page, and they need initList to have
        // created it.
        chatMatchedFragment.registerGCMListener();
    }

    public void removeGCMListener() {
        chatMatchedFragment.removeGCMListener();
    }

    /**
     * Builds both page fragments in its constructor and fixes their order: yes/no at index 0 and
     * matched chat at index 1.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> fragments = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.clear();
            // The current show type is handed to the new yes/no page, so it starts in the type
            // read from the arguments.
            yesNoFragment = YesNoFragment.newInstance(2, yesNoShowType);
            fragments.add(yesNoFragment);

            chatMatchedFragment = ChatMatchedMemberListFragment.newInstance(3);
            fragments.add(chatMatchedFragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                yesNoFragment = (YesNoFragment) item;
            } else {
                chatMatchedFragment = (ChatMatchedMemberListFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
