/*
 * Feeds a payment record list to a RecyclerView, plus one extra row after the records that holds
 * the recurring-cancel hint. Positions below the list size bind Payment fields into record rows,
 * and the last position binds the hint through DetailViewHolder. DetailViewHolder wraps the cancel
 * span it is given in CancelClickableSpan to draw it as an uncoloured-underline link in a fixed
 * colour. The owning activity sets the public recurring and span fields before notifying. mDataset
 * is the caller's own list object, so the caller's changes to it show after a notify.
 */
package com.telroren.app.content.activity.setting;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Payment;

import java.util.ArrayList;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The two-argument constructor replaces this with the caller's list rather than copying it;
     * the no-arg constructor keeps this empty list and leaves mContext null.
     */
    public ArrayList<Payment> mDataset = new ArrayList<Payment>();

    public boolean hasRecurring = false;
    public boolean hasiTunesRecurring = false;
    public String cancelRecurringDate = "";

    public ClickableSpan cancelClickableSpan;
    public ClickableSpan sendSupportEmailSpan;

    /**
     * Any view type other than VIEW_ITEM inflates the hint row.
     */
    public static final int VIEW_ITEM = 1;
    public static final int VIEW_Other = 2;

    public PaymentAdapter() {

    }

    public PaymentAdapter(Context context, ArrayList<Payment> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_payment_record, parent, false);
            vh = new ViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_textview, parent, false);
            vh = new DetailViewHolder(v);
        }

        return vh;
    }

    // the last row holds the cancel hint text
    @Override
    public int getItemViewType(int position) {
        // With three records, positions 0 to 2 give VIEW_ITEM and position 3, the extra row, gives
        // VIEW_Other; with an empty list position 0 is the hint row.
        return position < mDataset.size() ? VIEW_ITEM : VIEW_Other;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder class, which onCreateViewHolder chose from getItemViewType, so
        // record positions always get a ViewHolder and the last position a DetailViewHolder.
        if (holder instanceof ViewHolder) {

            String item = mDataset.get(position).mItem;
            String refNum = mDataset.get(position).mInternalRefNum;
            String paymentPlatform = mDataset.get(position).mPlatform;
            String settledDate = mDataset.get(position).mSettledDate;
            String currency = mDataset.get(position).mCurrency;
            // The amount text puts the currency in front of the amount with no space when
            // GeneralHelper.isValidString accepts the currency, so currency HKD and amount 100
            // give HKD100; otherwise the amount is shown alone.
            String amount = mDataset.get(position).mAmount;

            ((ViewHolder) holder).mTVItem.setText(item);
            ((ViewHolder) holder).mTVPaymentMethod.setText(paymentPlatform);
            ((ViewHolder) holder).mTVPlatformAmount.setText(((GeneralHelper.isValidString(currency)) ? currency : "") + amount);
            ((ViewHolder) holder).mTVSettledDate.setText(settledDate);
        } else {
            ((DetailViewHolder) holder).setData(hasRecurring, hasiTunesRecurring, cancelRecurringDate, cancelClickableSpan, sendSupportEmailSpan);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the record count for the trailing hint row, so the count is never zero.
        return mDataset.size() + 1;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        private TextView mTVItem;
        private TextView mTVPaymentMethod;
        private TextView mTVPlatformAmount;
        private TextView mTVSettledDate;

        public ViewHolder(View v) {
            super(v);

            context = v.getContext();
            mTVItem = (TextView) v.findViewById(R.id.tvPaymentItem);
            mTVPlatformAmount = (TextView) v.findViewById(R.id.tvPlatformAmount);
            mTVPaymentMethod = (TextView) v.findViewById(R.id.tvPaymentMethod);
            mTVSettledDate = (TextView) v.findViewById(R.id.tvSettledDate);

        }
    }

    public static class DetailViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        public TextView mTvOther;

        public DetailViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            mTvOther = (TextView) itemView.findViewById(R.id.tvOther);
        }

        /**
         * Builds the hint from the first hint string, a space, and then the second hint string,
         * which is made clickable across its whole length through the wrapped cancel span.
         */
        public void setData(boolean hasRecurring,
                            boolean hasiTunesRecurring,
                            final String cancelRecurringDate,
                            final ClickableSpan cancelClickableSpan,
                            final ClickableSpan sendSupportEmailSpan) {

            String appendString = context.getResources().getString(R.string.payment_history_cancel_hint_1);

            SpannableString spannableString1 = new SpannableString(appendString);
            SpannableString spannableString1point5 = new SpannableString(" ");

            Spannable spannableString2 = new SpannableString(context.getResources().getString(R.string.payment_history_cancel_hint_2));
            spannableString2.setSpan(new CancelClickableSpan(cancelClickableSpan),
                    0,
                    spannableString2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTvOther.setText(spannableString1);
            mTvOther.append(spannableString1point5);
            mTvOther.append(spannableString2);
            // LinkMovementMethod lets taps on the span reach its onClick; without it the text
            // would render but not respond.
            mTvOther.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Forwards clicks to the wrapped span and overrides only how the link is drawn.
     */
    public static class CancelClickableSpan extends ClickableSpan {

        ClickableSpan clickableSpan;

        CancelClickableSpan(ClickableSpan clickableSpan) {
            this.clickableSpan = clickableSpan;
        }

        @Override
        public void onClick(View widget) {
            clickableSpan.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Applies a fixed link colour and removes the underline after the default link styling
            // from super.
            int linkColor = Color.parseColor("#76518d");
            ds.setColor(linkColor);
            ds.setUnderlineText(false);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
