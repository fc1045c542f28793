/*
 * RecyclerView adapter for the yes/no grid. It shows member cells, a load-more spinner for each
 * null entry, and a single empty-state row when the list is empty. getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder branches on the holder
 * class to fill it. Member cells load their photo and icon through PicassoHelper and open
 * MemberProfileActivity when tapped; the optional OnItemClickListener supplies the empty-state
 * text. Picasso requests are cancelled when a holder is recycled.
 */
package com.telroren.app.content.activity.yesno;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.Member;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class YesNoGridAdapter extends RecyclerView.Adapter<YesNoGridAdapter.ViewHolder> {

    /**
     * View type codes: a null entry in mDataset means a load-more spinner, an empty mDataset means
     * one empty-state row, and anything else is a member cell.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;
    /**
     * Public, and in the two-argument constructor it is the caller's own list, so outside code can
     * append members or a null placeholder and then notify the adapter.
     */
    public ArrayList<Member> mDataset = new ArrayList<>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Leaves mContext null. Binding a member cell reads mContext, so an adapter that will show
     * members needs the two-argument constructor.
     */
    public YesNoGridAdapter() {
    }

    public YesNoGridAdapter(Context context, ArrayList<Member> dataset){
        mContext = context;
        mDataset = dataset;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_yesno_grid, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == VIEW_LOAD) {
            View queueItemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(queueItemView);
        } else {
            View queueItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
            return new EmptyViewHolder(queueItemView);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Checked first because an empty list still reports one item, and get(0) on it would throw
        // IndexOutOfBoundsException. Example: [a, b, null] gives ITEM, ITEM, LOAD, while [] gives
        // a single EMPTY.
        if (mDataset.size() == 0) {
            return VIEW_EMPTY;
        }
        return mDataset.get(position) == null ? VIEW_LOAD : VIEW_ITEM;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Both special holders extend ViewHolder, so they must be tested before the final branch,
        // which treats the holder as a member cell.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof EmptyViewHolder) {
            // Set another text for empty view
            if(mOnItemClickListener != null) {
                mOnItemClickListener.setEmptyViewContent(((EmptyViewHolder)holder).mTVEmpty);
            }
        } else {
            final String mMemberLocation = mDataset.get(position).mLocation;
            String mMemberText = mDataset.get(position).mYesNoText;
            String mMemberIcon = mDataset.get(position).mYesNoIcon;

            // Photo corners here use a 10 dp radius, converted to pixels, with a new
            // transformation built on each bind.
            PicassoHelper.load(
                    holder.context, this, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), holder.mIVPhoto,
                    GeneralHelper.getEmptyProfileResInv(), GeneralHelper.getEmptyProfileResInv(),
                    new RoundedCornersTransformation(GeneralHelper.convertDp2Px(mContext, 10), 0));

            // The tint is set on every bind, before any icon is loaded into the same view.
            holder.icLocation.setColorFilter(ContextCompat.getColor(mContext, R.color.yn_view_text_location));

            // The photo and the detail area both open the same profile, using the position
            // captured when this cell was bound.
            holder.mIVPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToMemberProfile(position, holder);
                }
            });

            holder.mRLmemberDetailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToMemberProfile(position,holder);
                }
            });

            holder.mTVMemberDetails.setText(mDataset.get(position).getFormattedNameAndAge(mContext));

            // The icon view shows the member's yes/no icon URL when there is one and is hidden
            // otherwise, so a recycled cell never keeps an old icon; the text below follows the
            // same rule.
            if (GeneralHelper.isValidString(mMemberIcon)) {
                holder.icLocation.setVisibility(View.VISIBLE);

                // Load icon
                PicassoHelper.load(mContext, "YesNoIcon", mMemberIcon, holder.icLocation, 0, 0);
            } else {
                holder.icLocation.setVisibility(View.GONE);
            }

            if (GeneralHelper.isValidString(mMemberText)) {
                holder.mTVMemberLocation.setVisibility(View.VISIBLE);
                holder.mTVMemberLocation.setText(mMemberText);
            } else {
                holder.mTVMemberLocation.setVisibility(View.GONE);
            }

            if(mOnItemClickListener != null && mDataset.get(position).mIsLiked != null){
                if(mDataset.get(position).mIsLiked == true) {
                }else{
                }
            }
        }
    }

    @Override
    public void onViewRecycled(final ViewHolder holder) {
        // Cancels any Picasso requests tagged with this holder when the row is recycled, so a late
        // image does not land in a reused view.
        Picasso.with(holder.itemView.getContext()).cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty dataset so the empty-state view has a position to bind.
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }

    /**
     * Hands the whole Member to MemberProfileActivity through its static setter, puts mPkey under
     * the "userKey" extra, then starts the activity from mContext.
     */
    private void intentToMemberProfile(int position, ViewHolder holder) {
        MemberProfileActivity.setTempMemberData(mDataset.get(position));
        Intent memberProfileIntent = new Intent(mContext, MemberProfileActivity.class);
        memberProfileIntent.putExtra("userKey", mDataset.get(position).mPkey);
        mContext.startActivity(memberProfileIntent);
    }

    /**
     * Extends ViewHolder only so that onCreateViewHolder can return one type; it adds the progress
     * bar that binding sets to indeterminate.
     */
    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.pbLoadMore);
        }
    }

    /**
     * Holds the empty-state text view, which the listener fills through setEmptyViewContent; if no
     * listener is set, the text from the layout stays.
     */
    public static class EmptyViewHolder extends ViewHolder {
        private final Context context = itemView.getContext();
        public TextView mTVEmpty;

        public EmptyViewHolder(View view) {
            super(view);
            mTVEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        }
    }

    /**
     * Member cell views are looked up once when the holder is created; the two special holders
     * also run this constructor through super.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context = itemView.getContext();
        private ImageView mIVPhoto;
        private RelativeLayout mRLmemberDetailContainer;
        private TextView mTVMemberDetails;
        private TextView mTVMemberLocation;
        private LinearLayout mLLlocation;
        private ImageView icLocation;

        public ViewHolder(View view) {
            super(view);
            mIVPhoto = (ImageView) view.findViewById(R.id.item_member_photo);
            mRLmemberDetailContainer = (RelativeLayout) view.findViewById(R.id.rlMemberDetailConteiner);
            mTVMemberDetails = (TextView) view.findViewById(R.id.item_member_details);
            mTVMemberLocation = (TextView) view.findViewById(R.id.item_member_location);
            mLLlocation = (LinearLayout) view.findViewById(R.id.llLocation);
            icLocation = (ImageView) view.findViewById(R.id.ic_location);
        }
    }

    /**
     * Set through setOnItemClickListener; this adapter calls setEmptyViewContent when it binds the
     * empty row.
     */
    public interface OnItemClickListener {
        void onLikeClick(View view, int position);
        void setEmptyViewContent(View view);
    }
}
