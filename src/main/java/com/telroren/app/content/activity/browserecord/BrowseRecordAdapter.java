/*
 * Adapts a shared list of Member entries into a RecyclerView with five row kinds: a header,
 * regular member rows, a load-more spinner, a placeholder "hide" row and a single empty row.
 * getItemViewType reads each list slot to pick the kind, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. Rows with few details are handed to the Delegate, while
 * member rows are filled here. Blurred members get masked text, a blurred photo, inert chat and
 * like buttons, and on one row a button that opens the payment plan screen. After the list
 * changes, callers should use myNotifyDataSetChanged so the cached VIP button position is
 * recomputed before rebinding.
 */
package com.telroren.app.content.activity.browserecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.plugin.AutoResizeTextView;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * The list is owned by the caller and held by reference, so edits made outside show up on the next
 * notify. A null slot at index 0 is the header, a null slot anywhere else is the load-more
 * spinner, and a Member whose key equals hideMemberPkey is drawn as the hide row.
 */
public class BrowseRecordAdapter extends RecyclerView.Adapter<BrowseRecordAdapter.ViewHolder> {
    /**
     * Sentinel primary key that getItemViewType maps to VIEW_HIDE instead of a real member row.
     */
    public static final String hideMemberPkey = "-999";
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;
    private final int VIEW_HIDE = 3;
    private final int VIEW_HEADER = 4;
    /**
     * Cached result of getShowVipBtnPosition; onBindViewHolder compares each position to it to
     * decide which blurred row shows the VIP button.
     */
    private int showVipBtnPos = 0;
    public ArrayList<Member> mDataset = new ArrayList<>();
    private Context mContext;
    private Delegate mDelegate;
    private OnItemClickListener mOnItemClickListener;

    public interface Delegate {
        boolean isEmptyList();

        void setEmptyViewContent(View textView, View button);

        void setHideViewContent(HideViewHolder hideViewHolder);

        void onImageButtonLikeClick(View view, int adapterPosition);
    }

    /**
     * The VIP position is computed once here from the given list; later list changes need
     * myNotifyDataSetChanged to refresh it.
     */
    public BrowseRecordAdapter(Context context, ArrayList<Member> data) {
        mContext = context;
        mDataset = data;
        showVipBtnPos = getShowVipBtnPosition();
    }

    public void setDelegateListener(Delegate delegateListener) {
        mDelegate = delegateListener;
    }

    /**
     * Base holder for every row kind; the subclasses run this constructor too, so all of these
     * lookups are attempted on each inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Instance field initializers run after super(itemView) returns, so itemView is already
         * set when this context is read.
         */
        private final Context context = itemView.getContext();
        private ImageView mIVMemberPhoto, mIVUnreadIcon, mIVLocation, mIvOccupation, mIVBtnChat;
        public ImageView mIVBtnLike;
        private LinearLayout mLLinfo, mLLLocation, mLLOccupation;
        private TextView mTvMemberLocation, mTVMemberName, mTvMemberIndustry;
        private RelativeLayout rlBrowseRecord, content;
        private Button btnBecomeVIP;
        private boolean blured = false;

