/*
 * Base for screens with a sliding details panel. openDetailsFragment shows or replaces
 * mDetailsFragment and slides its container in from the right while pushing the main content off
 * to the left; closeDetailsFragment reverses this and hides the fragment afterwards. The container
 * views are looked up in onPostCreate, so both methods rely on that having run and on subclasses
 * having set mDetailsFragment. A shared animating flag makes calls during a slide no-ops.
 */
package com.caltaren.app.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.caltaren.app.fragment.details.BaseDetailsFragment;
import com.iptvhub.app.R;

public abstract class DetailsContainingActivity extends MenuActivity {

    protected BaseDetailsFragment mDetailsFragment;

    protected View mVgContent2moveContainer;
    protected View mVgDetailsFragmentContainer;

    private DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);

    private boolean animating;

    public boolean closeDetailsFragment() {
        // Returns false when nothing is open or a slide is already running, so callers can handle
        // the event themselves; true means a close animation has started.
        if (mDetailsFragment == null || mDetailsFragment.isHidden()) {
            return false;
        }

        if (animating) {
            return false;
        }

        int w = mVgContent2moveContainer.getWidth();
        float margin = getResources().getDimension(R.dimen.menu_item_size);


        // The panel goes back to w + margin, just past the right edge, and the content returns to
        // margin; the fragment is hidden only when the slide ends.
        mVgDetailsFragmentContainer.animate().x(w + margin).setDuration(400).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                getFragmentManager().beginTransaction().hide(mDetailsFragment).commit();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mVgContent2moveContainer.animate().setDuration(400).setInterpolator(interpolator).x(margin);

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The default dispatch runs first. For left, right and back, the fragment then gets the
        // event, and if it reports it consumed, true is returned whatever the default result was.
        boolean r = super.dispatchKeyEvent(event);

        if (mDetailsFragment != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_BACK:
                    if (mDetailsFragment.catchKeyEvent(event)) {
                        return true;
                    }
            }
        }

        return r;
    }

    public abstract void updateItemFavStatus(int itemId, boolean isFav);

    public abstract void updateItemRating(int itemId, double value);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mVgContent2moveContainer = findViewById(R.id.vg_top_container);
        mVgDetailsFragmentContainer = findViewById(R.id.vg_details_fragment);
    }

    protected void openDetailsFragment(boolean isNewItem) {
        if (animating) {
            return;
        }

        // A new item replaces the fragment in the container; otherwise the existing hidden
        // fragment is shown again.
        if (isNewItem) {
            getFragmentManager().beginTransaction().replace(R.id.vg_details_fragment, mDetailsFragment).commit();
        } else {
            getFragmentManager().beginTransaction().show(mDetailsFragment).commit();
        }

        int w = mVgContent2moveContainer.getWidth();
        float margin = getResources().getDimension(R.dimen.menu_item_size);
        // The panel starts off-screen and slides to margin while the content slides to margin - w:
        // with w 1200 and margin 80, the panel moves from 1280 to 80 and the content moves to
        // -1120.
        mVgDetailsFragmentContainer.setX(w + margin);

        mVgDetailsFragmentContainer.animate().x(margin).setDuration(400).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Focus is given to the panel only after it has arrived.
                mVgDetailsFragmentContainer.requestFocus();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mVgContent2moveContainer.animate().setDuration(400).setInterpolator(interpolator).x(margin - w);
    }
}
