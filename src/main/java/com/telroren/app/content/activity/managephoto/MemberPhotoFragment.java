/*
 * Shows one member photo as a page; newInstance puts its page index, photo URL and the full URL
 * list in the argument bundle. onCreate reads them back, and onCreateView loads the photo with
 * Picasso. A tap opens ImageBrowserActivity at this page with the whole list. Picasso requests are
 * tagged with the host activity, and onDestroy cancels by that tag.
 */
package com.telroren.app.content.activity.managephoto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Photo;
import com.telroren.app.framework.imageBrowser.ImageBrowserActivity;

import java.util.ArrayList;

public class MemberPhotoFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    public ImageView mImageView;

    private String mPhotoURL;
    private int mPageNumber;
    private Context mContext;
    private ArrayList<String> urls;
    private int resId;

    public static MemberPhotoFragment newInstance(int page, Photo mPhoto, ArrayList<String> urlList) {
        MemberPhotoFragment fragment = new MemberPhotoFragment();
        Bundle args = new Bundle();
        // Keys must match those read in onCreate; the argument bundle is kept when the system
        // recreates the fragment.
        args.putInt("page", page);
        args.putString("url", mPhoto.mPhotoURL);
        args.putStringArrayList("urls", urlList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Expects the bundle set by newInstance.
        mPageNumber = getArguments().getInt("page");
        mPhotoURL = getArguments().getString("url");
        urls = getArguments().getStringArrayList("urls");
    }

    // Inflate the layout resource that'll be returned
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_fragment, container, false);
        mImageView = (ImageView) view.findViewById(R.id.IVMemberPhoto);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a URL list the tap does nothing.
                if (urls != null) {
                    Intent mIntentSwipe = new Intent(mContext, ImageBrowserActivity.class);
                    mIntentSwipe.putStringArrayListExtra("photoUrlArrayList", urls);
                    mIntentSwipe.putExtra("position", mPageNumber);
                    mContext.startActivity(mIntentSwipe);
                }
            }
        });


        Picasso.with(getActivity())
                .load(AppGlobal.getPhotoUrl(mPhotoURL))
                .error(GeneralHelper.getEmptyProfileResInv())
                .tag(getActivity())
                .into(mImageView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void reloadImage() {
        // Loads only when nothing, not even the error image, is showing; must be called after
        // onCreateView has set mImageView.
        if (mImageView.getDrawable() == null) {
            Picasso.with(getActivity())
                    .load(AppGlobal.getPhotoUrl(mPhotoURL))
                    .placeholder(GeneralHelper.getEmptyProfileResInv())
                    .error(GeneralHelper.getEmptyProfileResInv())
                    .tag(getActivity())
                    .into(mImageView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tag is the host activity, so this cancels every request tagged with it, including
        // those of other pages in the same activity.
        Picasso.with(getActivity()).cancelTag(getActivity());
    }

}