        public ViewHolder(View itemView) {
            super(itemView);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            btnBecomeVIP = (Button) itemView.findViewById(R.id.btnBecomeVIP);
            rlBrowseRecord = (RelativeLayout) itemView.findViewById(R.id.rlBrowseRecord);
            mTVMemberName = (TextView) itemView.findViewById(R.id.member_name);
            mIVUnreadIcon = (ImageView) itemView.findViewById(R.id.ivUnreadIcon);
            mIVMemberPhoto = (ImageView) itemView.findViewById(R.id.member_photo);
            mLLinfo = (LinearLayout) itemView.findViewById(R.id.llInfo);
            mLLLocation = (LinearLayout) itemView.findViewById(R.id.layoutLocation);
            mIVLocation = (ImageView) itemView.findViewById(R.id.ivLocation);
            mTvMemberLocation = (TextView) itemView.findViewById(R.id.tvLocation);
            mLLOccupation = (LinearLayout) itemView.findViewById(R.id.layoutOccupation);
            mIvOccupation = (ImageView) itemView.findViewById(R.id.ivOccupation);
            mTvMemberIndustry = (TextView) itemView.findViewById(R.id.tvOccupation);
            mIVBtnChat = (ImageView) itemView.findViewById(R.id.item_btn_chat);
            mIVBtnLike = (ImageView) itemView.findViewById(R.id.item_btn_like);
        }
    }

    //empty view
    public static class EmptyViewHolder extends ViewHolder {
        private final Context context = itemView.getContext();
        public TextView mTVEmpty;
        public Button mBtnAction;

        public EmptyViewHolder(View v) {
            super(v);
            mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);
            mBtnAction = (Button) v.findViewById(R.id.btnAction);
        }
    }

    //hide view
    public static class HideViewHolder extends ViewHolder {
        public TextView mTVUnreadNum;

        public HideViewHolder(View v) {
            super(v);
            mTVUnreadNum = (AutoResizeTextView) v.findViewById(R.id.tvUnreadNum);
        }
    }

    //progress view
    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public TextView tvTitle;
        public TextView tvDesc;
        public ImageView ivHeaderIcon;

        public HeaderViewHolder(View v) {
            super(v);

            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvDesc = (TextView) v.findViewById(R.id.tvDesc);
            ivHeaderIcon = (ImageView) v.findViewById(R.id.ivHeaderIcon);
        }

        /**
         * Sets the same icon and app-named description in both states; the pronoun is the
         * general_he string when the current member's gender trims and lowercases to "female", and
         * the general_she string otherwise, including when gender is null.
         */
        public void setIsEmptyList(Context context, Boolean isEmpty) {
            ivHeaderIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_magnifying_glass));
            String appName = context.getResources().getString(R.string.app_name);
            tvDesc.setText(context.getResources().getString(R.string.browse_record_desc_empty, appName));

            String gender = (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? context.getResources().getString(R.string.general_he) : context.getResources().getString(R.string.general_she);

            // Empty list: the empty title plus the visible description.
            if (isEmpty) {
                tvTitle.setText(context.getString(R.string.browse_record_title_empty));
                tvDesc.setVisibility(View.VISIBLE);

            } else {
                String title = context.getResources().getString(R.string.browse_record_desc, (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? context.getResources().getString(R.string.general_he) : context.getResources().getString(R.string.general_she));
                tvTitle.setText(title);
                // The watched-title template is filled with the chosen pronoun through
                // String.format and replaces the text set just above.
                title = context.getString(R.string.browse_record_title_watched);
                title = String.format(title, gender);
                tvTitle.setText(title);
                // INVISIBLE rather than GONE keeps the description's space in the header layout.
                tvDesc.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Any view type not matched below, which in practice is VIEW_EMPTY, falls through to the empty
     * layout.
     */
    @Override
    public BrowseRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // create a new view
        if (viewType == VIEW_ITEM) {
            //initialize the member view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_browse_record, parent, false);
            vh = new BrowseRecordAdapter.ViewHolder(v);
        } else if (viewType == VIEW_LOAD) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progressbar_on_load_more, parent, false);
            vh = new ProgressViewHolder(v);
        } else if (viewType == VIEW_HIDE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_browse_record_hide, parent, false);
            vh = new HideViewHolder(v);
        } else if (viewType == VIEW_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_browse_record_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty, parent, false);
            vh = new EmptyViewHolder(v);
        }
        // Every holder class here extends ViewHolder, so this cast cannot fail.
        return (ViewHolder) vh;
    }

    @Override
    public int getItemViewType(int position) {
        if (mDataset.size() == 0) {
            return VIEW_EMPTY;
        } else {
            Member member = mDataset.get(position);
            if (member == null) {
                if (position == 0) {
                    return VIEW_HEADER;
                } else {
                    return VIEW_LOAD;
                }
            } else if (member.mPkey.equals(hideMemberPkey)) {
                return VIEW_HIDE;
            } else {
                return VIEW_ITEM;
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get data from your item_object at this position
        // - replace the contents of the view with that element

        //change progressbar to indeterminate progressbar
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressView = (ProgressViewHolder) holder;
            progressView.progressBar.setIndeterminate(true);
        }
        //set empty view content
        else if (holder instanceof EmptyViewHolder) {
            // The empty, hide and header rows stay unfilled when no Delegate has been set.
            if (mDelegate != null) {
                EmptyViewHolder emptyView = (EmptyViewHolder) holder;
                mDelegate.setEmptyViewContent(emptyView.mTVEmpty, emptyView.mBtnAction);
            }
        }
        //set hide view content
        else if (holder instanceof HideViewHolder) {
            if (mDelegate != null) {
                HideViewHolder hideView = (HideViewHolder) holder;
                mDelegate.setHideViewContent(hideView);
            }
        } else if (holder instanceof HeaderViewHolder) {
            if (mDelegate != null) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.setIsEmptyList(mContext, mDelegate.isEmptyList());
            }
        } else {
            // Listeners are only attached if an OnItemClickListener exists at bind time, so it
            // should be set before the list is shown.
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens instead of using the bound
                        // position, which can be stale after items move.
                        int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(holder.itemView, position);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }
            // These values are copied into final locals so the chat button's click handler can
            // send them later.
            final String name = mDataset.get(position).mName;
            final String age = mDataset.get(position).mAge;
            final String location = mDataset.get(position).mLocation;
            final String industry = mDataset.get(position).mIndustry;
            final String pkey = mDataset.get(position).mPkey;
            final String photo = mDataset.get(position).mPhoto;
            String nameAge = mDataset.get(position).getFormattedNameAndAge(mContext);

            //member name and age
            holder.mTVMemberName.setText(nameAge);

            // The info block is hidden when neither location nor industry is valid; otherwise each
            // line shows or hides on its own.
            if (GeneralHelper.isValidString(location) || GeneralHelper.isValidString(industry)) {
                holder.mLLinfo.setVisibility(View.VISIBLE);
                if (GeneralHelper.isValidString(location)) {
                    holder.mLLLocation.setVisibility(View.VISIBLE);
                    holder.mTvMemberLocation.setText(location); //location
                    // Selecting the text view lets it marquee if the layout enables that.
                    holder.mTvMemberLocation.setSelected(true);
                } else {
                    holder.mLLLocation.setVisibility(View.GONE);
                }
                if (GeneralHelper.isValidString(industry)) {
                    holder.mLLOccupation.setVisibility(View.VISIBLE);
                    holder.mTvMemberIndustry.setText(industry);
                    holder.mTvMemberIndustry.setSelected(true);
                } else {
                    holder.mLLOccupation.setVisibility(View.GONE);
                }
            } else {
                holder.mLLinfo.setVisibility(View.GONE);
            }

            //unread icon
            if (mDataset.get(position).mIsUnreadRecord != null && mDataset.get(position).mIsUnreadRecord) {
                holder.mIVUnreadIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mIVUnreadIcon.setVisibility(View.GONE);
            }

            // mDelegate is used here without a null check, so the Delegate must be set before any
            // member row binds.
            if (mDataset.get(position).isBlur && !mDelegate.isEmptyList()) {
                // The button appears only on the cached VIP row and never at position 0, the
                // header slot.
                if (position == showVipBtnPos && showVipBtnPos != 0) {
                    holder.btnBecomeVIP.setVisibility(View.VISIBLE);
                } else {
                    holder.btnBecomeVIP.setVisibility(View.INVISIBLE);
                }
                // Every visible property is set in both branches because holders are reused; a row
                // last bound as blurred must have its icons, filters and listeners replaced when
                // bound as clear, and vice versa.
                BlurMaskFilter blurMaskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
                holder.mIvOccupation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_occupation_blur));
                holder.mIVLocation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_location_blur));
                holder.mIVBtnChat.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chat_blur));
                holder.mIVBtnLike.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_like_blur));
                // Mask filters on text only render on a software layer, so the three text views
                // switch layer type before the blur is applied.
                holder.mTVMemberName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                holder.mTvMemberLocation.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                holder.mTvMemberIndustry.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                holder.mTVMemberName.getPaint().setMaskFilter(blurMaskFilter);
                holder.mTvMemberLocation.getPaint().setMaskFilter(blurMaskFilter);
                holder.mTvMemberIndustry.getPaint().setMaskFilter(blurMaskFilter);
                // The holder is passed along with the photo request, and onViewRecycled cancels
                // Picasso requests tagged with this holder.
                PicassoHelper.load(holder.context,
                        holder,
                        AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto),
                        holder.mIVMemberPhoto,
                        GeneralHelper.getEmptyCircleProfileResInv(),
                        GeneralHelper.getEmptyCircleProfileResInv(),
                        new CropCircleTransformation(),
                        null,
                        new PicassoHelper.BlurConfig(25, 3));
                // Opens the payment plan screen, marking the source as the browse list, then plays
                // the dialog transition.
                holder.btnBecomeVIP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PaymentPlanActivity.class);
                        intent.putExtra("comeFrom", "browse");
                        mContext.startActivity(intent);
                        AnimationHelper.intentDialogAnimation(mContext);
                    }
                });

                //no click action for chat and like buttons
                holder.mIVBtnChat.setOnClickListener(null);
                holder.mIVBtnLike.setOnClickListener(null);
            } else {
                final Context context = holder.context;
                holder.btnBecomeVIP.setVisibility(View.INVISIBLE);
                holder.mIvOccupation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_occupation));
                holder.mIVLocation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_location));
                holder.mIVBtnChat.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_message_green));
                // Clearing the filters undoes blur left on the shared paints when this holder last
                // showed a blurred member.
                holder.mTVMemberName.getPaint().setMaskFilter(null);
                holder.mTvMemberLocation.getPaint().setMaskFilter(null);
                holder.mTvMemberIndustry.getPaint().setMaskFilter(null);
                PicassoHelper.load(context,
                        holder,
                        AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto),
                        holder.mIVMemberPhoto,
                        GeneralHelper.getEmptyCircleProfileResInv(),
                        GeneralHelper.getEmptyCircleProfileResInv(),
                        new CropCircleTransformation(),
                        null);
                // An already-liked member gets the gray icon and a listener that does nothing,
                // which also replaces any like handler left from a previous binding.
                if (mDataset.get(position).mIsLiked != null && mDataset.get(position).mIsLiked) {
                    holder.mIVBtnLike.setImageResource(R.drawable.ic_like_gray);
                    if (mDelegate != null) {
                        holder.mIVBtnLike.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }

                } else {
                    holder.mIVBtnLike.setImageResource(R.drawable.ic_like_purple);
                    if (mDelegate != null) {
                        holder.mIVBtnLike.setOnClickListener(new View.OnClickListener() {
                            // One-shot guard: after the first tap the icon turns gray at once and
                            // later taps on this binding are ignored, so the Delegate is told only
                            // once per bind.
                            boolean isClicked = false;

                            @Override
                            public void onClick(View v) {
                                if (isClicked) {
                                    return;
                                }
                                isClicked = true;
                                holder.mIVBtnLike.setImageResource(R.drawable.ic_like_gray);
                                // The layout position at tap time is passed so the Delegate can
                                // find the right list entry even if rows have shifted.
                                mDelegate.onImageButtonLikeClick(v, holder.getLayoutPosition());
                            }
                        });
                    }
                }
                //listener for chat button
                holder.mIVBtnChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the chat screen for this member using the values captured when the
                        // row was bound.
                        Intent intent = new Intent(v.getContext(), ChatDetailActivity.class);
                        intent.putExtra("memberKey", pkey);
                        intent.putExtra("memberPhoto", photo);
                        intent.putExtra("memberName", name);
                        intent.putExtra("memberAge", age);
                        intent.putExtra("memberLocation", location);
                        intent.putExtra("memberIndustry", industry);
                        v.getContext().startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onViewRecycled(BrowseRecordAdapter.ViewHolder holder) {
        // Stops any pending image load for this holder so a slow response cannot land in a row
        // that now shows another member.
        Picasso.with(mContext).cancelTag(holder);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // An empty list still reports one row so the empty view can be drawn.
        if (mDataset.size() == 0) {
            return 1;//show empty view
        }
        return mDataset.size();
    }

    //re run onBindViewHolder()
    public void myNotifyDataSetChanged() {
        // Recomputes the VIP row first, because onBindViewHolder reads showVipBtnPos while
        // rebinding.
        showVipBtnPos = getShowVipBtnPosition();
        notifyDataSetChanged();
    }

    //set listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    //return position can set the "to be VIP" button
    public int getShowVipBtnPosition() {
        int index = 0;
        for (int i = 0; i < mDataset.size(); i++) {
            Member member = mDataset.get(i);
            if (member != null && member.isBlur) {
                index = i;
                break;
            }
        }
        if (index == mDataset.size() - 1) {
            return index;
        } else if (index < mDataset.size() - 1) {
            return index + 1;
        }
        return 0;
    }
}
