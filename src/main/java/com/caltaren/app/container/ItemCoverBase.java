/*
 * An abstract LinearLayout shared by cover tiles. After inflation it finds the cover container and
 * reads the active, inactive and red colours that subclasses use in setItemSelected. Subclasses
 * must call super.onFinishInflate before they read these fields.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.iptvhub.app.R;

public abstract class ItemCoverBase extends LinearLayout {

    protected int mColorRed;
    protected int mTextColorActive;
    protected int mTextColorInactive;
    protected View mVgCoverContainer;

    public ItemCoverBase(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mVgCoverContainer = findViewById(R.id.vg_cover_container);
        mColorRed = getResources().getColor(R.color.selector_red_focused);
        mTextColorActive = getResources().getColor(R.color.text_color_active);
        mTextColorInactive = getResources().getColor(R.color.text_color_inactive);
    }

    /**
     * Switches the tile between its focused look (true) and its idle look (false).
     */
    abstract public void setItemSelected(boolean focus);

    public ItemCoverBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemCoverBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }
}
