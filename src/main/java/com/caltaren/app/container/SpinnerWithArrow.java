/*
 * A Spinner that turns an external arrow view when it is clicked open and keeps an opened flag.
 * performClick rotates the arrow by the set direction and marks the spinner open; onClose turns
 * the arrow back to 0 and clears the flag. Nothing here calls onClose, so the owner must call it
 * when the dropdown closes. Without an arrow, only the flag changes.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

public class SpinnerWithArrow extends Spinner {
    private View arrow;

    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;

    /**
     * Starts at 0, which matches neither constant, so no rotation happens until
     * setAnimationDirection is called.
     */
    private int animationDirection;

    private boolean opened;

    public boolean isOpened() {
        return opened;
    }

    public void onClose() {
        opened = false;
        // Returns to 0 whichever direction was used to open, because rotation sets an absolute
        // angle.
        if (arrow != null)
            arrow.animate().rotation(0);
    }

    @Override
    public boolean performClick() {
        if (arrow != null)
            switch (animationDirection) {
                case DIRECTION_UP:
                    arrow.animate().rotation(-90);
                    break;
                case DIRECTION_DOWN:
                    arrow.animate().rotation(90);
                    break;
            }
        opened = true;
        // The flag is set before the superclass opens the dropdown or dialog.
        return super.performClick();
    }

    public void setAnimationDirection(int animationDirection) {
        this.animationDirection = animationDirection;
    }

    public void setArrow(View arrow) {
        this.arrow = arrow;
    }

    public SpinnerWithArrow(Context context, int mode) {
        super(context, mode);
    }

    public SpinnerWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerWithArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SpinnerWithArrow(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    public SpinnerWithArrow(Context context) {
        super(context);
    }
}
