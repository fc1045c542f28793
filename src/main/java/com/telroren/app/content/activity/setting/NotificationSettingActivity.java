/*
 * Lists four notification rows; tapping one opens TypeSelectionActivity with that row's current
 * interval, and the chosen value comes back through onActivityResult. The value is held in one of
 * four interval fields while MemberRequest sends it as a member-detail update, and only one update
 * may be pending at a time. When MemberRequest reports success, the pending value is copied into
 * the global member and saved with Member.SaveProfile. On error the value is dropped and an alert
 * is shown. -999 in a field means nothing is pending for it.
 */
package com.telroren.app.content.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.MemberRequest;

public class NotificationSettingActivity extends AppCompatActivity implements MemberRequest.UpdateMemberDetailDelegate {

    /**
     * Request codes passed to startActivityForResult by BtnListener and matched in
     * onActivityResult to pick which interval field is changed.
     */
    public static final int CHANGE_CHAT_NOTIFICATION_REQUEST = 1;
    public static final int CHANGE_OTHER_NOTIFICATION_REQUEST = 2;
    public static final int CHANGE_BROWSERECORD_NOTIFICATION_REQUEST = 3;
    public static final int CHANGE_YN_NOTIFICATION_REQUEST = 4;
    /**
     * Sends the updates and reports back to this activity as its update delegate.
     */
    private MemberRequest mMemberRequest;
    // -999 marks that no update request is pending
    private int receiveEmailNotifyInterval = -999;
    private int receiveNotifyMsgInterval = -999;
    private int receiveBrowseNotifyInterval = -999;
    private int receiveYNNotifyInterval = -999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*!
          Get the ActionBar here to configure the way it behaves.
        */
        final ActionBar ab = getSupportActionBar();
        // ab is used without a null check, so the layout must provide the toolbar set as the
        // action bar above.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mMemberRequest = new MemberRequest(this);
        // The delegate is set before any row can be tapped, so every update result reaches this
        // activity.
        mMemberRequest.mUpdateDelegate = this;

