/*
 * Holds spare item views for reuse in FIFO order: recycle appends to the end, and obtainView takes
 * from the front or returns null when nothing is stored.
 */
package com.caltaren.app.container.guidelist;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecycleBin {
    private List<View> items;

    public RecycleBin() {
        this.items = new ArrayList<>();
    }

    /**
     * The given list is used as the store itself; with a null list obtainView returns null.
     */
    public RecycleBin(List<View> items) {
        this.items = items;
    }

    public RecycleBin(int size) {
        this.items = new ArrayList<>(size);
    }

    public View obtainView(){
        if(items == null){
            return null;
        }

        return items.size() > 0 ? items.remove(0) : null;
    }

    public void recycle(View view){
        items.add(view);
    }
}
