package com.telroren.app.content.activity.matchedMember;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.Member;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Grid adapter for matched members. Position 0 of the dataset is always a null header slot, and a
 * trailing null is the load-more row. An empty dataset shows one empty row.
 */
public class ChatMatchedMemberListAdapter extends RecyclerView.Adapter<ChatMatchedMemberListAdapter.ViewHolder> {

    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;
    /**
     * The header type is 4, not 3. Only these four values are told apart in onCreateViewHolder.
     */
    private final int VIEW_HEADER = 4;

    public ArrayList<Member> mDataset = new ArrayList<>();
    private Delegate mDelegate;

    private Context mContext;

    public ChatMatchedMemberListAdapter() {
        super();
    }

    /**
     * The list is shared by reference, not copied. The fragment edits it directly and then calls
     * notify. The third argument is not used.
     */
    public ChatMatchedMemberListAdapter(Context context, ArrayList<Member> dataSet, String str) {
        mContext = context;
        mDataset = dataSet;
    }

    public void setDelegateListener(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_matched_chat_list, viewGroup, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        } else if (viewType == VIEW_LOAD) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_progressbar_on_load_more, viewGroup, false);
            ProgressViewHolder vh = new ProgressViewHolder(view);
            return vh;
        } else if (viewType == VIEW_HEADER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chatmatchmemberlist_header, viewGroup, false);
            HeaderViewHolder vh = new HeaderViewHolder(view);
            return vh;
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_empty, viewGroup, false);
            EmptyViewHolder vh = new EmptyViewHolder(view);
            return vh;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // An empty dataset gives the single empty row from getItemCount. So position 0 must not be
        // read from the list here.
        if (mDataset.size() == 0) {
            return VIEW_EMPTY;
        } else {
            // a null entry at position 0 is the header, elsewhere the load-more indicator
            if (mDataset.get(position) == null) {
                if (position == 0) {
                    return VIEW_HEADER;
                }
                return VIEW_LOAD;
            } else {
                return VIEW_ITEM;
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);

        } else if (holder instanceof EmptyViewHolder) { //Empty view
            if (mDelegate != null)
                mDelegate.setEmptyViewContent(((EmptyViewHolder) holder).mTVEmpty);


        } else if (holder instanceof HeaderViewHolder) {
            // The header text takes the pronoun of the opposite gender. A current member whose
            // gender is "female", in any case and with spaces trimmed, gets general_he. Any other
            // value, or null, gets general_she.
            String gen = mContext.getResources().getString(R.string.general_she);
            if (AppGlobal.mMember().mGender != null) {
                if (AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))
                    gen = mContext.getResources().getString(R.string.general_he);
            }
            String msg = mContext.getResources().getString(R.string.chat_matched_desc, gen);
            ((HeaderViewHolder) holder).tvDesc.setText(msg);

        } else {//list item view
            // Only non-null entries reach this branch, because null slots are bound as header or
            // load-more holders.
            Member mMember = mDataset.get(position);
            if (mDelegate != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The layout position is read at click time, not the bound position. This
                        // keeps clicks right after rows are inserted or removed without a rebind.
                        int pos = holder.getLayoutPosition();
                        mDelegate.onItemClick(holder.itemView, pos);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        int pos = holder.getLayoutPosition();
                        mDelegate.onItemLongClick(holder.itemView, pos);
                        // Returning false leaves the long press unconsumed, so it can also be
                        // handled as a normal click.
                        return false;
                    }
                });
            }
            String member_name = mMember.mName;
            String member_location = mMember.mLocation;
            String member_industry = mMember.mIndustry;
            String member_p_key = mMember.mPkey;
            String member_age = mMember.mAge;
            String member_photo = mMember.mPhoto;
            Boolean isBlocked = mMember.mIsBlocked;

            holder.mTVMemberName.setText(mMember.getFormattedNameAndAge(mContext));

            // The text "null" is treated as missing, as are null and "". Location "Paris" with
            // industry "IT" gives "Paris, IT". Industry alone gives "IT".
            String occupation = (member_location != null && !member_location.isEmpty() && !member_location.equals("null")) ? member_location : "";
            if (member_industry != null && !member_industry.isEmpty() && !member_industry.equals("null")) {
                String prefix = (member_location != null && !member_location.isEmpty() && !member_location.equals("null")) ? ", " : "";
                occupation = occupation + prefix + member_industry;
            }

            holder.mTVUnReadIcon.setVisibility((mDataset.get(position).isRead) ? View.GONE : View.VISIBLE);
            // The holder is the Picasso tag, so onViewRecycled can cancel this load before the
            // view is rebound.
            PicassoHelper.load(holder.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), holder.mIVMemberPhoto, GeneralHelper.getEmptyCircleProfileResInv(), GeneralHelper.getEmptyCircleProfileResInv(), new CropCircleTransformation());
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancelling by holder stops a late image from landing in a recycled row that now shows
        // another member.
        Picasso.with(holder.itemView.getContext()).cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        // An empty dataset still reports one row, so the empty view can be shown.
        if (mDataset.size() == 0)
            return 1;
        else
            return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The holder keeps its own context for image loading. This is separate from the adapter's
         * mContext.
         */
        private final Context context = itemView.getContext();

        public TextView mTVMemberName;
        public ImageView mIVMemberPhoto;
        public ImageView mTVUnReadIcon;


        public ViewHolder(View v) {
            super(v);

            mTVMemberName = (TextView) v.findViewById(R.id.member_name);
            mIVMemberPhoto = (ImageView) v.findViewById(R.id.member_photo);
            mTVUnReadIcon = (ImageView) v.findViewById(R.id.ivUnreadIcon);
        }
    }

    /**
     * The subclasses reuse ViewHolder's lookups. Views that are missing from their layouts come
     * back as null fields.
     */
    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }

    public static class EmptyViewHolder extends ViewHolder {
        private final Context context = itemView.getContext();
        public TextView mTVEmpty;


        public EmptyViewHolder(View v) {
            super(v);

            mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public TextView tvDesc;

        public HeaderViewHolder(View v) {
            super(v);

            tvDesc = (TextView) v.findViewById(R.id.tvDesc);
        }
        /**
         * Both branches hide tvDesc, so isEmptyList does not change visibility.
         */
        public void setIsEmptyList(Context context, Boolean isEmptyList) {
            String gen = context.getResources().getString(R.string.general_she);
            if (AppGlobal.mMember().mGender != null) {
                if (AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))
                    gen = context.getResources().getString(R.string.general_he);
            }
            this.tvDesc.setText(context.getResources().getString(R.string.browse_record_desc, gen));
            if (isEmptyList) {
                tvDesc.setVisibility(View.GONE);
            } else {
                tvDesc.setVisibility(View.GONE);
            }
        }
    }

    public interface Delegate {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);

        void setEmptyViewContent(View view);
    }
}
