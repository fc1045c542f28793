/*
 * Builds the settings list screen and routes taps on its rows to other screens, the logout
 * confirmation, or the e-mail subscription update. When the view is created, it asks
 * UserBCChatRequest whether the member may use the chat. The callback then reveals the host
 * activity's content view and shows or hides the chat and payment rows. The receive-email row
 * opens a type selection screen for a result. The chosen value is sent with MemberRequest and
 * copied into the global member only after the server confirms it. Callbacks that arrive while the
 * fragment is detached are retried every 200 ms for as long as the fragment's view exists.
 */
package com.telroren.app.content.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Payment;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.MemberRequest;
import com.telroren.app.request.PaymentRequest;
import com.telroren.app.request.UserBCChatRequest;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment implements UserBCChatRequest.CheckHasRightDelegate, MemberRequest.UpdateMemberDetailDelegate, PaymentRequest.GetListDelegate {
    private LinearLayout userBCChatLinearLayout;
    private View dividerUserBCChat;
    private LinearLayout paymentLinearLayout;
    private View dividerPayment;
    private View view;
    private UserBCChatRequest mUserBCChatRequest;
    private MemberRequest mMemberRequest;
    /**
     * Decides whether the VIP records row is shown; setUpViewAfterChecking reads it.
     */
    private boolean hasPaymentRecord = false;
    /**
     * Filled from the chat-right callback; it stays false when that check fails, which hides the
     * chat row.
     */
    private boolean hasChatRight = false;
    /**
     * Holds the subscription value sent in the latest update, so the success callback can store
     * it.
     */
    private boolean receiveEmail = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting_list, container, false);
        initSettingList(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initSettingList(View v) {
        //rowUserBCChat
        userBCChatLinearLayout = (LinearLayout)v.findViewById(R.id.rowUserBCChat);
        dividerUserBCChat = v.findViewById(R.id.dividerUserBCChat);
        //rowVIPRecords
        paymentLinearLayout = (LinearLayout)v.findViewById(R.id.rowVIPRecords);
        dividerPayment = v.findViewById(R.id.dividerVIPRecords);
        mMemberRequest = new MemberRequest(getContext());
        mMemberRequest.mUpdateDelegate = this;
        mUserBCChatRequest = new UserBCChatRequest(getContext());
        mUserBCChatRequest.mCheckHasRightDelegate = this;
        // The content view stays hidden behind the loading view until this check returns, through
        // either the success or the error callback.
        mUserBCChatRequest.checkHasRight();
        BtnListener btnListener = new BtnListener();
        LinearLayout rowNotification = (LinearLayout)v.findViewById(R.id.rowNotification);
        rowNotification.setOnClickListener(btnListener);
        LinearLayout rowReceiveEmail = (LinearLayout)v.findViewById(R.id.rowReceiveEmail);
        rowReceiveEmail.setOnClickListener(btnListener);
        userBCChatLinearLayout.setOnClickListener(btnListener);
        paymentLinearLayout.setOnClickListener(btnListener);
        LinearLayout rowOthers = (LinearLayout)v.findViewById(R.id.rowOthers);
        rowOthers.setOnClickListener(btnListener);
        LinearLayout rowLogout = (LinearLayout)v.findViewById(R.id.rowLogout);
        rowLogout.setOnClickListener(btnListener);
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View v) {
            // Logout asks for confirmation first. On confirmation, the yes/no list is sent
            // immediately, and only after that call does the logout run.
            if (v.getId() == R.id.rowLogout) {
                new weDateAlertView(getActivity())
                        .setTitle(R.string.general_logout)
                        .addMessage(getString(R.string.setting_logout_msg, getString(R.string.app_name)))
                        .addButton(R.string.general_cancel, null)
                        .addButton(R.string.general_logout, new View.OnClickListener() {
                            public void onClick(View v) {
                                YesNoHelper.getSharedHelper(getContext()).sendYesNoListImmediately();
                                AccountHelper.SharedHelper(getContext()).doLogout(getActivity());
                            }
                        })
                        .show(getActivity());
            } else {
                Intent mIntent;
                switch (v.getId()) {
                    case R.id.rowNotification:
                        mIntent = new Intent(v.getContext(), NotificationSettingActivity.class);
                        break;
                    case R.id.rowReceiveEmail:
                        mIntent = new Intent(v.getContext(), TypeSelectionActivity.class);
                        mIntent.putExtra("typeName", "receiveemail");
                        // mSubscribeEDM is a boolean, so the current choice is passed as the
                        // string "true" or "false".
                        mIntent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mSubscribeEDM));
                        mIntent.putExtra("typeTitle", getResources().getString(R.string.setting_receive_email));
                        break;
                    case R.id.rowUserBCChat:
                        mIntent = new Intent(v.getContext(), UserBCChatActivity.class);
                        mIntent.putExtra("comeFrom", String.valueOf(-1));
                        break;
                    case R.id.rowVIPRecords:
                        mIntent = new Intent(v.getContext(), PaymentRecordListActivity.class);
                        break;
                    // Of the rows given this listener, only rowOthers reaches this branch, because
                    // logout is handled above.
                    default:
                        mIntent = new Intent(v.getContext(), OtherSettingActivity.class);
                        break;
                }
                // Only the receive-email row needs a result; request code 0 is the case that
                // onActivityResult handles.
                if(v.getId()== R.id.rowReceiveEmail) {
                    startActivityForResult(mIntent, 0);
                }
                else {
                    startActivity(mIntent);
                }
            }
        }
    }

    @Override
    public void didUserBCChatRequest_CheckHasRightFinished(final boolean hasRight) {
        // The callback may arrive while the fragment is not attached. It then retries every 200 ms
        // while the fragment still has its view, and stops once the view is destroyed.
        if (isAdded() && getActivity() != null) {
            hasChatRight = hasRight;
            setUpViewAfterChecking();
        }
        else if (getView() != null) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    didUserBCChatRequest_CheckHasRightFinished(hasRight);
                }
            }, 200);
        }
    }

    @Override
    public void didUserBCChatRequest_Error(final UserBCChatRequest request, final int requestType, final String errorMessage, final ETConnection.ConnectionErrorType connectionErrorType, final int connectionResponseCode) {
        // Same deferral as the success callback: it retries every 200 ms while detached, and it
        // stops once the view is gone.
        if (!isAdded() || getActivity() == null) {
            if (getView() == null) return;
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    didUserBCChatRequest_Error(request, requestType, errorMessage, connectionErrorType, connectionResponseCode);
                }
            }, 200);
            return;
        }
        // The re-login check's result is ignored here. hasChatRight keeps its prior value, which
        // is false unless an earlier check granted it, so the chat row is usually hidden and the
        // content is still shown.
        GeneralHelper.isForceReLogin(getContext(), connectionErrorType, connectionResponseCode);
        setUpViewAfterChecking();
    }

    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {
        // Only now, after the server accepted the update, is the global member changed and saved.
        // A failed update leaves the stored setting as it was.
        AppGlobal.mMember().mSubscribeEDM = receiveEmail;
        Member.SaveProfile(getContext(), AppGlobal.mMember());
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int requestType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int connectionResponseCode) {
        if (GeneralHelper.isForceReLogin(getContext(), connectionErrorType, connectionResponseCode)) {
        } else {
            String displayMessage = AppGlobal.showErrorMeesageWithType(getContext(), errorMessage, connectionErrorType, this, request, requestType, connectionResponseCode);
            AppGlobal.showAlertConfirmOnly(getContext(), displayMessage, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity is found by unwrapping the fragment view's context rather than by asking
        // the fragment.
        Activity activity = getActivity(view);
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Both extras must be present and non-empty before anything is sent; otherwise
                    // the result is ignored.
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        // parseBoolean gives true only for "true" in any letter case; for example,
                        // "false" or any other text gives false.
                        receiveEmail = Boolean.parseBoolean(data.getStringExtra("typeKey"));
                        mMemberRequest.updateMemberDetail("subscribeEDM",data.getStringExtra("typeKey"));
                    }
                    break;
            }
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. For
     * example, a themed wrapper around the activity yields the activity on the second step. It
     * returns null if the chain ends without one.
     */
    private Activity getActivity(View ctx) {
        Context context = ctx.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void setUpViewAfterChecking() {
        // These views belong to the host activity, not to this fragment's layout, so the fragment
        // must be attached here; this is why both chat callbacks check isAdded first.
        this.getActivity().findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.loadingView).setVisibility(View.GONE);
        if (hasChatRight) {
            userBCChatLinearLayout.setVisibility(View.VISIBLE);
            dividerUserBCChat.setVisibility(View.VISIBLE);
        } else {
            userBCChatLinearLayout.setVisibility(View.GONE);
            dividerUserBCChat.setVisibility(View.GONE);
        }
        // Each row is shown or hidden together with its divider, so no stray divider is left when
        // a row is hidden.
        if (hasPaymentRecord) {
            paymentLinearLayout.setVisibility(View.VISIBLE);
            dividerPayment.setVisibility(View.VISIBLE);
        } else {
            paymentLinearLayout.setVisibility(View.GONE);
            dividerPayment.setVisibility(View.GONE);
        }
    }

    //Left blank intentionally
    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> arrayPayments, int iDefaultPlanNum, int iBestPricePlanNum, int iPopularPlanNum, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, final int groupNum, final String popupTitle, final String popupMessage, final String discountImage, final boolean showSelectMethodPopup) {

    }

    /**
     * PaymentRequest.GetListDelegate requires these callbacks, but this screen starts no payment
     * request, so none of them does anything.
     */
    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> arrayPayments, boolean hasRecurring, boolean hasiTunesRecurring, String cancelledRecurringDate) {

    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String sResultMessage) {

    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int requestType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int connectionResponseCode) {

    }
}
