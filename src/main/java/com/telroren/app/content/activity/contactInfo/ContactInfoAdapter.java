/*
 * RecyclerView adapter for a list of Member rows, where a null entry marks a load-more spinner
 * row. getItemViewType sends null entries to the progress layout and all others to the contact
 * item. onBindViewHolder fills the name and age, optional location and occupation, a round photo
 * and up to two contact-type icons. Each icon's tint and indicator depend on a state string from
 * the member's contact map. Row clicks, long clicks and icon clicks go to the registered
 * OnItemClickListener with the holder's current layout position. Photo loads are tagged with the
 * holder so onViewRecycled can cancel them.
 */
package com.telroren.app.content.activity.contactInfo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.Member;

import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ContactInfoAdapter extends RecyclerView.Adapter<ContactInfoAdapter.ViewHolder> {

    /**
     * View type for null dataset entries; VIEW_ITEM is used for every non-null Member.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;

    //group
    private Context mContext;
    /**
     * Replaced by the constructor argument. getItemCount and getItemViewType read it directly, so
     * it must not be null.
     */
    public ArrayList<Member> mDataset = new ArrayList<>();

    //listener
    private OnItemClickListener mOnItemClickListener;

    /**
     * Positions are layout positions read at click time. iconType is the contact type string taken
     * from the member's display list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onContactIconClick(View iconView, String iconType, int position);
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up once the
     * adapter is notified.
     */
    public ContactInfoAdapter(Context mContext, ArrayList<Member> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
    }

    /**
     * Caches the views of item_contact_info. The contact icon views are found through
     * llContactIcon's children at bind time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvIndex;
        private ImageView ivMemberPhoto;
        private LinearLayout llInfo, llLocation, llOccupation, llContactIcon;
        private TextView tvLocation, tvOccupation;
        private ImageView ivContactIcon1, ivContactIcon2, ivContactIndicator1, ivContactIndicator2;

        public ViewHolder(View view) {
            super(view);

            //initialize views
            tvIndex = (TextView) view.findViewById(R.id.tvIndex);
            ivMemberPhoto = (ImageView) view.findViewById(R.id.member_photo);
            tvName = (TextView) view.findViewById(R.id.member_name);
            llInfo = (LinearLayout) view.findViewById(R.id.llInfo);
            llLocation = (LinearLayout) view.findViewById(R.id.layoutLocation);
            tvLocation = (TextView) view.findViewById(R.id.tvLocation);
            llOccupation = (LinearLayout) view.findViewById(R.id.layoutOccupation);
            tvOccupation = (TextView) view.findViewById(R.id.tvOccupation);
            llContactIcon = (LinearLayout) view.findViewById(R.id.contactInfoContainer);
        }
    }

    //pb progress bar
    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        /**
         * Extends ViewHolder so onCreateViewHolder can return a single type. The parent
         * constructor runs its lookups on the spinner layout too, and ids missing there give null
         * fields.
         */
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }

    /**
     * Rows are bound with click listeners only while a listener is set, so rows bound before this
     * call get none until they are rebound.
     */
    public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public ContactInfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if (viewType == VIEW_LOAD) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(v);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_info, parent, false);
            return new ViewHolder(view);
        }
    }

    /*****************************************************************************************
     * VIEW TYPE (PROGRESS / ITEM)
     *****************************************************************************************/
    @Override
    public int getItemViewType(int position) {
        // A null element selects the spinner row; position must be within the list size.
        if (mDataset.get(position) == null) {
            return VIEW_LOAD;
        }
        else {
            return VIEW_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Spinner rows only start spinning and return before any Member field is read.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
            return;
        }

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if(mOnItemClickListener != null){
            // The click reads getLayoutPosition when the click happens, not the position captured
            // at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                    // Returning false reports the long press as not consumed, so the framework may
                    // still deliver the ordinary click on release.
                    return false;
                }
            });
        }

        // Cannot be null here, because null entries were routed to ProgressViewHolder above.
        final Member member = mDataset.get(position);

        String name = member.mName;
        String age = member.mAge;
        String location = member.mLocation;
        String industry = member.mIndustry;
        String pKey = member.mPkey;
        String photoUrl  = member.mPhoto;

        //store
        String nameAndAge = member.getFormattedNameAndAge(mContext);

        try{
            // Shows the position and the first two display types, such as "3 Type1:A -Type2:B". A
            // list with fewer than two entries throws, and the catch leaves the text unchanged.
            holder.tvIndex.setText(position + " Type1:" + member.mArDisplayContact.get(0) + " -Type2:" + member.mArDisplayContact.get(1));
        } catch (Exception ex){
            ex.printStackTrace();
        }

        //set name
        holder.tvName.setText(nameAndAge);

        //2. LOCATION VIEW
        if (GeneralHelper.isValidString(location) || GeneralHelper.isValidString(industry)) {
            // The block appears when either value is present, and each sub-row is toggled on its
            // own. The explicit GONE branches matter because a recycled holder keeps the
            // visibility of its previous row.
            holder.llInfo.setVisibility(View.VISIBLE);

            if (GeneralHelper.isValidString(location)) {
                holder.llLocation.setVisibility(View.VISIBLE);
                holder.tvLocation.setText(location);
                holder.tvLocation.setSelected(true); //to make marquee effectie
            } else {
                holder.llLocation.setVisibility(View.GONE);
            }

            //set occupation
            if (GeneralHelper.isValidString(industry)) {
                holder.llOccupation.setVisibility(View.VISIBLE);
                holder.tvOccupation.setText(industry);
                holder.tvOccupation.setSelected(true); //to make marquee effectie
            } else {
                holder.llOccupation.setVisibility(View.GONE);
            }
        }
        else {
            holder.llInfo.setVisibility(View.GONE);
        }

        // The holder is the Picasso tag, which lets onViewRecycled cancel this request. The empty
        // circle profile is used both as placeholder and on error, and the image is cropped to a
        // circle.
        PicassoHelper.load(mContext
                , holder
                , AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto) //String url
                , holder.ivMemberPhoto //ImageView
                , GeneralHelper.getEmptyCircleProfileResInv() //error Drawable
                , GeneralHelper.getEmptyCircleProfileResInv() //placeHolderDrawable
                , new CropCircleTransformation()
                , null);

        //contact dual icon
        // get display contact
        String[] arIndexDisplayContact = member.getArDisplayContactInArr();

        // Each inflated icon is inserted at index 0, so the second lands before the first and both
        // come before any existing child. Starting from one child, the count becomes 3, and later
        // binds of the same holder skip inflation.
        if(holder.llContactIcon.getChildCount() < 3){
            //contact icons are not inflated
            for (int i = 0; i <2; i++) {
                int iconSize = (int)mContext.getResources().getDimension(R.dimen.contact_icon_list_size);
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_view_contact, null);
                holder.llContactIcon.addView(view, 0, new LinearLayout.LayoutParams(iconSize, iconSize));
            }
        }

        //2. SET CONTACT ICON VIEW IF.. there are dynamic contact types based on user's inputs
        // - only the first two display contact types, walked in reverse
        for (int i = Math.min(1, arIndexDisplayContact.length - 1); i >= 0; i--) {
            final String contactType = arIndexDisplayContact[i];
            final HashMap<String, String> mapContact = member.getContactDataMap();

            // Type "Phone" looks up "ic_phone_circle". A missing drawable gives 0, and the icon
            // stays cleared because it was set to null first.
            int resourceId = mContext.getResources().getIdentifier("ic_" + contactType.toLowerCase() + "_circle", "drawable", mContext.getPackageName());

            ImageView ivContactIcon = (ImageView) holder.llContactIcon.getChildAt(i).findViewById(R.id.ivContactIcon);
            ImageView ivContactIndicator = (ImageView) holder.llContactIcon.getChildAt(i).findViewById(R.id.ivContactIndicator);
            ivContactIcon.setImageDrawable(null);

            if (resourceId > 0) {
                ivContactIcon.setImageDrawable(ContextCompat.getDrawable(mContext, resourceId));
            }

            // A type with no entry in the map is treated as state "1".
            String contactState = mapContact.get(contactType);

            if (contactState == null) {
                // - no data
                contactState = "1";
            }

            //set icon
            switch (contactState){
                // "1" gives a plain icon with no indicator, "2" a dimmed icon with no indicator,
                // "3" a dimmed icon with the indicator, and any other value a plain icon with the
                // indicator. Every branch sets both the filter and the indicator, so no tint
                // carries over from a recycled row.
                case "1": {
                    ivContactIcon.setColorFilter(null);
                    ivContactIndicator.setVisibility(View.GONE);
                    break;
                }
                case "2": {
                    ivContactIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.photo_semi_dark_mask), PorterDuff.Mode.SRC_ATOP);
                    ivContactIndicator.setVisibility(View.GONE);
                    break;
                }
                case "3": {
                    ivContactIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.photo_semi_dark_mask), PorterDuff.Mode.SRC_ATOP);
                    ivContactIndicator.setVisibility(View.VISIBLE);
                    break;
                }
                default: {
                    ivContactIcon.setColorFilter(null);
                    ivContactIndicator.setVisibility(View.VISIBLE);
                    break;
                }
            }

            //set listener
            if (contactState.equals("2")) {
                // State "2" icons are not clickable. The listener is cleared because a recycled
                // view may still hold one from an earlier bind.
                ivContactIcon.setOnClickListener(null);
            }
            else {
                ivContactIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mOnItemClickListener != null) {
                            // Passes the layout position read at click time, so it stays
                            // correct if the list changes without a rebind.
                            mOnItemClickListener.onContactIconClick(view, contactType, holder.getLayoutPosition());
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels any photo load still pending for this holder, so an old image cannot land in the
        // row it is reused for.
        Picasso.with(mContext).cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        // Includes null spinner entries, since each one takes up a row.
        return mDataset.size();
    }
}
