/*
 * The yes/no page: members from DataLoader (kType_YesNoListing_Default) shown either as a stack of
 * cards (show type 1) or as a grid (show type 2). A card dragged or sent right is a "yes", left a
 * "no"; each goes to YesNoHelper, which checks the daily right and sends them in batches. A tap on
 * a card or a grid cell opens the member's profile.
 */
package com.telroren.app.content.activity.yesno;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.base.RecyclerViewScrollListener;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.DataObject;
import com.telroren.app.content.module.Member;
import com.telroren.app.request.DataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Both views read one shared listing that DataLoader keeps under mDataKey. showMemberData filters
 * it into mDataset in card order and copies that into mGridDataset. An answer leaves mDataset at
 * once and waits in mAnsweredMembers until YesNoHelper reports back. The fragment is a YesNoHelper
 * delegate for the whole life of its view, but a DataLoader delegate only while it is displayed.
 */
public class YesNoFragment extends BaseFragment implements DataLoader.DataLoaderDelegate, YesNoHelper.YesNoHelperDelegate {

    private static final int ShowType_Card = 1;
    private static final int ShowType_Grid = 2;

    /**
     * The cards are asked for again once no more than this many are left.
     */
    private static final int CardsLeftBeforeLoad = 3;

    private Context mContext;
    private View view;
    /**
     * Starts as the card stack. onCreate and changeShowingType turn any value other than 2 into 1.
     */
    private int mShowType = ShowType_Card;

    // card stack
    private View layoutCard;
    private FrameLayout mCardContainer;
    private View llCardButtons;
    private View llCardEmpty;
    /**
     * The view for mDataset's first member and the only card with a touch listener. It is null
     * when the stack is empty or the grid is shown.
     */
    private View mTopCard;
    private YesNoCardAdapter mCardAdapter;
    /**
     * Set from the start of a fly-out until its end action runs. While set, further fly-outs and
     * all touches are ignored, so one card cannot be answered twice.
     */
    private boolean mIsCardAnimating = false;

    // grid
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private YesNoGridAdapter mGridAdapter;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    /**
     * Holds the same members as mDataset for the grid adapter. Null entries at the end are spinner
     * cells.
     */
    private ArrayList<Member> mGridDataset = new ArrayList<Member>();

    private View progressLayout;

    /**
     * The members not yet answered, in the order shown; the first is the top card.
     */
    private ArrayList<Member> mDataset = new ArrayList<Member>();
    /**
     * Members answered on this page and not yet confirmed, so a refused answer can put the card
     * back.
     */
    private Map<String, Member> mAnsweredMembers = new HashMap<String, Member>();

    /**
     * Read again from DataLoader in requestMore, showMemberData and refresh, so the field follows
     * whatever object DataLoader currently holds for the key.
     */
    private DataObject mDataDict;
    private String mDataKey = DataLoader.kType_YesNoListing_Default;
    /**
     * True from onCreateView to onDestroyView. Callbacks that touch views check it first.
     */
    private boolean mIsViewLoaded = false;
    /**
     * Set when the last load brought no new member, so no more loads start by themselves.
     */
    private boolean mNoMoreMember = false;
    /**
     * The members shown when the last load started; a load that shows nobody else sets
     * mNoMoreMember.
     */
    private ArrayList<String> mKeysBeforeLoad = new ArrayList<String>();

    /**
     * index is only stored in the arguments. showType is read back in onCreate.
     */
    public static YesNoFragment newInstance(int index, int showType) {
        YesNoFragment f = new YesNoFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("yesNoShowType", showType);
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
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing value defaults to 1, so only an explicit 2 gives the grid.
            mShowType = getArguments().getInt("yesNoShowType", ShowType_Card) == ShowType_Grid ? ShowType_Grid : ShowType_Card;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_yes_no, container, false);
        progressLayout = view.findViewById(R.id.progress_layout);
        // The progress view stays up until showMemberData, or a failed load, hides it.
        progressLayout.setVisibility(View.VISIBLE);

        initCards(view);
        initGrid(view);
        applyShowType();

