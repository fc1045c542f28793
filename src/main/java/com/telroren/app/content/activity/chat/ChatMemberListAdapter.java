package com.telroren.app.content.activity.chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.DateTimeHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.PicassoHelper;
import com.telroren.app.content.module.Member;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Backs a chat member list that can show one of four row kinds: member rows, a trailing load-more
 * spinner, a single "no members" view, or a single blank row.
 */
public class ChatMemberListAdapter extends RecyclerView.Adapter<ChatMemberListAdapter.ViewHolder> {
	/**
	 * A null entry marks the load-more slot and gets the progress row instead of a member row.
	 */
	public ArrayList<Member> mDataset = new ArrayList<Member>();
	private Context mContext;

	/**
	 * These view type values must stay distinct, because onCreateViewHolder picks the layout by
	 * them and any unmatched value falls through to the blank row.
	 */
	private final int VIEW_LOAD = 0;
	private final int VIEW_ITEM = 1;
	private final int VIEW_EMPTY = 2;
	private final int VIEW_BLANK = 3;
	private Delegate mDelegate;
	private String mType = "3";

	// when set, a single empty-list view is shown instead of the dataset
	public boolean mIsEmptyMemberList = false;

	/**
	 * Lets the host react to row clicks and fill or react to the empty view.
	 */
	public static interface Delegate {
		void setEmptyViewContent(EmptyViewHolder holder);

		void onEmptyViewClick(EmptyViewHolder holder);

		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	/**
	 * The three special holders extend ViewHolder so onCreateViewHolder can return them, but their
	 * layouts lack the member views, so those fields stay null and must not be touched on them.
	 */
	public static class ProgressViewHolder extends ViewHolder {
		public ProgressBar progressBar;

		public ProgressViewHolder(View v) {
			super(v);
			progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
		}
	}

	public static class EmptyViewHolder extends ViewHolder {

		public EmptyViewHolder(View v) {
			super(v);
		}

	}

	public static class BlankViewHolder extends ViewHolder {
		private final Context context;
		public TextView mTVEmpty;

		public BlankViewHolder(View v) {
			super(v);
			context = itemView.getContext();
			mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);

		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final Context context;

		public TextView mTVMemberName, mTVMsgDateTime, mTVMessage, mTVUnReadNum;
		public ImageView mIVMemberPhoto;
		public ImageView mIVMatched;
		public ImageView mIvPhotoMessage;

		public ViewHolder(View v) {
			super(v);
			context = itemView.getContext();
			mTVMemberName = (TextView) v.findViewById(R.id.member_name);
			mIVMemberPhoto = (ImageView) v.findViewById(R.id.member_photo);
			mTVUnReadNum = (TextView) v.findViewById(R.id.tvUnreadNum);
			mTVMsgDateTime = (TextView) v.findViewById(R.id.tvMsgDateTime);
			mTVMessage = (TextView) v.findViewById(R.id.tvMessage);
			mIVMatched = (ImageView) v.findViewById(R.id.ivMatched);
			mIvPhotoMessage = (ImageView) v.findViewById(R.id.ivPhotoMessage);
		}
	}

	public ChatMemberListAdapter() {
	}

	public ChatMemberListAdapter(Context context, ArrayList<Member> dataset, String type) {
		mContext = context;
		mDataset = dataset;
		mType = type;
	}

	public void setDelegateListener(Delegate delegate) {
		this.mDelegate = delegate;
	}

