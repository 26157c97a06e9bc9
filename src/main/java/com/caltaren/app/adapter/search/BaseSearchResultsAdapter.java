/*
 * Adds a search string to the paged program list, reported as an empty string when none has been
 * set.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;

import com.caltaren.app.adapter.programs.BaseProgramsAdapter;

public class BaseSearchResultsAdapter extends BaseProgramsAdapter{
    private String searchString;
    public BaseSearchResultsAdapter(Context context) {
        super(context);
    }

    public String getSearchString() {
        return searchString == null ? "" : searchString;
    }

    public void setSearchString(String filter) {
        this.searchString = filter;
    }
}
