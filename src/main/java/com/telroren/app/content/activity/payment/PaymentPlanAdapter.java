/*
 * Binds Payment plans into item_payment_plan rows, styling each one as selected or normal and
 * splitting its main price into three spans so the amount is 1.5x larger. One row can carry a
 * "popular" label and another a "best price" label, chosen by position fields the caller sets.
 * selectPlan keeps exactly one plan selected and redraws all rows. Row taps go to the Delegate
 * with the bound position.
 */
package com.telroren.app.content.activity.payment;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.module.Payment;

import java.util.ArrayList;

public class PaymentPlanAdapter extends RecyclerView.Adapter<PaymentPlanAdapter.ViewHolder> {

    public ArrayList<Payment> mDataset;
    public static int sAnimationInterval = 250;
    private Delegate mDelegate;
    private Context mContext;
    /**
     * Both label positions default to 0, so unless the caller changes them the first row shows the
     * popular label.
     */
    public int bestPricePlanNum = 0;
    public int popularPlanNum = 0;
    /**
     * The currency symbol is looked for and removed in the main price text, which keeps the symbol
     * at normal size and the number large.
     */
    public String currency = "$";
    public String discountImage;
    public boolean hasPaydollar = false;

    public PaymentPlanAdapter(Context applicationContext, ArrayList<Payment> dataset) {
        mContext = applicationContext;
        mDataset = dataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        private LinearLayout paymentPlanContainer;
        private TextView tvMainPrice;
        private TextView tvPromoSentence;
        private TextView tvNumMonth;
        private TextView tvSubAmount;

        public ViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            paymentPlanContainer = (LinearLayout) v.findViewById(R.id.paymentPlanContainer);
            tvMainPrice = (TextView) v.findViewById(R.id.tvMainPrice);
            tvPromoSentence = (TextView) v.findViewById(R.id.tvPromoSentence);
            tvNumMonth = (TextView) v.findViewById(R.id.tvNumMonth);
            tvSubAmount = (TextView) v.findViewById(R.id.tvSubAmount);
        }
    }

    public interface Delegate {
        void onItemClick(View view, int position, ViewHolder holder);
    }

    public void setDelegateListener(Delegate delegate) {
        mDelegate = delegate;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PaymentPlanAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_plan, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PaymentPlanAdapter.ViewHolder holder, final int position) {

        final Payment payment = mDataset.get(position);
        // A null entry leaves the recycled row as it was and attaches no click listener.
        if (payment != null) {

            // Both branches set the background and all three text colors, so recycled rows never
            // keep the previous selection style.
            if (payment.isSelected()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.paymentPlanContainer.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_payment_plan_selected));
                } else {
                    //noinspection deprecation
                    holder.paymentPlanContainer.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_payment_plan_selected));
                }

                holder.tvMainPrice.setTextColor(ContextCompat.getColor(mContext, R.color.white_color));
                holder.tvNumMonth.setTextColor(ContextCompat.getColor(mContext, R.color.white_color));
                holder.tvSubAmount.setTextColor(ContextCompat.getColor(mContext, R.color.white_color));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.paymentPlanContainer.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_payment_plan_normal));
                } else {
                    //noinspection deprecation
                    holder.paymentPlanContainer.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_payment_plan_normal));
                }

                holder.tvMainPrice.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPurpleDark));
                holder.tvNumMonth.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPurpleDark));
                holder.tvSubAmount.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPurpleDark));
            }

            // For example, with currency "$", "$120/3 months" splits into "$120" and "3 months",
            // producing "$" at 1x, "120" at 1.5x and "/3 months" at 1x. Without a "/" the third
            // span is empty.
            String[] mainPrices = payment.mMainPrice.split("/");
            Spannable mainPrice1 = new SpannableString(mainPrices[0].contains(currency) ? currency : "");
            // replace removes every occurrence of the currency string from the first segment, not
            // just a leading symbol.
            Spannable mainPrice2 = new SpannableString(mainPrices[0].replace(currency, ""));
            Spannable mainPrice3 = new SpannableString(mainPrices.length > 1 ? "/" + mainPrices[1] : "");

            mainPrice1.setSpan(new RelativeSizeSpan(1f), 0, mainPrice1.length(), 0);   // 1X
            mainPrice2.setSpan(new RelativeSizeSpan(1.5f), 0, mainPrice2.length(), 0); // 1.5X
            mainPrice3.setSpan(new RelativeSizeSpan(1f), 0, mainPrice3.length(), 0);   // 1X

            holder.tvMainPrice.setText(mainPrice1);
            holder.tvMainPrice.append(mainPrice2);
            holder.tvMainPrice.append(mainPrice3);
            // The period value and the month suffix are joined directly with no space between
            // them.
            holder.tvNumMonth.setText(payment.mPeriod + mContext.getResources().getString(R.string.payment_plan_month));
            holder.tvSubAmount.setText(mContext.getResources().getString(R.string.payment_plan_sub_price_prefix) + " " + payment.mSubPrice);

            // If both label positions point to the same row, the popular label wins and the
            // best-price label is shown nowhere.
            if (position == popularPlanNum) {
                holder.tvPromoSentence.setVisibility(View.VISIBLE);
                holder.tvPromoSentence.setText(mContext.getResources().getString(R.string.payment_popular_plan));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.tvPromoSentence.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_popular_label));
                } else {
                    //noinspection deprecation
                    holder.tvPromoSentence.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_popular_label));
                }
            } else if (position == bestPricePlanNum) {
                holder.tvPromoSentence.setVisibility(View.VISIBLE);
                holder.tvPromoSentence.setText(mContext.getResources().getString(R.string.payment_best_price_msg));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.tvPromoSentence.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_best_price_label));
                } else {
                    //noinspection deprecation
                    holder.tvPromoSentence.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_best_price_label));
                }
            } else {
                holder.tvPromoSentence.setVisibility(View.GONE);
            }

            // The listener captures the position at bind time, so the delegate receives the index
            // this row had when it was last bound.
            if (mDelegate != null) {
                holder.paymentPlanContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDelegate.onItemClick(v, position, holder);
                    }
                });
            }
        }
    }

    /**
     * Clears every plan's flag, then selects one, so exactly one plan stays selected. A position
     * outside the list makes ArrayList.get throw after the flags are already cleared.
     */
    public void selectPlan(int position) {

        for (Payment aMDataset : mDataset) {
            aMDataset.setSelected(false);
        }

        mDataset.get(position).setSelected(true);
        // A full refresh is needed because the previously selected row also has to switch back to
        // the normal style.
        notifyDataSetChanged();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
