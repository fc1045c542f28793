/*
 * Binds a list of PaymentMethod items into item_payment_method rows for a RecyclerView. Each row
 * shows the method name, an optional promo sentence and an optional extra-period line. Row taps go
 * to a Delegate, which receives the tapped position.
 */
package com.telroren.app.content.activity.payment;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.ViewModule.PaymentMethod;

import java.util.ArrayList;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder> {

    /**
     * The list is held by reference, so callers that change it must call a notify method before
     * the view reflects it.
     */
    public ArrayList<PaymentMethod> mDataset;
    private Delegate mDelegate;
    private Context mContext;

    /**
     * The context is used only to resolve drawables and colors during binding.
     */
    public PaymentMethodAdapter(Context applicationContext, ArrayList<PaymentMethod> dataset) {
        mContext = applicationContext;
        mDataset = dataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private LinearLayout paymentMethodContainer;
        private TextView tvName;
        private TextView tvPromoSentence;
        private TextView tvPaymentExtraPeriod;

        public ViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            paymentMethodContainer = (LinearLayout) v.findViewById(R.id.paymentMethodContainer);
            tvName = (TextView) v.findViewById(R.id.tvPaymentMethod);
            tvPromoSentence = (TextView) v.findViewById(R.id.tvPromoSentence);
            tvPaymentExtraPeriod = (TextView) v.findViewById(R.id.tvPaymentExtraPeriod);
        }
    }

    /**
     * Receives the adapter position captured when the row was bound, along with the clicked view
     * and its holder.
     */
    public interface Delegate {
        void onItemClick(View view, int position, ViewHolder holder);
    }

    public void setDelegateListener(Delegate delegate) {
        mDelegate = delegate;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PaymentMethodAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_method, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PaymentMethodAdapter.ViewHolder holder, final int position) {

        // The promo view is set to GONE when there is no promo sentence and back to VISIBLE
        // otherwise, so a recycled row shows the promo line of its new item.
        final PaymentMethod paymentMethod = mDataset.get(position);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Every row uses the selected-style background; method rows have no unselected state.
            holder.paymentMethodContainer.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_payment_plan_selected));
        } else {
            //noinspection deprecation
            holder.paymentMethodContainer.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_payment_plan_selected));
        }

        // The name color is always white, while the promo color comes from the item as a raw color
        // int.
        holder.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.white_color));
        holder.tvName.setText(paymentMethod.name);
        holder.tvPromoSentence.setTextColor(paymentMethod.promoTextColor);
        holder.tvPromoSentence.setText(paymentMethod.promoSentence);

        if (paymentMethod.promoSentence == null || paymentMethod.promoSentence.length() == 0)
            holder.tvPromoSentence.setVisibility(View.GONE);
        else
            holder.tvPromoSentence.setVisibility(View.VISIBLE);

        // Both visibility states are set, so a recycled row never keeps the previous item's
        // extra-period line.
        if (paymentMethod.extraPeriod != null && !paymentMethod.extraPeriod.isEmpty()) {
            holder.tvPaymentExtraPeriod.setText(paymentMethod.extraPeriod);
            holder.tvPaymentExtraPeriod.setVisibility(View.VISIBLE);
        } else {
            holder.tvPaymentExtraPeriod.setVisibility(View.GONE);
        }

        // Listeners are attached only if a delegate was set before binding; rows bound earlier
        // stay inert until they are rebound.
        if (mDelegate != null) {
            holder.paymentMethodContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDelegate.onItemClick(v, position, holder);
                }
            });
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
