/*
 * Shows adapter rows in a vertical FrameLayout whose first child is a fixed highlight, and keeps
 * the selected row centred under it while the other rows move past. A changed adapter starts a
 * layout over two passes: the first onLayout records sizes and clears old rows, and the next
 * builds rows outward from the selected one until the view is filled. Up and down keys call
 * scrollDown and scrollUp. Each of these adds one row at the leading edge, shifts every row by one
 * row height (animated, or at once after a run of fast presses), then drops the row that left the
 * trailing edge. mItems pairs each shown view with its adapter index, and the edge indices, edge
 * offsets and mCurItemIndex are updated together on each step. Linear mode stops at the first and
 * last items, while cyclic mode wraps.
 */
package com.caltaren.app.container.guidelist;

import android.animation.Animator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.caltaren.app.adapter.ProgramListAdapter;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The first child declared in the layout must be the highlight view, because onLayout takes it
 * with getChildAt(0) and reads the row height from its measured height.
 */
public class GuideList extends FrameLayout {

    public final static int ITEMS_TO_EDGE = 3;
    public static final int MODE_LINEAR = 1;
    public static final int MODE_CYCLIC = 2;

    private final String tag = GuideList.class.getSimpleName();

    protected Context mContext;
    /**
     * Highlight behind the selected row, taken from child 0 on the first layout pass, so it is
     * null until then.
     */
    protected View mSelection;

    /**
     * Adapter index of the lowest shown row; with topItemIndex it marks the two ends that each
     * step grows and trims.
     */
    private int bottomItemIndex = 0;
    private int topItemIndex = 0;
    /**
     * Stays true until the rows have been rebuilt for the current adapter data; onFocusChanged
     * does nothing while it is set.
     */
    protected boolean mAdapterChanged = true;
    /**
     * Measured once per rebuild in onLayout; every row position is a whole number of itemHeight
     * steps from the centred row.
     */
    private int viewHeight;
    private int itemHeight;
    /**
     * Counts consecutive fast steps in each direction; once a count reaches 5, a step moves rows
     * with setY instead of animating.
     */
    private int scrollDownCount = 0;
    private int scrollUpCount = 0;
    /**
     * Y of the lowest shown row. In linear mode it decides whether the bottom row is trimmed after
     * a downward move.
     */
    private int bottomRowY;
    /**
     * Y of the highest shown row, the mirror of bottomRowY for the top edge.
     */
    private int topRowY;
    private boolean linearMode = false;
    /**
     * Set by onKeyDown for a press within 200 ms of the last one, or during a running scroll in
     * the same direction. The next step consumes it, and a reset posted one second after a step
     * clears it.
     */
    private boolean quickScrollDown;
    private boolean quickScrollUp;
    /**
     * Adapter index of the row under the highlight.
     */
    protected int mCurItemIndex = 0;
    private RecycleBin recycleBin;
    private OnGuideListItemSelectedListener itemSelectedListener;
    private OnItemViewChangedListener itemViewChangedListener;
    /**
     * When set, presses of that horizontal key within 500 ms of gaining focus are swallowed.
     */
    private boolean filterDpadLeft;
    private boolean filterDpadRight;

    //list of view's children
    protected List<ListElement> mItems;
    /**
     * Adapter count taken at the last rebuild; wrapping uses it, so it can lag the adapter until
     * the next layout.
     */
    protected int mAdapterItemsCount;
    protected BaseAdapter mAdapter;

    /**
     * Uptime when focus was last gained, compared against in dispatchKeyEvent.
     */
    protected long mGainFocusTime;

    /**
     * Shared by every row animation; a factor of 1.5 slows the end of each 200 ms move.
     */
    private DecelerateInterpolator scrollInterpolator = new DecelerateInterpolator(1.5f);

    /**
     * Wall-clock time of the previous key down; starting at 0 makes the first press count as slow.
     */
    private long lastKeyTime = 0;
    Handler handler = new Handler();
    /**
     * A freeze request becomes mIsAnimationFrozen at the next step. While frozen, and the adapter
     * is a ProgramListAdapter, up and down keys are swallowed.
     */
    protected boolean mRequestAnimationFreeze;
    protected boolean mIsAnimationFrozen;

    private boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public interface OnGuideListItemSelectedListener {
        void onItemSelected(int position);
    }

