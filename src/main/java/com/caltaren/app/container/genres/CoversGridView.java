/*
 * Keeps the selected look of covers in step with the grid's own focus and selection. As the
 * item-selected listener, it moves the selected flag from the previous cover to the new one, but
 * shows it only while the grid has focus. Gaining focus shows the remembered cover again, and
 * losing focus clears the flag on the cover children it reaches.
 */
package com.caltaren.app.container.genres;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.caltaren.app.activity.GenresActivity;
import com.caltaren.app.activity.VodActivity;
import com.caltaren.app.container.ItemCoverBase;

public class CoversGridView extends GridView implements AdapterView.OnItemSelectedListener {
    /**
     * Last cover reported by onItemSelected. It is kept across focus loss so it can be shown as
     * selected again when focus returns.
     */
    private ItemCoverBase selectedCover;
    private Context context;

    public CoversGridView(Context context) {
        super(context);
        storeContext(context);
    }

    public CoversGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        storeContext(context);
    }

    public CoversGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        storeContext(context);
    }

    private void storeContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Without the previous rect GridView keeps the remembered selection and lays out its
        // selector again, so OK opens the selected cover.
        super.onFocusChanged(gainFocus, direction, null);
        if (gainFocus) {
            if (selectedCover != null) {
                selectedCover.setItemSelected(true);
            }
            if (context instanceof VodActivity) {
                ((GenresActivity) context).closeAllLists();
            }
        }
        else {
            // Children that are not ItemCoverBase, and positions with no child view, fail the
            // instanceof check and are skipped.
            int count = getCount();
            for (int i = 0; i < count; ++i) {
                View child = getChildAt(i);
                if (child instanceof ItemCoverBase) {
                    ((ItemCoverBase) child).setItemSelected(false);
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (selectedCover != null) {
            // The old flag is cleared first so this path leaves at most one cover marked.
            selectedCover.setItemSelected(false);
        }
        if (view instanceof ItemCoverBase) {
            selectedCover = (ItemCoverBase) view;
            if (hasFocus()) {
                selectedCover.setItemSelected(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
