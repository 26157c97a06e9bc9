/*
 * A Button that switches its text colour between the active and inactive colour resources as it
 * gains or loses focus.
 */
package com.caltaren.app.container.infoscreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.iptvhub.app.R;

public class ButtonInInfoScreen extends Button {

    public ButtonInInfoScreen(Context context) {
        super(context);
    }

    public ButtonInInfoScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonInInfoScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The base focus handling runs first, then the colour follows the new focus state.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setTextColor(focused ? getResources().getColor(R.color.text_color_active) : getResources().getColor(R.color.text_color_inactive));
    }
}
