/*
 * Shows one PaymentFeature as an image, a title and a description. newInstance stores the feature
 * as a Parcelable in the fragment's arguments, onCreate reads it back, and onCreateView binds it
 * to the inflated views. The fragment must be made through newInstance, because onCreateView uses
 * paymentFeature without a null check.
 */
package com.telroren.app.content.activity.payment.PaymentFeature;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.ViewModule.PaymentFeature;

public class PaymentFeatureFragment extends Fragment {
    private static final String KEY_INPUT = "input";

    private Context mContext;
    private PaymentFeature paymentFeature;

    private ImageView ivFeature;
    private TextView tvTitle;
    private TextView tvDesc;

    private View view;

    /**
     * Arguments are used instead of constructor fields because Android keeps a fragment's
     * arguments when it recreates the fragment.
     */
    public static PaymentFeatureFragment newInstance(PaymentFeature paymentFeature) {
        PaymentFeatureFragment fragment = new PaymentFeatureFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_INPUT, paymentFeature);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            paymentFeature = getArguments().getParcelable(KEY_INPUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_payment_plan_feature, container, false);

        mContext = getActivity();
        ivFeature = (ImageView) view.findViewById(R.id.ivFeature);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvDesc = (TextView) view.findViewById(R.id.tvDesc);

        // getImageResId supplies a drawable resource id, which is loaded through the activity's
        // context.
        ivFeature.setImageDrawable(ContextCompat.getDrawable(mContext, paymentFeature.getImageResId()));
        tvTitle.setText(paymentFeature.getTitle());
        tvDesc.setText(paymentFeature.getDesc());
        return view;
    }
}
