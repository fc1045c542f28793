/*
 * A WebView subclass whose only added behavior is in onTouchEvent, which logs each touch event and
 * reports a scroll change before the normal WebView handling.
 */
package com.telroren.app.framework.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ETWebView extends WebView {

    // region -----Constructor-----

    public ETWebView(Context context) {
        super(context);
    }

    public ETWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // endregion

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("ETWEBVIEW", "onTOUCHSTART");
        // Passing the current position as both new and old values signals a zero-distance scroll
        // change on each touch event, with no actual movement.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        // 事件向上传递
        return super.onTouchEvent(event);
    }

}
