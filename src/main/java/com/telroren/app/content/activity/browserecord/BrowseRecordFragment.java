/*
 * Shows a paged, pull-to-refresh list of members stored in the shared DataLoader under one key,
 * and reports which unread entries have been seen back to the server. Each time the fragment is
 * shown, willBeDisplayed registers it with DataLoader and either shows the cached entry or starts
 * a request. When loading finishes, didDataLoadFininsh calls showMemberData, which rebuilds
 * mDataset from the DataLoader entry with a null entry first, sends the unread flags through
 * MemberRequest and binds or refreshes the adapter. Scrolling appends a null load-more entry and
 * asks DataLoader for the next page. Likes go through YesNoHelper, whose callbacks update the
 * matching row found by pkey. onCreateView must finish before willBeDisplayed or showMemberData
 * can proceed, so both re-post themselves every 100 ms until the view is ready.
 */
package com.telroren.app.content.activity.browserecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.base.RecyclerViewScrollListener;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.BadgeReloadHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.DataObject;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.plugin.AutoResizeTextView;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.MemberRequest;

import java.util.ArrayList;

/**
 * Listens to three sources: MemberRequest (read-flag update and errors), DataLoader (load finished
 * or refresh needed) and YesNoHelper (like results).
 */
public class BrowseRecordFragment extends BaseFragment implements MemberRequest.Delegate, DataLoader.DataLoaderDelegate, YesNoHelper.YesNoHelperDelegate {

    //************* View Elements
    private View view;
    /**
     * Pull-to-refresh wrapper; showMemberData always stops its spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Holds paging state (firstShowTime, isLastPage) that showMemberData copies in from the
     * DataLoader entry on every load.
     */
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private RecyclerView.LayoutManager layoutManager;

    //*************** Data Elements
    private BrowseRecordAdapter mAdapter;
    /**
     * Rows shown by the adapter: index 0 is always a null entry, members follow, and a trailing
     * null appears while a next page is loading. Click, like and preload code skip null entries.
     */
    private ArrayList<Member> mDataset = new ArrayList<>();

    //**************** Misc Elements
    private Context mContext;
    /**
     * Text that setEmptyViewContent puts into the empty view.
     */
    private String emptyMsg = "";
    /**
     * Server result code copied from the DataLoader entry; "2" and "3" choose the empty-view
     * action, and "4" to "7" show the count badge.
     */
    private String browseRecordResultCode = "";
    /**
     * Total count kept as a string and shown with a plus sign in the badge and in the hidden-row
     * view.
     */
    private String browseRecordTotalNum = "0";

    //******************* MemberRequest request var
    private MemberRequest mMemberRequest;

    //****************** DataLoader result data
    private boolean mIsViewLoaded = false;
    /**
     * DataLoader entry for mDataKey, fetched in willBeDisplayed and fetched again in
     * showMemberData. It is null until the first display, yet onLoadMore reads it.
     */
    private DataObject mDataDict;
    /**
     * Every DataLoader call uses this key; load callbacks carrying any other id are ignored, using
     * a case-insensitive comparison.
     */
    private String mDataKey = "kType_MemberListing_BrowseRecord";

    //******************* notify View Elements
    private AutoResizeTextView tvBadge;
    /**
     * Layout field that is never read in this class.
     */
    private RelativeLayout notifyCountLayout;
    private TextView tvDesc;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the shared helpers can be reached; willBeHidden returns early while it is null.
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu, although both menu overrides only call through to the
        // superclass.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Removes both listeners when the view goes away. The YesNo listener is added in
        // onCreateView; the DataLoader listener is added in willBeDisplayed and is also removed in
        // willBeHidden.
        super.onDestroyView();

        //移除Yes No监听;
        YesNoHelper.getSharedHelper(mContext).removeDelegate(this);

