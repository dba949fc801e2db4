/*
 * Removes the splash screen view when its fade-out animation ends. SplashScreenActivity attaches
 * it to the alpha animator in fadeOutSplash and passes in the view provider that it removes.
 */
package com.telvono;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.core.splashscreen.SplashScreenViewProvider;

class FadeOutListener extends AnimatorListenerAdapter {
    final SplashScreenActivity activity;
    final SplashScreenViewProvider holder;

    FadeOutListener(SplashScreenActivity activity, SplashScreenViewProvider holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        holder.remove();
    }
}
