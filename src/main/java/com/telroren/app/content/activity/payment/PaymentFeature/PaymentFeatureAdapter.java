package com.telroren.app.content.activity.payment.PaymentFeature;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telroren.app.content.ViewModule.PaymentFeature;

import java.util.ArrayList;

/**
 * Pager adapter of the VIP feature pages: one PaymentFeatureFragment per PaymentFeature, in the
 * order of the list it is given.
 */
public class PaymentFeatureAdapter extends FragmentStatePagerAdapter {
    private ArrayList<PaymentFeature> mPaymentFeatures;

    /**
     * The list is kept, not copied, so the caller's order is the page order.
     */
    public PaymentFeatureAdapter(FragmentManager fm, ArrayList<PaymentFeature> paymentFeatures) {
        super(fm);
        this.mPaymentFeatures = paymentFeatures != null ? paymentFeatures : new ArrayList<PaymentFeature>();
    }

    @Override
    public Fragment getItem(int position) {
        return PaymentFeatureFragment.newInstance(mPaymentFeatures.get(position));
    }

    @Override
    public int getCount() {
        return mPaymentFeatures.size();
    }
}
