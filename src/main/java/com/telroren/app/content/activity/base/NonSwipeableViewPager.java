package com.telroren.app.content.activity.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A ViewPager the user cannot swipe: pages change only through setCurrentItem, and touches go to
 * the page's own views (e.g. the yes/no cards, which are dragged sideways themselves).
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never take the touch from the children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not used by a page are not turned into paging.
        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // Arrow and tab keys do not page either.
        return false;
    }
}
