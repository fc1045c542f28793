/*
 * Keeps one full-screen popup per Activity in a static map and shows or dismisses it on demand.
 * show reuses the Activity's cached popup or builds one with createLoading, then posts the actual
 * display to the decor view. hide dismisses the popup and drops the map entry, so the next show
 * builds a fresh one.
 */
package com.telroren.app.framework.loadingView;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.telroren.app.R;

import java.util.HashMap;
import java.util.Map;

public class LoadingView {

    /**
     * Keyed by Activity; an entry lives from the first show until hide removes it.
     */
    private static Map<Activity, PopupWindow> mLoadingViewMap = new HashMap<>();

    public static void show(final Activity fActivity) {
        PopupWindow window;
        if (mLoadingViewMap.containsKey(fActivity)) {
            window = mLoadingViewMap.get(fActivity);
        } else {
            window = createLoading(fActivity);
            mLoadingViewMap.put(fActivity, window);
        }

        final PopupWindow fpw = window;
        if (!fpw.isShowing()) {
            fActivity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // Skips the display if hide ran before this runnable, since hide removes the
                    // entry and a later show would map a different window.
                    if (mLoadingViewMap.get(fActivity) == fpw) {
                        fpw.showAtLocation(fActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    }
                }
            });
        }
    }

    public static void hide(Activity activity) {
        if (mLoadingViewMap.containsKey(activity)) {
            mLoadingViewMap.get(activity).dismiss();
            mLoadingViewMap.remove(activity);
        }

    }

    public static PopupWindow createLoading(Activity activity) {
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View poprootView = layoutInflater.inflate(R.layout.loading_view,
                null, false);

        // MATCH_PARENT in both directions makes the popup cover the window, and the last argument
        // makes it focusable.
        PopupWindow window = new PopupWindow(poprootView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
         window.getContentView().setFocusableInTouchMode(false);
        return window;
    }
}
