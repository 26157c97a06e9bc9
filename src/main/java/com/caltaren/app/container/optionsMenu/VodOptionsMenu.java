/*
 * Shows a one-option menu that picks the sort order for a listing from a spinner inside an
 * inflated layout. After inflation, onFinishInflate finds the title, spinner and arrow under the
 * sort container and restores the last saved sort index from settings. It then wires the handlers:
 * the arrow turns on touch release and turns back on any selection, and each chosen position goes
 * to an optional listener. closeSpinners, isAnySpinnerOpen and requestFocus read the sortSpinner
 * field set during inflation, so they must not be called before onFinishInflate.
 */
package com.caltaren.app.container.optionsMenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.spinner.BaseSpinnerAdapter;
import com.caltaren.app.container.SpinnerWithArrow;
import com.iptvhub.app.R;

public class VodOptionsMenu extends LinearLayout {

    /**
     * Set by every constructor and used later in onFinishInflate for the title string and the
     * adapter.
     */
    private Context context;

    private View sortContainer;

    private TextView sortTitle;

    private SpinnerWithArrow sortSpinner;

    private View sortArrow;

    /**
     * Gets each selected sort position; when it is null, selections are dropped.
     */
    private IVodOptionsMenu listener;

    public VodOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public VodOptionsMenu(Context context) {
        super(context);
        setContext(context);
    }

    public VodOptionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public void closeSpinners() {

        if (sortSpinner.isOpened()) {
            sortSpinner.onClose();
        }

    }

    public boolean isAnySpinnerOpen() {
        return sortSpinner.isOpened();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The views are looked up under the sort container because each spinner row reuses the
        // same generic child ids.
        sortContainer = findViewById(R.id.vg_option_sort);
        sortTitle = (TextView) sortContainer.findViewById(R.id.tv_spinner_title);
        sortTitle.setText(context.getString(R.string.option_sort));
        sortSpinner = (SpinnerWithArrow) sortContainer.findViewById(R.id.spinner);
        sortArrow = sortContainer.findViewById(R.id.iv_spinner_arrow);

        // The spinner gets its own id so the next-focus ids can name it; all four directions point
        // back at it, so directional keys keep focus here.
        sortSpinner.setId(R.id.s_sort);
        sortSpinner.setNextFocusRightId(R.id.s_sort);
        sortSpinner.setNextFocusLeftId(R.id.s_sort);
        sortSpinner.setNextFocusUpId(R.id.s_sort);
        sortSpinner.setNextFocusDownId(R.id.s_sort);

        BaseSpinnerAdapter adapter = new BaseSpinnerAdapter(context, R.array.sort);
        sortSpinner.setAdapter(adapter);

        // The saved index is only read; this class never writes the new sort position back itself.
        int lastSelectedIndex = TVApp.getSettings().getLastSortIndex();

        sortSpinner.setSelection(lastSelectedIndex);

        sortSpinner.setArrow(sortArrow);
        sortSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);

        sortSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Turns the arrow a quarter turn on touch release; returning false lets the
                    // spinner still handle the touch.
                    sortArrow.animate().rotation(90);
                }
                return false;
            }
        });

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sortArrow.animate().rotation(0);

                if (listener != null) {
                    // Only the adapter position is reported, so the listener has to read it
                    // against the order of the sort array.
                    listener.onSortSelected(position);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sortArrow.animate().rotation(0);
            }
        });

    }

    /**
     * Any focus request goes directly to the sort spinner, and true is returned whatever that
     * request yields.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        sortSpinner.requestFocus();
        return true;
    }

    public void setOnOptionSelectedListener(IVodOptionsMenu listener) {
        this.listener = listener;
    }

    private void setContext(Context context) {
        this.context = context;
    }

}
