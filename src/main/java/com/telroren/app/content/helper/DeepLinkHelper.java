/*
 * Turns an incoming deep-link intent into an account action and then into a screen. deepLinkCome
 * parses the link into a parameter map and logs the user out. doDeepLink then asks EDMRequest to
 * exchange a token or confirm an email. When the request finishes, the returned token is saved and
 * AccountHelper's after-login step runs; errors show an alert and reopen the landing page. The
 * parameter map stays on the shared instance, so a later startDeepLinkAction call can act on its
 * returnUrl (opening chat or a member profile) and then clear it.
 */
package com.telroren.app.content.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telroren.app.R;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.framework.other.DeepLink;
import com.telroren.app.request.EDMRequest;
import com.telroren.app.request.MemberRequest;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkHelper implements EDMRequest.Delegate, MemberRequest.MemberEditDelegate, AccountHelper.AccountHelperDelegate {
    /**
     * Set by SharedHelper from the first Activity it receives; later calls reuse it whatever
     * Activity they pass.
     */
    static public DeepLinkHelper sDeepLinkHelper = null;

    /**
     * Set by deepLinkCome and startDeepLinkAction; every callback uses it for alerts and for
     * starting activities, so it is null until one of those has run.
     */
    private Activity mActivity;
    /**
     * Shared between doDeepLink and startDeepLinkAction; it is replaced on each parsed link and
     * cleared after startDeepLinkAction acts on it.
     */
    private Map<String, String> mDataDict ;

    private EDMRequest mEDMRequest;
    private MemberRequest mMemberRequest;

    /**
     * Creates the instance only on the first call; the active argument of any later call is
     * ignored.
     */
    public static DeepLinkHelper SharedHelper(Activity active) {
        if (sDeepLinkHelper == null) {
            sDeepLinkHelper = new DeepLinkHelper(active);
        }

        return sDeepLinkHelper;
    }

    public DeepLinkHelper(Activity active) {
        // Both requests get the application context rather than the Activity, and both report back
        // to this object.
        mEDMRequest = new EDMRequest(active.getApplicationContext());
        mEDMRequest.mDelegate = this;
        mMemberRequest = new MemberRequest(active.getApplicationContext());
        mMemberRequest.mEditDelegate = this;

        // Starts empty so that size() and clear() work before any link has been parsed.
        mDataDict = new HashMap<String, String>();
    }

    /**
     * Returns false when the intent has no deep-link action or parsing yields no parameters;
     * otherwise it logs out, starts the request and returns true.
     */
    public Boolean deepLinkCome(Activity active, Intent intent) {
        if (!DeepLink.HasDeepLinkAction(intent)) {
            return false;
        }

        mActivity = active;

        String deepLinkData = DeepLink.GetDeepLinkString(intent);
        if (deepLinkData != null) {
            // When the intent carries no link string, the previous map is kept, so leftover
            // parameters can still pass the check below.
            mDataDict.clear();
            mDataDict = DeepLink.GetDeepLinkData(deepLinkData);
        }

        if (mDataDict != null && mDataDict.size() > 0) {
            // Logging out first means the user can only be signed in again by the token that the
            // deep-link request returns.
            AppGlobal.Logout(active.getApplicationContext());
            doDeepLink(active);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the "type" value ignoring case, but the other keys are case-sensitive. EDM reads
     * "userKey" and "Token"; ConfirmEmail reads "userId" and "code". Any other type does nothing.
     */
    public void doDeepLink(Activity active) {
        String type;

        try {
            type = mDataDict.get("type");
            if (type.equalsIgnoreCase("EDM")) {
                String userKey = mDataDict.get("userKey");
                String token = mDataDict.get("Token");
                mEDMRequest.requestEDMToken(token, userKey);
            } else if (type.equalsIgnoreCase("ConfirmEmail")) {
                String code = mDataDict.get("code");
                String userKey = mDataDict.get("userId");
                mEDMRequest.requestConfirmEmail(userKey, code);
            }
        } catch (Exception ex) {
            // A missing type throws here on equalsIgnoreCase. That exception, like any other
            // raised while starting the request, sends the user to the landing page and finishes
            // active.
            OpenLandingPage(active);
        }
    }

    /**
     * A non-empty message is shown first, and login waits for the confirm tap; an empty message
     * logs in at once.
     */
    public void didEDMRequest_GetEDMTokenFinished(String message, final TokenInfo tokenInfo) {
        if (message.length() > 0) {
            new weDateAlertView(mActivity)
                    .setTitle(R.string.general_message)
                    .addMessage(message)
                    .addButton(R.string.general_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doLoginFlow(tokenInfo);
                        }
                    })
                    .show(mActivity);
        } else {
            doLoginFlow(tokenInfo);
        }
    }

    /**
     * The reset-password result is ignored, so no login follows it.
     */
    public void didEDMRequest_ResetPasswordFinished(String message, final TokenInfo tokenInfo) {
    }

    /**
     * Follows the same rule as the EDM token callback: show a non-empty message before login,
     * otherwise log in directly.
     */
    public void didEDMRequest_ConfirmEmailFinished(String message, final TokenInfo tokenInfo) {
        if (message.length() > 0) {
            new weDateAlertView(mActivity)
                    .setTitle(R.string.general_message)
                    .addMessage(message)
                    .addButton(R.string.general_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doLoginFlow(tokenInfo);
                        }
                    })
                    .show(mActivity);
        } else {
            doLoginFlow(tokenInfo);
        }
    }

    @Override
    public void didEDMRequest_Error(EDMRequest request, int resultCode, String error, ETConnection.ConnectionErrorType errorType, int subErrorCode) {
        // A connection-failure text, matched against the localized string, shows the typed error
        // alert; confirming it clears the selected token and opens the landing page. Other
        // non-empty errors show the raw text, and an empty error opens the landing page straight
        // away.
        if (mActivity.getResources().getString(R.string.Connection_Fail_Message).equalsIgnoreCase(error)) {
            AppGlobal.showAlertConfirmOnly(mActivity , AppGlobal.showErrorMeesageWithType(mActivity , error, errorType, this, request, resultCode, subErrorCode), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TokenHelper.Selected_TokenInfo = null;
                    OpenLandingPage(mActivity);
                }
            });
        } else if (error.length() > 0) {
            new weDateAlertView(mActivity)
                    .setTitle(R.string.general_message)
                    .addMessage(error)
                    .addButton(R.string.general_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OpenLandingPage(mActivity);
                        }
                    })
                    .show(mActivity);
        } else {
            OpenLandingPage(mActivity);
        }
    }

    /**
     * Receives the lookup started for a chat link and opens chat detail with request code 0.
     */
    public void didMemberRequest_GetMemberDetailFinished(Member member, int resultCode) {
        Intent intent = new Intent(mActivity, ChatDetailActivity.class);

        // Defaults to an empty string so the photo extra is never null.
        String memberPhoto = "";
        if (member.mPhoto != null) {
            memberPhoto = member.mPhoto;
        }

        intent.putExtra("memberKey", member.mPkey);
        intent.putExtra("memberPhoto", memberPhoto);
        intent.putExtra("memberName", member.mName);
        intent.putExtra("memberAge", member.mAge);
        intent.putExtra("memberLocation", member.mLocation);
        intent.putExtra("memberIndustry", member.mIndustry);

        mActivity.startActivityForResult(intent, 0);
    }

    @Override
    public void didMemberRequest_Error(MemberRequest request, int resultCode, String error, ETConnection.ConnectionErrorType errorType, int subErrorCode) {
        // A failed member lookup only shows an alert; it does not navigate anywhere.
        AppGlobal.showAlertConfirmOnly(mActivity , AppGlobal.showErrorMeesageWithType(mActivity , error, errorType, this, request, resultCode, subErrorCode), null);
    }

    /*
    * Acts on the "returnUrl" deep-link parameter.
    * Returns 2 for Chat, 1 for YesNo/Index and 0 otherwise.
    * */
    public int startDeepLinkAction(Activity active) {
        int result = 0;
        mActivity = active;
        if (mDataDict.size() > 0) {
            String url = mDataDict.get("returnUrl");
            if (url != null) {
                // Decodes only these four lowercase escapes, so "Chat%3fid%3d42" becomes
                // "Chat?id=42", while uppercase forms such as %2F stay encoded.
                url = url.replace("%2f", "/");
                url = url.replace("%3f", "?");
                url = url.replace("%3d", "=");
                url = url.replace("%26", "&");

                // Checks are case-insensitive substring matches, and the first one wins.
                // Home/Index, BrowseRecord/Index and Member/Listing match but leave the result at
                // 0.
                if (url.toLowerCase().contains("Chat?".toLowerCase())) {
                    result = 2;
                    // For "/Chat?id=42&x=1" the query is "id=42&x=1". Each &-separated part
                    // containing "id=" starts a lookup with that text removed, so here the lookup
                    // uses "42".
                    String[] urlParts = url.split("\\?");
                    if (urlParts.length >= 2) {
                        for (String paramData : urlParts[1].split("&")) {
                            if (paramData.contains("id=")) {
                                String userKey = paramData.replace("id=", "");
                                mMemberRequest.getMemberDetail(userKey);
                            }
                        }
                    }
                } else if (url.toLowerCase().contains("Member/UserProfile?id=".toLowerCase())) {
                    // Takes the text between the first and second "?id=", so
                    // "Member/UserProfile?id=7" gives "7".
                    String userKey = url.split("\\?id=")[1];
                    Intent intent = new Intent(mActivity, MemberProfileActivity.class);
                    intent.putExtra("userKey", userKey);
                    mActivity.startActivity(intent);
                } else if (url.toLowerCase().contains("Home/Index".toLowerCase())) {
                } else if (url.toLowerCase().contains("BrowseRecord/Index".toLowerCase())) {
                } else if (url.toLowerCase().contains("YesNo/Index".toLowerCase())) {
                    result = 1;
                } else if (url.toLowerCase().contains("Member/Listing".toLowerCase())) {
                }
            }
        }

        // Runs on every call, so a link is acted on at most once.
        mDataDict.clear();

        return result;
    }

    private void OpenLandingPage(Activity active) {
        Intent intent = new Intent(active, LandingActivity.class);
        active.startActivity(intent);
        // Finishing active drops the current screen so that back does not return to it.
        active.finish();
    }

    public void doLoginFlow(TokenInfo tokenInfo) {
        TokenHelper.Selected_TokenInfo = tokenInfo;
        TokenHelper.SaveSelectedToken(mActivity);

        // The delegate is registered before doAfterLogin so its result reaches this object, whose
        // success and failure callbacks are empty.
        AccountHelper.SharedHelper(mActivity).setDelegate(this);
        AccountHelper.SharedHelper(mActivity).doAfterLogin();
    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
    }

    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {
    }
}