        // One listener serves all four rows and tells them apart by view id.
        BtnListener listener = new BtnListener();
        findViewById(R.id.rowNotifyChat).setOnClickListener(listener);
        findViewById(R.id.rowNotifyBrowseRecord).setOnClickListener(listener);
        findViewById(R.id.rowNotifyOthers).setOnClickListener(listener);
        findViewById(R.id.rowNotifyYN).setOnClickListener(listener);

    }



    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {
        // At most one field is above -999, because onActivityResult starts an update only when all
        // four are at -999, so this else-if chain finds the one being updated. Its value goes into
        // the matching field of AppGlobal.mMember(), the profile is saved, and the field is reset
        // so a new update can start.
        if (receiveEmailNotifyInterval > -999){
            AppGlobal.mMember().mReceiveEmailNotifyInterval = receiveEmailNotifyInterval;
            Member.SaveProfile(this, AppGlobal.mMember());

            receiveEmailNotifyInterval = -999;
        } else if (receiveNotifyMsgInterval > -999){
            AppGlobal.mMember().mReceiveNotifyMsgInterval = receiveNotifyMsgInterval;
            Member.SaveProfile(this, AppGlobal.mMember());

            receiveNotifyMsgInterval = -999;
        }else if (receiveBrowseNotifyInterval > -999){
            AppGlobal.mMember().mReceiveBrowseNotifyInterval = receiveBrowseNotifyInterval;
            Member.SaveProfile(this, AppGlobal.mMember());

            receiveBrowseNotifyInterval = -999;
        } else if (receiveYNNotifyInterval > -999){
            AppGlobal.mMember().mReceiveYNNotifyInterval = receiveYNNotifyInterval;
            Member.SaveProfile(this, AppGlobal.mMember());

            receiveYNNotifyInterval = -999;
        }

    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest sender, int requestType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int responseCode) {
        // The pending value is dropped without touching the member, which keeps its old interval.
        // The reset also lets another update start.
        if (receiveEmailNotifyInterval > -999){
            receiveEmailNotifyInterval = -999;
        }else if (receiveNotifyMsgInterval > -999){
            receiveNotifyMsgInterval = -999;
        }else if (receiveBrowseNotifyInterval > -999){
            receiveBrowseNotifyInterval = -999;
        }else if (receiveYNNotifyInterval > -999){
            receiveYNNotifyInterval = -999;
        }

        /** Handle Connection Error**/
        if (!GeneralHelper.isForceReLogin(this, connectionErrorType, responseCode)){

            errorMessage = AppGlobal.showErrorMeesageWithType(this, errorMessage, connectionErrorType, this, sender, requestType, responseCode);

            AppGlobal.showAlertConfirmOnly(this, errorMessage, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as backing out of the selection screen, change
        // nothing.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            // the error is shown when another update is still pending
            boolean showError = true;
            switch (requestCode) {

                case CHANGE_CHAT_NOTIFICATION_REQUEST:{
                    // typeVal and typeKey must both be present and non-empty. Only typeKey, the
                    // chosen interval as text, is used: it is parsed into the pending field and
                    // sent unchanged as the request value.
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") &&
                            !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        // This four-field check stops a second update from starting while one is
                        // pending, which the success and error callbacks rely on.
                        if (receiveEmailNotifyInterval <= -999 && receiveNotifyMsgInterval <= -999 && receiveBrowseNotifyInterval <= -999 && receiveYNNotifyInterval <= -999) {
                            // Example: typeKey "30" sets receiveEmailNotifyInterval to 30 and
                            // sends "30" for receiveEmailNotifyInterval; on success, 30 is copied
                            // into mReceiveEmailNotifyInterval.
                            receiveEmailNotifyInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveEmailNotifyInterval", data.getStringExtra("typeKey"));
                            showError = false;
                        }
                    } else {
                        showError = false;
                    }
                } break;
                // Same steps as the chat case, but the value goes to receiveNotifyMsgInterval.
                case CHANGE_OTHER_NOTIFICATION_REQUEST:{
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") &&
                            !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (receiveEmailNotifyInterval <= -999 && receiveNotifyMsgInterval <= -999 && receiveBrowseNotifyInterval <= -999 && receiveYNNotifyInterval <= -999) {
                            receiveNotifyMsgInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveNotifyMsgInterval", data.getStringExtra("typeKey"));
                            showError = false;
                        }
                    } else {
                        showError = false;
                    }
                } break;
                // Same steps as the chat case, but the value goes to receiveBrowseNotifyInterval.
                case CHANGE_BROWSERECORD_NOTIFICATION_REQUEST:{
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") &&
                            !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (receiveEmailNotifyInterval <= -999 && receiveNotifyMsgInterval <= -999 && receiveBrowseNotifyInterval <= -999 && receiveYNNotifyInterval <= -999) {
                            receiveBrowseNotifyInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveBrowseNotifyInterval", data.getStringExtra("typeKey"));
                            showError = false;
                        }
                    } else {
                        showError = false;
                    }
                } break;
                // Same steps as the chat case, but the value goes to receiveYNNotifyInterval.
                case CHANGE_YN_NOTIFICATION_REQUEST:{
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") &&
                            !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (receiveEmailNotifyInterval <= -999 && receiveNotifyMsgInterval <= -999 && receiveBrowseNotifyInterval <= -999 && receiveYNNotifyInterval <= -999) {
                            receiveYNNotifyInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveYNNotifyInterval", data.getStringExtra("typeKey"));
                            showError = false;
                        }
                    } else {
                        showError = false;
                    }
                } break;
                default:{
                    showError = false;
                }break;
            }

            if (showError) {
                // Reached only when a selection was refused because another update was still
                // pending; the alert asks the user to try later.
                new weDateAlertView(this)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(R.string.Connection_Fail_Message_TryLater)
                        .addButton(R.string.general_confirm, null)
                        .show(this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                // app icon in action bar clicked
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume(){
        super.onResume();

        // Reports this screen's name each time it comes to the front.
        AppPixel.setScreenName(this, "NotificationSettingActivity");
    }


    /**
     * Builds the selection intent for the tapped row. Every row sends the same typeName, plus its
     * own current interval as typeKey and its own title. The request code ties the result to the
     * field that will change.
     */
    class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Stays 0 only for an id not registered in onCreate, and 0 matches no case in
            // onActivityResult.
            int requestCode = 0;

            Intent intent = new Intent(v.getContext(), TypeSelectionActivity.class);

            switch (v.getId()) {
                case R.id.rowNotifyChat:{
                    requestCode = CHANGE_CHAT_NOTIFICATION_REQUEST;
                    intent.putExtra("typeName", "appnotifymsginterval");
                    // The chat row shows and edits mReceiveEmailNotifyInterval, matching the
                    // receiveEmailNotifyInterval update made in onActivityResult.
                    intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveEmailNotifyInterval));
                    intent.putExtra("typeTitle", NotificationSettingActivity.this.getResources().getString(R.string.setting_chat_notification));
                }break;
                case R.id.rowNotifyBrowseRecord:{
                    requestCode = CHANGE_BROWSERECORD_NOTIFICATION_REQUEST;
                    intent.putExtra("typeName", "appnotifymsginterval");
                    intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveBrowseNotifyInterval));
                    intent.putExtra("typeTitle", NotificationSettingActivity.this.getResources().getString(R.string.setting_browse_record_notification));
                }break;
                case R.id.rowNotifyOthers:{
                    requestCode = CHANGE_OTHER_NOTIFICATION_REQUEST;
                    intent.putExtra("typeName", "appnotifymsginterval");
                    intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveNotifyMsgInterval));
                    intent.putExtra("typeTitle", NotificationSettingActivity.this.getResources().getString(R.string.setting_other_notification));
                }break;
                case R.id.rowNotifyYN:{
                    requestCode = CHANGE_YN_NOTIFICATION_REQUEST;
                    intent.putExtra("typeName", "appnotifymsginterval");
                    intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveYNNotifyInterval));
                    intent.putExtra("typeTitle", NotificationSettingActivity.this.getResources().getString(R.string.setting_matched_notification));
                }break;
            }

            // The result arrives in onActivityResult with this request code.
            NotificationSettingActivity.this.startActivityForResult(intent, requestCode);
        }
    }
}