        // 删除数据更新监听
        DataLoader.SharedLoader(mContext).removeDelegate(this);
    }

    /**
     * Stores the tab position under "index", which goToTop reads back. goToTop needs arguments to
     * exist, so the fragment must be built through this factory.
     */
    public static BrowseRecordFragment newInstance(int position) {
        BrowseRecordFragment f = new BrowseRecordFragment();
        Bundle b = new Bundle();
        b.putInt("index", position);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setEmptyView and initBrowseRecordList, because both look views up
        // through the view field.
        view = inflater.inflate(R.layout.fragment_browse_record, container, false);

        /*
            因为空view跟正常的列表Fragment不一样，要单独设置
         */
        // 设置空列表描述
        setEmptyView();

        // 显示浏览记录列表
        initBrowseRecordList(view);

        //添加Yes No监听;
        YesNoHelper.getSharedHelper(mContext).addDelegate(this);

        // Set last, after every view is wired, because willBeDisplayed polls this flag before
        // touching any view.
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

    /******************************************
        显示浏览记录列表 - 实现逻辑
    ******************************************/
    private void initBrowseRecordList(View view) {
        // 加载进度条显示
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        // 浏览记录新增的条数显示
        tvBadge = (AutoResizeTextView) view.findViewById(R.id.tvUnreadNum);

        // 列表的对象
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);

        //设置非固定大小
        recyclerView.setHasFixedSize(false);

        //默认的布局管理器把recycleView做成了listView的效果
        layoutManager = new LinearLayoutManager(this.getActivity());
        // Must stay a LinearLayoutManager, because goToTop and showMemberData cast to it to scroll
        // to the top.
        recyclerView.setLayoutManager(layoutManager);

        // 视图重建时重新挂上已有的Adapter
        if (mAdapter != null)
            recyclerView.setAdapter(mAdapter);

        //上下两边重叠的部分
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Negative top offset in dp, so every row, the first one included, is pulled 15 dp up
            // over the row above it.
            private static final int vertOverlap = -15;

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Converts to pixels on each call and leaves the left, right and bottom offsets at
                // zero.
                outRect.set(0, GeneralHelper.convertDp2Px(mContext, vertOverlap), 0, 0);
            }
        });

        //用于更新浏览记录已读标记
        mMemberRequest = new MemberRequest(getContext());
        // Routes the read-flag update result and any errors back to the didMemberRequest_
        // callbacks of this fragment.
        mMemberRequest.mDelegate = this;

        //滚动条事件监听 - 到底了之后加载下一页
        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String firstShowTime) {
                // While a DataLoader request is already running, no second placeholder or request
                // is added. onLoadMore uses mDataDict, so it depends on willBeDisplayed having
                // run.
                if (mDataDict.mIsRequesting)
                    return;

                //Object元素，相当于一个animation
                mDataset.add(null);
                // Tells the adapter about the trailing null that was just added; with 21 entries
                // it becomes index 21. showMemberData rebuilds the list when the page arrives.
                mAdapter.notifyItemInserted(mDataset.size() - 1);

                //用DataLoader进行加载
                DataLoader.SharedLoader(getContext()).requestMemberListingWithKey(mDataKey);
            }


            // Cancels any pending avatar preloads first, then preloads avatars for two inclusive
            // index ranges, the visible one first.
            @Override
            public void onPreloadLoadMore(int visibleMin, int visibleMax, int totalMin, int totalMax) {
                //取消预加载任务
                PicassoHelper.cancelPreloadImage(getContext());

                // mDataset is built when the field is declared, so this check only guards against
                // later reassignment.
                if (mDataset == null) return;

                //可见区域 - 在尾部追加的数据项
                for (int i = visibleMin; i <= visibleMax; i++) {
                    // Skips indexes at or past the end and skips null rows (leading entry or
                    // loading footer).
                    if (i < mDataset.size() && mDataset.get(i) != null) {
                        Member member = mDataset.get(i);
                        if (member != null) {
                            //获取该Cell的成员头像地址:url
                            String imgURL = AppGlobal.getPhotoUrl(member.mPhoto);

                            //开始预加载头像
                            if (getContext() != null) {
                                // Preloads only while the fragment still has a context, because
                                // the scroll callback can fire after it has been detached.
                                PicassoHelper.preloadImage(getContext(), imgURL);
                            }
                        }
                    }
                }

                //不可见区域 - 临时预加载的数据项
                for (int i = totalMin; i <= totalMax; i++) {
                    // Same bounds and null checks as above, applied to the off-screen range.
                    if (i < mDataset.size() && mDataset.get(i) != null) {
                        Member member = mDataset.get(i);
                        if (member != null) {
                            //获取该Cell的成员头像地址:url
                            String imgURL = AppGlobal.getPhotoUrl(member.mPhoto);

                            //开始预加载头像
                            if (getContext() != null) {
                                // Preloads an off-screen avatar so it is already cached when that
                                // row scrolls into view.
                                PicassoHelper.preloadImage(getContext(), imgURL);
                            }
                        }
                    }
                }
            }
        };

        // Load more and preloading both depend on this listener being attached.
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        //下拉刷新控件
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white); //下拉刷新控件的背景颜色
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light); //下拉刷新动画的颜色
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When DataLoader refuses a refresh, the spinner is stopped at once. Otherwise the
                // current data is kept as a fallback for errors, then the entry is cleared and
                // requested again.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    //保留旧数据
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);

                    //刷新数据
                    refresh();
                } else {
                    // Without this the pull spinner would keep turning, because no load callback
                    // will stop it.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

    }

    // 设置空列表描述
    private void setEmptyView() {
        // Fills the empty-state description by formatting browse_record_desc_empty with the app
        // name as its argument.
        tvDesc = (TextView) view.findViewById(R.id.tvDesc);
        // 应用名称
        String tmpStr = mContext.getResources().getString(R.string.app_name);
        // 描述
        tvDesc.setText(mContext.getResources().getString(R.string.browse_record_desc_empty, tmpStr));
    }

    /************************************
     * Tell Fragment it will be displayed, view visible.
     **********************************/
    @Override
    public void willBeDisplayed() {
        // When the view is not built yet, this re-posts itself every 100 ms with no limit until
        // onCreateView sets mIsViewLoaded.
        if (!mIsViewLoaded) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
        } else {
            // The DataLoader listener is added here rather than in onCreateView, so the fragment
            // only receives updates while it is shown.
            super.willBeDisplayed();

            // 监听DataLoader数据更新
            DataLoader.SharedLoader(mContext).addDelegate(this);

            // 删除过期的数据
            DataLoader.SharedLoader(mContext).checkAndClearExpriedData(mDataKey);

            // 获取DataLoader中的浏览记录列表数据
            mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
            // Marks the DataLoader entry as in use after expired data has been cleared.
            mDataDict.mIsUsing = true;

            // Three cases: a request is running, so the spinner waits for didDataLoadFininsh; data
            // is loaded or on its last page, so it is shown now; otherwise a first request is
            // started.
            if (mDataDict.mIsRequesting) { // 正在请求，显示耗时图标
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            } else if (mDataDict.mIsLoaded || mDataDict.mIsLastPage) { // 加载完成或最后一页
                view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
                showMemberData();
            } else { // 开始请求获取浏览记录列表
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                // Its result comes back through didDataLoadFininsh, which calls showMemberData.
                DataLoader.SharedLoader(mContext).requestMemberListingWithKey(mDataKey);
            }
        }
    }

    /************************************
     * Tell Fragment will be hidden, view invisible.
     **********************************/
    @Override
    public void willBeHidden() {
        // Stops listening and clears the unread mark on every member held, so the rows are drawn
        // as read after leaving this tab.
        super.willBeHidden();

        // Guards against being hidden before onAttach has run.
        if (mContext == null) return;

        //停止监听Data Loader消息
        DataLoader.SharedLoader(mContext).removeDelegate(this);

        // mDataset is built at declaration, so this null check rarely matters.
        if (mDataset != null) {
            for (Member member : mDataset) {
                if (member == null) continue;

                // Only changes the local flag; server updates are sent by
                // updateBrowseRecordUnreadFlag.
                member.mIsUnreadRecord = false;
            }
        }

        // Redraws the rows without the unread mark.
        if (mAdapter != null)
            mAdapter.myNotifyDataSetChanged();
    }

    /**********************************************
     * Fragment刷新加载数据
     **************************************************/
    @Override
    public void refresh() {

        //刷新数据
        DataLoader.SharedLoader(mContext).clearDataWithKey(mDataKey);
        // Clears the cached entry before requesting page 1, so the new result replaces the old one
        // instead of being added to it.
        DataLoader.SharedLoader(mContext).requestMemberListingWithKey(mDataKey);
    }

    /************************************
     * 点击当前列表置顶
     **********************************/
    @Override
    public void goToTop() {
        // Any stored index of 0 or more scrolls to the top; getArguments is null unless
        // newInstance was used.
        int i = getArguments().getInt("index", 0);

        if (i >= 0 && recyclerView != null)
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
    }

    /************************************
     * Dismiss Load More Progress Bar
     **********************************/
    private void dismissLoadMoreProgressBar() {
        // Removes the last entry only when it is null. With an empty listing the only entry is the
        // leading null, so it is removed too and the list becomes empty.
        if (mDataset == null || mAdapter == null || mDataset.size() <= 0 || mDataset.get(mDataset.size() - 1) != null)
            return;

        // After removal, size equals the old last index: 22 entries leave 21, and row 21 is
        // reported as removed.
        mDataset.remove(mDataset.size() - 1);
        mAdapter.notifyItemRemoved(mDataset.size());
    }

    /************************************
     * 获取position according to pkey - 用Pkey比较id：mDataset -> position
     **********************************/
    public int getPositionWithPkey(String pkey) {
        // Returns the index of the first non-null member whose pkey matches, ignoring case, or -1
        // when none matches.
        if (mDataset != null)
            for (Member member : mDataset) {
                // mPkey is dereferenced, so every member in the list needs a non-null pkey.
                if (member != null && member.mPkey.equalsIgnoreCase(pkey))
                    return mDataset.indexOf(member);
            }

        return -1;
    }

    /************************************
     * 根据位置获取view holder
     **********************************/
    public RecyclerView.ViewHolder getViewHolderWithPosition(int position) {
        // -1 is the not-found value from getPositionWithPkey; even for valid positions
        // RecyclerView returns null when that row is not currently laid out.
        if (position == -1)
            return null;

        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    /******************************
     * update Browse Record Unread Flag
     ******************************/
    public void updateBrowseRecordUnreadFlag() {
        // Builds one batch of pkeys for unread members not yet sent. Each member is marked as sent
        // before the request goes out, so a later call skips it even if the request fails.
        if (mDataset != null && mDataset.size() > 0) {
            // 拼接浏览记录成员的pkey - str
            String str = "";

            // Null rows, read rows and rows already marked as sent are passed over.
            for (Member member : mDataset) {
                // continue
                if (member == null || !member.mIsUnreadRecord)
                    continue;
                // 已经发送pkey
                if (member.mIsUnreadRecordSent)
                    continue;
                // 拼接
                if (str.length() > 0)
                    str += ",";
                // 已经发送
                member.mIsUnreadRecordSent = true;
                // 添加pkey
                str += "{\'pkey\':\'" + member.mPkey + "\'}";
            }

            // Nothing is sent when no member qualifies.
            if (str.length() > 0) {
                // Two unread members with pkeys a and b give [{'pkey':'a'},{'pkey':'b'}], using
                // single-quoted keys and values.
                str = "[" + str + "]";

                // 更改浏览记录
                mMemberRequest.updateBrowseRecordReadFlag(str);
            }
        }
    }

    /******************************
     * 显示从服务器端获取到的浏览记录列表
     * @param: none
     ******************************/
    public void showMemberData() {
        // 没有初始化完毕，delay后继续
        if (!isAdded()) {
            // Retries every 100 ms until the fragment is attached, because the code below uses
            // resources and the recycler view.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }

        // 数据初始化
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        // Passes the paging state to the scroll listener so it can stop asking for pages after the
        // last one.
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        // 清空dataset
        mDataset.clear();
        //组合成mDataSet，先添加空对象给loading跟地址
        mDataset.add(null);

        // Members follow the leading null, so member k sits at index k+1.
        mDataset.addAll(mDataDict.mListingData);

        //处理第一页的时候滚动到顶部
        if (mDataDict.mCurrentPage == 1) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        // 结果code处理
        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
        // Reads the entry again from DataLoader before taking the result code and total.
        browseRecordResultCode = mDataDict.mBrowseRecordResultCode;
        // The total is shown as text and is never parsed as a number.
        browseRecordTotalNum = mDataDict.mTotal;

        // 删除列表里面的loading
        dismissLoadMoreProgressBar();

        // 从服务器端获取到的数据不是空的情况
        if (!mDataDict.mIsEmptyList) {
            // 更新未读标记
            updateBrowseRecordUnreadFlag();
        }

        // 显示新增的条数及升级提示
        if (browseRecordResultCode.equals("4") || browseRecordResultCode.equals("5")
                || browseRecordResultCode.equals("6") || browseRecordResultCode.equals("7")) {
            // The badge is made visible for codes 4 to 7.
            tvBadge.setVisibility(View.VISIBLE);
            // A total of "12" is shown as "12+".
            tvBadge.setText(browseRecordTotalNum + "+");
            tvBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the payment plan screen, tagged as coming from browse, with the
                    // dialog-style transition.
                    Intent intent = new Intent(mContext, PaymentPlanActivity.class);
                    intent.putExtra("comeFrom", "browse");
                    mContext.startActivity(intent);
                    AnimationHelper.intentDialogAnimation(mContext);
                }
            });
        }

        // 设置列表显示
        if (mAdapter == null) {
            // The adapter is created on the first load only; later loads refresh the existing one.
            mAdapter = new BrowseRecordAdapter(getContext(), mDataset);
            // Click监听
            mAdapter.setOnItemClickListener(new BrowseRecordAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // 被点击用户的会员信息获取
                    Member member = mAdapter.mDataset.get(position);

                    // continue
                    if (member == null)
                        return;

                    // Blurred entries do not open a profile.
                    if (member.isBlur == false) {
                        // 判断是否点击自身用户的头像，分别进转发到profile个人和主页
                        if (AppGlobal.mMember().mPkey.equals(member.mPkey)) {
                            // Hands the member to the target screen before starting it; the
                            // signed-in member's own pkey selects the self profile instead.
                            SelfProfileActivity.setTempMemberData(member);
                        } else {
                            MemberProfileActivity.setTempMemberData(member);
                        }

                        // 跳转页面
                        Intent intent = new Intent(view.getContext(), (AppGlobal.mMember().mPkey.equals(member.mPkey) ? SelfProfileActivity.class : MemberProfileActivity.class));
                        // The position goes to the profile screen along with the member key.
                        intent.putExtra("userKey", member.mPkey);
                        intent.putExtra("position", position);

                        // Start activity
                        view.getContext().startActivity(intent);
                    }
                }

                // Long press does nothing.
                @Override
                public void onItemLongClick(View view, int position) {
                }
            });

            // 列表代理
            mAdapter.setDelegateListener(new BrowseRecordAdapter.Delegate() {
                @Override
                public boolean isEmptyList() {

                    // Empty when the server flagged the listing empty or when no rows remain.
                    return (mDataDict.mIsEmptyList || mDataset == null || mDataset.size() == 0);
                }

                @Override
                public void setEmptyViewContent(View emptyView, View emptyButton) {
                    TextView txtView = (TextView) emptyView;
                    Button btn = (Button) emptyButton;
                    txtView.setText(emptyMsg);
                    // Code 2 opens the photo upload screen as a popup each time the adapter asks
                    // for empty content and shows the button unchanged; code 3 turns the button
                    // into a link to edit one's own profile; any other code hides it.
                    if (browseRecordResultCode.equals("2") || browseRecordResultCode.equals("3")) {
                        if (browseRecordResultCode.equals("2")) {
                            Intent intent = new Intent(mContext, UploadPhotoActivity.class);
                            intent.putExtra("isPopup", true);
                            mContext.startActivity(intent);
                        } else if (browseRecordResultCode.equals("3")) {
                            btn.setText(getResources().getString(R.string.self_profile_update));
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SelfProfileActivity.setTempMemberData(AppGlobal.mMember());
                                    Intent intent = new Intent(v.getContext(), SelfProfileActivity.class);
                                    intent.putExtra("userKey", AppGlobal.mMember().mPkey);

                                    // Start activity
                                    v.getContext().startActivity(intent);
                                }
                            });
                        }
                        // Shown for both code 2 and code 3.
                        btn.setVisibility(View.VISIBLE);
                    } else {
                        // 隐藏按钮
                        btn.setVisibility(View.GONE);
                    }
                }

                @Override
                public void setHideViewContent(BrowseRecordAdapter.HideViewHolder holder) {
                    // A total of "12" is shown as "+ 12"; tapping it opens the payment plan screen
                    // without the dialog transition.
                    holder.mTVUnreadNum.setText("+ " + browseRecordTotalNum);
                    holder.mTVUnreadNum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, PaymentPlanActivity.class);
                            intent.putExtra("comeFrom", "browse");
                            mContext.startActivity(intent);
                        }
                    });
                }

                // Sends a like through YesNoHelper; the row is updated later by
                // YesNoHelperAddYesNoFinished or YesNoHelperAddYesNoFail.
                @Override
                public void onImageButtonLikeClick(View v, int position) {
                    //Get member
                    Member member = mAdapter.mDataset.get(position);

                    //发送喜欢
                    if (member != null)
                        YesNoHelper.getSharedHelper(mContext).addYesNo(member, true, false);
                }
            });

            // 给列表加上Adapter
            recyclerView.setAdapter(mAdapter);
        } else { // adapter已存在，直接更新
            // The adapter already holds its list, so it only needs a refresh.
            mAdapter.myNotifyDataSetChanged();
        }

        //已经加载完成
        if (mRecyclerViewScrollListener != null)
            mRecyclerViewScrollListener.setLoaded();

        //停止下拉刷新控件
        swipeRefreshLayout.setRefreshing(false);

        // Hides the first-load spinner after the list has been bound.
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    //************************************************ DATA LOAD FINISH AND REFRESH DELEGATE

    /************************************
     * Data Load Finish
     **********************************/
    @Override
    public void didDataLoadFininsh(String dataID) {
        //Not same data ID
        if (!dataID.equalsIgnoreCase(mDataKey))
            return;

        // Shows the page, then warms the avatar cache below the first screen.
        showMemberData();

        //预加载数据
        if (mRecyclerViewScrollListener != null) {
            // Preloads indexes 13 through 13 plus preloadImageSize. The second range, 0 to 0,
            // points only at the leading null, so it preloads nothing.
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + RecyclerViewScrollListener.preloadImageSize, 0, 0);
        }

    }

    /************************************
     * Data Load Fail
     **********************************/
    @Override
    public void didDataLoadFail(String dataID) {

    }

    /************************************
     * Data Load Refresh
     **********************************/
    @Override
    public void didDataLoadRefresh(String dataID) {
        // activity没有初始化完毕，等待显示
        if (!isAdded()) return;

        //Not same data ID
        if (!dataID.equalsIgnoreCase(mDataKey))
            return;

        // Shows the spinner on the UI thread, then starts a fresh page-1 load.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            }
        });

        //Refresh data page 1
        refresh();
    }

    /************************************
     * Update browse record unread - Success
     * @param result
     ************************************/
    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String result) {
        //Reload badge
        BadgeReloadHelper.SharedHelper(getContext()).setReloadNow();
    }

    /************************************
     * Member Request Error - View Element Enabled
     * @param request MemberRequest Instance
     * @param reqType           Request Type
     * @param error             string
     * @param errorType         Connection error type
     * @param statusCode        html code
     ************************************/
    @Override
    public void didMemberRequest_Error(MemberRequest request, int reqType, String error, ETConnection.ConnectionErrorType errorType, int statusCode) {
        // A forced re-login ends handling here, and read-flag update errors are silent; every
        // other error is turned into a message and shown as a confirm-only alert.
        if (GeneralHelper.isForceReLogin(getContext(), errorType, statusCode))
            return;

        //请求类型8不提示
        if(reqType == MemberRequest.MemberRequestType_BrowseRecordUpdateReadFlag)
            return;

        //Show error message
        String message = AppGlobal.showErrorMeesageWithType(getContext(), error, errorType, this, request, reqType, statusCode);
        // Shows the error with a single confirm button.
        AppGlobal.showAlertConfirmOnly(getContext(), message, null);
    }

    //***************************************************************** YESNO HELPER DELEGATE
    /************************************
     * YesNo Helper Add Finished
     ************************************/
    @Override
    public void YesNoHelperAddYesNoFinished(Boolean yesNo, String pkey) {
        // The index is taken from mDataset and used on mAdapter.mDataset, so both lists must be in
        // the same order.
        int itemIndex = getPositionWithPkey(pkey);
        if (itemIndex > -1) {
            //Update result
            mAdapter.mDataset.get(itemIndex).mIsLiked = true;

            //刷新数据
            mAdapter.notifyItemChanged(itemIndex);
        }
    }

    /************************************
     * YesNo Helper Add No
     ************************************/
    @Override
    public void YesNoHelperAddYesNo(String pkey) {

    }

    /************************************
     * YesNo Helper Add Fail
     ************************************/
    @Override
    public void YesNoHelperAddYesNoFail(String pkey) {
        // Redraws the row without changing mIsLiked, so it goes back to showing its current state.
        int itemIndex = getPositionWithPkey(pkey);
        if (itemIndex > -1) {
            //刷新数据
            mAdapter.notifyItemChanged(itemIndex);
        }
    }



}
