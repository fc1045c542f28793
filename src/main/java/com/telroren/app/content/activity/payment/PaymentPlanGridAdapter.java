/*
 * Adapts a list of Payment plans into grid cells for a RecyclerView. Each bind fills one cell's
 * price, period, sub-amount, extra period and promo label from its Payment, and shows a pink tick
 * on the selected plan and a grey tick on the others. Taps on a cell go to the Delegate with the
 * bound position and holder. selectPlan then clears every Payment's selected flag, sets one, and
 * rebinds all cells. The adapter keeps the caller's list itself rather than a copy, so selected
 * flags changed here are seen by the caller too.
 */
package com.telroren.app.content.activity.payment;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.module.Payment;

import java.util.ArrayList;

public class PaymentPlanGridAdapter extends RecyclerView.Adapter<PaymentPlanGridAdapter.ViewHolder> {

    // List/Grid Related
    public ArrayList<Payment> mDataset = new ArrayList<>();
    private Delegate mDelegate;
    /**
     * Position of the cell labelled as best price. It is checked after popularPlanNum, so when
     * both hold the same position only the popular label is shown; with both at the default 0, the
     * first cell gets the popular label.
     */
    public int bestPricePlanNum = 0;
    /**
     * Position of the cell that gets the popular-plan label and background.
     */
    public int popularPlanNum = 0;

    // Payment Related
    public String currency = "$";
    public String discountImage;
    public boolean hasPaydollar = false;

    // Animation Related
    public static int sAnimationInterval = 250;

    // Context
    private Context mContext;

    /**
     * Stores the given list itself, replacing the empty list made at the field, so getItemCount
     * and selectPlan work on the caller's list.
     */
    public PaymentPlanGridAdapter(Context context, ArrayList<Payment> array) {
        mContext = context;
        mDataset = array;
    }

    /**
     * Receives taps on a cell's plan container; view is the tapped container and position is the
     * one the holder was bound at.
     */
    public interface Delegate {
        void onItemClick(View view, int position, PaymentPlanGridAdapter.ViewHolder holder);

    }

