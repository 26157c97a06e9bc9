/*
 * Lays out one page of up to 35 app tiles in rows of 7 and wires each tile's focus, click and key
 * navigation. onLayout tags every tile with its position, and the focus and click listeners read
 * that tag back, so both the focused index and the launched app follow layout order. At the page
 * edges, up and down focus either stays on the tile or goes to the previous and next page views,
 * depending on setSinglePage.
 */
package com.caltaren.app.container.apps;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.caltaren.app.activity.AppsActivity;
import com.iptvhub.app.R;

public class AppsGrid extends FrameLayout {
    /**
     * Seven columns by five rows. Children past this count are not laid out and get no tag or
     * listeners.
     */
    public static final int MAX_ITEMS_ON_PAGE = 35;
    private int pageIndex = -1;
    private int itemMargin;
    private Context context;
    private boolean singlePage = true;
    private int focusedIndex;
    private int pageRowCount;

    public AppsGrid(Context context) {
        super(context);
        init(context);
    }

    public AppsGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppsGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Position within this page only, read from the tag set in onLayout.
                // getFocusedElementIndex returns it without the page offset.
                AppsGrid.this.focusedIndex = Integer.parseInt(v.getTag().toString());
            }
        }
    };

    public int getFocusedElementIndex() {
        return focusedIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override public void onClick(View v) {
            // Clicks only launch an app when the grid sits inside AppsActivity. Otherwise they are
            // ignored. The tag is the position on this page; the app's index counts earlier pages.
            if (context instanceof AppsActivity) {
                ((AppsActivity) context).launchApp(pageIndex * MAX_ITEMS_ON_PAGE + Integer.parseInt(v.getTag().toString()));
            }
        }
    };

    private void init(Context context) {
        this.context = context;
        itemMargin = (int) this.context.getResources().getDimension(R.dimen.app_icon_margin);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = Math.min(getChildCount(), MAX_ITEMS_ON_PAGE);
        // Rounds up: 23 tiles give 3 full rows plus one row of 2, so 4 rows. requestFocus(boolean,
        // int) reads this value, so it is valid only after a layout pass.
        pageRowCount = childCount / 7 + (childCount % 7 > 0 ? 1 : 0);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setTag(i);
            child.setOnFocusChangeListener(focusChangeListener);
            child.setOnClickListener(clickListener);

            int row = i / 7;
            int col = i % 7;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = col * (width + itemMargin);
            int top = row * height;

            if (row == 0) {
                child.setNextFocusUpId(singlePage ? child.getId() : R.id.prev_page_listener);
            }
            // True when no tile sits 7 places below. With 23 tiles that is tiles 16 to 22, so the
            // last five tiles of the third row also lead down.
            if (i + 7 >= childCount) {
                child.setNextFocusDownId(singlePage ? child.getId() : R.id.next_page_listener);
            }
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (getChildCount() > 0) {
            getChildAt(0).requestFocus();
            return true;
        }
        return false;
    }

    public void requestFocus(boolean onTop, int lastSelectionIndex) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        if (onTop) {
            // Entering from above keeps the column: index 9 gives column 2, capped at the last
            // tile on a short page.
            getChildAt(Math.min(lastSelectionIndex % 7, childCount - 1)).requestFocus();
        }
        else {
            int lastRowIndex = Math.max(pageRowCount -1, 0);
            int indexFromLastRow = lastRowIndex * 7 + lastSelectionIndex;
            int indexFromPreviousRow = (lastRowIndex - 1) * 7 + lastSelectionIndex;
            // Entering from below aims at the same column in the last row. With 23 tiles and
            // column 4, index 25 is past the end, so focus falls back to 18 in the row above. A
            // one-row page takes the last tile instead.
            getChildAt(indexFromLastRow <= childCount - 1 ? indexFromLastRow : (lastRowIndex == 0 ? childCount - 1 : indexFromPreviousRow)).requestFocus();
        }
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setSinglePage(boolean singlePage) {
        this.singlePage = singlePage;
    }
}
