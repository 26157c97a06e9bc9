/*
 * Draws a genre row whose look follows whether its parent list, or the row itself, holds focus. A
 * global focus listener, added on attach and removed on detach, watches focus move into or out of
 * that pair. When it does, the listener sets the arrow and name to full or half opacity and
 * refreshes the drawable state. onCreateDrawableState adds state_parent_focused while the parent
 * group has focus, so drawables can react to it.
 */
package com.caltaren.app.container.genres;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

public class GenreItem extends LinearLayout {

    private View arrowView;
    private TextView genreNameView;
    private static final int[] PARENT_FOCUSED_STATE = { R.attr.state_parent_focused };

    public GenreItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        arrowView = findViewById(R.id.iv_arrow);
        genreNameView = (TextView) findViewById(R.id.tv_genre_name);
        TypefaceTools.setAppDefaultTypeface(genreNameView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusListener);
        // Rebuilds the drawable state right away, since the parent may already hold focus when
        // this row is attached.
        refreshDrawableState();
    }

    private ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            boolean isParentFocused = newFocus == getParent() || newFocus == GenreItem.this;
            boolean isParentPreviousFocused = oldFocus == getParent() || oldFocus == GenreItem.this;
            // Acts only when focus crosses the boundary, so moves between other views leave the
            // alpha alone. The null check skips rows no longer in a parent.
            if (isParentPreviousFocused != isParentFocused && getParent() != null) {
                setItemAppearance(isParentFocused);
                refreshDrawableState();
            }
        }
    };
    
    private void setItemAppearance(boolean hasFocus) {
        arrowView.setAlpha(hasFocus ? 1.f : .5f);
        genreNameView.setAlpha(hasFocus ? 1.f : .5f);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final boolean isParentFocused = (getParent() != null) && ((ViewGroup) getParent()).hasFocus();
        // One more slot is reserved so the custom state fits in the array returned by the
        // superclass.
        int extra = isParentFocused ? 1 : 0;
        int[] drawableState = super.onCreateDrawableState(extraSpace + extra);
        if (isParentFocused) {
            mergeDrawableStates(drawableState, PARENT_FOCUSED_STATE);
        }
        return drawableState;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusListener);
    }

    public void setGenre(ContentService.ContentGenre genre) {
        genreNameView.setText(genre.name);
        arrowView.setVisibility(genre.hasChildren() ? View.VISIBLE : View.GONE);
    }
}
