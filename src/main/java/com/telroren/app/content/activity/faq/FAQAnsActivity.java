/*
 * Shows one FAQ question and loads its answer through FAQRequest. The question text and key arrive
 * as the Intent extras "question" and "questionKey" that FAQActivity puts. The key is sent with
 * getAnswer, and the answer callback fills the answer text and hides the progress layout. On error
 * the progress layout is hidden and, unless a forced re-login is reported, an alert is shown.
 */
package com.telroren.app.content.activity.faq;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.FAQ;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.FAQRequest;

import java.util.ArrayList;

public class FAQAnsActivity extends AppCompatActivity implements FAQRequest.Delegate {

    private TextView mTVAnswer;
    private FAQRequest mFAQRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_ans);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        // Stays visible until the answer or error callback hides it.
        progressLayout.setVisibility(View.VISIBLE);

        TextView tvQuestion = (TextView) findViewById(R.id.tvQuestion);
        // A missing or null extra shows an empty question instead of failing.
        String question = (intent.hasExtra("question") && intent.getStringExtra("question") != null) ? intent.getStringExtra("question") : "";
        tvQuestion.setText(question);

        mTVAnswer = (TextView) findViewById(R.id.tvAnswer);

        //Call api
        mFAQRequest = new FAQRequest(this);
        mFAQRequest.mDelegate = this;
        // Falls back to "-1" when the key is absent or null, so getAnswer always gets a non-null
        // string.
        String questionKey = (intent.hasExtra("questionKey") && intent.getStringExtra("questionKey") != null) ? intent.getStringExtra("questionKey") : "-1";
        mFAQRequest.getAnswer(questionKey);

    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "FAQAnsActivity");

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


    @Override
    public void didFAQRequest_GetAnsFinished(String questionKey, String answer) {

        // The answer is shown as given; questionKey is not compared with the key that was
        // requested.
        mTVAnswer.setText(answer);
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

    }

    @Override
    public void didFAQRequest_GetQuestionFinished(FAQRequest request, ArrayList<FAQ> faqs) {

    }

    @Override
    public void didFAQRequest_Error(FAQRequest request, int requestType, String errorMessage, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionErrorCode) {
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        if (!GeneralHelper.isForceReLogin(this, errorType, connectionErrorCode)) {
            // No listener is passed, so this activity does not finish itself on confirm, unlike
            // the list screen.
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, request, requestType, connectionErrorCode), null);
        }

    }

}
