/*
 * Shows a full-screen popup where the member picks one message template and sends it to the
 * receiver named by the "receiverKey" intent extra, along with two switch flags. Loading is a
 * chain of callbacks. onCreate asks for settings, the settings callback records the saved template
 * key and asks for templates, and the templates callback fills the list and preselects that key.
 * The activity and its adapter share one options list, so selections made in the adapter are what
 * validation and sending read. A successful send returns RESULT_OK, while errors either open the
 * payment plans screen or show an alert.
 */
package com.telroren.app.content.activity.userbcchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.ViewModule.Option;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.UserBCChat;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.UserBCChatRequest;

import java.util.ArrayList;

public class UserBCChatMsgPopupActivity extends AppCompatActivity implements UserBCChatRequest.Delegate {
    private TextView tvUsedByBC;
    private TextView tvUsedByYN;
    private SwitchCompat scUsedByBC;
    private SwitchCompat scUsedByYN;
    private RecyclerView recyclerView;
    private RelativeLayout fullScreenProgressBar;
    private ProgressBar progressBar;
    private ArrayList<Option> options;
    private UserBCChatOptionAdapter adapter;

    private UserBCChatRequest mUserBCChatRequest;
    private UserBCChatRequest mUserBCChatCheckRightRequest;
    /**
     * Together with mCanAction, this gates dismissal by tapping the background; the shown code
     * never sets it to false.
     */
    private boolean mCanBackgroundBack = true;
    /**
     * Stays false until mDelayActionTime milliseconds after onStart, so confirm and background
     * taps that arrive as the popup opens are ignored; cancel and back are not gated.
     */
    private boolean mCanAction = false;
    private int mDelayActionTime = 500;

