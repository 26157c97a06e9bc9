package com.caltaren.app.container.guidelist;

import android.view.View;

/**
 * A row view of a GuideList and the adapter index it shows.
 */
public class ListElement {
    View view;
    int index;

    public ListElement(View view, int index) {
        this.view = view;
        this.index = index;
    }
}
