/*
 * Turns a list of FAQ entries into RecyclerView rows of four kinds: category headers, tappable
 * questions, a row with a user-comment button, and a trailing row. getItemViewType picks the kind
 * from the entry's position and content, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it in. The list passed to the constructor is kept as is, so the caller
 * changes it and the adapter only redraws after notifyDataSetChanged. Question taps go to the
 * OnItemClickListener set by the caller, along with the row's current position. The report button
 * starts UserCommentActivity directly.
 */
package com.telroren.app.content.activity.faq;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.module.FAQ;

import java.util.ArrayList;

public class FAQAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public static final int VIEW_Category = 1;
    public static final int VIEW_Question = 2;
    public static final int VIEW_Null = 3;
    /**
     * Has the same value as VIEW_Null, so both trailing rows share view type 3.
     */
    public static final int VIEW_Report = 3;
    /**
     * The constructor replaces this with the caller's list. Null entries in it mark the trailing
     * rows.
     */
    public ArrayList<FAQ> mDataset = new ArrayList<FAQ>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    public FAQAdapter() {
    }

    public FAQAdapter(Context context, ArrayList<FAQ> mDataset) {
        this.mContext = context;
        this.mDataset = mDataset;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == VIEW_Category) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_category, parent, false);
            viewHolder = new ViewHolder(v);
        } else if (viewType == VIEW_Report) {
            // Type 3 reaches this branch before the VIEW_Null check, so both trailing rows are
            // inflated from item_faq_report.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_report, parent, false);
            viewHolder = new ReportViewHolder(v);
        } else if (viewType == VIEW_Null) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_null, parent, false);
            viewHolder = new NullHolder(v);
        } else {
            // Any other type, that is VIEW_Question, uses the question layout.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_question, parent, false);
            viewHolder = new QuestionViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        //last item return Null
        if (mDataset.size() - 1 == position) {
            // The size check comes first, so the last entry counts as the bottom row whatever it
            // holds. With 5 FAQs plus two nulls (size 7), position 6 returns 3 here, and position
            // 5, a null, returns VIEW_Report below.
            return VIEW_Null;
        }
        //second last item return Report User
        else if (mDataset.get(position) == null) {
            return VIEW_Report;
        } else {
            //check item is Category or Question
            if (mDataset.get(position).mQuestion == null) {
                // An entry without a question is a category header; an entry with a question is a
                // question row.
                return VIEW_Category;
            } else {
                return VIEW_Question;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's class, not the view type, picks the branch. The report holder bound at the
        // last position has its user-comment layout hidden, so only the second-to-last row shows
        // the button.
        if (holder instanceof ViewHolder) {

            ((ViewHolder) holder).mTVCategory.setText(mDataset.get(position).mCategory);
        } else if (holder instanceof ReportViewHolder) {

            ((ReportViewHolder) holder).mBtnUserComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the comment screen with comeFrom "faq". The listener is attached again
                    // on every bind.
                    Intent userCommentIntent = new Intent(v.getContext(), UserCommentActivity.class);
                    userCommentIntent.putExtra("comeFrom", "faq");
                    v.getContext().startActivity(userCommentIntent);
                }
            });

            //hide report user on last item
            if (mDataset.size() - 1 == position) {
                ((ReportViewHolder) holder).mLinUserComment.setVisibility(View.GONE);
            } else {
                ((ReportViewHolder) holder).mLinUserComment.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof NullHolder) {

        } else {

            ((QuestionViewHolder) holder).mTVQuestion.setText(mDataset.get(position).mQuestion);

            // implement setOnClickListener event on item view.
            if (mOnItemClickListener != null) {

                ((QuestionViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    // Attached only if a listener was set before this bind; rows bound earlier
                    // have no click handler until they are rebound.
                    @Override
                    public void onClick(View v) {

                        // Read at click time rather than captured at bind time, so the index
                        // matches the row's place in the latest layout.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);

                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Includes the two null trailing entries.
        return mDataset.size();
    }


    /**
     * Holder for category header rows. Only mTVCategory is filled on bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTVCategory;

        private final Context context;

        public ViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            mTVCategory = (TextView) v.findViewById(R.id.tvCategory);

        }
    }

    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLQuestion;
        public View mVDivider;
        public TextView mTVQuestion;

        private final Context context;

        public QuestionViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            mLQuestion = (LinearLayout) v.findViewById(R.id.question_layout);
            mVDivider = v.findViewById(R.id.vDivider);
            mTVQuestion = (TextView) v.findViewById(R.id.tvQuestion);
        }
    }

    public static class ReportViewHolder extends RecyclerView.ViewHolder {
        public Button mBtnUserComment;
        public LinearLayout mLinUserComment;
        private Context context;

        public ReportViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            mBtnUserComment = (Button) v.findViewById(R.id.btnUserComment);
            mLinUserComment = (LinearLayout) v.findViewById(R.id.linUserComment);

        }
    }

    public static class NullHolder extends RecyclerView.ViewHolder {
        private Context context;

        public NullHolder(View v) {
            super(v);
            context = itemView.getContext();
        }
    }
    /**
     * FAQActivity implements this to open the answer screen for the tapped position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


}