    public void setOnGuideListItemSelectedListener(OnGuideListItemSelectedListener l) {
        itemSelectedListener = l;
    }

    public interface OnItemViewChangedListener {
        void onItemSelectionChange(View view, int position, boolean selected);
    }

    public void setOnItemViewChangedListener(OnItemViewChangedListener l) {
        itemViewChangedListener = l;
    }

    /**
     * Only animated steps set these flags; instant moves after fast presses never do.
     */
    public boolean isAnimationInProgress() {
        return mIsScrollingDown || mIsScrollingUp;
    }

    public int getCurItemIndex() {
        return mCurItemIndex;
    }

    public interface OnGuideListItemSelectListener {
        void onItemSelect(int position);
    }

    /**
     * Set when an animated step starts and cleared on a post after it ends, so keys arriving
     * meanwhile are dropped or marked fast.
     */
    protected boolean mIsScrollingDown;
    protected boolean mIsScrollingUp;

    /**
     * With a null view, the row for mCurItemIndex is looked up. The listener always gets
     * mCurItemIndex as the position, so callers notify before changing it for the old row and
     * after changing it for the new row.
     */
    protected void notifyOnItemViewChangedListener(View view, boolean isFocused) {
        if (itemViewChangedListener != null) {
            if (view == null) view = getItemViewAt(mCurItemIndex);
            itemViewChangedListener.onItemSelectionChange(view, mCurItemIndex, isFocused);
        }
    }

    public GuideList(Context context) {
        super(context);
        initialize(context);
    }

    @Override
    public int getHorizontalFadingEdgeLength() {
        return 100;
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return 100;
    }

    /**
     * No fade is drawn for an empty view; otherwise the top and bottom edges fade at a fixed
     * strength.
     */
    @Override
    protected float getTopFadingEdgeStrength() {
        if (getChildCount() == 0) return 0f;
        return 100;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        if (getChildCount() == 0) return 0f;
        return 100;
    }

    public GuideList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public GuideList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    @Override
    public boolean isVerticalFadingEdgeEnabled() {
        return true;
    }

    private void scrollUpDefault() {
        scrollUp(false);
    }

    public void setNeedFilterDpadRight(boolean enable) {
        filterDpadRight = enable;
    }

    public void setNeedFilterDpadLeft(boolean enable) {
        filterDpadLeft = enable;
    }

    /**
     * Returning true consumes the event, so neither this view nor its children see it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && filterDpadRight) {
            if ((SystemClock.uptimeMillis() - mGainFocusTime < 500)) {
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && filterDpadLeft) {
            if ((SystemClock.uptimeMillis() - mGainFocusTime < 500)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // No rows are built yet, so returning false lets the key go to the parent.
        if (mItems == null || mItems.isEmpty()) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Measured between consecutive key downs in either direction, including held-key
            // repeats.
            long timeElapsed = System.currentTimeMillis() - lastKeyTime;
            Log.d(tag, "time elapsed: " + timeElapsed);
            lastKeyTime = System.currentTimeMillis();
            //if this is key to up moves focus up. for dpad it is keycode 19
            if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                // Up calls scrollDown, so the previous item comes under the highlight. A press
                // during a running downward step does not queue another step; it only marks the
                // next one as fast and cancels the pending reset of that mark.
                if ((mAdapter instanceof ProgramListAdapter) && mIsAnimationFrozen)
                    return true;
                if (mIsScrollingDown) {
                    quickScrollDown = true;
                    handler.removeCallbacks(resetScrollDownFlag);
                    return true;
                } else if (timeElapsed < 200) quickScrollDown = true;
                // A press is dropped while a scroll in the opposite direction runs; in linear mode
                // index 0 is the end.
                if (mIsScrollingUp) return true;
                if (linearMode && mCurItemIndex == 0) return true;
                scrollDown();
                return true;
            }
            //if this is key to down moves focus down. for dpad it is keycode 20
            if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                if ((mAdapter instanceof ProgramListAdapter) && mIsAnimationFrozen)
                    return true;
                // Mirror of the up key: during a running upward step the press only marks the next
                // step as fast.
                if (mIsScrollingUp) {
                    quickScrollUp = true;
                    handler.removeCallbacks(resetScrollUpFlag);
                    return true;
                } else if (timeElapsed < 200) quickScrollUp = true;
                if (mIsScrollingDown) return true;
                // In linear mode the last adapter item is the end.
                if (linearMode && mCurItemIndex == mAdapterItemsCount - 1) return true;
                scrollUpDefault();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Any data change forces a full rebuild on the next layout rather than patching rows in place.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mAdapterChanged = true;
            requestLayout();
        }
    };

    /**
     * True between the two layout passes that follow an adapter change.
     */
    boolean layoutPending = false;