	@Override
	public ChatMemberListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		if (viewType == VIEW_ITEM) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_member_list, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		} else if (viewType == VIEW_LOAD) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progressbar_on_load_more, parent, false);
			ProgressViewHolder vh = new ProgressViewHolder(v);
			return vh;
		} else if (viewType == VIEW_EMPTY) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chat_member_list_empty, parent, false);
			EmptyViewHolder vh = new EmptyViewHolder(v);
			return vh;
		} else {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
			BlankViewHolder vh = new BlankViewHolder(v);
			return vh;
		}

	}

	@Override
	public int getItemViewType(int position) {

		// The empty flag wins over the dataset, so a non-empty list is still hidden while it is
		// set; getItemCount reports 1 in both single-row cases to match.
		if (mIsEmptyMemberList)
			return VIEW_EMPTY;
		else if (mDataset.size() == 0)
			return VIEW_BLANK;
		else if (mDataset.get(position) == null) {
			// A null dataset entry becomes the load-more spinner row.
			return VIEW_LOAD;
		} else
			return VIEW_ITEM;

	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// - get element from your dataset at this position
		if (holder instanceof ProgressViewHolder) {
			((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
		} else if (holder instanceof BlankViewHolder) {

		} else if (holder instanceof EmptyViewHolder) {

		} else {
			// Only member rows reach here, so this entry is non-null by the view-type check.
			Member member = mDataset.get(position);
			String memberName = member.mName;
			String memberAge = member.getFormattedAge(mContext);

			String memberChatMessage = member.latestMessage;
			String memberChatMsgDateTime = member.msgDateTimeText;
			String memberChatTime = member.msgTimeText;

			int memberMsgUnReadCount = member.unreadEmailNum;

			// Listeners are attached only when a delegate is set, so rows bound before
			// setDelegateListener stay unclickable until they are bound again.
			if (mDelegate != null) {
				// View Click Listener
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read at click time rather than captured at bind, so rows
						// that moved since binding still report where they are now.
						final int position = holder.getLayoutPosition();
						mDelegate.onItemClick(holder.itemView, position);
					}
				});

				// Long Press Click Listener
				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final int position = holder.getLayoutPosition();
						mDelegate.onItemLongClick(holder.itemView, position);
						// Returning true consumes the long press, so the click listener does not
						// also fire after it.
						return true;
					}
				});
			}

			// The row text is blanked when there is no timestamp, so a recycled row never keeps
			// another member's time.
			if (GeneralHelper.isValidString(memberChatMsgDateTime)) {
				long timeStamp = DateTimeHelper.getLongFromDateStringY_M_D___H_M_S_S(memberChatMsgDateTime);
				holder.mTVMsgDateTime.setText(DateTimeHelper.readableTimeDifference(mContext, memberChatTime,
						timeStamp, true));
			} else {
				holder.mTVMsgDateTime.setText("");
			}
			// With no usable name, the formatted age is shown in the name slot.
			if (GeneralHelper.isValidString(memberName))
				holder.mTVMemberName.setText(memberName);
			else
				holder.mTVMemberName.setText(memberAge);

			// The camera icon only shows for image messages; the equalsIgnoreCase call requires
			// mChatMessageType to be non-null.
			holder.mIvPhotoMessage
					.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_camera));
			holder.mIvPhotoMessage
					.setVisibility(mDataset.get(position).mChatMessageType.equalsIgnoreCase("image") ? View.VISIBLE
							: View.GONE);
			holder.mTVMessage.setText(memberChatMessage);
			holder.mTVMessage.setEllipsize(TextUtils.TruncateAt.END);

			// A count of zero or below hides the badge, so a negative count never shows.
			if (memberMsgUnReadCount <= 0) {
				holder.mTVUnReadNum.setVisibility(View.GONE);
			} else {
				holder.mTVUnReadNum.setVisibility(View.VISIBLE);
				holder.mTVUnReadNum.setText(String.valueOf(memberMsgUnReadCount));
			}

			// Matched.
			holder.mIVMatched
					.setVisibility((member.mIsLiked && member.mIsLikedMe) ? View.VISIBLE : View.GONE);

			// Both branches set the filter, so a recycled row never keeps the darkened look from a
			// blocked member.
			if (member.mIsBlocked) {
				holder.mIVMemberPhoto.setColorFilter(ContextCompat.getColor(mContext, R.color.photo_semi_dark_mask),
						PorterDuff.Mode.SRC_ATOP);
			} else {
				holder.mIVMemberPhoto.setColorFilter(null);
			}

			/**
			 * Load Photo
			 */
			PicassoHelper.load(holder.context, this, AppGlobal.getPhotoUrl(member.mPhoto), holder.mIVMemberPhoto
					, GeneralHelper.getEmptyCircleProfileResInv(), GeneralHelper.getEmptyCircleProfileResInv()
					, new CropCircleTransformation());

		}

	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		// This cancels loads tagged with the holder when its row is reused, so a late photo cannot
		// land in the wrong row; this works only if PicassoHelper tags requests with the holder it
		// is given.
		Picasso.with(holder.itemView.getContext()).cancelTag(holder);
	}

	@Override
	public int getItemCount() {
		// Always at least 1, so the single blank or empty row has a slot to show.
		if (mDataset.size() == 0 || mIsEmptyMemberList)
			return 1;
		else
			return mDataset.size();
	}
}
