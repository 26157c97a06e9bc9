/*
 * Displays the guide's program column as a GuideList whose adapter is a ProgramListAdapter and
 * whose context is the TvGuideActivity. When the adapter reports a change, the observer moves the
 * current index to the adapter's selected program and asks for a new layout. Right D-pad opens the
 * activity's details view for the current program if it has info. Focus changes close that details
 * view, record when focus arrived, and switch the selection colour and item opacity.
 * freezeAnimations sets a freeze request at once, but lifts it only after a delay.
 */
package com.caltaren.app.container.guidelist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.adapter.ProgramListAdapter;
import com.iptvhub.app.R;

public class ProgramList extends GuideList {

    /**
     * Both callbacks do the same work: flag the adapter as changed, move mCurItemIndex to the
     * adapter's selected program, and request a layout so the list is rebuilt around that program.
     */
    public DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mAdapterChanged = true;
            mCurItemIndex = getAdapter().getSelectedProgramPosition();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mAdapterChanged = true;
            mCurItemIndex = getAdapter().getSelectedProgramPosition();
            requestLayout();
        }
    };

    /**
     * Cast of the base list's adapter; any adapter other than a ProgramListAdapter fails here with
     * a ClassCastException.
     */
    private ProgramListAdapter getAdapter() {
        return (ProgramListAdapter) mAdapter;
    }

    /**
     * The view must be created with a TvGuideActivity as its context, or this cast fails.
     */
    private TvGuideActivity getActivity() {
        return (TvGuideActivity) mContext;
    }

    public ProgramList(Context context) {
        super(context);
    }

    public ProgramList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgramList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The key is consumed even when the program has no info, so right never reaches
                // the base list's key handling.
                if (getAdapter().hasInfo(mCurItemIndex)) {
                    getActivity().openDetailsFragment();
                }

                return true;
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * Notifies ProgramLists of focus changing
     *
     * @param focused   value if list now have focus
     * @param direction none used at the moment
     * @param saved     none used at the moment
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect saved) {
        if (focused) {
            getActivity().closeDetailsFragment();
            mGainFocusTime = SystemClock.uptimeMillis();
        }
        // While mAdapterChanged is set, only the details close and the timestamp above run;
        // selection colour and item alpha stay unchanged.
        if (mAdapterChanged) {
            return;
        }

        float alpha;
        int bgColor;

        // Focused lists show the focus selection colour at full opacity; unfocused ones show the
        // no-focus colour with items at half opacity.
        if (focused) {
            bgColor = R.color.bg_selection_focus;
            alpha = 1.0f;
        } else {
            bgColor = R.color.bg_selection_nofocus;
            alpha = .5f;
        }

        mSelection.setBackgroundColor(getResources().getColor(bgColor));

        notifyOnItemViewChangedListener(null, focused);

        // Only item views currently held in mItems are dimmed; the alpha goes on each item's inner
        // vg_guide_item view, not on the row itself.
        for (ListElement item : mItems) {
            item.view.findViewById(R.id.vg_guide_item).setAlpha(alpha);
        }
    }

    /**
     * Freezing takes effect at once. Unfreezing runs 200 ms later and also clears the frozen state
     * and both scroll-direction flags.
     */
    public void freezeAnimations(boolean freeze) {
        if (freeze) {
            mRequestAnimationFreeze = freeze;
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRequestAnimationFreeze = false;
                    mIsAnimationFrozen = false;

                    mIsScrollingDown = false;
                    mIsScrollingUp = false;
                }
            }, 200);
        }
    }
}
