package com.caltaren.app.adapter.search;

import android.content.Context;

/**
 * Live TV and DVR search results, shown as the base program rows.
 */
public class TvSearchResultsAdapter extends BaseSearchResultsAdapter {

    public TvSearchResultsAdapter(Context context) {
        super(context);
    }
}
