/*
 * Helpers that show or hide a view with a circular reveal and start an activity with a scale-up
 * transition from a view.
 */
package com.dorlezo.transplantbuddy.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

public class UiUtils {
    public static void playRevealAnimation(final View view) {
        // createCircularReveal throws IllegalStateException for a detached view, so in that case
        // the reveal is skipped.
        if (!view.isAttachedToWindow()) {
            return;
        }
        // Grows from the top centre with radius 0 up to the larger of width and height; e.g. a
        // 200x300 view reveals from (100, 0) out to radius 300.
        Animator animator = ViewAnimationUtils.createCircularReveal(
                view,
                view.getWidth() / 2,
                0,
                0,
                Math.max(view.getWidth(), view.getHeight()));
        animator.start();
    }

    public static void playHideAnimation(final View view) {
        // Shrinks from the larger of width and height down to 0, centred at the bottom middle.
        Animator animator = ViewAnimationUtils.createCircularReveal(
                view,
                view.getWidth() / 2,
                view.getHeight(),
                Math.max(view.getWidth(), view.getHeight()),
                0);
        // Visibility becomes GONE only when the animation ends, so the view keeps its space while
        // shrinking.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull final Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    public static void startActivityFromView(@NonNull final Activity activity,
                                             @NonNull final Intent intent,
                                             @NonNull final View fromView) {
        // The new activity scales up from the whole bounds of fromView, from offset 0,0 to its
        // width and height.
        ActivityCompat.startActivity(
                activity,
                intent,
                ActivityOptionsCompat.makeScaleUpAnimation(
                        fromView,
                        0,
                        0,
                        fromView.getWidth(),
                        fromView.getHeight()
                ).toBundle());
    }
}
