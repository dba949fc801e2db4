package com.telvono;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import j0.q_2;

class FadeOutListener extends AnimatorListenerAdapter {
    final SplashScreenActivity activity;
    final q_2 holder;

    FadeOutListener(SplashScreenActivity activity, q_2 holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        holder.b();
    }
}