    /**
     * The adapter must not be null, since it is registered at once; the old one is unregistered
     * first.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(dataSetObserver);
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(dataSetObserver);
        mAdapterChanged = true;
        requestLayout();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) mGainFocusTime = SystemClock.uptimeMillis();
        // Before the first rebuild mSelection and mItems may not exist yet, so focus styling waits
        // for layoutInitialItems, which reads hasFocus itself.
        if (mAdapterChanged) return;

        // Focused means the focus drawable and opaque rows; unfocused means the plain drawable and
        // rows at half alpha. Every row view must contain R.id.vg_guide_item.
        int res = R.drawable.tv_selected_focus;
        float alpha = 1f;
        if (!gainFocus) {
            res = R.drawable.guide_item_nofocus;
            alpha = 0.5f;
        }
        mSelection.setBackgroundResource(res);
        notifyOnItemViewChangedListener(null, gainFocus);
        for (ListElement e : mItems) {
            e.view.findViewById(R.id.vg_guide_item).setAlpha(alpha);
        }
    }

    /**
     * The pass that sees mAdapterChanged measures, clears old rows and sets layoutPending. The
     * following pass lays out normally, adds the rows and clears both flags. Each pass posts
     * another requestLayout so that the next pass happens.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutPending) {
            super.onLayout(changed, l, t, r, b);
            layoutInitialItems();
            requestLayoutDeferred();
            layoutPending = false;
            mAdapterChanged = false;
            return;
        }
        if ((mAdapter == null) || !mAdapterChanged) {
            super.onLayout(changed, l, t, r, b);
        } else {
            layoutPending = true;
            // Child 0 is still the highlight here, because rows are always appended after it.
            viewHeight = getMeasuredHeight();
            mSelection = getChildAt(0);
            itemHeight = mSelection.getMeasuredHeight();
            mAdapterItemsCount = mAdapter.getCount();
            mSelection.setVisibility(mAdapterItemsCount == 0 ? View.INVISIBLE : View.VISIBLE);
            setFocusable(mAdapterItemsCount != 0);

            // Once set, this stays set. For example, 10 rows of 100 px in a 1000 px view give 1000
            // < 1100, so linear; 11 rows give 1100, which is not less, so the current mode stays.
            linearMode = linearMode || (mAdapterItemsCount * itemHeight) < viewHeight + itemHeight;


            // Rows from the previous data go back to the recycle bin; the first rebuild creates
            // the bin and the list instead.
            if ((mItems != null) && (recycleBin != null)) recycleAllItems();
            else initRecycling();
            requestLayoutDeferred();
        }
    }

    /**
     * An out-of-range index falls back to 0 when the rows are built.
     */
    public void resetList(int selectedItemIndex) {
        mCurItemIndex = selectedItemIndex;
        mAdapterChanged = true;
        requestLayout();
    }

