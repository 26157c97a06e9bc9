/*
 * Feeds channels to a list of radio covers, where each row is an ItemRadioCover that renders the
 * channel it is given. The caller's list is kept without copying, and a null list counts as empty.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.container.ItemRadioCover;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.List;

public class RadioCoversAdapter extends BaseAdapter {

	private List<ContentService.Channel> channels;
	private LayoutInflater inflater;
	
	public RadioCoversAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return channels == null ? 0 : channels.size();
	}

	@Override
	public ContentService.Channel getItem(int position) {
		// A missing list or an out-of-range position returns null instead of an item.
		if ((channels == null) || (position >= getCount())) return null;
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Past the end of the list, the position itself serves as the id; otherwise the channel id
		// is used.
		return position >= getCount() ? position : getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout's root must be an ItemRadioCover, because the view is cast to that type
			// when bound.
			convertView = inflater.inflate(R.layout.item_radio_cover, parent, false);
			TypefaceTools.setAppDefaultTypeface(convertView);
		}
		
		((ItemRadioCover) convertView).setItem(getItem(position));
		
		return convertView;
	}

	public void setChannels(List<ContentService.Channel> channels) {
		// The list is not copied and no refresh is triggered, so the caller has to call
		// notifyDataSetChanged after changing it.
		this.channels = channels;
	}

}
