/*
 * Shows recent search strings in a drop-down, one text row each, taken from a copy of the list
 * given at construction.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

public class RecentSearchesAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

    List<String> searches;

    public RecentSearchesAdapter(Context context, List<String> searches) {
        inflater = LayoutInflater.from(context);
        // Copies the list so later edits to the caller's list don't reach the drop-down; searches
        // must not be null here.
        this.searches = new ArrayList<String>(searches);
    }

	@Override
	public int getCount() {
		return searches == null ? 0 : searches.size();
	}

	@Override
	public String getItem(int position) {
		return searches.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row shares id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_drop_down, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
		}
		
		((TextView)convertView.findViewById(R.id.tv_option)).setText(getItem(position));
		// for Selector
		convertView.setBackgroundResource(R.drawable.selector_dropdown_item);
		return convertView;
	}

}