    /**
     * Places the selected row in the centre, then fills downward, then upward, taking each view
     * from the recycle bin through the adapter. For an empty adapter it returns at once and adds
     * nothing.
     */
    private void layoutInitialItems() {
        if (mAdapterItemsCount == 0) return;
        if (mCurItemIndex >= mAdapterItemsCount || mCurItemIndex < 0) {
            mCurItemIndex = 0;
        }
        boolean hasFocus = hasFocus();

        int bgResId = hasFocus ? R.drawable.tv_selected_focus : R.drawable.guide_item_nofocus;
        // When this instance is a ProgramList or SeriesList, the highlight is a plain colour
        // chosen by focus; otherwise it is a drawable.
        if(this instanceof ProgramList || this instanceof SeriesList) {
            int bgc = hasFocus() ? getResources().getColor(R.color.bg_selection_focus) : getResources().getColor(R.color.bg_selection_nofocus);
            mSelection.setBackgroundColor(bgc);
        }else{
            mSelection.setBackgroundResource(bgResId);
        }
        mSelection.setVisibility(VISIBLE);
        View child = mAdapter.getView(mCurItemIndex, recycleBin.obtainView(), this);
        int screenHeight = viewHeight, itemHeight = GuideList.this.itemHeight;

        // With a 1000 px view and 100 px rows, the selected row sits at 500 − 50 = 450, centred
        // under the highlight.
        int selectedRowY = screenHeight / 2 - itemHeight / 2;
        child.setY(selectedRowY);
        child.findViewById(R.id.vg_guide_item).setAlpha(hasFocus ? 1.0f : 0.5f);
        // The listener hears about the selected row here only when the list has focus.
        if (hasFocus) notifyOnItemViewChangedListener(child, true);
        addView(child);
        mItems.add(new ListElement(child, mCurItemIndex));
        bottomItemIndex = mCurItemIndex;
        bottomRowY = selectedRowY;
        // Adds rows below while the previous row's bottom is above the screen bottom. With the
        // numbers above, rows land at 550 to 950 and the last one crosses the edge. bottomRowY
        // ends as the y of the lowest row. In cyclic mode, setting the index to −1 makes the
        // increment wrap to 0.
        while ((bottomRowY + itemHeight) < screenHeight) {
            if (bottomItemIndex == mAdapterItemsCount - 1) {
                if (linearMode) break;
                bottomItemIndex = -1;
            }
            bottomRowY += itemHeight;
            bottomItemIndex++;
            View view = mAdapter.getView(bottomItemIndex, recycleBin.obtainView(), this);
            view.setY(bottomRowY);
            view.findViewById(R.id.vg_guide_item).setAlpha(hasFocus ? 1.0f : 0.5f);
            addView(view);
            mItems.add(new ListElement(view, bottomItemIndex));
        }

        // From here topRowY tracks the y of the highest row. It ends at −50 in the example,
        // with rows at 350 down to −50.
        topRowY = selectedRowY;
        if (linearMode) {
            topItemIndex = mCurItemIndex;
        } else {
            // In cyclic mode with mCurItemIndex 0, starting at the count makes the first decrement
            // give the last item. In linear mode the loop below stops once index 0 is placed.
            topItemIndex = mCurItemIndex - 1 >= 0 ? mCurItemIndex : mAdapterItemsCount;
        }
        while (topRowY > 0) {
            if (topItemIndex == 0) {
                if (linearMode) break;
                topItemIndex = mAdapterItemsCount;
            }
            topRowY -= itemHeight;
            topItemIndex--;
            View view = mAdapter.getView(topItemIndex, recycleBin.obtainView(), this);
            view.setY(topRowY);
            addView(view);
            view.findViewById(R.id.vg_guide_item).setAlpha(hasFocus ? 1.0f : 0.5f);
            mItems.add(new ListElement(view, topItemIndex));
        }
    }

    /**
     * Posting moves the request out of the layout pass that is running, so the next pass happens
     * on a later frame.
     */
    private void requestLayoutDeferred() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Detaches every row and hands it to the bin for reuse; the highlight is not in mItems, so it
     * stays.
     */
    private void recycleAllItems() {
        for (ListElement e : mItems) {
            removeView(e.view);
            recycleBin.recycle(e.view);
        }
        mItems.clear();
    }


    private void initialize(Context context) {
        mContext = context;
        setVerticalFadingEdgeEnabled(true);
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(100);
    }

    protected void scrollDown() {
        scrollDown(false);
    }

    /**
     * Posted one second after each step; onKeyDown removes it when it marks a fast press during a
     * running scroll.
     */
    Runnable resetScrollDownFlag = new Runnable() {
        @Override
        public void run() {
            quickScrollDown = false;
        }
    };
    Runnable resetScrollUpFlag = new Runnable() {
        @Override
        public void run() {
            quickScrollUp = false;
        }
    };

    private void notifySelection() {
        if (itemSelectedListener != null) itemSelectedListener.onItemSelected(mCurItemIndex);
    }

