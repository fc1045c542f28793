/*
 * The member's greeting ("fate message") settings: which greeting template is sent for them,
 * whether it is sent when a yes/no match happens and whether the system may send it to new
 * members, plus their own text when they pick the custom template. Loaded with
 * UserBCChatRequest.getSetting and getTemplates, saved with updateDetail.
 */
package com.telroren.app.content.activity.userbcchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.UserBCChat;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePair;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.request.UserBCChatRequest;

public class UserBCChatActivity extends AppCompatActivity implements UserBCChatRequest.Delegate {

    /**
     * True while this screen exists, so YesNoHelper does not open a second one.
     */
    public static boolean isActivityShown = false;

    private static final int RequestCode_Template = 1;

    private View progressLayout;
    private TextView tvTemplate;
    private View llCustomMessage;
    private EditText etCustomMessage;
    private TextView tvApprovalStatus;
    private SwitchCompat scUsedByYN;
    private SwitchCompat scUsedByBC;

    private UserBCChatRequest mUserBCChatRequest;
    /**
     * "-1" from the settings list, "0" after a yes/no answer the server wanted a greeting for.
     */
    private String mComeFrom = String.valueOf(UserBCChat.FROM_SETTING);

    private UserBCChat mSetting;
    private ETKeyValuePairList mTemplates = new ETKeyValuePairList();
    private String mTemplateKey = "";
    private boolean mIsSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bc_chat);
        isActivityShown = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.userbcchat_title);

        Intent intent = getIntent();
        if (intent.hasExtra("comeFrom") && intent.getStringExtra("comeFrom") != null) {
            mComeFrom = intent.getStringExtra("comeFrom");
        }

        progressLayout = findViewById(R.id.progress_layout);
        tvTemplate = (TextView) findViewById(R.id.tvTemplate);
        llCustomMessage = findViewById(R.id.llCustomMessage);
        etCustomMessage = (EditText) findViewById(R.id.etCustomMessage);
        tvApprovalStatus = (TextView) findViewById(R.id.tvApprovalStatus);
        scUsedByYN = (SwitchCompat) findViewById(R.id.scUsedByYN);
        scUsedByBC = (SwitchCompat) findViewById(R.id.scUsedByBC);

        // The switch labels name the opposite gender of the member.
        String genderWord = AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ?
                getString(R.string.general_male) : getString(R.string.general_female);
        ((TextView) findViewById(R.id.tvUsedByYN)).setText(getString(R.string.fate_msg_switch_yn, genderWord));
        ((TextView) findViewById(R.id.tvUsedByBC)).setText(getString(R.string.fate_msg_switch_system, genderWord));

        findViewById(R.id.llTemplate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTemplateSelection();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Settings first, then the templates, so the saved template can be named.
        progressLayout.setVisibility(View.VISIBLE);
        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;
        mUserBCChatRequest.getSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "UserBCChatActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityShown = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode_Template && resultCode == Activity.RESULT_OK && data != null) {
            String key = data.getStringExtra("typeKey");
            mTemplateKey = key != null ? key : "";
            showTemplate();
        }
    }

    /************
     * Methods
     ***/

    private void openTemplateSelection() {
        if (progressLayout.getVisibility() == View.VISIBLE || mTemplates.size() == 0) {
            return;
        }
        // The list screen shows the templates with a "none" choice on top (key "") and returns
        // the choice as typeKey.
        Intent intent = new Intent(this, TypeSelectionActivity.class);
        intent.putExtra("typeName", "userbcchat");
        intent.putExtra("typeKey", mTemplateKey);
        intent.putExtra("typeTitle", getString(R.string.userbcchat_template_title));
        intent.putExtra("selectionVals", mTemplates.toJSONString());
        intent.putExtra("emptySelectionVal", getString(R.string.fate_msg_option_none));
        intent.putExtra("Message", etCustomMessage.getText().toString());
        intent.putExtra("approvalStatus", mSetting != null && mSetting.mApprovalStatus != null ? mSetting.mApprovalStatus : "");
        intent.putExtra("comeFrom", mComeFrom);
        intent.putExtra("mUsedByYesNo", scUsedByYN.isChecked());
        intent.putExtra("mUsedByUserBCChat", scUsedByBC.isChecked());
        intent.putExtra("mNotShowSelectMessage", mSetting != null && mSetting.mNotShowSelectMessage);
        startActivityForResult(intent, RequestCode_Template);
    }

    /**
     * The title of the chosen template, or "none"; the custom-text box shows only for the custom
     * template.
     */
    private void showTemplate() {
        String title = getTemplateTitle(mTemplateKey);
        tvTemplate.setText(title != null ? title : getString(R.string.fate_msg_option_none));
        llCustomMessage.setVisibility(isCustomTemplate() ? View.VISIBLE : View.GONE);
    }

    private String getTemplateTitle(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        ETKeyValuePair pair = mTemplates.get(key);
        return pair != null && pair.value != null ? pair.value.toString().trim() : null;
    }

    private boolean isCustomTemplate() {
        String title = getTemplateTitle(mTemplateKey);
        return title != null && title.equalsIgnoreCase(getString(R.string.fate_msg_custom));
    }

    /**
     * The own text's review state: "1" approved, "0" refused, anything else waiting (none shown
     * while there is no text).
     */
    private void showApprovalStatus(String approvalStatus) {
        if (etCustomMessage.getText().toString().trim().isEmpty()) {
            tvApprovalStatus.setVisibility(View.GONE);
            return;
        }
        tvApprovalStatus.setVisibility(View.VISIBLE);
        if ("1".equals(approvalStatus)) {
            tvApprovalStatus.setText(R.string.userbcchat_approval_approved);
        } else if ("0".equals(approvalStatus)) {
            tvApprovalStatus.setText(R.string.userbcchat_approval_rejected);
        } else {
            tvApprovalStatus.setText(R.string.userbcchat_approval_pending);
        }
    }

    private void save() {
        if (mIsSaving || progressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        String customMessage = etCustomMessage.getText().toString().trim();
        // A switch that sends the greeting needs a template to send.
        if ((scUsedByYN.isChecked() || scUsedByBC.isChecked()) && getTemplateTitle(mTemplateKey) == null) {
            AppGlobal.showAlertConfirmOnly(this, getString(R.string.fate_msg_error), null);
            return;
        }
        if (isCustomTemplate() && customMessage.isEmpty()) {
            AppGlobal.showAlertConfirmOnly(this, getString(R.string.userbcchat_custom_empty), null);
            return;
        }

        mIsSaving = true;
        progressLayout.setVisibility(View.VISIBLE);
        mUserBCChatRequest.updateDetail(mTemplateKey, customMessage, scUsedByYN.isChecked(), scUsedByBC.isChecked());
    }

    /************
     * Delegate
     ***/

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {
        mSetting = userBCChat;
        // A blank key, or the text "null", means no template is chosen.
        if (userBCChat.mTemplateKey != null && !userBCChat.mTemplateKey.trim().isEmpty()
                && !userBCChat.mTemplateKey.trim().equalsIgnoreCase("null")) {
            mTemplateKey = userBCChat.mTemplateKey.trim();
        }
        if (userBCChat.mCustomMessage != null && !userBCChat.mCustomMessage.equals("null")) {
            etCustomMessage.setText(userBCChat.mCustomMessage);
        }
        showApprovalStatus(userBCChat.mApprovalStatus);
        scUsedByYN.setChecked(userBCChat.mUsedByYesNo);
        scUsedByBC.setChecked(userBCChat.mUsedByUserBCChat);

        mUserBCChatRequest.getTemplates();
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {
        mTemplates = userBCChat.mTemplatesSelection != null ? userBCChat.mTemplatesSelection : new ETKeyValuePairList();
        showTemplate();
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String message) {
        mIsSaving = false;
        progressLayout.setVisibility(View.GONE);
        Toast.makeText(this, message != null && !message.trim().isEmpty() ? message : getString(R.string.userbcchat_save_success),
                Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message,
                                           int redirectActionType, int showPopUpType,
                                           ETConnection.ConnectionErrorType errorType, int responseCode) {
        mIsSaving = false;
        progressLayout.setVisibility(View.GONE);
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode))
            return;

        // A greeting the member's plan does not cover leads to the VIP plans.
        if (redirectActionType == 1) {
            startActivity(new Intent(this, PaymentPlanActivity.class));
            AnimationHelper.intentDialogAnimation(this);
            return;
        }

        // A settings load that fails leaves nothing to edit, so the screen closes after the alert.
        final boolean isLoadError = requestType == UserBCChatRequest.UserBCChatRequestType_GetSetting
                || requestType == UserBCChatRequest.UserBCChatRequestType_GetTemplates;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request,
                requestType, responseCode), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoadError) {
                    finish();
                }
            }
        });
    }
}
