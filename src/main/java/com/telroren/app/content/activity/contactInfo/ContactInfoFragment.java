/*
 * Shows a paged list of members held in a shared DataLoader cache entry, registering as that
 * loader's delegate while visible and rebuilding the list in showMemberData whenever a load for
 * mDataKey finishes. Scrolling near the end appends a null placeholder and requests the next page,
 * and pull-to-refresh clears the entry and requests it again. Tapping a row opens a profile for a
 * result whose extras update that member's contact statuses. Tapping a contact icon sends a
 * ContactInfoRequest whose finish or error callback clears the isRequesting guard. willBeDisplayed
 * keeps re-posting itself until onCreateView has run, and it must run before any loading code
 * because it fetches mDataDict.
 */
package com.telroren.app.content.activity.contactInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.base.RecyclerViewScrollListener;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.global.Constant;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.DataObject;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.ContactInfoRequest;
import com.telroren.app.request.DataLoader;

import java.util.ArrayList;

public class ContactInfoFragment extends BaseFragment implements DataLoader.DataLoaderDelegate,
        ContactInfoRequest.Delegate {
    private Context mContext;
    private RecyclerView recyclerView;
    /**
     * Working copy of the cached listing, refilled in place by showMemberData; a trailing null is
     * the load-more row added in onLoadMore.
     */
    private ArrayList<Member> mDataset = new ArrayList<>();
    private ContactInfoAdapter mAdapter;

    private LinearLayout progressLayout;
    private LinearLayout progressSubmittingLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RelativeLayout tipsContainer;
    private TextView tvTipsContent;
    private TextView tvEmptyDesc;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;

    /**
     * Cache entry for mDataKey, first fetched in willBeDisplayed; it is null before that, and both
     * onLoadMore and showMemberData read it.
     */
    private DataObject mDataDict;
    /**
     * Set once onCreateView has inflated and bound the views; willBeDisplayed and didDataLoadFail
     * check it before touching any view.
     */
    private boolean mIsViewLoaded = false;
    private View view;
    /**
     * Lets only one contact request run at a time; set on an icon tap and cleared by both
     * ContactInfoRequest callbacks.
     */
    private boolean isRequesting = false;
    private static final int RequestCode_MemberProfile = 100;

    private ContactInfoRequest contactInfoRequest;
    /**
     * Member whose contact icon started the pending request, kept by reference so the finish
     * callback updates that member even if the list was rebuilt and positions shifted.
     */
    private Member mRequestingMember;
    /**
     * Member whose profile was last opened from a row tap, read back in onActivityResult.
     */
    private Member mProfileMember;

    /**
     * Key of the loader cache entry this fragment shows; delegate callbacks carrying any other key
     * are ignored.
     */
    private String mDataKey = "kType_ContactInfoListing";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addDelegate in willBeDisplayed, so the shared loader drops this fragment once
        // its views are gone.
        DataLoader.SharedLoader(mContext).removeDelegate(this);
    }

    /**
     * The index stored here is read back by goToTop, which does nothing when it is negative.
     */
    public static ContactInfoFragment newInstance(int index) {
        ContactInfoFragment f = new ContactInfoFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_contact_exchange, container, false);
        findViewById();
        initContactInfoList(view);
        mIsViewLoaded = true;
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and within it only the member-profile request code; every
        // other result is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == RequestCode_MemberProfile) {
                    // The member whose profile was opened is updated; the list may have been
                    // reloaded meanwhile, so the position that came back may point elsewhere.
                    Member member = mProfileMember;
                    if (member == null)
                        return;

                    // Each contact type in Constant.contactArr is looked up as an extra; a
                    // non-empty value replaces that type's status, and a missing or empty one
                    // leaves it unchanged.
                    for (String contact: Constant.contactArr) {
                        String contactStatus = data.getStringExtra(contact);
                        if (!TextUtils.isEmpty(contactStatus)) {
                            member.updateContactStatusWWithType(contact, contactStatus);
                        }
                    }

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }


                break;
        }
    }

    /**
     * init view
     */
    private void findViewById() {
        tipsContainer = (RelativeLayout) view.findViewById(R.id.tipsContainer);
        tvTipsContent = (TextView) view.findViewById(R.id.tvTipsContent);
        tvEmptyDesc = (TextView) view.findViewById(R.id.tvEmptyDesc);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progressSubmittingLayout = (LinearLayout) view.findViewById(R.id.progress_submitting);
    }

    private void initContactInfoList(View view) {
        // The progress layout stays visible until showMemberData or didDataLoadFail hides it.
        progressLayout.setVisibility(View.VISIBLE);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        contactInfoRequest = new ContactInfoRequest(getActivity());
        contactInfoRequest.mDelegate = this;

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int offset, final String keep) {
                // While the cache entry already has a request in flight, no second placeholder or
                // request is added.
                if (mDataDict.mIsRequesting)
                    return;

                // The null row is replaced when showMemberData rebuilds the list after success, or
                // removed by dismissLoadMoreProgressBar on failure.
                mDataset.add(null);
                mAdapter.notifyItemInserted(mDataset.size() - 1);
                DataLoader.SharedLoader(getContext()).requestContactInfoListingWithKey(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int firstVisibleItem, int firstPreviewIndex, int lastVisibleItem, int lastPreviewIndex) {
                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null)
                    return;
                for (int idx = firstVisibleItem; idx <= firstPreviewIndex; idx++) {
                    if (idx >= mDataset.size() || mDataset.get(idx) == null)
                        continue;
                    Member member = mDataset.get(idx);
                    if (member != null) {
                        String url = AppGlobal.getPhotoUrl(member.mPhoto);
                        if (getContext() != null)
                            PicassoHelper.preloadImage(getContext(), url);
                    }
                }

                for (int idx = lastVisibleItem; idx <= lastPreviewIndex; idx++) {
                    if (idx >= mDataset.size() || mDataset.get(idx) == null)
                        continue;
                    Member member = mDataset.get(idx);
                    if (member != null) {
                        String url = AppGlobal.getPhotoUrl(member.mPhoto);
                        if (getContext() != null)
                            PicassoHelper.preloadImage(getContext(), url);
                    }
                }

            }
        };

        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the loader refuses a refresh, the spinner is stopped at once; otherwise the
                // old data is kept for error use before refresh clears the entry and requests it
                // again.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void willBeDisplayed() {
        // The rest of this method uses progressLayout and the list, so until onCreateView sets
        // mIsViewLoaded it re-posts itself every 100 ms on the calling thread's looper.
        if (!mIsViewLoaded) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }

        super.willBeDisplayed();

        DataLoader.SharedLoader(mContext).addDelegate(this);
        DataLoader.SharedLoader(mContext).checkAndClearExpriedData(mDataKey);

        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // There are three cases: a request in flight shows progress and waits for
        // didDataLoadFininsh; an entry neither loaded nor at its last page starts the first
        // request; anything else shows the cached data at once.
        if (mDataDict.mIsRequesting) {
            progressLayout.setVisibility(View.VISIBLE);
        } else if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {
            progressLayout.setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(mContext).requestContactInfoListingWithKey(mDataKey);
        } else {
            progressLayout.setVisibility(View.GONE);
            showMemberData();
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        // mContext is set only in onAttach, so a fragment that was never attached has no loader to
        // unregister from.
        if (mContext == null)
            return;
        DataLoader.SharedLoader(mContext).removeDelegate(this);

        if (mDataset != null) {
            // Unread marks are cleared when the page is left, so rows no longer show as unread on
            // the next display; null placeholders are skipped.
            for (Member member : mDataset) {
                if (member == null)
                    continue;
                member.mIsUnreadRecord = false;
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        // Results come back through didDataLoadFininsh or didDataLoadFail, not as a return value.
        DataLoader.SharedLoader(mContext).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(mContext).requestContactInfoListingWithKey(mDataKey);
    }

    @Override
    public void goToTop() {
        // The index comes from newInstance; a negative index or a missing list view makes this a
        // no-op, otherwise the list jumps to position 0.
        int index = getArguments().getInt("index", 0);
        if (index < 0 || recyclerView == null)
            return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    private void dismissLoadMoreProgressBar() {
        // If there is loading mark, then remove it
        if (mDataset == null || mAdapter == null) {
            return;
        }

        // Only a trailing null is removed; after the removal the new size equals the old last
        // index, so with 21 items ending in null, index 20 is removed and notifyItemRemoved(20) is
        // sent.
        if (mDataset.size() > 0 && mDataset.get(mDataset.size() - 1) == null) {
            mDataset.remove(mDataset.size() - 1);
            mAdapter.notifyItemRemoved(mDataset.size());
        }
    }

    private void showSubmittingProgress() {
        AnimationHelper.animateFadeIn(progressSubmittingLayout, 200);
    }

    private void hideSubmittingProgress() {
        AnimationHelper.animateFadeOut(progressSubmittingLayout, 200);
    }

    /**
     * show member data
     */
    public void showMemberData() {
        // If not yet added to activity, retry later.
        if (!isAdded()) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }

        // Paging state is copied to the scroll listener before the rebuild so that its last-page
        // check matches the data shown.
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;
        // The list is refilled in place because it is the same instance that was handed to the
        // adapter constructor below.
        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);

        // Page 1 means a fresh listing, so the view returns to the top; later pages keep the
        // scroll position.
        if (mDataDict.mCurrentPage == 1) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }

        // The entry is fetched again, and the tips below are read from this fresh entry.
        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);

        dismissLoadMoreProgressBar();

        if (mDataset.size() == 0) {
            tvEmptyDesc.setVisibility(View.VISIBLE);
        } else {
            tvEmptyDesc.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(mDataDict.mTips)) {
            tipsContainer.setVisibility(View.GONE);
        } else {
            tipsContainer.setVisibility(View.VISIBLE);

            tvTipsContent.setText(mDataDict.mTips);
        }

        // The adapter and its click listener are created only on the first show; later calls just
        // notify the existing adapter.
        if (mAdapter == null) {
            mAdapter = new ContactInfoAdapter(getContext(), mDataset);

            mAdapter.setOnItemClickListener(new ContactInfoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Placeholder rows (null) and blurred members do not open a profile.
                    Member member = mAdapter.mDataset.get(position);
                    if (member != null && !member.isBlur) {
                        // Remembered so onActivityResult updates this member object, whatever
                        // position is returned.
                        mProfileMember = member;
                        // The signed-in member's own row opens SelfProfileActivity and any other
                        // row opens MemberProfileActivity; the temp data is set on the same
                        // activity that the intent starts.
                        if (AppGlobal.mMember().mPkey.equals(member.mPkey)) {
                            SelfProfileActivity.setTempMemberData(member);
                        } else
                            MemberProfileActivity.setTempMemberData(member);
                        Intent intent = new Intent(view.getContext(), AppGlobal.mMember().mPkey.equals(member.mPkey) ? SelfProfileActivity.class : MemberProfileActivity.class);
                        intent.putExtra("userKey", member.mPkey);
                        intent.putExtra("position", position);
                        intent.putExtra("comeFrom", ContactInfoFragment.class.getSimpleName());
                        startActivityForResult(intent, RequestCode_MemberProfile);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }

                @Override
                public void onContactIconClick(View view, String status, int position) {
                    // Taps while a request is pending are dropped until a callback clears
                    // isRequesting.
                    if (isRequesting) {
                        return;
                    } else {
                        isRequesting = true;
                        Member member = (Member) mDataset.get(position);
                        mRequestingMember = member;
                        requestContact(status, member.mPkey, position);
                    }
                }
            });

            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        if (mRecyclerViewScrollListener != null) {
            // Marks the current load complete so the scroll listener may trigger the next page.
            mRecyclerViewScrollListener.setLoaded();
        }

        swipeRefreshLayout.setRefreshing(false);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void didDataLoadFininsh(String key) {
        // The loader is shared, so finish events for other keys are ignored here.
        if (!key.equalsIgnoreCase(mDataKey))
            return;

        showMemberData();
        if (mRecyclerViewScrollListener != null) {
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + RecyclerViewScrollListener.preloadImageSize, 0, 0);
        }
    }

    @Override
    public void didDataLoadFail(String key) {
        // Failures for other keys, or any failure before the views exist, are ignored because the
        // steps below touch views.
        if (!key.equalsIgnoreCase(mDataKey) || !mIsViewLoaded)
            return;
        dismissLoadMoreProgressBar();
        mRecyclerViewScrollListener.setLoadFailed();
        swipeRefreshLayout.setRefreshing(false);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void didDataLoadRefresh(String key) {
        if (!isAdded())
            return;

        if (!key.equalsIgnoreCase(mDataKey))
            return;

        // The progress change is posted to the UI thread, while refresh itself runs on the calling
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
            }
        });

        refresh();
    }

    private void requestContact (String contactType, String pkey, int position) {
        showSubmittingProgress();
        contactInfoRequest.requestContact(contactType, pkey, position);
    }

    @Override
    public void didContactInfoRequest_AskForContactFinishe(String successMessage, String contactType, int position) {
        // The guard is cleared first so a new icon tap is accepted even if showing the alert fails
        // later.
        isRequesting = false;
        hideSubmittingProgress();

        String defaultSuccessMessage = getResources().getString(R.string.contact_exchange_request_success);
        // An empty server message falls back to the default success string.
        String resultMessage = TextUtils.isEmpty(successMessage) ? defaultSuccessMessage : successMessage;

        weDateAlertView alertView = new weDateAlertView(getActivity());
        alertView.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
        alertView.addMessage(resultMessage);
        alertView.addButton(getResources().getString(R.string.general_confirm), null);
        alertView.show(getActivity());

        Member member = mRequestingMember;
        mRequestingMember = null;
        if (member != null) {
            member.updateContactStatusWWithType(contactType, "2");
            // indexOf finds the member by equality; if it is no longer in the list, no row is
            // notified.
            int index = mDataset.indexOf(member);
            if (index >= 0)
                mAdapter.notifyItemChanged(index);
        }
        DataLoader.SharedLoader(getContext()).clearDataWithKey("kType_ChatListing_AllMember");
    }

    @Override
    public void didContactInfoRequest_Error(
            ContactInfoRequest sender,
            int requestType,
            final String errorMessage,
            ETConnection.ConnectionErrorType errorType,
            int responseCode,
            int redirectActionType,
            String contactType,
            int indexPosition,
            int isAnswerYes,
            String apiKeyCountryCode,
            boolean apiKeyCanChangeCountryCode) {
        // The guard and the progress layer are reset before any branch, so every error path
        // re-enables icon taps.
        isRequesting = false;
        hideSubmittingProgress();

        // When the helper reports a forced re-login, no alert or redirect is shown here.
        if (GeneralHelper.isForceReLogin(getContext(), errorType, responseCode)) {
            return;
        }

        // Redirect action 1: the member needs a paid plan for this action
        if (redirectActionType == 1) {
            Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
            intent.putExtra("isPopup", true);
            intent.putExtra("comeFrom", "contact");
            mContext.startActivity(intent);
            AnimationHelper.intentDialogAnimation(getActivity());
        } else {
            // Any other error is turned into display text by AppGlobal and shown in a confirm-only
            // alert.
            String showMessage = AppGlobal.showErrorMeesageWithType(getContext(),
                    errorMessage, errorType, this, sender, requestType, responseCode);
            AppGlobal.showAlertConfirmOnly(getContext(), showMessage, null);
        }
    }
}
