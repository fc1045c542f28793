/*
 * Stand-in for ScrollingPagerIndicator (ru.tinkoff.scrollingpagerindicator): the only version the
 * registry serves (1.2.1) attaches to androidx's ViewPager, not the support-library ViewPager this app
 * uses, so the indicator is written here for android.support.v4.view.ViewPager.
 */
package ru.tinkoff.scrollingpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of the attached pager, with the current page's dot larger and coloured.
 * When there are more pages than {@link #VISIBLE_DOT_COUNT}, only a window of dots around the current
 * page is drawn, and the end dots of the window are drawn small to show that more pages follow.
 */
public class ScrollingPagerIndicator extends View {

    private static final int VISIBLE_DOT_COUNT = 5;
    private static final int DOT_COLOR = 0x80808080;
    private static final int SELECTED_DOT_COLOR = 0xFFFF4081;
    private static final float EDGE_DOT_SCALE = 0.6f;

    private final int mDotSize;
    private final int mSelectedDotSize;
    private final int mDotSpacing;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mPager;
    private PagerAdapter mAdapter;
    private int mDotCount;
    private int mPosition;
    private float mOffset;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateFromPager();
        }

        @Override
        public void onInvalidated() {
            updateFromPager();
        }
    };

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mPosition = position;
            mOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            if (mOffset == 0f) {
                mPosition = position;
                invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                                     @Nullable PagerAdapter newAdapter) {
            setAdapter(newAdapter);
        }
    };

    public ScrollingPagerIndicator(Context context) {
        this(context, null);
    }

    public ScrollingPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollingPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mDotSize = Math.round(6 * density);
        mSelectedDotSize = Math.round(10 * density);
        mDotSpacing = Math.round(16 * density);
    }

    /**
     * Shows the pages of this pager and follows its scrolling, its adapter and its adapter's data.
     * Attaching to another pager detaches from the previous one.
     */
    public void attachToPager(ViewPager pager) {
        detachFromPager();
        mPager = pager;
        pager.addOnPageChangeListener(mPageChangeListener);
        pager.addOnAdapterChangeListener(mAdapterChangeListener);
        setAdapter(pager.getAdapter());
    }

    private void detachFromPager() {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageChangeListener);
            mPager.removeOnAdapterChangeListener(mAdapterChangeListener);
            mPager = null;
        }
        setAdapter(null);
    }

    private void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        updateFromPager();
    }

    private void updateFromPager() {
        mDotCount = mAdapter == null ? 0 : mAdapter.getCount();
        mPosition = mPager == null ? 0 : Math.min(mPager.getCurrentItem(), Math.max(0, mDotCount - 1));
        mOffset = 0f;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int visible = Math.min(mDotCount, VISIBLE_DOT_COUNT);
        int contentWidth = visible == 0 ? 0 : (visible - 1) * mDotSpacing + mSelectedDotSize;
        int width = getPaddingLeft() + getPaddingRight() + contentWidth;
        int height = getPaddingTop() + getPaddingBottom() + mSelectedDotSize;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDotCount <= 0) {
            return;
        }
        int visible = Math.min(mDotCount, VISIBLE_DOT_COUNT);
        int current = mOffset >= 0.5f ? mPosition + 1 : mPosition;
        // First dot of the window: the current page is kept in the middle where possible.
        int first = Math.max(0, Math.min(current - visible / 2, mDotCount - visible));

        int contentLeft = getPaddingLeft();
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int rowWidth = (visible - 1) * mDotSpacing;
        float startX = contentLeft + (contentWidth - rowWidth) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < visible; i++) {
            int page = first + i;
            // How much this dot is the current one: 1 for the current page, sliding to the next while
            // the pager scrolls.
            float selected = 0f;
            if (page == mPosition) {
                selected = 1f - mOffset;
            } else if (page == mPosition + 1) {
                selected = mOffset;
            }
            float size = mDotSize + (mSelectedDotSize - mDotSize) * selected;
            boolean moreBefore = i == 0 && first > 0;
            boolean moreAfter = i == visible - 1 && first + visible < mDotCount;
            if ((moreBefore || moreAfter) && selected == 0f) {
                size *= EDGE_DOT_SCALE;
            }
            mPaint.setColor(selected >= 0.5f ? SELECTED_DOT_COLOR : DOT_COLOR);
            canvas.drawCircle(startX + i * mDotSpacing, centerY, size / 2f, mPaint);
        }
    }
}
