/*
 * Shows a full-screen popup with a styled title bar, a close button and a WebView that loads a
 * URL. A loading overlay covers the page while it loads, and a local error page with a retry link
 * replaces it when loading fails. The public title and color fields are read only when show runs,
 * so set them first, usually on the shared instance from SharedPromptView. The mIsPopupShown flag
 * blocks a second show until the popup is closed by closePromptView, the close button, the
 * optional background tap or detachment of the popup's view.
 */
package com.telroren.app.framework.other;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telroren.app.R;

public class PromptWebView {

    public String mTitleText = "";

    public int mTitleBGColor = Color.BLACK;
    public int mTitleTextColor = Color.WHITE;

    public int mCloseBGColor = Color.BLACK;
    public int mCloseTextColor = Color.WHITE;

    public int mContentBGColor = Color.WHITE;

    private boolean mIsPopupShown = false;
    private boolean mIsCancelabe = false;

    /**
     * Created on the first SharedPromptView call and reused by later calls.
     */
    public static PromptWebView sPromptView_WebView = null;

    public static PromptWebView SharedPromptView() {
        if (sPromptView_WebView == null) {
            sPromptView_WebView = new PromptWebView();
        }

        return sPromptView_WebView;
    }

    /**
     * Set on each show; closePromptView checks it for null to cover calls before the first show.
     */
    private PopupWindow pw;

    public void show(Context context, String url) {
        // Guards against stacking a second popup while one is shown; the flag is cleared by the
        // close paths or when the popup's view leaves its window.
        if (this.mIsPopupShown)
            return;
        this.mIsPopupShown = true;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View poprootView = layoutInflater.inflate(R.layout.view_prompt_webview,
                (ViewGroup)null, false);
        // Clears the flag whenever the popup's view leaves its window, covering dismissals that
        // bypass the close handlers; the listener removes itself since each show inflates a new
        // view.
        poprootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                PromptWebView.this.mIsPopupShown = false;
            }
        });

        // MATCH_PARENT in both directions makes the popup cover the screen; the last argument
        // makes it focusable so it can take key events.
        this.pw = new PopupWindow(poprootView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);



        this.pw.showAtLocation(poprootView,
                Gravity.CENTER, 0, 0);


        TextView tvTitle = (TextView)poprootView.findViewById(R.id.tvPopUpTitle);
        tvTitle.setText(this.mTitleText);
        tvTitle.setTextColor(this.mTitleTextColor);
        tvTitle.setBackgroundColor(this.mTitleBGColor);



        ImageButton btnClose = (ImageButton)poprootView.findViewById(R.id.btnClose);


        btnClose.setBackgroundColor(this.mCloseBGColor);
        btnClose.setColorFilter(this.mCloseTextColor);


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PromptWebView.this.mIsPopupShown = false;
                PromptWebView.this.pw.dismiss();
            }
        });

        // Tapping the background closes the popup only when mIsCancelabe is set; otherwise no
        // background listener is attached.
        if(this.mIsCancelabe) {
            poprootView.findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    PromptWebView.this.mIsPopupShown = false;
                    PromptWebView.this.pw.dismiss();
                }
            });
        }

        // Setting a listener, even null, marks the panel clickable, so taps inside it are consumed
        // there instead of reaching the background's close handler.
        poprootView.findViewById(R.id.popup_parent).setOnClickListener(null);

        // The content view must be focusable in touch mode to receive the key events swallowed
        // below.
        this.pw.getContentView().setFocusableInTouchMode(true);
        // Swallow all key events so the popup is only closed via its close button
        this.pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });


        WebView wvContent = (WebView)poprootView.findViewById(R.id.wvContent);

        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.setScrollBarStyle(33554432);
        final View viewLoading = poprootView.findViewById(R.id.vLoading);
        // An empty listener makes the overlay clickable, so it absorbs taps on the page beneath it
        // while loading.
        viewLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        viewLoading.setVisibility(View.VISIBLE);



        final String errorMsg = context.getResources().getString(R.string.base_promptview_webview_errormsg);
        final String errorRetry = context.getResources().getString(R.string.base_promptview_webview_retry);


        wvContent.setWebViewClient(new WebViewClient() {

            // Replaces the failed page with local HTML showing the app logo, the error message and
            // a retry link to the HTML-encoded failing URL; tapping it goes through
            // shouldOverrideUrlLoading and reloads that URL.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                viewLoading.setVisibility(View.GONE);

                String webViewContent = "<html>" +

                        "<head>" +
                        "<meta http-equiv='Content-Type' content='text/html; charset=\'utf-8\' />" +
                        "<meta http-equiv='X-UA-Compatible' content='IE=edge' />";
                webViewContent += "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>";

                webViewContent +=
                        "</head>" +
                        "<body style='background: #4AA0F3;'>" +
                        "<br><br>";

                webViewContent +=
                         "<p style='align:center;text-align:center;'><img src='file:///android_res/drawable/logo.png' width=300px /></p>";

                webViewContent += "<p style='color: WHITE;font-size:20px;text-align:center;'>" + errorMsg + "</p>";

                String safeFailingUrl = failingUrl == null ? null : TextUtils.htmlEncode(failingUrl);
                webViewContent += "<p style='color: WHITE;font-size:20px;text-align:center;'>" +
                        "<a href='" + safeFailingUrl + "'>" + errorRetry + "</a>" +
                        "</p>";

                 webViewContent +=
                        "</body>" +
                        "</html>";

                view.loadDataWithBaseURL(null,  webViewContent, "text/html", "utf-8", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shows the overlay on each navigation; returning super's result lets the WebView
                // load the URL itself, and onPageFinished hides the overlay again.
                viewLoading.setVisibility(View.VISIBLE);

                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageFinished(WebView view, String url) {
                    viewLoading.setVisibility(View.GONE);
            }

        });

        wvContent.loadUrl(url);
    }

    public boolean isPromptViewShown() {
        return this.mIsPopupShown;
    }

    /**
     * Does nothing unless a popup has been shown and not yet closed; the flag is cleared before
     * dismissing.
     */
    public void closePromptView() {
        if (isPromptViewShown() && this.pw != null) {
            this.mIsPopupShown = false;
            this.pw.dismiss();
        }
    }
}