    /**
     * Stays empty when the intent carries no non-null "receiverKey", and is then sent as an empty
     * string.
     */
    private String receiverKey = "";
    /**
     * Holds the template key saved in settings; it stays empty when the server value is blank or
     * the text "null".
     */
    private String templateKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_userbcchat_msg);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //Controlling width and height.
        findViewById();

        // The settings and templates callbacks reach this activity through mDelegate, so it is
        // assigned before getSetting starts the load.
        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;
        mUserBCChatRequest.getSetting();
        // The adapter receives this same list instance, and validation() later scans it.
        options = new ArrayList<>();

        // The spinner stays until the templates callback hides it or closes the popup.
        progressBar.setVisibility(View.VISIBLE);

        Intent intent = this.getIntent();
        if (intent.hasExtra("receiverKey") && intent.getStringExtra("receiverKey") != null)
            receiverKey = intent.getStringExtra("receiverKey");

        /** RecyclerView **/
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new UserBCChatOptionAdapter(UserBCChatMsgPopupActivity.this, options);
        recyclerView.setAdapter(adapter);

        // The member's own gender picks the opposite label: "female" (trimmed, any case) shows the
        // male string, and any other value, or null, shows the female string.
        tvUsedByYN.setText(getResources().getString(R.string.fate_msg_switch_yn,
                AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ?
                        getResources().getString(R.string.general_male) :
                        getResources().getString(R.string.general_female)));

        tvUsedByBC.setText(getResources().getString(R.string.fate_msg_switch_system,
                AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female") ?
                        getResources().getString(R.string.general_male) :
                        getResources().getString(R.string.general_female)));

        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the startup delay ends, a tap does nothing at all, not even the error
                // alert.
                if (mCanAction) {
                    if (!validation()) {
                        AppGlobal.showAlertConfirmOnly(UserBCChatMsgPopupActivity.this, getResources().getString(R.string.fate_msg_error), null);
                    } else {
                        fullScreenProgressBar.setVisibility(View.VISIBLE);
                        // validation() has just confirmed that an option is selected, so this is a
                        // real row rather than the adapter's placeholder.
                        Option option = adapter.getSelectedOption();
                        // The overlay shown above stays visible until the send or error callback
                        // hides it.
                        mUserBCChatRequest.sendNoRecordBCMsg(option.getTitle(), option.getKey(), receiverKey,
                                scUsedByYN.isChecked(), scUsedByBC.isChecked());
                    }
                }
            }
        });

        RelativeLayout background = (RelativeLayout) findViewById(R.id.popup_bg);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCanAction && mCanBackgroundBack)
                    finishAct();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAct();
            }
        });

        // Setting a listener, even a null one, makes the panel clickable, so taps inside it are
        // consumed there and do not reach the background's dismiss handler.
        LinearLayout parent = (LinearLayout) findViewById(R.id.popup_parent);
        parent.setOnClickListener(null);
    }

    private void findViewById() {
        fullScreenProgressBar = (RelativeLayout) findViewById(R.id.layoutDimView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        recyclerView = (RecyclerView) findViewById(R.id.option_recycler_view);
        tvUsedByBC = (TextView) findViewById(R.id.tvUsedByBC);
        tvUsedByYN = (TextView) findViewById(R.id.tvUsedByYN);
        scUsedByBC = (SwitchCompat) findViewById(R.id.scUsedByBC);
        scUsedByYN = (SwitchCompat) findViewById(R.id.scUsedByYN);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start but only ever sets the flag to true, so later starts change nothing
        // once it is set.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mCanAction = true;
            }
        }, mDelayActionTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /************
     * LifeCycles
     ***/

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "UserBCChatMsgPopupActivity");
    }

    /************
     * Methods
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through finishAct, so it plays the same slide-down exit as cancel.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
        finishAct();
        return false;
    }

    private void dummyData() {
        options.add(new Option("---Testing----", "1", false));
        options.add(new Option("可否和你聊聊天?", "2", false));
        options.add(new Option("Hi, nice to meet you", "3", false));
        options.add(new Option("Hello～你好嗎?", "4", false));
        options.add(new Option("可以和我做朋友嗎?", "5", false));
        options.add(new Option("你好呀！", "6", false));
        options.add(new Option("How Are you ??", "7", false));
        options.add(new Option("Hey ! Here", "8", false));
        options.add(new Option("Let chat ~", "9", false));
    }

    /**
     * Reads the list shared with the adapter, so it reflects the row the user tapped or the one
     * preselected from settings; it returns false for an empty list.
     */
    private boolean validation() {
        for (Option option : options) {
            if (option.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * finish() comes first and the slide-down exit from AnimationHelper follows it, the same for
     * every close path that uses this method.
     */
    private void finishAct() {
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }

    /** DELEGATE **/

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat result) {
        // A blank key or the literal text "null" in any case is ignored. For example, " NULL "
        // leaves templateKey empty, while "abc" is kept as given, untrimmed.
        if (result.mTemplateKey != null && !result.mTemplateKey.trim().isEmpty()
                && !result.mTemplateKey.trim().toLowerCase().equals("null"))
            templateKey = result.mTemplateKey;

        // Templates are requested only after the setting arrives, so templateKey is already known
        // when the templates callback preselects an option.
        mUserBCChatRequest.getTemplates();
        scUsedByBC.setChecked(result.mUsedByUserBCChat);
        scUsedByYN.setChecked(result.mUsedByYesNo);
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat result) {
        // Templates arrive as a JSON object of key to title, and are handed to the adapter as text
        // without a "none" row.
        if (result != null && result.mTemplatesSelection != null)
            adapter.initOptions(result.mTemplatesSelection.toJSONString(), false);

        if (result != null && result.mTemplatesSelection != null && result.mTemplatesSelection.size() > 0) {
            try {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The key is trimmed before matching, and with no match pos is -1 and the list
                // does not scroll. For example, a saved key "5" in the third row gives pos 2 and
                // scrolls there.
                int pos = adapter.setSelectedOptionAndGetPos(templateKey.trim());
                if (pos >= 0)
                    recyclerView.smoothScrollToPosition(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A null or empty template set leaves nothing to choose, so the popup closes without
            // setting a result.
            finishAct();
        }
    }

    @Override
    public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String message) {
        fullScreenProgressBar.setVisibility(View.GONE);
        // A blank or null server message falls back to the app's own success text.
        Toast.makeText(UserBCChatMsgPopupActivity.this, message != null && !message.trim().isEmpty() ? message : getResources().getString(R.string.fate_msg_send_success), Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK, new Intent());
        finishAct();
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String errorMessage, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // When the helper reports a forced re-login, the method stops here and leaves the overlay
        // as it is.
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode)) return;

        fullScreenProgressBar.setVisibility(View.GONE);

        // Request type 6 with redirect action 1 sends the user to the payment plans screen instead
        // of showing an alert.
        if (requestType == UserBCChatRequest.UserBCChatRequestType_SendNoRecordBCMsg && redirectActionType == 1) {
            //Show to pay dialog for NotNormalStatus user..
            startActivity(new Intent(this, PaymentPlanActivity.class));
            // After starting the payment screen, finish() closes the popup so it does not remain
            // behind that screen.
            AnimationHelper.intentExistSlideTopEnterSlideBottom(this);
            finish();
        } else {
            // Any other failure, including a send error without that redirect, ends in one alert
            // built from the error details, and the popup stays open.
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, request, requestType, responseCode), null);
        }
    }

}