    public void setDelegateListener(PaymentPlanGridAdapter.Delegate mDelegate) {
        this.mDelegate = mDelegate;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PaymentPlanGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_plan_grid, parent, false);
        return new PaymentPlanGridAdapter.ViewHolder(view);
    }

    /**
     * Looks up the cell's child views once, so each bind reuses them without calling findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;

        private LinearLayout paymentPlanContainer;
        private TextView tvMainPrice;
        private TextView tvPromoSentence;
        private TextView tvNumMonth;
        private TextView tvSubAmount;
        private TextView tvExtraPeriod;
        private ImageView ivTick;

        public ViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            paymentPlanContainer = (LinearLayout) v.findViewById(R.id.paymentPlanContainer);
            tvMainPrice = (TextView) v.findViewById(R.id.tvMainPrice);
            tvPromoSentence = (TextView) v.findViewById(R.id.tvPromoSentence);
            tvNumMonth = (TextView) v.findViewById(R.id.tvNumMonth);
            tvSubAmount = (TextView) v.findViewById(R.id.tvSubAmount);
            tvExtraPeriod = (TextView) v.findViewById(R.id.tvExtraPeriod);
            ivTick = (ImageView) v.findViewById(R.id.ivTick);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PaymentPlanGridAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        final Payment payment = mDataset.get(position);
        // A null entry is skipped: no views are updated and no click listener is set in this bind.
        if (payment == null) return;

        // The tick is set on both branches, so a recycled cell never keeps the previous plan's
        // tick.
        if (payment.isSelected()) {
            holder.ivTick.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.tick_pink));
        } else {
            holder.ivTick.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.tick_grey));
        }

        if (!TextUtils.isEmpty(payment.mPeriod)) {
            holder.tvNumMonth.setVisibility(View.VISIBLE);
            // The period is followed directly by the month suffix resource, with no space added
            // here.
            holder.tvNumMonth.setText(payment.mPeriod + mContext.getResources().getString(R.string.payment_plan_month));
        } else {
            // INVISIBLE keeps the space the month line takes, unlike the GONE used for the other
            // fields.
            holder.tvNumMonth.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(payment.mMainPrice)) {
            holder.tvMainPrice.setVisibility(View.VISIBLE);
            // Example with currency "$": "$29/month" splits into "$29" and "month", giving "$" at
            // normal size, "29" at 1.3 times, then "/month". If the first part has no "$", the
            // currency span is empty and the whole first part is enlarged.
            if (payment.mMainPrice.contains("/")) {
                String[] priceSplit = payment.mMainPrice.split("/");

                Spannable currencySpannable = new SpannableString(priceSplit[0].contains(currency) ? currency : "");
                Spannable amountSpannable = new SpannableString(priceSplit[0].replace(currency, ""));
                // Only priceSplit[1] is used, so for "a/b/c" the shown period is "/b".
                Spannable periodSpannable = new SpannableString((priceSplit.length > 1) ? "/" + priceSplit[1] : "");

                currencySpannable.setSpan(new RelativeSizeSpan(1f), 0, currencySpannable.length(), 0);
                amountSpannable.setSpan(new RelativeSizeSpan(1.3f), 0, amountSpannable.length(), 0);
                periodSpannable.setSpan(new RelativeSizeSpan(1f), 0, periodSpannable.length(), 0);

                // setText followed by two appends builds one styled text from the three spans, in
                // order.
                holder.tvMainPrice.setText(currencySpannable);
                holder.tvMainPrice.append(amountSpannable);
                holder.tvMainPrice.append(periodSpannable);
            } else {
                holder.tvMainPrice.setText(payment.mMainPrice);
            }
        } else {
            holder.tvMainPrice.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(payment.mSubPrice)) {
            holder.tvSubAmount.setVisibility(View.VISIBLE);
            // A sub price that already holds a slash is shown as it is; otherwise the prefix
            // resource and a space go before it.
            if (payment.mSubPrice.contains("/")) {
                holder.tvSubAmount.setText(payment.mSubPrice);
            } else {
                holder.tvSubAmount.setText(mContext.getResources().getString(R.string.payment_plan_sub_price_prefix) +
                        " " + payment.mSubPrice);
            }
        } else {
            holder.tvSubAmount.setVisibility(View.GONE);
        }

        if(payment.mExtraPeriod != null && !payment.mExtraPeriod.isEmpty()) {
            holder.tvExtraPeriod.setVisibility(View.VISIBLE);
            // The extra period is passed as the format argument of the credit-card extra-period
            // string.
            holder.tvExtraPeriod.setText(mContext.getResources().getString(R.string.payment_plan_credit_card_extra_period, payment.mExtraPeriod));
        } else {
            holder.tvExtraPeriod.setVisibility(View.GONE);
        }

        // A cell shows at most one promo label, and popular is tested first.
        if (position == popularPlanNum){
            holder.tvPromoSentence.setVisibility(View.VISIBLE);
            holder.tvPromoSentence.setText(mContext.getResources().getString(R.string.payment_popular_plan));

            // setBackground exists from API 16 (Jelly Bean); older devices use
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.tvPromoSentence.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_popular_label));
            } else{
                holder.tvPromoSentence.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_popular_label));
            }
        } else if (position == bestPricePlanNum) {
            holder.tvPromoSentence.setVisibility(View.VISIBLE);
            holder.tvPromoSentence.setText(mContext.getResources().getString(R.string.payment_best_price_msg));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.tvPromoSentence.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_best_price_label));
            } else{
                holder.tvPromoSentence.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_best_price_label));
            }
        } else {
            holder.tvPromoSentence.setVisibility(View.GONE);
        }

        // Without a delegate, this bind attaches no click listener.
        if (mDelegate == null) return;
        holder.paymentPlanContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the final parameter captured when this cell was bound.
                mDelegate.onItemClick(view, position, holder);
            }
        });
    }

    /**
     * Clears the selected flag on every Payment, sets it on the one at position, then rebinds all
     * cells so each tick is redrawn. position must lie within the list, or ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public void selectPlan(int position) {
        // turn all off
        for (Payment payment : mDataset) {
            payment.setSelected(false);
        }

        mDataset.get(position).setSelected(true);
        notifyDataSetChanged();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
