/*
 * Wraps overridePendingTransition with fixed pairs of animation resources for screens that open or
 * close, and adds small helpers that fade a view, run a TransitionDrawable background, or animate
 * between two colours. Every method is static and keeps no state. The transition methods only take
 * effect when called just after startActivity or finish, as overridePendingTransition requires.
 */
package com.telroren.app.content.helper;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import com.telroren.app.R;

/**
 * Screen transitions for the pop-up screens and small view animations.
 */
public class AnimationHelper {

    /**
     * A pop-up screen slides up over the current one; call right after startActivity.
     */
    public static void intentDialogAnimation(Context context) {
        // A context that is not an Activity, such as the application context, is ignored, because
        // only an Activity can override its transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.slide_up_enter, R.anim.stay);
        }
    }

    public static void intentEnterSlideDown(Context context) {
        // The new screen comes down from the top while the current one stays where it is.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.top_to_bottom, R.anim.stay);
        }
    }

    /**
     * The closing pop-up slides down; call right after finish.
     */
    public static void finishExitSlideDown(Activity activity) {
        // Only the closing screen moves; the one uncovered below it stays still.
        activity.overridePendingTransition(R.anim.stay, R.anim.slide_down_exit);
    }

    public static void finishExitSlideTop(Activity activity) {
        // The closing screen leaves upward.
        activity.overridePendingTransition(R.anim.stay, R.anim.bottom_to_top);
    }

    public static void intentExistSlideTopEnterSlideBottom(Activity activity) {
        // Both screens move: the new one comes up from below while the old one leaves upward.
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.bottom_to_top);
    }

    public static void animateFadeIn(final View view, int duration) {
        // Alpha is set to 0 first, so the fade always starts from invisible even if the view was
        // partly visible.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on the view's animator by an earlier
        // animation.
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void animateFadeOut(final View view, int duration) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                // GONE is set only after the fade ends, so the view keeps its space while fading.
                // Alpha stays at 0, which animateFadeIn resets.
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs the view's TransitionDrawable background forward, or back when reverse is set.
     */
    public static void animateTransitionDrawable(View view, int duration, boolean reverse) {
        Drawable background = view.getBackground();
        // Any other kind of background is left unchanged.
        if (background instanceof TransitionDrawable) {
            if (reverse) {
                ((TransitionDrawable) background).reverseTransition(duration);
            } else {
                ((TransitionDrawable) background).startTransition(duration);
            }
        }
    }

    public static void animateColorChange(int fromColor, int toColor, int duration, ValueAnimator.AnimatorUpdateListener listener) {
        // ArgbEvaluator blends each colour channel separately, so the listener reads an Integer
        // colour from getAnimatedValue.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(listener);
        animator.start();
    }
}
