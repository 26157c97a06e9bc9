/*
 * Shows a one-option menu that picks the player's aspect setting from a spinner inside an inflated
 * layout. After inflation, onFinishInflate finds the title, spinner and arrow under one container,
 * restores the last saved aspect index, and wires the touch and selection handlers. Those handlers
 * turn the arrow and pass the chosen position to an optional listener. closeSpinners,
 * isAnySpinnerOpen and requestFocus all use the spinner field, so they need onFinishInflate to
 * have run first.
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

public class PlayerOptionsMenu extends LinearLayout {

    /**
     * Kept by every constructor so that onFinishInflate can later load the title string and build
     * the adapter.
     */
    private Context context;

    private View aspectContainer;
    private TextView titleView;
    private SpinnerWithArrow spinner;

    private View arrow;

    /**
     * Gets each selected aspect position; it may be null, and a selection made while it is null is
     * not passed on.
     */
    private IPlayerOptionsMenu listener;

    public PlayerOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public PlayerOptionsMenu(Context context) {
        super(context);
        setContext(context);
    }

    public PlayerOptionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public void closeSpinners() {

        if (spinner.isOpened()) {
            spinner.onClose();
        }

    }

    public boolean isAnySpinnerOpen() {
        return spinner.isOpened();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The title, spinner and arrow are looked up inside the container rather than the whole
        // menu, because every spinner row uses the same child ids.
        aspectContainer = findViewById(R.id.vg_option_aspect);
        titleView = (TextView) aspectContainer.findViewById(R.id.tv_spinner_title);
        titleView.setText(context.getString(R.string.option_aspect));
        spinner = (SpinnerWithArrow) aspectContainer.findViewById(R.id.spinner);
        arrow = aspectContainer.findViewById(R.id.iv_spinner_arrow);

        // The spinner gets its own id so that the next-focus ids can refer to it; pointing all
        // four directions back at itself keeps directional-key focus on this spinner.
        spinner.setId(R.id.s_aspect);
        spinner.setNextFocusRightId(R.id.s_aspect);
        spinner.setNextFocusLeftId(R.id.s_aspect);
        spinner.setNextFocusUpId(R.id.s_aspect);
        spinner.setNextFocusDownId(R.id.s_aspect);

        BaseSpinnerAdapter adapter = new BaseSpinnerAdapter(context, R.array.aspect);
        spinner.setAdapter(adapter);

        // The saved index is only read here; nothing in this class writes it back when the
        // selection changes.
        int lastSelectedIndex = TVApp.getSettings().getLastAspectIndex();

        spinner.setSelection(lastSelectedIndex);

        spinner.setArrow(arrow);
        spinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);

        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Turns the arrow a quarter turn when a touch is released; returning false leaves
                // the event unconsumed, so the spinner still gets the touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    arrow.animate().rotation(90);
                }
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The arrow goes back to 0 degrees on any selection, and only the position is
                // passed on, not the item id.
                arrow.animate().rotation(0);
                if (listener != null) {
                    listener.onAspectChanged(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                arrow.animate().rotation(0);
            }
        });

    }

    /**
     * Sends every focus request straight to the spinner, ignoring direction and rectangle, and
     * returns true whatever the spinner's own result.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        spinner.requestFocus();
        return true;
    }

    public void setOnOptionSelectedListener(IPlayerOptionsMenu listener) {
        this.listener = listener;
    }

    private void setContext(Context context) {
        this.context = context;
    }

}
