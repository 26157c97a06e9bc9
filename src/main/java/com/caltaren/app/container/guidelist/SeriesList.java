package com.caltaren.app.container.guidelist;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Episode list of a series dialog. Its selection is drawn with a colour, as in ProgramList.
 */
public class SeriesList extends GuideList {

    public SeriesList(Context context) {
        super(context);
    }

    public SeriesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
