/*
 * A ScrollView that draws gradient drawables over its top and bottom edges to show that more
 * content lies beyond them. onFinishInflate loads the drawables and fade height, so the view must
 * come from XML before layout, which sizes them. Layout decides the starting bottom fade, and
 * scroll changes update which fades show. dispatchDraw paints the fades over the children, shifted
 * by the scroll offset.
 */
package com.caltaren.app.container.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.iptvhub.app.R;

/**
 * This class enables fading out scrollView content.
 * Fading is set by adding drawables of type gradient on top and bottom of ScrollView.
 */
public class FadedVerticalScrollView extends ScrollView {

    private Drawable bottomFadeDrawable;
    private Drawable topFadeDrawable;
    private boolean showBottomFade;
    private boolean showTopFade;
    /**
     * Last vertical scroll position, used to keep the fades fixed to the visible edges.
     */
    private int scrollOffset;
    private int fadeHeight;

    public FadedVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.save();
        // Children are drawn in scrolled content coordinates, so the fades are shifted down by the
        // scroll. For example, at scroll 300 the top fade lands at content y 300, the visible top.
        canvas.translate(0, scrollOffset);
        if (showTopFade) {
            topFadeDrawable.draw(canvas);
        }
        if (showBottomFade) {
            bottomFadeDrawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Turns off the built-in fading edge so only the gradient drawables show.
        this.setFadingEdgeLength(0);

        bottomFadeDrawable = getResources().getDrawable(R.drawable.gradient_fading_edge_bottom);
        topFadeDrawable = getResources().getDrawable(R.drawable.gradient_fading_edge_top);

        fadeHeight = getResources().getDimensionPixelSize(R.dimen.default_fade_height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        topFadeDrawable.setBounds(0, 0, getWidth(), fadeHeight);
        bottomFadeDrawable.setBounds(0, getHeight() - fadeHeight, getWidth(), getHeight());

        showBottomFade = false;
        showTopFade = false;

        // At layout the view is treated as scrolled to the top, so only the bottom fade can show.
        // For example, a 900 px child in a 600 px view gives 300 > 0, so the bottom fade is on.
        if (getChildCount() > 0) {
            if (getChildAt(0).getHeight() - getHeight() > 0) {
                showBottomFade = true;
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        scrollOffset = t;

        // Overflowing content turns both fades on, and the checks below turn one off at each end.
        // In the 900/600 example, t of 300 is the end, so the bottom fade goes; t of 0 removes the
        // top fade.
        if (getChildCount() > 0 && getChildAt(0).getHeight() > getHeight()) {
            showBottomFade = true;
            showTopFade = true;
        }

        if (getChildAt(0).getHeight() - getHeight() == t) {
            showBottomFade = false;
        }

        if (t == 0) {
            showTopFade = false;
        }

        // Redraw so dispatchDraw paints the new fade state.
        invalidate();
    }
}
