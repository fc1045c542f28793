package com.telroren.app.content.activity.matchedMember;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.base.RecyclerViewScrollListener;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.DataObject;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.fcm.MyFcmListenerService;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.YesNoRequest;

import java.util.ArrayList;

/**
 * Shows the matched-member chat list. Data comes from the shared DataLoader under mDataKey.
 * DataLoader calls back into this fragment while it is registered as a delegate.
 */
public class ChatMatchedMemberListFragment extends BaseFragment  implements YesNoRequest.UnreadCountDelegate, DataLoader.DataLoaderDelegate {
    private Context mContext;

    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private ChatMatchedMemberListAdapter mAdapter;
    private RelativeLayout notifyCountLayout;
    private ArrayList<Member> mDataset = new ArrayList<Member>();
    private GCMListener gcmListener;
    private String emptyMsg = "";
    private YesNoRequest mYesNoRequest;
    private boolean mIsViewLoaded = false;

    private DataObject mDataDict;
    /**
     * The same key is passed to DataLoader and checked in the callbacks and in GCMListener. All of
     * these must stay identical.
     */
    private String mDataKey = "kType_ChatListing_MatchedMember";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, so the fragment takes part in the options menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }



    public static ChatMatchedMemberListFragment newInstance(int index) {
        ChatMatchedMemberListFragment f = new ChatMatchedMemberListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat_matched_member_list, container, false);
        mContext = getActivity();
        initChatList(view);
        // willBeDisplayed polls this flag. It must be set only after initChatList has created the
        // views.
        mIsViewLoaded = true;
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void initChatList(View view) {
        (view.findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        String pronoun = mContext.getResources().getString(R.string.general_she);
        if (AppGlobal.mMember().mGender != null) {
            if (AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))
                pronoun = mContext.getResources().getString(R.string.general_he);
        }
        String msg = mContext.getResources().getString(R.string.chat_matched_desc, pronoun);
        ((TextView) view.findViewById(R.id.tvDesc)).setText(msg);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);

        // Three columns. The span lookup below must use the same count for the header to fill a
        // row.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        // the header at position 0 spans the full row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String sortBy) {
                // This skips load-more while a request is in flight, so a second placeholder row
                // is not added.
                if (mDataDict.mIsRequesting)
                    return;
                // The trailing null becomes the load-more spinner. showMemberData removes it again
                // through dismissLoadMoreProgressBar.
                mDataset.add(null);
                mAdapter.notifyItemInserted(mDataset.size() - 1);

                DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);

            }
            @Override
            public void onPreloadLoadMore(int start, int end, int visStart, int visEnd) {
                // Earlier preloads are cancelled first, so only the current window is fetched.
                // Null slots for the header and spinner are skipped.
                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null)
                    return;
                for (int i = start; i <= end; i++) {
                    if (i < mDataset.size()) {
                        if (mDataset.get(i) != null) {
                            String URL = mDataset.get(i).mPhoto;
                            if (getContext() != null)
                                PicassoHelper.preloadImage(getContext(), AppGlobal.getPhotoUrl(URL));
                        }
                    }
                }

                for (int i = visStart; i <= visEnd; i++) {

                    if (i < mDataset.size()) {
                        if (mDataset.get(i) != null) {
                            String URL = mDataset.get(i).mPhoto;
                            if (getContext() != null)
                                PicassoHelper.preloadImage(getContext(), AppGlobal.getPhotoUrl(URL));
                        }
                    }
                }
            }
        };

        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When no refresh is allowed, the spinner is stopped here, because no load
                // callback will arrive to stop it.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    // Old data is kept before the refresh clears it, as a fallback if the request
                    // fails.
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else
                    swipeRefreshLayout.setRefreshing(false);
            }
        });

        mYesNoRequest = new YesNoRequest(getContext());
        mYesNoRequest.mUnreadDelegate = this;

        willBeDisplayed();

    }

    @Override
    public void willBeDisplayed() {
        if (!mIsViewLoaded) {
            // Called before onCreateView has run, this retries every 100 ms until the view exists.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
        } else {
            super.willBeDisplayed();
            DataLoader.SharedLoader(getContext()).addDelegate(this);

            // The cached data is cleared on every display. So mIsLoaded and mIsLastPage are
            // expected false, and a new request is normally sent.
            DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
            mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
            mDataDict.mIsUsing = true;
            if (mDataDict.mIsRequesting) {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            } else {
                if (mDataDict.mIsLoaded || mDataDict.mIsLastPage) {
                    (view.findViewById(R.id.progress_layout)).setVisibility(View.GONE);
                    showMemberData();
                } else {
                    (view.findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
                    DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
                }
            }
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void refresh() {
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
    }

    @Override
    public void goToTop() {

        // The index is always >= 0 here. The cast works because GridLayoutManager extends
        // LinearLayoutManager.
        if (getArguments().getInt("index", 0) >= 0) {
            if (recyclerView != null) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        }
    }

    private void dismissLoadMoreProgressBar() {
        // Only a trailing null is removed. The header null at index 0 stays, because a list with
        // just the header has size 1, so index 0 is never its last null.
        if (mDataset != null && mAdapter != null && mDataset.size() > 0) {
            if (mDataset.get(mDataset.size() - 1) == null) {
                mDataset.remove(mDataset.size() - 1);
                // The index after removal equals the removed row's old position.
                mAdapter.notifyItemRemoved(mDataset.size());
            }
        }
    }

    public void updateBothLikeReadFlag() {
        if (mDataset != null && mDataset.size() > 0) {
            String json = "";

            for (Member tempItem : mDataset) {
                // mIsUnreadRecordSent is set before the request is sent, so each member is
                // reported at most once even if the request fails.
                if (tempItem != null && tempItem.mIsbothLikeUnread && !tempItem.mIsUnreadRecordSent) {
                    if (json.length() > 0)
                        json += ",";
                    tempItem.mIsUnreadRecordSent = true;
                    // One key gives [{'pkey':'K1'}]. Two give [{'pkey':'K1'},{'pkey':'K2'}]. The
                    // quotes are single.
                    String data = "{'pkey':'" + tempItem.mPkey + "'}";
                    json += data;
                }
            }

            if (json.length() > 0) {
                json = "[" + json + "]";
                mYesNoRequest.updateBothLikeReadFlag(json);

            }
        }
    }

    public void registerGCMListener() {
        if (gcmListener == null) {
            gcmListener = new GCMListener();
        }
        // Repeat calls reuse one listener instance, so removeGCMListener removes the same object.
        MyFcmListenerService.addListener(gcmListener);
    }

    public void removeGCMListener() {
        MyFcmListenerService.removeListener(gcmListener);
    }

    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {

        public void didPlayServiceReceiverReceiveMessage(Bundle paramBundle) {

            // Only chat notifications trigger a reload. It is skipped while a request is running,
            // to avoid overlapping loads.
            if (paramBundle.containsKey("isChatNotification") && !mDataDict.mIsRequesting) {
                didDataLoadRefresh("kType_ChatListing_MatchedMember");
            }
        }
    }

    @Override
    public void didYesNoRequest_UpdateReadFlagFinished(String message){
        mYesNoRequest.getUnreadCount();
    }
    @Override
    public void didYesNoRequest_Error(YesNoRequest request, int requestType, String errorMessage, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType connectionErrorType, int responseCode) { }

    @Override
    public void didYesNoRequest_UnreadCountFinished(final int totalUnread, final int totalUnreadMatch, final int totalUnreadChat, final int totalUnreadLike) { }

    public void showMemberData() {
        if (!isAdded()) {
            // Until the fragment is attached, resources and views are not ready. The call retries
            // every 100 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        mDataset.clear();
        // placeholder for the header row; an empty listing gets none, so the empty row shows
        if (!mDataDict.mListingData.isEmpty())
            mDataset.add(null);
        mDataset.addAll(mDataDict.mListingData);

        if (mDataDict.mCurrentPage == 1) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(0, 0);
        }

        if ((mDataset == null || mDataset.size() == 0) && mDataDict.mMessage != null && !mDataDict.mMessage.isEmpty())
            emptyMsg = mDataDict.mMessage;
        else
            emptyMsg = getResources().getString(R.string.chat_member_empty_msg);

        if (mDataset == null || mDataset.size() == 0) {
            view.findViewById(R.id.tvDesc).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tvDesc).setVisibility(View.VISIBLE);
        }

        dismissLoadMoreProgressBar();
        updateBothLikeReadFlag();


        /***** Adapter *****/
        if (mAdapter == null) {
            // The adapter is created once and then refreshed through notifyDataSetChanged. It
            // works because it holds this same mDataset list.
            mAdapter = new ChatMatchedMemberListAdapter(getContext(), mDataset, "4");
            mAdapter.setDelegateListener(new ChatMatchedMemberListAdapter.Delegate() {
                public void setEmptyViewContent(View view) {
                    ((TextView) view).setText(emptyMsg);
                }

                @Override
                public void onItemClick(View v, int position) {
                    // Position is an adapter position, and index 0 is the header. Items start at
                    // 1.
                    MemberProfileActivity.setTempMemberData(mAdapter.mDataset.get(position));
                    Intent tmpIntent = new Intent(v.getContext(), MemberProfileActivity.class);
                    tmpIntent.putExtra("userKey", mAdapter.mDataset.get(position).mPkey);
                    tmpIntent.putExtra("position", position);
                    v.getContext().startActivity(tmpIntent);
                }

                @Override
                public void onItemLongClick(View v, int position) { }
            });

            recyclerView.setAdapter(mAdapter);

        } else {

            if (recyclerView.getAdapter() != mAdapter)
                recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        // This clears the scroll listener's loading state, so later scrolling can trigger
        // load-more again.
        if(mRecyclerViewScrollListener != null) mRecyclerViewScrollListener.setLoaded();
        swipeRefreshLayout.setRefreshing(false);
        (view.findViewById(R.id.progress_layout)).setVisibility(View.GONE);
    }
    public void didDataLoadFininsh(String dataKey) {
        if (!dataKey.equalsIgnoreCase(mDataKey))
            return;

        showMemberData();

        // Preloading starts at index 13, a fixed offset, and covers preloadImageSize entries after
        // it. The visible range 0..0 only touches the header slot.
        if(mRecyclerViewScrollListener != null) mRecyclerViewScrollListener.onPreloadLoadMore(13, RecyclerViewScrollListener.preloadImageSize + 13, 0, 0);

    }

    public void didDataLoadRefresh(final String dataKey) {
        if (!isAdded()) {
            return;
        }
        if (dataKey.equalsIgnoreCase(mDataKey)) {
            (getActivity()).runOnUiThread(new Runnable() {
                public void run() {
                    TextView tvLoadingMsg = (TextView) view.findViewById(R.id.tvLoadingMsg);
                    tvLoadingMsg.setText(getResources().getString(R.string.base_string_received_notificaiton));
                    (view.findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
                }
            });

            refresh();
        }
    }

    public void didDataLoadFail(String dataKey) {
        if (!dataKey.equalsIgnoreCase(mDataKey) || !mIsViewLoaded)
            return;
        dismissLoadMoreProgressBar();
        mRecyclerViewScrollListener.setLoadFailed();
        swipeRefreshLayout.setRefreshing(false);
        (view.findViewById(R.id.progress_layout)).setVisibility(View.GONE);
    }
}
