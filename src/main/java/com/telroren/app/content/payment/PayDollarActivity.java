/*
 * Shows an externally hosted payment page in a WebView and turns its redirects into app outcomes.
 * onCreate waits one second and checks that the default SSL context offers TLSv1.2. It then reads
 * the redirectURL and productID extras and loads the page through initWebview. The WebViewClient
 * matches each navigated URL by case-insensitive prefix against the configured success, fail and
 * cancel URLs. On success it takes the text after "ref=" into mRefID and asks MemberRequest for
 * the member detail; that callback updates the global member's VIP expiry and shows a receipt
 * before returning to MainContentActivity.
 */
package com.telroren.app.content.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.MemberRequest;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class PayDollarActivity extends AppCompatActivity implements MemberRequest.Delegate {

    /**
     * Set from the redirectURL extra and reused by onReceivedError as the retry link, so it is
     * assigned before the WebView loads anything.
     */
    private String redirectURL = "";
    /**
     * Holds everything after the first "ref=" in the success URL, matched case-insensitively. For
     * example ".../ok?Ref=A12&x=1" gives "A12&x=1". It stays empty if the URL has no "ref=".
     */
    private String mRefID = "";
    /**
     * Optional extra passed to the success-time product logging; it stays empty when the extra is
     * missing or null.
     */
    private String productID = "";
    private WebView webview;
    /**
     * Created lazily on the first success redirect and reused afterwards; this activity is
     * installed as its delegate each time.
     */
    private MemberRequest mMemberReuqest;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paydollar);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionbar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected turns into
        // finish().
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);


        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        // The checks and page load run one second later on the thread running onCreate, while the
        // progress layout just made visible stays on screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty message after the branches means the page was loaded. Any non-empty
                // message ends in a non-cancelable dialog whose only button finishes the activity.
                String mMessage = "";
                String mTitle = "";

                // Without TLS 1.2 support the page is never loaded, and the user is pointed to the
                // support address instead.
                boolean isSupport = isOSBrowserSupportTLS12();
                if (isSupport) {
                    Intent intent = getIntent();
                    // hasExtra alone would accept an extra stored as null, so the value itself is
                    // also checked.
                    if (intent.hasExtra("productID") && intent.getStringExtra("productID") != null) {
                        productID = intent.getStringExtra("productID");
                    }
                    // A missing or null redirect URL leaves nothing to load, so a try-later
                    // message is queued for the dialog below.
                    if (!intent.hasExtra("redirectURL") || intent.getStringExtra("redirectURL") == null) {
                        mTitle = getResources().getString(R.string.Activity_Msg_Alert_Title);
                        mMessage = getResources().getString(R.string.Connection_Fail_Message_TryLater);
                    } else {
                        redirectURL = intent.getStringExtra("redirectURL");
                        // initWebview must run before loadUrl, because it assigns the webview
                        // field and installs the clients that react to redirects.
                        initWebview();
                        webview.loadUrl(redirectURL);
                    }
                } else {
                    mTitle = getResources().getString(R.string.paydollar_not_support);
                    // The support address comes from the build configuration, falls back to
                    // AppGlobal.Support_Email_HK, and is formatted into the message string.
                    mMessage = getResources().getString(R.string.paydollar_not_support_tls12, AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK));
                }

                if (!mMessage.isEmpty()) {
                    weDateAlertView alertView = new weDateAlertView(PayDollarActivity.this);
                    alertView.setTitle(mTitle);
                    alertView.addMessage(mMessage);
                    alertView.addButton(R.string.general_confirm, new View.OnClickListener() {
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    alertView.setCancelable(false);
                    alertView.show(PayDollarActivity.this);
                }
            }
        }, 1000);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name through AppPixel each time the activity resumes.
        AppPixel.setScreenName(this, "PayDollarActivity");
    }

    /**
     * Returns true only if the default SSLContext lists "TLSv1.2" among its default protocols,
     * compared case-insensitively and ignoring surrounding spaces. The scan order does not affect
     * the result. A null protocol array or a NoSuchAlgorithmException yields false.
     */
    private boolean isOSBrowserSupportTLS12() {
        try {
            SSLContext sslContext = SSLContext.getDefault();
            SSLParameters sslParams = sslContext.getDefaultSSLParameters();
            String[] supportedProtocols = sslParams.getProtocols();
            if (supportedProtocols != null) {
                for (int i = supportedProtocols.length - 1; i >= 0; i--){
                    if (supportedProtocols[i].toLowerCase().trim().equals("tlsv1.2")){
                        return true;
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void initWebview() {

        webview = (WebView) findViewById(R.id.paydollar_webview);

        WebSettings s = webview.getSettings();
        // JavaScript stays on for the payment page, while file access and DOM storage are turned
        // off.
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setDomStorageEnabled(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        s.setLoadsImagesAutomatically(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setAppCacheEnabled(false);
        s.setGeolocationEnabled(false);
        s.setDefaultTextEncodingName("utf-8");

        // These settings go through reflection, so a setter absent from the running platform only
        // logs an exception through methodInvoke instead of stopping setup.
        methodInvoke(s, "setPluginsEnabled", new Class[]{Boolean.TYPE}, new Object[]{true});
        methodInvoke(s, "setPluginState", new Class[]{WebSettings.PluginState.class}, new Object[]{WebSettings.PluginState.ON});
        methodInvoke(s, "setPluginsEnabled", new Class[]{Boolean.TYPE}, new Object[]{true});
        methodInvoke(s, "setAllowUniversalAccessFromFileURLs", new Class[]{Boolean.TYPE}, new Object[]{false});
        methodInvoke(s, "setAllowFileAccessFromFileURLs", new Class[]{Boolean.TYPE}, new Object[]{false});

        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // History and form data are cleared, so no earlier entries are offered on this page.
        webview.clearHistory();
        webview.clearFormData();

        // Page alerts and confirms are shown as the app's own non-cancelable dialogs. Returning
        // true tells the WebView that the dialog buttons will complete the JsResult, and the page
        // waits until they do.
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
            {
                // The soft keyboard is hidden through the window token of the currently focused
                // view before the dialog appears.
                InputMethodManager inputMM = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                new weDateAlertView(PayDollarActivity.this)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(message)
                        .addButton(R.string.general_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show(PayDollarActivity.this);

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result)
            {
                InputMethodManager inputMM = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                // Cancel maps to result.cancel() and confirm to result.confirm(), so the page's
                // confirm() call returns false or true.
                new weDateAlertView(PayDollarActivity.this)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(message)
                        .addButton(R.string.general_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.cancel();
                            }
                        })
                        .addButton(R.string.general_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show(PayDollarActivity.this);

                return true;
            }
        });

        // Each requested URL is lowercased and compared by prefix with the success, fail and
        // cancel URLs from the build configuration, in that order. The first match wins and
        // returns true, so the WebView does not load that URL.
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().startsWith(String.valueOf(AppBuildInType.SharedBuildType().getStringValue("successUrl", "")).toLowerCase())) {

                    //Pixel
                    AppPixel.LogPaydollar(PayDollarActivity.this);
                    AppPixel.LogProductByPeriod_PayDollar(PayDollarActivity.this, productID);

                    ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
                    if (url.toLowerCase().indexOf("ref=") > -1) {
                        mRefID = url.substring(url.toLowerCase().indexOf("ref=") + 4);
                    }

                    if (mMemberReuqest == null)
                        mMemberReuqest = new MemberRequest(PayDollarActivity.this);
                    mMemberReuqest.mDelegate = PayDollarActivity.this;
                    // The answer arrives in didMemberRequest_GetMemberDetailFinished, which shows
                    // the receipt; the empty string is passed as the request argument.
                    mMemberReuqest.getMemberDetail("");
                    return true;
                }
                else if (url.toLowerCase().startsWith(String.valueOf(AppBuildInType.SharedBuildType().getStringValue("failUrl", "")).toLowerCase())) {
                    // A fail redirect shows a dialog whose button finishes the activity; the
                    // message includes the configured support address.
                    weDateAlertView alert = new weDateAlertView(PayDollarActivity.this);
                    alert.setTitle(R.string.payment_fail);
                    alert.addMessage(getResources().getString(R.string.paydollar_payment_fail, AppBuildInType.SharedBuildType().getStringValue("support", "")));
                    alert.addButton(getResources().getString(R.string.general_confirm), new View.OnClickListener() {
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    alert.setCancelable(false);
                    alert.show(PayDollarActivity.this);
                    return true;
                }
                else if (url.toLowerCase().startsWith(String.valueOf(AppBuildInType.SharedBuildType().getStringValue("cancelUrl", "")).toLowerCase())) {
                    // A cancel redirect closes the activity without any dialog.
                    finish();
                    return true;
                }
                else {
                    // Any other URL falls back to the default handling, which lets the WebView
                    // load it normally.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            // Hides the progress layout once any page finishes loading, including the error page
            // built below.
            public void onPageFinished(WebView view, String url) {
                ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            // Replaces the failed page with inline HTML that shows the logo from app resources, a
            // try-later message and a link back to redirectURL. Tapping the link restarts the
            // payment page from its start URL.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);

                String linkColor = "WHITE";
                String backgroundColor = "#4AA0F3";
                String header = "<html><head><meta http-equiv='Content-Type' content='text/html; charset='utf-8' />";
                header += "<meta http-equiv='X-UA-Compatible' content='IE=edge' />";
                header += "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>";
                header += "</head>";
                header += "<body style='background: " + backgroundColor + ";'><br><br>";
                header += "<p style='align:center;text-align:center;'><img src='file:///android_res/drawable/logo.png' width=300px /></p>";
                header += "<p style='color: " + linkColor + ";font-size:20px;text-align:center;'>" + getResources().getString(R.string.Connection_Fail_Message_TryLater) + "</p>";
                header += "<p style='color: " + linkColor + ";font-size:20px;text-align:center;'><a href='" + redirectURL + "'>" +
                        getResources().getString(R.string.press_to_retry) +
                        "</a></p>";
                String footer = "</body></html>";
                String notify = header + footer;
                // Loading the generated HTML with a null base URL fires onPageFinished again,
                // which keeps the progress layout hidden.
                view.loadDataWithBaseURL(null, notify, "text/html", "utf-8", null);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    // Calls a setter by reflection; failures (e.g. methods missing on this OS version) are only logged.
    public Object methodInvoke(final Object target, final String method, final Class<?>[] argsClass, final Object[] values) {
        try {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types, so primitive parameters must be given as Boolean.TYPE rather than
            // Boolean.class.
            final Method m = target.getClass().getMethod(method, argsClass);
            m.invoke(target, values);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // The invoked method's return value is discarded, so callers always get null.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the toolbar with just its up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int resultCode) {
        // Only a valid expiry date from the response overwrites the global member's; otherwise the
        // cached value stays.
        if (GeneralHelper.isValidString(member.mVipExpireDate))
            AppGlobal.mMember().mVipExpireDate = member.mVipExpireDate;

        // The receipt ends with mRefID, which is empty if the success URL carried no "ref=".
        String mMessage = getResources().getString(R.string.payment_status_PurchaseSuccess) + "\n\n" +
                getResources().getString(R.string.payment_internal_ref_num) + mRefID;

        weDateAlertView alert = new weDateAlertView(PayDollarActivity.this);
        alert.setTitle(R.string.Activity_Msg_Alert_Title);
        alert.addMessage(mMessage);
        alert.addButton(getResources().getString(R.string.general_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming clears all loaded data and returns to MainContentActivity. CLEAR_TOP
                // with SINGLE_TOP finishes the activities above an existing instance, this one
                // included, and delivers the intent with its finishedPayment extra to that
                // instance instead of creating a new one.
                DataLoader.SharedLoader(PayDollarActivity.this).clearAllData();
                Intent intent = new Intent(PayDollarActivity.this, MainContentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("finishedPayment", "true");
                startActivity(intent);
            }
        });
        alert.setCancelable(false);
        alert.show(PayDollarActivity.this);
    }

    @Override
    public void didMemberRequest_Error(MemberRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int iKey) { }

}
