/*
 * Lets the user type a comment and send it with UserCommentRequest, then reports the outcome.
 * onCreate sets the title, icon and hint, and wires the submit button to attemptAddUserComment.
 * That method locks the input and button, rejects blank text locally, and otherwise calls
 * addComment. The delegate callbacks unlock the controls: success shows a toast and finishes,
 * while an error shows an alert whose confirm button finishes. FAQAdapter's report row opens this
 * screen.
 */
package com.telroren.app.content.activity.faq;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.plugin.AutoResizeTextView;
import com.telroren.app.request.UserCommentRequest;

public class UserCommentActivity extends AppCompatActivity implements UserCommentRequest.Delegate {

    private UserCommentRequest mUserCommentRequest;
    private ImageView ivCommentIcon;
    private AutoResizeTextView tvTextDesc;
    private Button btnSubmit;
    private Menu mMenu;
    private String comeFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) findViewById(R.id.my_toolbar_title);
        // The title goes into the layout's own TextView because the action bar title is hidden
        // below.
        mTitle.setText(getResources().getString(R.string.side_menu_question));

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        ivCommentIcon = (ImageView) findViewById(R.id.ivCommentIcon);
        tvTextDesc = (AutoResizeTextView) findViewById(R.id.tvTextDesc);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);


        ivCommentIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_ask_question));
        tvTextDesc.setVisibility(View.VISIBLE);
        tvTextDesc.setText(getResources().getString(R.string.user_comment_hint));
        // Keeps the hint to at most two lines.
        tvTextDesc.setMaxLines(2);

        mUserCommentRequest = new UserCommentRequest(this);
        // The delegate is set in onCreate, before any submit, so both callbacks reach this
        // activity.
        mUserCommentRequest.mDelegate = this;

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptAddUserComment();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "UserCommentActivity");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void attemptAddUserComment() {

        // Button and field are locked before validation, so a second tap cannot send the text
        // again while a request is pending.
        btnSubmit.setEnabled(false);
        EditText txtContent = (EditText) findViewById(R.id.txtContent);
        txtContent.setEnabled(false);
        // Trimming means text of only spaces becomes "" and fails the check below; for example, "
        // hi " is sent as "hi".
        String content = String.valueOf(txtContent.getText()).trim();

        // Reset errors.
        txtContent.setError(null);

        if (TextUtils.isEmpty(content)) {
            txtContent.setError(getString(R.string.error_field_required));
            txtContent.requestFocus();
            // Only the blank case unlocks here. After addComment the controls stay locked until a
            // callback arrives.
            btnSubmit.setEnabled(true);
            txtContent.setEnabled(true);
        } else {
            mUserCommentRequest.addComment(content);
        }

    }

    @Override
    public void didUserCommentRequest_AddCommentFinished(String desc) {
        btnSubmit.setEnabled(true);
        EditText txtContent = (EditText) findViewById(R.id.txtContent);
        txtContent.setEnabled(true);

        String successMsg = getResources().getString(R.string.user_comment_api_success);
        // A non-blank server message replaces the default. For example, null or "  " keeps
        // user_comment_api_success.
        if (desc != null && !desc.trim().isEmpty()) {
            successMsg = desc;
        }
        Toast.makeText(UserCommentActivity.this, successMsg, Toast.LENGTH_SHORT).show();

        // The screen closes right after a successful send.
        finish();
    }

    @Override
    public void didUserCommentRequest_Error(UserCommentRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // The controls are unlocked first, so they stay usable when no alert follows, as in the
        // forced re-login case.
        btnSubmit.setEnabled(true);
        EditText txtContent = (EditText) findViewById(R.id.txtContent);
        txtContent.setEnabled(true);

        if (!GeneralHelper.isForceReLogin(this, errorType, responseCode)) {
            final UserCommentActivity activity = this;
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming the alert closes the screen and discards the typed text.
                    activity.finish();
                }
            });
        }

    }
}
