/*
 * Binds a list of Member objects to circular-photo rows in a RecyclerView, one view type per row.
 * Each bind sets the name, loads the photo through PicassoHelper, then applies the selected or
 * unselected look from Member.isSelected. The selection look is two opposite animations in
 * ViewHolder: selected clears the photo's dark overlay and fades the name text from black to
 * white, unselected does the reverse. Clicks and long clicks are forwarded to a Delegate, and
 * Picasso work for a row is cancelled when it is recycled.
 */
package com.telroren.app.content.activity.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.Member;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ChatMemberEmptyListAdapter extends RecyclerView.Adapter<ChatMemberEmptyListAdapter.ViewHolder>{

    /**
     * The constructor replaces this with the caller's own list, so both share one list and the
     * caller must notify the adapter after changing it.
     */
    public ArrayList<Member> mDataset = new ArrayList<>();

    private Context mContext;
    private final int VIEW_ITEM = 1;
    private ChatMemberEmptyListAdapter.Delegate mDelegate;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ChatMemberEmptyListAdapter(Context mContext, ArrayList<Member> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;

        public TextView mTVMemberName;
        public ImageView mIVMemberPhoto;
        public RelativeLayout mRLMemberPhoto;

        public ViewHolder(View v) {
            super(v);

            this.context = itemView.getContext();
            mTVMemberName = (TextView) v.findViewById(R.id.member_name);
            mIVMemberPhoto = (ImageView) v.findViewById(R.id.member_photo);
            mRLMemberPhoto  = (RelativeLayout) v.findViewById(R.id.rl_photo);
        }

        /**
         * Runs the background transitions and the black-to-white text fade over 250 ms, the mirror
         * of setUnSelected; since binding calls one of the two each time, a row animates into its
         * state whenever it is bound.
         */
        public void setSelected() {
            AnimationHelper.animateTransitionDrawable(mTVMemberName, 250, false);
            AnimationHelper.animateTransitionDrawable(mRLMemberPhoto, 250, false);
            AnimationHelper.animateColorChange(
                    context.getResources().getColor(R.color.black_color),
                    context.getResources().getColor(R.color.white_color),
                    250,
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            mTVMemberName.setTextColor(((Integer) animator.getAnimatedValue()).intValue());
                        }
                    }
            );
            // remove the dark overlay from the photo
            mIVMemberPhoto.setColorFilter(null);

        }

        public void setUnSelected() {
            AnimationHelper.animateTransitionDrawable(mTVMemberName, 250, true);
            AnimationHelper.animateTransitionDrawable(mRLMemberPhoto, 250, true);
            AnimationHelper.animateColorChange(
                    context.getResources().getColor(R.color.white_color),
                    context.getResources().getColor(R.color.black_color),
                    250,
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            mTVMemberName.setTextColor(((Integer) animator.getAnimatedValue()).intValue());
                        }
                    }
            );
            // put the dark overlay back on the photo
            mIVMemberPhoto.setColorFilter(ContextCompat.getColor(context, R.color.photo_semi_dark_mask), PorterDuff.Mode.SRC_ATOP);

        }
    }
    /**
     * Must be called before rows are bound; rows bound while the delegate is null get no listeners
     * until they are bound again.
     */
    public void setDelegateListener(ChatMemberEmptyListAdapter.Delegate delegate) {
        // set the required interface listeners
        mDelegate = delegate;
    }

    public interface Delegate {
        void onItemClick(View v, ViewHolder holder, int position);
        void onItemLongClick(View v, int position);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ChatMemberEmptyListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_member_empty, parent, false);

        ChatMemberEmptyListAdapter.ViewHolder vh = new ChatMemberEmptyListAdapter.ViewHolder(itemView);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ChatMemberEmptyListAdapter.ViewHolder holder, final int position) {

        final Member member = mDataset.get(position);

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        // implement setOnClickListener event on item click
        if (mDelegate != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so it stays correct after items move without a rebind.
                    int position = holder.getLayoutPosition();
                    mDelegate.onItemClick(holder.itemView, holder, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getLayoutPosition();
                    mDelegate.onItemLongClick(holder.itemView, position);
                    // Returning true consumes the long press, so the click listener does not
                    // also fire when the touch ends.
                    return true;
                }
            });
        }

        String mLocation= member.mLocation;
        String mIndustry = member.mIndustry;

        holder.mTVMemberName.setText(member.getFormattedNameAndAge(mContext));
        // The overlay is applied on every bind so a recycled row starts from the unselected look;
        // setSelected below clears it for selected members.
        holder.mIVMemberPhoto.setColorFilter(ContextCompat.getColor(mContext, R.color.photo_semi_dark_mask), PorterDuff.Mode.SRC_ATOP);

        // The holder itself is passed in, matching the tag that onViewRecycled cancels.
        PicassoHelper.load(
                holder.context,
                holder,
                AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto),
                holder.mIVMemberPhoto,
                GeneralHelper.getEmptyCircleProfileResInv(),
                GeneralHelper.getEmptyCircleProfileResInv(),
                new CropCircleTransformation()
        );

        if (member.isSelected) {
            holder.setSelected();
        }
        else {
            holder.setUnSelected();
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels any Picasso request tagged with this holder, so a photo still loading for an old
        // position does not land in the reused row.
        Picasso.with(this.mContext).cancelTag(holder);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    @Override
    public int getItemViewType(int position) {

        // Always 1; onCreateViewHolder ignores viewType and inflates the same layout for every
        // row.
        return VIEW_ITEM;
    }


}
