package com.telroren.app.content.activity.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.activity.yesno.YesNoCardAdapter;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial screen: shows how yes/no works on a few sample cards drawn by YesNoCardAdapter. The
 * member swipes a card (right = yes, left = no) or taps the Yes / No buttons; a yes on the card
 * marked "liked you" shows a match. Nothing is sent to the server. After the last card a closing
 * panel leads back to where the tutorial was opened.
 */
public class TutorialActivity extends AppCompatActivity {

    /**
     * The sample card that already likes the member, so a yes on it makes a match.
     */
    private static final int LIKED_YOU_CARD_INDEX = 1;

    private FrameLayout mCardContainer;
    private TextView mTvHint;
    private View mButtonsLayout;
    private View mDoneLayout;
    private Button mBtnYes;
    private Button mBtnNo;

    private List<Member> mSampleMembers;
    private YesNoCardAdapter mCardAdapter;
    private int mCurrentIndex = 0;
    private View mTopCard;
    private boolean mIsDeciding = false;
    private float mSwipeThreshold;
    private float mDownX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        TextView tvTitle = (TextView) findViewById(R.id.my_toolbar_title);
        tvTitle.setText(getString(R.string.tutorial_title));

        mTvHint = (TextView) findViewById(R.id.tvTutorialHint);
        mCardContainer = (FrameLayout) findViewById(R.id.flTutorialCards);
        mButtonsLayout = findViewById(R.id.tutorial_buttons);
        mDoneLayout = findViewById(R.id.tutorial_done);

        // A card counts as decided once it has been dragged this far sideways.
        mSwipeThreshold = GeneralHelper.convertDp2Px(this, 100);

        mBtnYes = (Button) findViewById(R.id.btnTutorialYes);
        mBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decide(true);
            }
        });

        mBtnNo = (Button) findViewById(R.id.btnTutorialNo);
        mBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decide(false);
            }
        });

        Button btnFinish = (Button) findViewById(R.id.btnTutorialFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSampleMembers = buildSampleMembers();
        mCardAdapter = new YesNoCardAdapter(mSampleMembers, this);

        showCurrentCard();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "TutorialActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter tags its photo requests with this screen.
        Picasso.with(this).cancelTag(this);
    }

    /**
     * The sample members come from string arrays. Inside this screen YesNoCardAdapter reads the
     * photo as a drawable id written as text; the empty-profile picture stands in for a photo.
     */
    private List<Member> buildSampleMembers() {
        String[] names = getResources().getStringArray(R.array.tutorial_sample_names);
        String[] ages = getResources().getStringArray(R.array.tutorial_sample_ages);
        String[] texts = getResources().getStringArray(R.array.tutorial_sample_texts);
        String[] blogs = getResources().getStringArray(R.array.tutorial_sample_blogs);
        String photo = String.valueOf(GeneralHelper.getEmptyProfileResInv());

        List<Member> members = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Member member = new Member(names[i], ages[i], texts[i], photo, blogs[i], "");
            member.mYesNoLongText = texts[i];
            member.mIsReplyCase = (i == LIKED_YOU_CARD_INDEX);
            members.add(member);
        }
        return members;
    }

    /**
     * Puts the card at mCurrentIndex on screen, or the closing panel once every card is decided.
     */
    private void showCurrentCard() {
        if (mCurrentIndex >= mSampleMembers.size()) {
            showDone();
            return;
        }

        Member member = mSampleMembers.get(mCurrentIndex);
        mTvHint.setText(member.mIsReplyCase ? R.string.tutorial_hint_liked_you : R.string.tutorial_hint_swipe);

        mTopCard = mCardAdapter.getView(mCurrentIndex, null, mCardContainer);
        setIndicatorAlpha(mTopCard, 0);
        mTopCard.setOnTouchListener(mCardTouchListener);
        mCardContainer.addView(mTopCard);

        mBtnYes.setEnabled(true);
        mBtnNo.setEnabled(true);
    }

    private void showDone() {
        mTvHint.setVisibility(View.GONE);
        mCardContainer.setVisibility(View.GONE);
        mButtonsLayout.setVisibility(View.GONE);
        mDoneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fades in the yes indicator while the card moves right and the no indicator while it moves
     * left; fully shown at the swipe threshold.
     */
    private void setIndicatorAlpha(View card, float dx) {
        float progress = Math.min(1f, Math.abs(dx) / mSwipeThreshold);
        View right = card.findViewById(R.id.item_swipe_right_indicator);
        View left = card.findViewById(R.id.item_swipe_left_indicator);
        right.setVisibility(View.VISIBLE);
        left.setVisibility(View.VISIBLE);
        right.setAlpha(dx > 0 ? progress : 0f);
        left.setAlpha(dx < 0 ? progress : 0f);
    }

    /**
     * Drags the top card sideways; released past the threshold it counts as yes (right) or no
     * (left), otherwise it springs back.
     */
    private final View.OnTouchListener mCardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsDeciding) {
                return true;
            }

            float dx = event.getRawX() - mDownX;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    v.setTranslationX(dx);
                    v.setRotation(dx / 20f);
                    setIndicatorAlpha(v, dx);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) >= mSwipeThreshold) {
                        decide(dx > 0);
                    } else {
                        setIndicatorAlpha(v, 0);
                        v.animate().translationX(0).rotation(0).setDuration(200).setListener(null).start();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Throws the top card off to the side chosen, tells what the choice means, then shows the
     * next card. Ignored while a card is already leaving.
     */
    private void decide(final boolean isYes) {
        if (mIsDeciding || mTopCard == null) {
            return;
        }
        mIsDeciding = true;
        mBtnYes.setEnabled(false);
        mBtnNo.setEnabled(false);

        final View card = mTopCard;
        final Member member = mSampleMembers.get(mCurrentIndex);
        setIndicatorAlpha(card, isYes ? mSwipeThreshold : -mSwipeThreshold);

        float distance = mCardContainer.getWidth() + card.getWidth();
        if (distance <= 0) {
            distance = mSwipeThreshold * 4;
        }

        card.animate()
                .translationX(isYes ? distance : -distance)
                .rotation(isYes ? 30f : -30f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        card.animate().setListener(null);
                        mCardContainer.removeView(card);
                        mTopCard = null;

                        showFeedback(member, isYes);

                        mCurrentIndex++;
                        mIsDeciding = false;
                        showCurrentCard();
                    }
                });
    }

    private void showFeedback(Member member, boolean isYes) {
        String message;
        if (isYes && member.mIsReplyCase != null && member.mIsReplyCase) {
            message = getString(R.string.tutorial_match, member.mName);
        } else if (isYes) {
            message = getString(R.string.tutorial_said_yes, member.mName);
        } else {
            message = getString(R.string.tutorial_said_no, member.mName);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
