/*
 * Full-screen photo browser: swipes through the photos of a profile or a chat, starting at the
 * tapped one, with "n / total" and a close button.
 *
 * Extras: "photoUrlArrayList" (ArrayList<String>, full or server-relative URLs), "position" (int,
 * the photo shown first), and optionally "placeholderImage" / "errorImage" (drawable ids).
 */
package com.telroren.app.framework.imageBrowser;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.Pixel.AppPixel;

import java.util.ArrayList;

/**
 * The intent extras are read into fields in onCreate before the adapter is attached. The inner
 * pager adapter and showPosition read those fields, so that order must hold.
 */
public class ImageBrowserActivity extends AppCompatActivity {

    /**
     * Set once in onCreate. getCount and instantiateItem index straight into it, so it is not
     * changed while the pager is shown.
     */
    private ArrayList<String> mPhotoUrls;
    /**
     * Drawable ids. Each use checks that the id is above 0, so an explicit 0 in the extras means
     * no image.
     */
    private int mPlaceholderImage;
    private int mErrorImage;
    private TextView tvPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_browser);

        mPhotoUrls = getIntent().getStringArrayListExtra("photoUrlArrayList");
        // Nothing to show: the screen closes at once.
        if (mPhotoUrls == null || mPhotoUrls.isEmpty()) {
            // The return is needed because finish does not end onCreate, and the code below would
            // use the null or empty list.
            finish();
            return;
        }

        // Without explicit images the profile placeholder (of the opposite gender) is used.
        mPlaceholderImage = getIntent().getIntExtra("placeholderImage", GeneralHelper.getEmptyProfileResInv());
        mErrorImage = getIntent().getIntExtra("errorImage", GeneralHelper.getEmptyProfileResInv());

        int position = getIntent().getIntExtra("position", 0);
        // For example, position 5 with 3 photos, or -1, falls back to the first photo, so the
        // counter never reads "6 / 3".
        if (position < 0 || position >= mPhotoUrls.size()) {
            position = 0;
        }

        tvPosition = (TextView) findViewById(R.id.tvPosition);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        viewPager.setCurrentItem(position, false);
        // The counter is set directly for the first page instead of relying on the page-change
        // listener.
        showPosition(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ImageBrowserActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every load tagged with this activity, so no late result is delivered to views of
        // a destroyed screen.
        Picasso.with(this).cancelTag(this);
    }

    /**
     * position is zero-based and the counter is one-based. Index 2 of 5 photos passes 3 and 5 to
     * the string resource.
     */
    private void showPosition(int position) {
        // A single photo needs no counter.
        if (mPhotoUrls.size() > 1) {
            tvPosition.setVisibility(View.VISIBLE);
            tvPosition.setText(getString(R.string.image_browser_position, position + 1, mPhotoUrls.size()));
        } else {
            tvPosition.setVisibility(View.GONE);
        }
    }

    /**
     * One page per photo; a tap on a photo closes the browser.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotoUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageBrowserActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            String url = mPhotoUrls.get(position);
            // A blank entry starts no load. It shows the error image, or nothing when no error
            // image is set.
            if (url == null || url.trim().isEmpty()) {
                if (mErrorImage > 0) {
                    imageView.setImageResource(mErrorImage);
                }
            } else {
                // Picasso refuses a resource id of 0, so each image is set only when given.
                RequestCreator request = Picasso.with(ImageBrowserActivity.this)
                        .load(AppGlobal.getPhotoUrl(url.trim()))
                        .tag(ImageBrowserActivity.this);
                if (mPlaceholderImage > 0) {
                    request.placeholder(mPlaceholderImage);
                }
                if (mErrorImage > 0) {
                    request.error(mErrorImage);
                }
                // into starts the load. The tag set above is what lets onDestroy cancel it.
                request.into(imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imageView = (ImageView) object;
            // Stops the load for a page scrolled out of range, so its result is not delivered to a
            // removed view.
            Picasso.with(ImageBrowserActivity.this).cancelRequest(imageView);
            container.removeView(imageView);
        }
    }
}
