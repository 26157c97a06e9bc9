/*
 * Lists application search results by name and icon, loading each icon asynchronously from the
 * item's icon URL. It also keeps the search string that the results belong to.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.List;

public class AppSearchResultsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private String searchString;
    private List<AppItem> apps;

    public AppSearchResultsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setApps(List<AppItem> apps) {
        // The previous list is emptied before it is replaced. A null argument leaves that emptied
        // list in place, so the adapter then shows nothing.
        if (this.apps != null) {
            this.apps.clear();
        }
        if (apps != null) {
            this.apps = apps;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (apps == null) return 0;
        return apps.size();
    }

    @Override
    public AppItem getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_app_search_result, parent, false);
            // Set only when a row is first inflated; recycled rows keep the alpha they already
            // have.
            convertView.setAlpha(1.0f);

            TypefaceTools.setAppDefaultTypeface(convertView);
        }

        AppItem appItem = getItem(position);
        TextView nameText = (TextView) convertView.findViewById(R.id.tv_app_name);
        nameText.setText(appItem.name);

        ImageView appIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
        AppCache.assignAsync(appIcon, appItem.getIconUrl(), R.drawable.app_icon_blank, 0);

        return convertView;
    }

    public String getSearchString() {
        // Null maps to an empty string, so callers can compare the value without a null check.
        return searchString == null ? "" : searchString;
    }

    public void setSearchString(String filter) {
        this.searchString = filter;
    }
}
