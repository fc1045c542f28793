/*
 * Shows FAQ categories and questions fetched through FAQRequest, and opens FAQAnsActivity for a
 * tapped question. onCreate shows the progress layout, sets up the RecyclerView and calls
 * getQuestion. The question callback fills mDataset, appends two null entries that FAQAdapter
 * turns into trailing rows, and hides the progress layout. The activity and FAQAdapter hold the
 * same mDataset list, so a later result only needs notifyDataSetChanged. On a request error the
 * progress layout is hidden and, unless a forced re-login is reported, an alert is shown whose
 * confirm button closes this screen.
 */
package com.telroren.app.content.activity.faq;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.FAQ;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.FAQRequest;

import java.util.ArrayList;

public class FAQActivity extends AppCompatActivity implements FAQRequest.Delegate {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FAQRequest mFAQRequest;
    private FAQAdapter mFAQAdapter;
    /**
     * This same list object is handed to FAQAdapter, so clearing and refilling it here changes
     * what the adapter shows.
     */
    private ArrayList<FAQ> mDataset = new ArrayList<FAQ>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        // Stays visible until either the question callback or the error callback hides it.
        progressLayout.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.faq_recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Call api
        mFAQRequest = new FAQRequest(this);
        // The delegate is set before getQuestion so the result and error callbacks have a target.
        mFAQRequest.mDelegate = this;
        mFAQRequest.getQuestion();

    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "FAQActivity");
        // Null until the first question result arrives, so nothing happens before that; afterwards
        // the rows are rebound each time the screen resumes.
        if (mFAQAdapter != null) mFAQAdapter.notifyDataSetChanged();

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
    public void didFAQRequest_GetQuestionFinished(FAQRequest request, ArrayList<FAQ> faqs) {

        // Clearing and refilling, rather than assigning a new list, keeps the adapter's reference
        // valid. For example, 5 FAQs give 7 entries once the two nulls are added.
        mDataset.clear();
        mDataset.addAll(faqs);

        //add null object for add footer view
        mDataset.add(null);
        // Both nulls must come after the real items. The adapter treats the last position as the
        // bottom row and the other null as the row with the user-comment button.
        mDataset.add(null);

        // The first result creates the adapter and its click listener. A repeated result only
        // needs a redraw, because the list is shared.
        if (mFAQAdapter == null) {
            mFAQAdapter = new FAQAdapter(FAQActivity.this, mDataset);
            mFAQAdapter.setOnItemClickListener(new FAQAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent faqAnsIntent = new Intent(view.getContext(), FAQAnsActivity.class);
                    // The position indexes the shared list and only question rows get this
                    // listener, so the entry has a question. "question" and "questionKey" (mPkey)
                    // are the extras FAQAnsActivity reads.
                    faqAnsIntent.putExtra("question", mFAQAdapter.mDataset.get(position).mQuestion);
                    faqAnsIntent.putExtra("questionKey", mFAQAdapter.mDataset.get(position).mPkey);
                    view.getContext().startActivity(faqAnsIntent);
                }
            });
            recyclerView.setAdapter(mFAQAdapter);
        } else {
            mFAQAdapter.notifyDataSetChanged();
        }
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void didFAQRequest_GetAnsFinished(String questionKey, String answer) {

    }

    @Override
    public void didFAQRequest_Error(FAQRequest request, int requestType, String errorMessage, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionErrorCode) {
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        // When isForceReLogin returns true, no alert is shown here and the activity stays open.
        if (!GeneralHelper.isForceReLogin(this, errorType, connectionErrorCode)) {
            final FAQActivity  activity = this;
            // Confirming the alert finishes this activity, so the user is not left on an empty
            // list.
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, request, requestType, connectionErrorCode), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }
}
