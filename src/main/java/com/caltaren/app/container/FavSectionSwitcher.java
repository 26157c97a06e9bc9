/*
 * An ImageButton that adds a custom picked state to its drawable state, so a state-list drawable
 * can give it a picked look.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.iptvhub.app.R;

public class FavSectionSwitcher extends ImageButton {

    private boolean picked;
    private static final int[] pickedStateSet = { R.attr.state_picked };

    public FavSectionSwitcher(Context context) {
        super(context);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, because mergeDrawableStates needs room in the array for
        // state_picked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (picked) {
            mergeDrawableStates(drawableState, pickedStateSet);
        }
        return drawableState;
    }

    /**
     * Only stores the flag; the drawable changes only after the drawable state is next rebuilt,
     * for example through refreshDrawableState.
     */
    public void setPicked(boolean picked) {
        this.picked = picked;
    }

    public FavSectionSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavSectionSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
