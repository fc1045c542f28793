package com.telroren.app.content.activity.base;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.squareup.picasso.Picasso;

/**
 * Paging scroll listener for lists using a LinearLayoutManager; the cast in onScrolled fails for
 * any other manager.
 */
public abstract class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public static int preloadImageSize = 30;
    public static final Object TAG = new Object();
    /**
     * One Picasso instance shared by all listeners, bound to the application context.
     */
    private static Picasso sPicasso = null;
    public String firstShowTime;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    /**
     * Starts true so no page is requested until the first setLoaded call.
     */
    private boolean loading = true;
    /**
     * Set by setLoadFailed: loading is enabled again at the user's next drag, not by the layout
     * that removes the spinner row, so a failing page is not requested over and over.
     */
    private boolean loadFailed = false;
    public boolean isLastPage = false;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    public RecyclerViewScrollListener(Context context) {
        if (sPicasso == null) {
            sPicasso = Picasso.with(context.getApplicationContext());
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
        if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING && loadFailed) {
            loadFailed = false;
            loading = false;
            onScrolled(recyclerView, 0, 0);
        }
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            // Preload window behind the view: up to preloadImageSize / 2 items before the first
            // visible, clamped at 0. With first 40 and size 30: 25 to 39.
            int beginPosition = firstVisibleItem - preloadImageSize / 2 < 0 ? 0
                    : firstVisibleItem - preloadImageSize / 2;
            int endPosition = firstVisibleItem - 1;
            endPosition = endPosition < 0 ? 0 : endPosition;
            // Items not used behind are added ahead. In the example, extraPadding is 16, so ahead
            // runs from first + visible + 1 for 16 more.
            int extraPadding = preloadImageSize - (endPosition - beginPosition);
            int beginPreload = firstVisibleItem + visibleItemCount + 1;
            int endPreload = firstVisibleItem + visibleItemCount + 1 + extraPadding;
            // Both ends are clamped to the last index; with an empty list they become -1.
            beginPreload = beginPreload >= totalItemCount ? totalItemCount - 1 : beginPreload;
            endPreload = endPreload >= totalItemCount ? totalItemCount - 1 : endPreload;
            onPreloadLoadMore(beginPosition, endPosition, beginPreload, endPreload);
        }
    }

    @Override
    public void onScrolled(RecyclerView list, int dx, int dy) {
        super.onScrolled(list, dx, dy);
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) list.getLayoutManager();
        visibleItemCount = list.getChildCount();
        totalItemCount = mLayoutManager.getItemCount();
        firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
        onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && !isLastPage && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, firstShowTime);
            loading = true;
            Log.i("Yaeye!", "end called");
        }
    }

    public void setReset() {
        currentPage = 0;
    }

    public boolean isLoaded() {
        // True only before any page has been marked loaded or after setReset.
        return currentPage == 0;
    }

    public void setLoaded() {
        setLoaded(true);
    }

    /**
     * Passing false re-enables loading without advancing the page, so the same page number is
     * requested again.
     */
    public void setLoaded(boolean updateList) {
        loading = false;
        loadFailed = false;
        if (updateList) {
            currentPage++;
        }
    }

    public void setLoadFailed() {
        loadFailed = true;
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, String firstShowTime);

    public abstract void onPreloadLoadMore(int beginPosition, int endPosition, int beginPreload, int endPreload);

}
