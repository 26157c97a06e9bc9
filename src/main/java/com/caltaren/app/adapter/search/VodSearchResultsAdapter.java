/*
 * Shows paged video-on-demand search results as rows of title and year, with one trailing progress
 * row while more items remain. Drawing that row requests the next page once. addVodData appends
 * the page, and notifyPageLoaded allows the next request. The search string is stored alongside
 * for callers.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TextUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.List;

public class VodSearchResultsAdapter extends BaseAdapter{

    private OnNeedNextPageListener nextPageListener;
    private ContentService.OnDemandContent vodData;
    private final LayoutInflater inflater;
    private String searchString;

    private final int VIEW_TYPE_LIST_ITEM = 0;
    private final int VIEW_TYPE_PROGRESSBAR = 1;
    /**
     * Stops repeated page requests while the progress row is redrawn; only notifyPageLoaded clears
     * it.
     */
    private boolean isPageLoading;

    public VodSearchResultsAdapter (Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setVodData(ContentService.OnDemandContent vodData) {
        // Old items are cleared before replacement. A null argument leaves that emptied content in
        // place, and the count drops to 0.
        if (this.vodData != null && this.vodData.items != null) {
            this.vodData.items.clear();
        }
        if (vodData != null) {
            this.vodData = vodData;
        }
        notifyDataSetChanged();
    }

    public void addVodData(List<ContentService.OnDemandItem> vod) {
        // Requires content from setVodData, and the new items are appended to the same list.
        vodData.items.addAll(vod);
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_LIST_ITEM: {
                return true;
            }
            case VIEW_TYPE_PROGRESSBAR: {
                return false;
            }
            default:
                return super.isEnabled(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < vodData.items.size() ? VIEW_TYPE_LIST_ITEM : VIEW_TYPE_PROGRESSBAR;
    }

    @Override
    public int getCount() {
        if (vodData == null || vodData.items == null) return 0;
        // For example, 20 loaded items out of totalItems 35 give 21 rows, the last of them the
        // progress row.
        boolean isMoreLoadable = vodData.items.size() < vodData.paging.totalItems;
        return isMoreLoadable ? vodData.items.size() + 1 : vodData.items.size();
    }

    public int getTotalCount() {
        if (vodData == null) return 0;
        return vodData.paging.totalItems;
    }

    @Override
    public ContentService.OnDemandItem getItem(int position) {
        return vodData.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < vodData.items.size()) {
            return getItem(position).id;
        }
        // The progress row uses its position as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_LIST_ITEM: {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_vod_search_result, parent, false);
                    convertView.setAlpha(1.0f);

                    TypefaceTools.setAppDefaultTypeface(convertView);
                }

                ContentService.OnDemandItem vodItem = vodData.items.get(position);

                TextView titleText = (TextView) convertView.findViewById(R.id.tv_title);
                titleText.setText(vodItem.name);

                TextView yearText = (TextView) convertView.findViewById(R.id.tv_year);
                yearText.setText(TextUtils.getYear(vodItem));

                break;
            }
            case VIEW_TYPE_PROGRESSBAR: {
                // Inflated fresh on each call, so a recycled convertView is never used for this
                // row.
                convertView = inflater.inflate(R.layout.item_teleteka_progressbar, parent, false);
                TypefaceTools.setAppDefaultTypeface(convertView);

                if (nextPageListener != null && !isPageLoading) {
                    isPageLoading = true;
                    // With 20 items per page, 20 loaded items ask for page 2. So do 30 items,
                    // because integer division gives 1.
                    int page = (vodData.items.size() / vodData.paging.itemsOnPage) + 1;
                    nextPageListener.onNeedNextPage(page);
                }

                break;
            }
        }

        return convertView;
    }

    public void notifyPageLoaded() {
        isPageLoading = false;
    }

    public void setOnNeedNextPageListener(OnNeedNextPageListener onNeedNextPageListener) {
        this.nextPageListener = onNeedNextPageListener;
    }

    public String getSearchString() {
        // Null is returned as an empty string.
        return searchString == null ? "" : searchString;
    }

    public void setSearchString(String filter) {
        this.searchString = filter;
    }
}
