/*
 * Base for tab-hosted fragments: it fades a container view in or out when the fragment is shown or
 * hidden, builds text-and-icon tabs into a TabLayout, and cancels Picasso requests tagged with its
 * activity on destroy. This class never assigns fragmentContainer or mTabLayout, so subclasses set
 * them; until then the animation and tab methods do nothing. setSelectedTab links tabs to the
 * fade-in by replaying it when the requested tab is already selected.
 */
package com.telroren.app.content.activity.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.framework.other.ButtonDrawable;

public class BaseFragment extends Fragment {
    protected static final String EXTRA_IMAGE = "extra_image";
    protected static final String IMAGE_CACHE_DIR = "images";
    /**
     * Left null, willBeDisplayed and willBeHidden skip the animation.
     */
    protected FrameLayout fragmentContainer;
    public View.OnClickListener mFloatingButtonAction;
    protected TabLayout mTabLayout;
    /**
     * Holds the position requested while the fragment is not yet added.
     */
    protected int mTabPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void willBeDisplayed() {
        if (fragmentContainer != null) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            fragmentContainer.startAnimation(fadeInAnimation);
        }
    }

    public void willBeHidden() {
        if (fragmentContainer != null) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            fragmentContainer.startAnimation(fadeOutAnimation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancel pending loading images
        super.onDestroy();
        // The tag is the activity object, so only Picasso requests tagged with this same activity
        // are cancelled.
        Picasso.with(getActivity()).cancelTag(getActivity());
    }

    public TabLayout.Tab getTabBar(int index) {
        if (mTabLayout != null) {
            return mTabLayout.getTabAt(index);
        }
        return null;
    }

    public void addTab(String title, int iconId) {
        addTab(title, getResources().getDrawable(iconId));
    }

    public void addTab(int stringId, Drawable drawable) {
        addTab(getResources().getString(stringId), drawable);
    }

    public void addTab(int stringId, int iconId) {
        addTab(getResources().getString(stringId), getResources().getDrawable(iconId));
    }

    /**
     * The other addTab overloads resolve their resource ids and end here; the tab's custom view is
     * an inflated button whose start drawable is set after the tab is added.
     */
    public void addTab(String title, Drawable drawable) {
        if (mTabLayout != null) {
            Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.view_icon_tab, null);
            button.setText(title);

            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setCustomView(button);
            mTabLayout.addTab(tab);

            ButtonDrawable.setDrawableStart2(button, drawable);
        }
    }

    public void setSelectedTab(int position) {
        if (isAdded()) {
            // Positions at or past the tab count are ignored; with three tabs, position 3 does
            // nothing while 2 selects the last tab.
            if (mTabLayout != null && position < mTabLayout.getTabCount()) {
                // Selecting an already selected tab would change nothing, so the fade-in is
                // replayed directly instead.
                if (mTabLayout.getTabAt(position).isSelected()) {
                    willBeDisplayed();
                } else {
                    mTabLayout.getTabAt(position).select();

                }
            }
        } else {
            mTabPosition = position;
        }
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void goToTop() {
    }



    public void refresh() {

    }
}
