/*
 * Swallows left and right key events for half a second after the list gains focus, each direction
 * only while its filter flag is on. onFocusChanged records the moment focus arrives on the uptime
 * clock, and dispatchKeyEvent measures against it.
 */
package com.caltaren.app.container.genres;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

public class GenresListView extends ListView {

    private boolean needFilterDpadRight;
    private boolean needFilterDpadLeft;
    private long lastFocusTime;

    public GenresListView(Context context) {
        super(context);
    }

    public GenresListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public GenresListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public void setNeedFilterDpadLeft(boolean filterDpadLeft) {
        needFilterDpadLeft = filterDpadLeft;
    }

    public void setNeedFilterDpadRight(boolean filterDpadRight) {
        needFilterDpadRight = filterDpadRight;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up events inside the window are consumed. With focus at 1000 ms, a press
        // at 1400 is dropped but one at 1500 passes, since 500 is not under 500.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && needFilterDpadRight && SystemClock.uptimeMillis() - lastFocusTime < 500) {
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && needFilterDpadLeft && SystemClock.uptimeMillis() - lastFocusTime < 500) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            lastFocusTime = SystemClock.uptimeMillis();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
