/*
 * A ListView whose focus-change override only calls the registered focus listener.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ProgramsListView extends ListView {

    public ProgramsListView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        // Replaces the superclass's focus handling completely, because super is not called; the
        // listener is called directly so it still receives every gain and loss.
        View.OnFocusChangeListener listener;
        if ((listener = getOnFocusChangeListener()) != null)
            listener.onFocusChange(this, gainFocus);
    }

    public ProgramsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
