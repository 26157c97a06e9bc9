package com.caltaren.app.adapter;

/**
 * Asks for the given page of a paged list once its end is shown.
 */
public interface OnNeedNextPageListener {
    void onNeedNextPage(int page);
}
