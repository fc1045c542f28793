/*
 * Feeds a RecyclerView grid of the member's photos with three row kinds: a header at position 0
 * with the main photo and an upload control, an add-photo tile at position 1, and photo tiles from
 * position 2 on. Each position reads mDataset at the same index, so the list's first two entries
 * are not drawn as photos, and an empty list shows one empty-message row instead. Clicks go to the
 * Delegate given to setDelegateListener, with the header and the tiles reporting through separate
 * methods. Images load through Picasso without the memory cache, and photo tiles get rounded
 * corners.
 */
package com.telroren.app.content.activity.managephoto;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Photo;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class MemberPhotoAdapter extends RecyclerView.Adapter<MemberPhotoAdapter.ViewHolder> {
    private Context mContext;
    /**
     * The constructor stores the caller's list itself, so changes the caller makes to it show
     * after the adapter is notified.
     */
    public ArrayList<Photo> mDataset = new ArrayList<>();
    private Delegate mDelegate;
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;
    private final int VIEW_HEADER = 3;

    // Define Transformation
    private Transformation transformation;

    // listener interface
    public interface Delegate {
        void  onItemClick(View view, int position);
        void  onHeaderClick(View view);
    }

    /**
     * Set this before rows are bound, because onBindViewHolder only wires the tile click listener
     * when mDelegate is non-null.
     */
    public void setDelegateListener(Delegate delegate) {
        mDelegate = delegate;
    }

    // Provide a suitable constructor
    public MemberPhotoAdapter() {

    }

    public MemberPhotoAdapter(Context mContext, ArrayList<Photo> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        int transparency = 0;
        // Corner radius is 20 dp converted to pixels for this context; the second argument is 0.
        transformation = new RoundedCornersTransformation(GeneralHelper.convertDp2Px(mContext, 20.0), transparency);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout mLayoutPhoto;
        public ImageView mImageViewPhoto;
        public ImageView mIVUnapprove;
        private ImageView mIVAddPhoto;
        /**
         * Taken from itemView, so it is the context of the parent the row was inflated into; the
         * subclasses read their own copy the same way.
         */
        private final Context context = itemView.getContext();

        public ViewHolder(View v) {
            super(v);
            mLayoutPhoto = (FrameLayout) v.findViewById(R.id.photoLayout);
            mIVAddPhoto = (ImageView) v.findViewById(R.id.ivAddPhoto);
            mImageViewPhoto = (ImageView) v.findViewById(R.id.item_member_photo);
            mIVUnapprove = (ImageView) v.findViewById(R.id.ivUnapprove);
        }
    }

    public static class EmptyViewHolder extends ViewHolder {
        public TextView mTVEmpty;
        private final Context context = itemView.getContext();

        public EmptyViewHolder(View v) {
            super(v);
            mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        private final Context context = itemView.getContext();
        private ImageView ivMainPhoto;
        private LinearLayout llUploadPhoto;

        public HeaderViewHolder(View v) {
            super(v);
            ivMainPhoto = (ImageView) v.findViewById(R.id.ivMainPhoto);
            llUploadPhoto = (LinearLayout) v.findViewById(R.id.llUploadPhoto);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        if (viewType == VIEW_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_member_grid_header, parent, false);
            HeaderViewHolder vh = new HeaderViewHolder(v);
            return vh;

        } else if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_member_grid_photo, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty, parent, false);
            EmptyViewHolder vh = new EmptyViewHolder(v);
            return vh;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty dataset gives a count of 1, the single empty view.
        if (mDataset.size() == 0) {
            return VIEW_EMPTY;

        } else if (position == 0) {
            return VIEW_HEADER;

        } else {
            return VIEW_ITEM;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The empty holder also extends ViewHolder, so it returns before the branches below.
        if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder vh = (EmptyViewHolder) holder;
            vh.mTVEmpty.setText(vh.context.getResources().getString(R.string.photo_manage_no_photo));
            return;
        }

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;

            // With no main photo the default profile image is fitted whole; otherwise the URL
            // fills the view cropped and skips the memory cache, so a changed photo is fetched
            // again.
            if(TextUtils.isEmpty(AppGlobal.mMember().mPhoto)){
                vh.ivMainPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(holder.context)
                        .load(GeneralHelper.getEmptyProfileRes())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(vh.ivMainPhoto);

            }else {
                vh.ivMainPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(holder.context)
                        .load(AppGlobal.mMember().mPhoto)
                        .error(R.drawable.empty_photo)
                        .placeholder(R.drawable.empty_photo)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(vh.ivMainPhoto);

            }
            // The listener is set on every bind, replacing the one a recycled header carried.
            vh.llUploadPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // onHeaderClick
                    mDelegate.onHeaderClick(v);
                }
            });
        } else {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if (position == 1) {
                // Position 1 is always the add-photo tile; the photo and unapproved badge are
                // hidden so a recycled tile does not show them.
                holder.mIVAddPhoto.setVisibility(View.VISIBLE);
                holder.mImageViewPhoto.setVisibility(View.GONE);
                holder.mIVUnapprove.setVisibility(View.GONE);


            } else {
                holder.mImageViewPhoto.setVisibility(View.VISIBLE);
                holder.mIVAddPhoto.setVisibility(View.GONE);
                // Position indexes the list directly, so position 2 shows mDataset.get(2).
                Picasso.with(holder.context)
                        .load(AppGlobal.getPhotoUrl(mDataset.get(position).mPhotoURL))
                        .error(R.drawable.empty_photo)
                        .placeholder(R.drawable.empty_photo)
                        .transform(transformation)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(holder.mImageViewPhoto);

                //Set Unapprove Icon and Black filter
                if (mDataset.get(position).mApprovalStatus!=null && mDataset.get(position).mApprovalStatus.equals("0")) {
                    holder.mIVUnapprove.setVisibility(View.VISIBLE);
                    holder.mImageViewPhoto.setColorFilter(ContextCompat.getColor(mContext, R.color.photo_semi_dark_mask), PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.mIVUnapprove.setVisibility(View.GONE);
                    holder.mImageViewPhoto.setColorFilter(null);
                }
            }

            if (mDelegate!=null) {
                // The holder's layout position is read at click time, not the bound position, so
                // the reported index follows the row if it moves.
                holder.mLayoutPhoto.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // onItemClick
                        mDelegate.onItemClick(v, holder.getLayoutPosition());
                    }
                });
            }
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        Picasso.with(holder.itemView.getContext()).cancelTag(holder);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }

}