    /**
     * Moves every row down one row height so the previous item comes under the highlight. A row is
     * added above first, mCurItemIndex is updated, and the bottom row is trimmed after the move.
     * With destroyImmediately, neither listener is told about the change.
     */
    public void scrollDown(final boolean destroyImmediately) {
        // Fast presses build up scrollDownCount; any slow press resets it to 0.
        if (quickScrollDown) {
            scrollDownCount++;
            quickScrollDown = false;
        } else {
            scrollDownCount = 0;
        }
        View child;
        float childTextAlpha = !hasFocus() ? 0.5f : 1f;
        if (linearMode) {
            // A positive topRowY means the top row starts below the top edge, or index 0 is
            // already present. Either way nothing is added, and the offset just follows the top
            // row down.
            if (topRowY > 0 || topItemIndex == 0) {
                topRowY += itemHeight;
            } else {
                float y = getItemViewAt(topItemIndex).getY() - itemHeight;
                topItemIndex--;
                child = mAdapter.getView(topItemIndex, recycleBin.obtainView(), GuideList.this);
                child.findViewById(R.id.vg_guide_item).setAlpha(childTextAlpha);
                child.setY(y);
                addView(child);
                mItems.add(new ListElement(child, topItemIndex));
            }
        } else {
            // Cyclic mode always adds a row above, wrapping from index 0 to the last item, and
            // later always drops the bottom row, so the row count stays the same.
            float y = getItemViewAt(topItemIndex).getY() - itemHeight;
            topItemIndex--;
            if (topItemIndex < 0) topItemIndex = mAdapterItemsCount - 1;
            child = mAdapter.getView(topItemIndex, recycleBin.obtainView(), GuideList.this);
            child.findViewById(R.id.vg_guide_item).setAlpha(childTextAlpha);
            child.setY(y);
            addView(child);
            mItems.add(new ListElement(child, topItemIndex));
        }

        // Notifying before the index moves gives the listener the old position.
        final View prevView = getItemViewAt(mCurItemIndex);
        if (!destroyImmediately)
            notifyOnItemViewChangedListener(prevView, false);


        if (linearMode) {
            mCurItemIndex--;
        } else {
            mCurItemIndex--;
            if (mCurItemIndex < 0) mCurItemIndex = mAdapterItemsCount - 1;
        }

        final View curView = getItemViewAt(mCurItemIndex);


        // After five fast steps in a row, the move is applied at once. Dropping the count back to
        // 4 means another fast press lands here again, while a slow one resets it to 0.
        if (scrollDownCount >= 5) {
            scrollDownCount--;
            if (mRequestAnimationFreeze) {
                mIsAnimationFrozen = true;
                mRequestAnimationFreeze = false;
            }
            // Moving every row by one row height keeps the new top row, placed one row above, in
            // step with the others.
            for (int j = 0; j < mItems.size(); j++) {
                View view1 = mItems.get(j).view;
                view1.setY(view1.getY() + itemHeight);
            }

            if (linearMode) {
                // bottomRowY is the lowest row's y before the move. If that row is pushed wholly
                // below the screen it is recycled; otherwise its new y is recorded.
                if (bottomRowY + itemHeight > viewHeight) {
                    View view1 = detachItemView(bottomItemIndex);
                    bottomItemIndex--;
                    removeView(view1);
                    recycleBin.recycle(view1);
                } else {
                    bottomRowY += itemHeight;
                }
            } else {
                // Cyclic mode balances the row added above by removing the bottom row, found by
                // its adapter index.
                View view = detachItemView(bottomItemIndex);
                bottomItemIndex--;
                if (bottomItemIndex < 0) bottomItemIndex = mAdapterItemsCount - 1;
                removeView(view);
                recycleBin.recycle(view);
            }

            if (!destroyImmediately) {
                notifySelection();
                notifyOnItemViewChangedListener(curView, true);
            }

            // Clears the fast mark one second later unless another press removes this callback
            // first.
            handler.postDelayed(resetScrollDownFlag, 1000);
        } else {

            // Keys are held back until this flag clears after the animation ends.
            mIsScrollingDown = true;
            for (int j = 0; j < mItems.size(); j++) {
                final View view1 = mItems.get(j).view;
                // Only the newly selected row carries the end listener, so trimming and
                // notifications run once per step. The other rows get null, which drops any
                // listener left on a reused view from an earlier step.
                if (view1 == curView) {
                    curView
                            .animate()
                            .yBy(itemHeight)
                            .setDuration(200)
                            .setInterpolator(scrollInterpolator)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    // A freeze requested before the animation starts takes effect
                                    // now.
                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animator1) {
                                    // Same trimming as the instant branch, run once the rows have
                                    // finished moving.
                                    if (linearMode) {
                                        if (bottomRowY + itemHeight > viewHeight) {
                                            View view = detachItemView(bottomItemIndex);
                                            bottomItemIndex--;
                                            removeView(view);
                                            recycleBin.recycle(view);
                                        } else {
                                            bottomRowY += itemHeight;
                                        }
                                    } else {
                                        View view = detachItemView(bottomItemIndex);
                                        bottomItemIndex--;
                                        if (bottomItemIndex < 0)
                                            bottomItemIndex = mAdapterItemsCount - 1;
                                        removeView(view);
                                        recycleBin.recycle(view);
                                    }
                                    if (!destroyImmediately) {
                                        notifySelection();
                                        notifyOnItemViewChangedListener(curView, true);
                                    }
                                    // Cleared on a post so that the flag drops only after this end
                                    // callback has returned.
                                    curView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mIsScrollingDown = false;
                                        }
                                    });

                                    handler.postDelayed(resetScrollDownFlag, 1000);
                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                } else {
                    view1.animate()
                            .yBy(itemHeight)
                            .setDuration(200)
                            .setInterpolator(scrollInterpolator)
                            .setListener(null);
                }
            }
        }
    }

    /**
     * Mirror of scrollDown: moves rows up one row height so the next item comes under the
     * highlight. A row is added below first, and the top row is trimmed after the move.
     */
    public void scrollUp(final boolean destroyImmediately) {
        if (quickScrollUp) {
            scrollUpCount++;
            quickScrollUp = false;
        } else {
            scrollUpCount = 0;
        }
        View child;
        float childTextAlpha = !hasFocus() ? 0.5f : 1f;
        if (linearMode) {
            // A row is added below only once the lowest row reaches the bottom edge and is not the
            // last item. Otherwise bottomRowY just follows the lowest row up.
            if (bottomRowY + itemHeight >= viewHeight && bottomItemIndex != mAdapterItemsCount - 1) {
                float y = getItemViewAt(bottomItemIndex).getY() + itemHeight;
                bottomItemIndex++;
                child = mAdapter.getView(bottomItemIndex, recycleBin.obtainView(), GuideList.this);
                child.findViewById(R.id.vg_guide_item).setAlpha(childTextAlpha);
                child.setY(y);
                addView(child);
                mItems.add(new ListElement(child, bottomItemIndex));
            } else {
                bottomRowY -= itemHeight;
            }

        } else {
            // In cyclic mode the new bottom index wraps with modulo; with 10 items, index 9 goes
            // to 0.
            float y = getItemViewAt(bottomItemIndex).getY() + itemHeight;
            bottomItemIndex = (bottomItemIndex + 1) % mAdapterItemsCount;
            child = mAdapter.getView(bottomItemIndex, recycleBin.obtainView(), GuideList.this);
            child.findViewById(R.id.vg_guide_item).setAlpha(childTextAlpha);


            child.setY(y);
            addView(child);
            mItems.add(new ListElement(child, bottomItemIndex));
        }

        final View prevView = getItemViewAt(mCurItemIndex);
        if (!destroyImmediately) {
            notifyOnItemViewChangedListener(prevView, false);
        }

        if (linearMode) {
            mCurItemIndex++;
        } else {
            // With 10 items, index 9 advances to 0.
            mCurItemIndex = (mCurItemIndex + 1) % mAdapterItemsCount;
        }
        final View curView = getItemViewAt(mCurItemIndex);

        // Same instant mode as scrollDown; the count is held at 4 after each instant step, so a
        // further fast press triggers it again.
        if (scrollUpCount == 5) {
            scrollUpCount--;
            if (mRequestAnimationFreeze) {
                mIsAnimationFrozen = true;
                mRequestAnimationFreeze = false;
            }
            for (int j = 0; j < mItems.size(); j++) {
                View view1 = mItems.get(j).view;
                view1.setY(view1.getY() - itemHeight);
            }

            if (linearMode) {
                // A negative topRowY means the top row already starts above the screen. After the
                // move it lies wholly above and is recycled, and the new top row then sits at the
                // same topRowY. Otherwise topRowY just follows the top row up.
                if (topRowY < 0) {
                    View view1 = detachItemView(topItemIndex);
                    topItemIndex++;
                    removeView(view1);
                    recycleBin.recycle(view1);
                } else {
                    topRowY -= itemHeight;
                }
            } else {
                View view = detachItemView(topItemIndex);
                topItemIndex = (topItemIndex + 1) % mAdapterItemsCount;
                removeView(view);
                recycleBin.recycle(view);
            }

            if (!destroyImmediately) {
                notifySelection();
                notifyOnItemViewChangedListener(curView, true);
            }
            handler.postDelayed(resetScrollUpFlag, 1000);
        } else {
            // Held until the animation ends; presses arriving meanwhile are dropped or marked
            // fast.
            mIsScrollingUp = true;

            for (int j = 0; j < mItems.size(); j++) {
                final View view1 = mItems.get(j).view;
                if (view1 == curView) {
                    curView
                            .animate()
                            .yBy(-itemHeight)
                            .setDuration(200)
                            .setInterpolator(scrollInterpolator)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animator1) {
                                    // Trims the top edge once the rows have moved, as the instant
                                    // branch does.
                                    if (linearMode) {
                                        if (topRowY < 0) {
                                            View view = detachItemView(topItemIndex);
                                            topItemIndex++;
                                            removeView(view);
                                            recycleBin.recycle(view);
                                        } else {
                                            topRowY -= itemHeight;
                                        }
                                    } else {
                                        View view = detachItemView(topItemIndex);
                                        topItemIndex = (topItemIndex + 1) % mAdapterItemsCount;
                                        removeView(view);
                                        recycleBin.recycle(view);
                                    }
                                    if (!destroyImmediately) {
                                        notifySelection();
                                        notifyOnItemViewChangedListener(curView, true);
                                    }

                                    // Cleared on a post, as in scrollDown, so the flag drops after
                                    // this callback returns.
                                    curView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mIsScrollingUp = false;
                                        }
                                    });

                                    handler.postDelayed(resetScrollUpFlag, 1000);
                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });


                } else {
                    view1.animate()
                            .yBy(-itemHeight)
                            .setDuration(200)
                            .setInterpolator(scrollInterpolator)
                            .setListener(null);
                }
            }
        }
    }

    /**
     * Removes the first row with this adapter index from mItems and returns its view, or null if
     * there is none. The view stays attached until the caller removes it. Breaking right after the
     * removal keeps the loop from touching the changed list.
     */
    private View detachItemView(int index) {
        View toRemove = null;
        for (ListElement l : mItems) {
            if (l.index == index) {
                toRemove = l.view;
                mItems.remove(l);
                break;
            }
        }
        return toRemove;
    }

    /**
     * With a 1000 px view and 100 px rows: (500 − 50) / 100 = 4, plus 1 gives 5 per side, doubled
     * gives 10, plus 2 gives 12. That covers the 11 rows the first build places plus the one a
     * step adds before trimming. A row taller than the view gives 1. The count goes to RecycleBin
     * and is the list's initial capacity.
     */
    private void initRecycling() {
        int viewCount;
        int itemHeight = this.itemHeight, viewHeight = this.viewHeight;
        if (itemHeight > viewHeight) {
            viewCount = 1;
        } else {
            viewCount = ((viewHeight / 2 - itemHeight / 2) / itemHeight + 1) * 2 + 2;
        }
        recycleBin = new RecycleBin(viewCount);
        mItems = new ArrayList<>(viewCount);
    }

    /**
     * Linear search by adapter index; returns the first match, or null when that item is not on
     * screen.
     */
    private View getItemViewAt(int index) {
        for (ListElement l : mItems) {
            if (l.index == index) return l.view;
        }
        return null;
    }

    /**
     * Other values leave the mode unchanged. Cyclic mode can still be switched to linear at the
     * next rebuild when all items fit.
     */
    public void setMode(int mode) {
        switch (mode) {
            case MODE_LINEAR:
                linearMode = true;
                break;
            case MODE_CYCLIC:
                linearMode = false;
                break;
        }
    }
}