        // This delegate stays for the life of the view, so a refused answer comes back even while
        // the page is hidden. The DataLoader delegate is added only in willBeDisplayed.
        YesNoHelper.getSharedHelper(mContext).addDelegate(this);
        mIsViewLoaded = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsViewLoaded = false;
        if (mContext != null) {
            YesNoHelper.getSharedHelper(mContext).removeDelegate(this);
            DataLoader.SharedLoader(mContext).removeDelegate(this);
        }
    }

    private void initCards(View view) {
        layoutCard = view.findViewById(R.id.layoutCard);
        mCardContainer = (FrameLayout) view.findViewById(R.id.cardContainer);
        llCardButtons = view.findViewById(R.id.llCardButtons);
        llCardEmpty = view.findViewById(R.id.llCardEmpty);
        // showCards asks this adapter for card views by their position in mDataset.
        mCardAdapter = new YesNoCardAdapter(mDataset, mContext);

        view.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while a card is still flying out is ignored inside flyOutTopCard.
                if (mTopCard != null) {
                    flyOutTopCard(true);
                }
            }
        });
        view.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTopCard != null) {
                    flyOutTopCard(false);
                }
            }
        });
        view.findViewById(R.id.btnCardRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike a swipe on the grid, this button skips the canRefresh check and keeps no
                // old data as a fallback.
                progressLayout.setVisibility(View.VISIBLE);
                refresh();
            }
        });
    }

    private void initGrid(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);
        recyclerView.setHasFixedSize(false);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        // The spinner row and the empty row fill a whole line.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // For example, with 5 members and a spinner null at position 5, positions 0 to 4
                // take one column each and position 5 spans both. An empty list gives its single
                // empty row both columns.
                if (mGridDataset.size() == 0 || position >= mGridDataset.size() || mGridDataset.get(position) == null) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        mGridAdapter = new YesNoGridAdapter(mContext, mGridDataset);
        mGridAdapter.setOnItemClickListener(new YesNoGridAdapter.OnItemClickListener() {
            @Override
            public void onLikeClick(View view, int position) {
            }

            @Override
            public void setEmptyViewContent(View view) {
                ((TextView) view).setText(R.string.yes_no_empty_msg);
            }
        });
        recyclerView.setAdapter(mGridAdapter);

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String firstShowTime) {
                // No spinner cell is added while a load is running, before the first data arrives,
                // or after a load that brought nobody new.
                if (mDataDict == null || mDataDict.mIsRequesting || mNoMoreMember)
                    return;
                // The trailing null is the spinner cell; showMemberData rebuilds the grid
                // without it.
                mGridDataset.add(null);
                mGridAdapter.notifyItemInserted(mGridDataset.size() - 1);
                requestMore();
            }

            @Override
            public void onPreloadLoadMore(int start, int end, int visStart, int visEnd) {
                // Pending preloads are cancelled first. Then photos are fetched for the range
                // ahead and for the visible range.
                PicassoHelper.cancelPreloadImage(getContext());
                preloadImages(mGridDataset, start, end);
                preloadImages(mGridDataset, visStart, visEnd);
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old data is kept as a fallback; a refresh not yet allowed just stops the spinner.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void preloadImages(ArrayList<Member> list, int start, int end) {
        for (int i = start; i <= end; i++) {
            // Both ends of the range are included and clipped to the list. Spinner nulls are
            // skipped, as are calls made once the fragment has no context.
            if (i >= 0 && i < list.size() && list.get(i) != null && getContext() != null) {
                PicassoHelper.preloadImage(getContext(), AppGlobal.getPhotoUrl(list.get(i).mPhoto));
            }
        }
    }

    /************
     * Host calls
     ***/

    /**
     * 1 shows the card stack, 2 the grid.
     */
    public void changeShowingType(int showType) {
        mShowType = (showType == ShowType_Grid) ? ShowType_Grid : ShowType_Card;
        // Before the view exists only the field changes; onCreateView applies it later.
        if (mIsViewLoaded) {
            applyShowType();
            if (mDataDict != null && mDataDict.mIsLoaded) {
                // The data must be shown again because showCards builds no cards while the grid is
                // shown.
                showMemberData();
            }
        }
    }

    @Override
    public void willBeDisplayed() {
        // May be called before onCreateView; it retries every 100 ms until the views exist.
        if (!mIsViewLoaded) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }

        super.willBeDisplayed();

        DataLoader.SharedLoader(mContext).addDelegate(this);
        // This runs before getDataWithKey, so the entry read below already reflects the expiry
        // check.
        DataLoader.SharedLoader(mContext).checkAndClearExpriedData(mDataKey);

        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // There are three cases. With a request running, the fragment waits for
        // didDataLoadFininsh. With nothing loaded yet, it starts a load and allows automatic loads
        // again. With data loaded, it shows it at once and tops up the stack if few cards are
        // left.
        if (mDataDict.mIsRequesting) {
            progressLayout.setVisibility(View.VISIBLE);
        } else if (!mDataDict.mIsLoaded) {
            progressLayout.setVisibility(View.VISIBLE);
            mNoMoreMember = false;
            requestMore();
        } else {
            progressLayout.setVisibility(View.GONE);
            showMemberData();
            requestMoreCardsIfNeeded();
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        if (mContext == null)
            return;
        DataLoader.SharedLoader(mContext).removeDelegate(this);
    }

    @Override
    public void refresh() {
        if (mContext == null)
            return;
        // mNoMoreMember is cleared so automatic loads resume after the new first page.
        mNoMoreMember = false;
        DataLoader.SharedLoader(mContext).clearDataWithKey(mDataKey);
        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
        requestMore();
    }

    @Override
    public void goToTop() {
        if (recyclerView != null && mShowType == ShowType_Grid) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }

    /************
     * Loading and showing
     ***/

    private void requestMore() {
        // Returns without sending a second request while one is running. Before sending, it
        // records every member key now in the listing. For example, if the listing holds A and B
        // before the load and A, B, C after it, didDataLoadFininsh finds C as new.
        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);
        if (mDataDict.mIsRequesting)
            return;
        mKeysBeforeLoad.clear();
        for (Object item : mDataDict.mListingData) {
            if (item != null) {
                mKeysBeforeLoad.add(((Member) item).mPkey);
            }
        }
        DataLoader.SharedLoader(mContext).requestYesNoListingWithKey(mDataKey);
    }

    /**
     * Only visibility changes here; the lists are not touched.
     */
    private void applyShowType() {
        if (mShowType == ShowType_Grid) {
            layoutCard.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            layoutCard.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    private void showMemberData() {
        // Retries every 100 ms until the fragment is attached and its view exists.
        if (!isAdded() || !mIsViewLoaded) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }

        mDataDict = DataLoader.SharedLoader(mContext).getDataWithKey(mDataKey);

        // Members already answered (in this page or queued in YesNoHelper) are dropped from the
        // shared listing, so neither view shows them again; repeats of one member are dropped too.
        ArrayList<String> answeredKeys = new ArrayList<String>(YesNoHelper.getSharedHelper(mContext).mAddedMembers);
        answeredKeys.addAll(mAnsweredMembers.keySet());
        ArrayList<String> shownKeys = new ArrayList<String>();
        ArrayList<Object> dropped = new ArrayList<Object>();
        mDataset.clear();
        for (Object item : mDataDict.mListingData) {
            Member member = (Member) item;
            if (member == null || member.mPkey == null || answeredKeys.contains(member.mPkey) || shownKeys.contains(member.mPkey)) {
                dropped.add(item);
                continue;
            }
            shownKeys.add(member.mPkey);
            mDataset.add(member);
        }
        // Dropped entries are removed from DataLoader's shared list itself, not just skipped. For
        // example, [A, B, null, C] with B answered gives mDataset [A, C], and the listing also
        // becomes [A, C].
        mDataDict.mListingData.removeAll(dropped);

        mGridDataset.clear();
        mGridDataset.addAll(mDataset);
        mGridAdapter.notifyDataSetChanged();
        // isLastPage follows mNoMoreMember, and setLoaded ends the scroll listener's current load
        // so onLoadMore can run again.
        mRecyclerViewScrollListener.isLastPage = mNoMoreMember;
        mRecyclerViewScrollListener.setLoaded();
        // Jumps to the top only for the first page; later pages keep the scroll position.
        if (mDataDict.mCurrentPage <= 1) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        showCards();

        swipeRefreshLayout.setRefreshing(false);
        progressLayout.setVisibility(View.GONE);
    }

    private void requestMoreCardsIfNeeded() {
        // With the limit of 3, a load starts when 3 cards are left but not when 4 are. In grid
        // mode loads come only from scrolling.
        if (mShowType == ShowType_Card && !mNoMoreMember && mDataset.size() <= CardsLeftBeforeLoad
                && mDataDict != null && !mDataDict.mIsRequesting) {
            // With the stack empty, the progress view replaces the empty notice while the load
            // runs.
            if (mDataset.isEmpty()) {
                llCardEmpty.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            }
            requestMore();
        }
    }

    /**
     * Puts the first two members on the stack, the first one on top; the one below is drawn a
     * little smaller.
     */
    private void showCards() {
        // The stack is rebuilt from new views each time, so any drag in progress is dropped and
        // the animation flag is reset.
        mCardContainer.removeAllViews();
        mTopCard = null;
        mIsCardAnimating = false;
        // The grid shows no cards; changeShowingType builds them when the stack is shown.
        if (mShowType != ShowType_Card) {
            return;
        }

        // At most two card views exist at once. With 5 members, position 1 is added and then
        // position 0; with 1 member there is only the top card.
        int count = Math.min(2, mDataset.size());
        // The lower card is added first, so the top card is drawn last.
        for (int i = count - 1; i >= 0; i--) {
            View card = mCardAdapter.getView(i, null, mCardContainer);
            setIndicators(card, 0f);
            if (i == 0) {
                mTopCard = card;
                card.setOnTouchListener(new CardTouchListener());
            } else {
                card.setScaleX(0.95f);
                card.setScaleY(0.95f);
            }
            mCardContainer.addView(card);
        }

        boolean isEmpty = mDataset.isEmpty();
        llCardButtons.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        // The empty notice shows only once no load is running.
        llCardEmpty.setVisibility(isEmpty && mDataDict != null && !mDataDict.mIsRequesting ? View.VISIBLE : View.GONE);
    }

    /**
     * progress < 0 fades in the "no" indicator, > 0 the "yes" indicator, by its size up to 1.
     */
    private void setIndicators(View card, float progress) {
        View left = card.findViewById(R.id.item_swipe_left_indicator);
        View right = card.findViewById(R.id.item_swipe_right_indicator);
        if (left != null) {
            // For example, a progress of -0.4 gives the left indicator alpha 0.4 and the right one
            // 0, and -2 gives the left one alpha 1.
            left.setAlpha(progress < 0 ? Math.min(1f, -progress) : 0f);
        }
        if (right != null) {
            right.setAlpha(progress > 0 ? Math.min(1f, progress) : 0f);
        }
    }

    private void flyOutTopCard(final boolean isYes) {
        if (mTopCard == null || mIsCardAnimating)
            return;
        mIsCardAnimating = true;
        View card = mTopCard;
        setIndicators(card, isYes ? 1f : -1f);
        // Moving the card by the container's width plus its own width puts it fully outside the
        // container, whichever way it goes.
        float distance = mCardContainer.getWidth() + card.getWidth();
        card.animate()
                .translationX(isYes ? distance : -distance)
                .rotation(isYes ? 30f : -30f)
                .setDuration(250)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The answer is recorded only after the animation ends, and the animation
                        // flag stays set until then.
                        onTopCardAnswered(isYes);
                    }
                });
    }

    private void resetTopCard(View card) {
        // Only the animation start is set here. The indicators are cleared at once, while the card
        // eases back to rest.
        card.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
        setIndicators(card, 0f);
    }

    /**
     * The top member is answered: it leaves the stack and the shared listing, and YesNoHelper
     * queues the answer for the next batch.
     */
    private void onTopCardAnswered(boolean isYes) {
        mIsCardAnimating = false;
        // No answer is recorded if the list is already empty or the view is gone by the time the
        // animation ends.
        if (mDataset.isEmpty() || !mIsViewLoaded)
            return;
        // The top card always shows mDataset's first member, so index 0 is the member whose card
        // just flew out.
        Member member = mDataset.remove(0);
        mGridDataset.remove(member);
        mGridAdapter.notifyDataSetChanged();
        if (mDataDict != null) {
            mDataDict.mListingData.remove(member);
        }
        // Kept by key until YesNoHelper reports the answer finished or refused.
        mAnsweredMembers.put(member.mPkey, member);

        showCards();
        YesNoHelper.getSharedHelper(mContext).addYesNo(member, isYes, true, true);
        // After an answer the stack may be short, so this may start a load.
        requestMoreCardsIfNeeded();
    }

    private void openProfile(Member member) {
        // The member goes to the profile screen through a static slot, and its key through the
        // intent.
        MemberProfileActivity.setTempMemberData(member);
        Intent intent = new Intent(mContext, MemberProfileActivity.class);
        intent.putExtra("userKey", member.mPkey);
        startActivity(intent);
    }

    /**
     * Drags the top card with the finger; let go past a quarter of its width it is answered
     * (right = yes), otherwise it springs back. A touch without a drag opens the profile.
     */
    private class CardTouchListener implements View.OnTouchListener {
        private float mDownX, mDownY;
        private boolean mIsDragging;
        /**
         * The smallest move the system counts as a drag rather than a tap.
         */
        private final int mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches during a fly-out are consumed and ignored.
            if (mIsCardAnimating)
                return true;
            // These are worked out before the switch. On ACTION_DOWN they use the previous touch's
            // origin, but that case does not read them.
            float dx = event.getRawX() - mDownX;
            float dy = event.getRawY() - mDownY;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mIsDragging = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (!mIsDragging && Math.hypot(dx, dy) > mTouchSlop) {
                        mIsDragging = true;
                        if (v.getParent() != null) {
                            // Stops a scrolling parent from taking over the gesture once the card
                            // is being dragged.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (mIsDragging && v.getWidth() > 0) {
                        v.setTranslationX(dx);
                        v.setTranslationY(dy);
                        // For example, a 400 px card dragged 100 px right turns 3.75° and shows
                        // the yes indicator at alpha 0.5; a drag of half the width shows it fully.
                        v.setRotation(dx / v.getWidth() * 15f);
                        setIndicators(v, dx / (v.getWidth() / 2f));
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    if (!mIsDragging) {
                        if (!mDataset.isEmpty()) {
                            openProfile(mDataset.get(0));
                        }
                    } else if (Math.abs(dx) > v.getWidth() / 4f) {
                        flyOutTopCard(dx > 0);
                    } else {
                        resetTopCard(v);
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture always springs the card back, without answering or
                    // opening anything.
                    resetTopCard(v);
                    return true;
            }
            return false;
        }
    }

    /************
     * DataLoader
     ***/

    @Override
    public void didDataLoadFininsh(String key) {
        // Loads for other keys are ignored.
        if (!mDataKey.equalsIgnoreCase(key))
            return;
        if (!isAdded() || !mIsViewLoaded)
            return;
        // showMemberData runs first, so mDataset holds the filtered listing that the check below
        // compares.
        showMemberData();

        // A load that shows nobody new means the server has no more members for now (members
        // already answered but not yet sent may come back and are dropped).
        boolean hasNewMember = false;
        for (Member member : mDataset) {
            if (!mKeysBeforeLoad.contains(member.mPkey)) {
                hasNewMember = true;
                break;
            }
        }
        // For example, keys before the load [A, B] and a filtered result [A, B] set mNoMoreMember.
        // It stays set until refresh, or until willBeDisplayed finds the entry unloaded.
        if (!hasNewMember) {
            mNoMoreMember = true;
            mRecyclerViewScrollListener.isLastPage = true;
        }
        requestMoreCardsIfNeeded();
    }

    @Override
    public void didDataLoadFail(String key) {
        if (!mDataKey.equalsIgnoreCase(key) || !mIsViewLoaded)
            return;
        // Takes out the first spinner cell added by onLoadMore, if any, before the scroll listener
        // is told the load failed.
        int spinner = mGridDataset.indexOf(null);
        if (spinner >= 0) {
            mGridDataset.remove(spinner);
            mGridAdapter.notifyItemRemoved(spinner);
        }
        mRecyclerViewScrollListener.setLoadFailed();
        swipeRefreshLayout.setRefreshing(false);
        progressLayout.setVisibility(View.GONE);
        // The stack is rebuilt so the empty notice is checked again against the request state.
        showCards();
    }

    @Override
    public void didDataLoadRefresh(String key) {
        if (!mDataKey.equalsIgnoreCase(key) || !isAdded() || getActivity() == null)
            return;
        // refresh is posted to the UI thread, and skipped if the view is destroyed before it runs.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mIsViewLoaded) {
                    refresh();
                }
            }
        });
    }

    /************
     * YesNoHelper
     ***/

    @Override
    public void YesNoHelperAddYesNo(String pkey) {
    }

    @Override
    public void YesNoHelperAddYesNoFinished(Boolean isYes, String pkey) {
        // Once confirmed, the member is forgotten here. From then on showMemberData drops it only
        // while YesNoHelper's mAddedMembers lists its key.
        mAnsweredMembers.remove(pkey);
    }

    @Override
    public void YesNoHelperAddYesNoFail(String pkey) {
        // The answer was refused (for example the daily limit is reached): the card comes back
        // on top.
        Member member = mAnsweredMembers.remove(pkey);
        if (member == null || !mIsViewLoaded)
            return;
        // The member goes back at index 0 of both lists, so it is again the top card and the first
        // grid cell. The shared listing gets it only if it is not already there.
        mDataset.add(0, member);
        mGridDataset.add(0, member);
        if (mDataDict != null && !mDataDict.mListingData.contains(member)) {
            mDataDict.mListingData.add(0, member);
        }
        mGridAdapter.notifyDataSetChanged();
        showCards();
    }
}
