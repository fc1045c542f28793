/*
 * The chat list page of the main screen: one row per conversation with the latest message, its
 * time and the unread count, loaded page by page through DataLoader (kType_ChatListing_AllMember).
 * When the member has no conversation yet, the server sends members to greet instead; they are
 * shown in a grid where one can be chosen and greeted through the greeting-template popup.
 */
package com.telroren.app.content.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.base.RecyclerViewScrollListener;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.BadgeReloadHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.DataObject;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.UserBCChat;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.fcm.MyFcmListenerService;
import com.telroren.app.request.ChatRequest;
import com.telroren.app.request.DataLoader;

import java.util.ArrayList;

/**
 * Implements three delegate interfaces: DataLoader calls back with listing results, and
 * ChatRequest reports conversation removal, read-all and errors. The rows in mDataset are rebuilt
 * from the loader's cached DataObject (mDataDict) in showMemberData, so any local edit to a row's
 * order or presence must also be made to mDataDict.mListingData or it is lost on the next rebuild.
 */
public class ChatMemberListFragment extends BaseFragment implements DataLoader.DataLoaderDelegate,
        ChatRequest.Delegate, ChatRequest.ChatMemberListDelegate {

    /**
     * Tells the two results apart in onActivityResult. A result for 100 comes back from the chat
     * screen and updates one row in place; a result for 101 comes back from the greeting popup and
     * reloads the whole list.
     */
    private static final int RequestCode_ChatDetail = 100;
    private static final int RequestCode_SayHi = 101;

    /**
     * Set in onAttach and used to reach the shared DataLoader; the null checks in willBeHidden and
     * refresh cover calls made before attach.
     */
    private Context mContext;
    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private ChatMemberListAdapter mAdapter;
    /**
     * Backs mAdapter by reference, so every change here needs a notify call on mAdapter. While a
     * further page loads it may end with a null that stands for the spinner row, so readers skip
     * null entries.
     */
    private ArrayList<Member> mDataset = new ArrayList<Member>();

    // members to greet, shown while the member has no conversation
    private LinearLayout llEmptyMember;
    private ChatMemberEmptyListAdapter mEmptyAdapter;
    /**
     * Backs the greeting grid. An entry's isSelected flag carries the grid's single choice, and
     * sayHiToSelectedMember reads that flag.
     */
    private ArrayList<Member> mEmptyDataset = new ArrayList<Member>();
    /**
     * Compared by reference with mDataDict.mListingData. A different list object from the loader
     * resets the choice, while showing the same object again keeps it.
     */
    private Object mEmptyListSource;

    private View progressLayout;
    private TextView tvLoadingMsg;

    /**
     * The loader's cached state for mDataKey, fetched again in willBeDisplayed and showMemberData.
     * It stays null until the first display, so onLoadMore and the push listener check it before
     * use.
     */
    private DataObject mDataDict;
    /**
     * The key passed to DataLoader and checked in its callbacks.
     */
    private String mDataKey = DataLoader.kType_ChatListing_AllMember;
    /**
     * True only between onCreateView and onDestroyView; the delayed retries and the load-fail
     * callback test it before they touch any view.
     */
    private boolean mIsViewLoaded = false;

    private GCMListener mGCMListener;
    /**
     * Keeps the push listener from being added twice when willBeDisplayed runs again, and from
     * being removed when it was never added.
     */
    private boolean mIsGCMRegistered = false;

    private ChatRequest mChatRequest;
    /**
     * Fallback key in onActivityResult when the chat screen returns no "memberKey" extra.
     */
    private String mOpenedMemberKey;
    /**
     * Holds the key between the confirm tap and didChatRequest_RemoveConversationFinished, because
     * that callback receives only a message. An error clears it.
     */
    private String mRemovingMemberKey;

    /**
     * The "index" argument is stored here but never read in this class.
     */
    public static ChatMemberListFragment newInstance(int index) {
        ChatMemberListFragment f = new ChatMemberListFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The "mark all as read" item lives in this page's options menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the host adds the returned view to the container.
        view = inflater.inflate(R.layout.fragment_chat_member_list, container, false);

        // Both delegates are set before any menu action or dialog can fire a request, so every
        // result reaches this fragment.
        mChatRequest = new ChatRequest(getContext());
        mChatRequest.mDelegate = this;
        mChatRequest.mChatMemberListDelegate = this;

        initChatList(view);
        initEmptyMemberList(view);
        // willBeDisplayed polls this flag, so it is set only after the views exist.
        mIsViewLoaded = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsViewLoaded = false;
        if (mContext != null) {
            // Stops loader callbacks from reaching views that no longer exist.
            DataLoader.SharedLoader(mContext).removeDelegate(this);
        }
        removeGCMListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat_member_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_read_all) {
            // The outcome comes back through didChatRequest_ReadAllMsgFinished or
            // didChatRequest_Error.
            mChatRequest.readAllMsg();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initChatList(View view) {
        progressLayout = view.findViewById(R.id.progress_layout);
        tvLoadingMsg = (TextView) view.findViewById(R.id.tvLoadingMsg);
        progressLayout.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Gets mDataset itself, not a copy. The last argument picks the listing type that the
        // adapter renders.
        mAdapter = new ChatMemberListAdapter(getContext(), mDataset, ChatRequest.ChatListingType_SendReceived);
        // The two empty-view hooks do nothing, because when there are no conversations the members
        // to greet appear in the separate grid instead.
        mAdapter.setDelegateListener(new ChatMemberListAdapter.Delegate() {
            @Override
            public void setEmptyViewContent(ChatMemberListAdapter.EmptyViewHolder holder) {
            }

            @Override
            public void onEmptyViewClick(ChatMemberListAdapter.EmptyViewHolder holder) {
            }

            @Override
            public void onItemClick(View v, int position) {
                openChat(position);
            }

            @Override
            public void onItemLongClick(View v, int position) {
                // Long press opens the remove dialog; a tap opens the chat.
                confirmRemoveConversation(position);
            }
        });
        recyclerView.setAdapter(mAdapter);

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String firstShowTime) {
                // No paging while a request runs or while the members to greet are shown.
                if (mDataDict == null || mDataDict.mIsRequesting || mAdapter.mIsEmptyMemberList)
                    return;
                // The trailing null becomes the spinner row; showMemberData rebuilds the list
                // without it.
                mDataset.add(null);
                // The new row sits at the old size: with 20 rows the null goes to index 20 and the
                // adapter inserts row 20.
                mAdapter.notifyItemInserted(mDataset.size() - 1);

                // The page's result reaches this fragment only through didDataLoadFininsh or
                // didDataLoadFail.
                DataLoader.SharedLoader(getContext()).requestChatListing(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int start, int end, int visStart, int visEnd) {
                // Drops queued preloads first, so images for rows already scrolled past are not
                // fetched. It then preloads the coming range and the visible range.
                PicassoHelper.cancelPreloadImage(getContext());
                preloadImages(start, end);
                preloadImages(visStart, visEnd);
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old data is kept as a fallback in case the refresh fails. When a refresh is not
                // allowed yet, the spinner is stopped here because no load will stop it.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void initEmptyMemberList(View view) {
        llEmptyMember = (LinearLayout) view.findViewById(R.id.llEmptyMember);
        RecyclerView emptyRecyclerView = (RecyclerView) view.findViewById(R.id.empty_recycler_view);
        // Three members per row in the greeting grid.
        emptyRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        mEmptyAdapter = new ChatMemberEmptyListAdapter(getContext(), mEmptyDataset);
        mEmptyAdapter.setDelegateListener(new ChatMemberEmptyListAdapter.Delegate() {
            @Override
            public void onItemClick(View v, ChatMemberEmptyListAdapter.ViewHolder holder, int position) {
                // Guards against a position that is stale once the grid has changed.
                if (position < 0 || position >= mEmptyDataset.size())
                    return;
                // One member is chosen at a time: a tap chooses this one (or clears it when it is
                // already chosen) and clears the one chosen before.
                Member member = mEmptyDataset.get(position);
                for (int i = 0; i < mEmptyDataset.size(); i++) {
                    if (i != position && mEmptyDataset.get(i).isSelected) {
                        mEmptyDataset.get(i).isSelected = false;
                        // Other rows are redrawn through the adapter; the tapped row is restyled
                        // directly through its holder below.
                        mEmptyAdapter.notifyItemChanged(i);
                    }
                }
                member.isSelected = !member.isSelected;
                if (member.isSelected) {
                    holder.setSelected();
                } else {
                    holder.setUnSelected();
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {
                if (position < 0 || position >= mEmptyDataset.size())
                    return;
                Member member = mEmptyDataset.get(position);
                // The profile screen gets the whole member object through this static setter, plus
                // its key in the extra "userKey".
                MemberProfileActivity.setTempMemberData(member);
                Intent intent = new Intent(v.getContext(), MemberProfileActivity.class);
                intent.putExtra("userKey", member.mPkey);
                startActivity(intent);
            }
        });
        emptyRecyclerView.setAdapter(mEmptyAdapter);

        Button btnSayHi = (Button) view.findViewById(R.id.btnSayHi);
        btnSayHi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sayHiToSelectedMember();
            }
        });
    }

    private void preloadImages(int start, int end) {
        // The range is inclusive, and indices outside the list or on null spinner rows are
        // skipped. For example, preloadImages(0, 5) on three rows loads indices 0 to 2 only.
        for (int i = start; i <= end; i++) {
            if (i >= 0 && i < mDataset.size() && mDataset.get(i) != null && getContext() != null) {
                PicassoHelper.preloadImage(getContext(), AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto));
            }
        }
    }

    /************
     * Host calls
     ***/

    @Override
    public void willBeDisplayed() {
        // May be called before onCreateView; it retries every 100 ms until the views exist.
        if (!mIsViewLoaded) {
            // The Handler uses the calling thread's looper, so the retry runs on that same thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }

        super.willBeDisplayed();

        // The delegate is added before any request starts below, so no completion can be missed.
        DataLoader.SharedLoader(mContext).addDelegate(this);
        // Runs before getDataWithKey, so the state read below reflects this check.
        DataLoader.SharedLoader(mContext).checkAndClearExpriedData(mDataKey);
        registerGCMListener();

        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // A request in flight reports back through didDataLoadFininsh; an unloaded list starts
        // its first page; a loaded list is shown from the cache.
        if (mDataDict.mIsRequesting) {
            progressLayout.setVisibility(View.VISIBLE);
        } else if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {
            progressLayout.setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(mContext).requestChatListing(mDataKey);
        } else {
            progressLayout.setVisibility(View.GONE);
            showMemberData();
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        // Before attach there is no context for the shared loader.
        if (mContext == null)
            return;
        DataLoader.SharedLoader(mContext).removeDelegate(this);
        removeGCMListener();
    }

    @Override
    public void refresh() {
        if (mContext == null)
            return;
        // Clearing the cache first makes the request start again at the first page. The progress
        // view and the refresh spinner stop in showMemberData or didDataLoadFail.
        DataLoader.SharedLoader(mContext).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(mContext).requestChatListing(mDataKey);
    }

    @Override
    public void goToTop() {
        // The cast holds because initChatList always installs a LinearLayoutManager.
        if (recyclerView != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }

    /************
     * Showing the list
     ***/

    private void showMemberData() {
        // Retries every 100 ms until the fragment is attached and its views exist. A load
        // finishing during a rotation is shown once the new views are ready.
        if (!isAdded() || !mIsViewLoaded) {
            // Resources and views are not ready until the fragment is attached.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }

        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
        // Copies the paging state into the scroll listener, so it knows where the next page starts
        // and whether one exists.
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        // Rebuilding from the cache drops the trailing null spinner row and any rows that are
        // gone.
        mDataset.clear();
        if (mDataDict.mIsEmptyList) {
            // No conversation yet: the listing holds members to greet. A new listing starts with
            // nobody chosen; the choice is kept while the same listing is shown again.
            if (mEmptyListSource != mDataDict.mListingData) {
                mEmptyListSource = mDataDict.mListingData;
                mEmptyDataset.clear();
                // Items in the listing are cast to Member and nulls are skipped, the same as in
                // the normal branch.
                for (Object item : mDataDict.mListingData) {
                    if (item != null) {
                        Member member = (Member) item;
                        member.isSelected = false;
                        mEmptyDataset.add(member);
                    }
                }
            }
            mAdapter.mIsEmptyMemberList = true;
            // The greeting block shows only when there is someone to greet.
            llEmptyMember.setVisibility(mEmptyDataset.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            for (Object item : mDataDict.mListingData) {
                if (item != null) {
                    mDataset.add((Member) item);
                }
            }
            // Leaving greeting mode forgets the source, so a later empty listing starts with no
            // one chosen, even if it is the same object.
            mEmptyListSource = null;
            mEmptyDataset.clear();
            mAdapter.mIsEmptyMemberList = false;
            llEmptyMember.setVisibility(View.GONE);
        }

        // Only the first page jumps to the top. Later pages keep the scroll position so appended
        // rows do not move the view.
        if (mDataDict.mCurrentPage == 1) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        mAdapter.notifyDataSetChanged();
        // Both adapters are notified because either dataset may have been cleared above.
        mEmptyAdapter.notifyDataSetChanged();

        // Clears the scroll listener's loading state so scrolling can ask for the next page.
        mRecyclerViewScrollListener.setLoaded();
        swipeRefreshLayout.setRefreshing(false);
        progressLayout.setVisibility(View.GONE);
        tvLoadingMsg.setText("");
    }

    /**
     * Scans in order and returns the first member whose mPkey matches, skipping nulls. It returns
     * -1 for a null key or no match: in [A, B, null], B's key gives 1. It is used on both mDataset
     * and the cache list.
     */
    private int getPositionWithPkey(ArrayList list, String pkey) {
        if (pkey == null)
            return -1;
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item != null && pkey.equals(((Member) item).mPkey)) {
                return i;
            }
        }
        return -1;
    }

    /************
     * Actions
     ***/

    private void openChat(int position) {
        // A tap on the spinner row or a stale position does nothing.
        if (position < 0 || position >= mDataset.size() || mDataset.get(position) == null)
            return;
        Member member = mDataset.get(position);
        mOpenedMemberKey = member.mPkey;

        Intent intent = new Intent(getContext(), ChatDetailActivity.class);
        intent.putExtra("memberKey", member.mPkey);
        // A null photo is sent as an empty string.
        intent.putExtra("memberPhoto", member.mPhoto != null ? member.mPhoto : "");
        intent.putExtra("memberName", member.mName);
        intent.putExtra("memberAge", member.mAge);
        intent.putExtra("memberLocation", member.mLocation);
        intent.putExtra("memberIndustry", member.mIndustry);
        // The chat screen reads this key in lower case; with it, the chat does not drop this
        // cached list, because the result below updates the row.
        intent.putExtra("comefrom", "ChatListing");
        // mIsBlocked is a Boolean that may be null, and null counts as not blocked.
        intent.putExtra("isBlocked", member.mIsBlocked != null && member.mIsBlocked);
        startActivityForResult(intent, RequestCode_ChatDetail);

        // Opening the conversation reads it.
        if (member.unreadEmailNum > 0) {
            member.unreadEmailNum = 0;
            // Only the tapped row is redrawn to clear its unread count.
            mAdapter.notifyItemChanged(position);
        }
    }

    private void confirmRemoveConversation(int position) {
        if (position < 0 || position >= mDataset.size() || mDataset.get(position) == null)
            return;
        final Member member = mDataset.get(position);
        // The system conversation cannot be removed.
        if ("0".equals(member.mPkey))
            return;

        weDateAlertView alertView = new weDateAlertView(getActivity());
        alertView.setTitle(R.string.chat_remove_all_msg_title);
        alertView.addMessage(R.string.chat_remove_all_msg_msg);
        alertView.addMessage(R.string.chat_remove_all_msg_msg2);
        alertView.addButton(R.string.general_cancel, null);
        alertView.addButton(R.string.general_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved for the removal callback, which receives only a message.
                mRemovingMemberKey = member.mPkey;
                mChatRequest.removeConversation(member.mPkey);
            }
        });
        alertView.show(getActivity());
    }

    /**
     * Removes the row from both the shown list and the loader cache, so the next rebuild does not
     * bring it back. A key missing from either list leaves that list unchanged.
     */
    private void removeMemberRow(String memberKey) {
        int position = getPositionWithPkey(mDataset, memberKey);
        if (position >= 0) {
            mDataset.remove(position);
            mAdapter.notifyDataSetChanged();
        }
        if (mDataDict != null) {
            int dataPosition = getPositionWithPkey(mDataDict.mListingData, memberKey);
            if (dataPosition >= 0) {
                mDataDict.mListingData.remove(dataPosition);
            }
        }
    }

    private void sayHiToSelectedMember() {
        // An empty key means nothing is chosen. Because onItemClick keeps at most one member
        // chosen, the first match found is the only one.
        String receiverKey = "";
        for (Member member : mEmptyDataset) {
            if (member.isSelected) {
                receiverKey = member.mPkey;
                break;
            }
        }

        if (receiverKey.isEmpty()) {
            // With no member chosen, an alert asks for a choice and no popup opens.
            AppGlobal.showAlertConfirmOnly(getContext(), getString(R.string.chat_member_list_select_none), null);
            return;
        }

        // The popup sends the chosen greeting template to the chosen member.
        Intent intent = new Intent(getContext(), UserBCChatMsgPopupActivity.class);
        intent.putExtra("receiverKey", receiverKey);
        // The popup gets the source as a string value of UserBCChat.FROM_MEMBER_LIST.
        intent.putExtra("comeFrom", String.valueOf(UserBCChat.FROM_MEMBER_LIST));
        startActivityForResult(intent, RequestCode_SayHi);
        // Replaces the default animation for opening the popup.
        getActivity().overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as a cancel, changes nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == RequestCode_SayHi) {
            // The greeted member now has a conversation.
            refresh();
        } else if (requestCode == RequestCode_ChatDetail && data != null) {
            // When the chat screen sends no key, the row that was opened is used.
            String memberKey = data.hasExtra("memberKey") ? data.getStringExtra("memberKey") : mOpenedMemberKey;
            String action = data.getStringExtra("action");

            // A conversation removed inside the chat screen is dropped here without a reload.
            if ("RemoveConversation".equals(action)) {
                removeMemberRow(memberKey);
                return;
            }

            // If the row is gone, for example after a reload while the chat was open, the result
            // is ignored.
            int position = getPositionWithPkey(mDataset, memberKey);
            if (position < 0)
                return;
            Member member = mDataset.get(position);
            // Without the extra, the row keeps its current blocked state.
            member.mIsBlocked = data.getBooleanExtra("isBlocked", member.mIsBlocked != null && member.mIsBlocked);

            if ("UpdateMemberListLatestMsg".equals(action)) {
                member.latestMessage = data.getStringExtra("latestMessage");
                // The message type is replaced only when one is sent back; the text and times are
                // always overwritten.
                if (data.getStringExtra("latestType") != null) {
                    member.mChatMessageType = data.getStringExtra("latestType");
                }
                member.msgDateTimeText = data.getStringExtra("msgDateTimeText");
                member.msgTimeText = data.getStringExtra("msgTimeText");
                member.unreadEmailNum = 0;

                // The conversation moves up to the first row below the pinned ones.
                int top = 0;
                // Counts the pinned rows ("1") ahead of the row, stopping at the row itself. For
                // [P1, P2, X, Y], with Y at 3 and both P rows pinned, top becomes 2, so Y moves to
                // index 2 and X moves to 3.
                while (top < mDataset.size() && mDataset.get(top) != null && "1".equals(mDataset.get(top).showAtTop)
                        && top < position) {
                    top++;
                }
                // A pinned row, or one already at top, stays where it is.
                if (top < position && !"1".equals(member.showAtTop)) {
                    mDataset.remove(position);
                    mDataset.add(top, member);
                    if (mDataDict != null) {
                        int dataPosition = getPositionWithPkey(mDataDict.mListingData, memberKey);
                        if (dataPosition >= 0) {
                            mDataDict.mListingData.remove(dataPosition);
                            // After the removal the index is capped at the cache list's size, so
                            // it stays valid for add(). With one item left and top 2, the member
                            // goes to index 1.
                            mDataDict.mListingData.add(Math.min(top, mDataDict.mListingData.size()), member);
                        }
                    }
                }
            }
            // One full redraw covers the moved row, the new text and the blocked state.
            mAdapter.notifyDataSetChanged();
        }
    }

    /************
     * Push messages
     ***/

    private void registerGCMListener() {
        // Created once and reused, so removeListener gets the same object that was added.
        if (mGCMListener == null) {
            mGCMListener = new GCMListener();
        }
        if (!mIsGCMRegistered) {
            mIsGCMRegistered = true;
            MyFcmListenerService.addListener(mGCMListener);
        }
    }

    private void removeGCMListener() {
        if (mIsGCMRegistered) {
            mIsGCMRegistered = false;
            MyFcmListenerService.removeListener(mGCMListener);
        }
    }

    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {
        /**
         * Runs on the messaging thread. didDataLoadRefresh moves the reload onto the UI thread.
         */
        public void didPlayServiceReceiverReceiveMessage(Bundle paramBundle) {
            // A new chat message reloads the list, unless a load is already running.
            if (paramBundle.containsKey("isChatNotification") && mDataDict != null && !mDataDict.mIsRequesting) {
                didDataLoadRefresh(mDataKey);
            }
        }
    }

    /************
     * DataLoader
     ***/

    @Override
    public void didDataLoadFininsh(String key) {
        // The loader is shared, so finishes for other keys are ignored.
        if (!mDataKey.equalsIgnoreCase(key))
            return;
        showMemberData();
        // Preloads the first preloadImageSize rows: the forward range is 0 to 0 and the visible
        // range starts at 0.
        mRecyclerViewScrollListener.onPreloadLoadMore(0, 0, 0, RecyclerViewScrollListener.preloadImageSize);
    }

    @Override
    public void didDataLoadFail(String key) {
        // A failure after the views are destroyed has nothing to update.
        if (!mDataKey.equalsIgnoreCase(key) || !mIsViewLoaded)
            return;
        int last = mDataset.size() - 1;
        // Removes the null spinner row that onLoadMore appended, if there is one.
        if (last >= 0 && mDataset.get(last) == null) {
            mDataset.remove(last);
            mAdapter.notifyItemRemoved(last);
        }
        // Lets the scroll listener try the failed page again on a later scroll.
        mRecyclerViewScrollListener.setLoadFailed();
        swipeRefreshLayout.setRefreshing(false);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void didDataLoadRefresh(String key) {
        // Only acts while attached, since it needs the activity's UI thread and resources.
        if (!mDataKey.equalsIgnoreCase(key) || !isAdded() || getActivity() == null)
            return;
        // Push messages arrive on the messaging thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Checked again because the fragment may detach before the posted runnable runs.
                if (!mIsViewLoaded || !isAdded())
                    return;
                tvLoadingMsg.setText(getResources().getString(R.string.base_string_received_notificaiton));
                progressLayout.setVisibility(View.VISIBLE);
                refresh();
            }
        });
    }

    /************
     * ChatRequest
     ***/

    @Override
    public void didChatRequest_RemoveConversationFinished(String message) {
        // Uses the key saved at the confirm tap, then clears it.
        removeMemberRow(mRemovingMemberKey);
        mRemovingMemberKey = null;
    }

    @Override
    public void didChatRequest_ReadAllMsgFinished(String message) {
        // Spinner rows are null and skipped.
        for (Member member : mDataset) {
            if (member != null) {
                member.unreadEmailNum = 0;
            }
        }
        mAdapter.notifyDataSetChanged();
        // Unread counts changed on the server, so the app's badges are reloaded.
        BadgeReloadHelper.SharedHelper(mContext).setReloadNow();
        if (!TextUtils.isEmpty(message) && getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didChatRequest_Error(ChatRequest request, ETConnection connection, int requestType, String message,
                                     int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType type,
                                     int responseCode) {
        // A detached fragment shows no alert.
        if (getContext() == null)
            return;
        // When this reports a forced re-login, no error alert is shown here.
        if (GeneralHelper.isForceReLogin(getContext(), type, responseCode))
            return;
        // Clears the pending removal, so a later removal callback does not act on a stale key.
        mRemovingMemberKey = null;
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), message, type,
                this, request, requestType, responseCode), null);
    }
}
