package com.caltaren.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.caltaren.app.TVApp;

/**
 * Cross-fades between a content view and its progress view, and fades views out.
 */
public class AnimationTools {

    /**
     * show=true shows the progress and hides the content; show=false does the reverse. Either view
     * may be null.
     */
    public static void showProgress(boolean show, View content, View progress) {
        showProgress(show, content, progress, false);
    }

    /**
     * As {@link #showProgress(boolean, View, View)}; the content also takes the focus when it is
     * shown and focusContent is set.
     */
    public static void showProgress(boolean show, View content, View progress, boolean focusContent) {
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (content != null) {
            content.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            if (!show && focusContent) {
                content.requestFocus();
            }
        }
    }

    /**
     * Fades the view out and leaves it INVISIBLE with its alpha restored.
     */
    public static void animateDisappear(final View view) {
        view.animate().alpha(0f).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);
            }
        });
    }
}
