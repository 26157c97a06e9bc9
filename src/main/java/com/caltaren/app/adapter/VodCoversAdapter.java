/*
 * Shows on-demand items as cover cards in a portrait or landscape layout and loads more on demand.
 * While fewer items are held than paging.totalItems, one progress row is appended. Binding that
 * row asks the listener for the next page once, until notifyPageLoaded clears the request flag.
 * Data arrives as OnDemandContent or as a ProgramGuide that is repacked into one; addData appends
 * a page and setData replaces the content.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.container.ItemCover;
import com.caltaren.app.utils.TypefaceTools;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.List;

public class VodCoversAdapter extends BaseAdapter {

	/**
	 * View types: real cover rows and the trailing progress row.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_PROGRESS = 1;
	
	private ContentService.OnDemandContent content;
	private LayoutInflater inflater;
	private OnNeedNextPageListener pageListener;
	/**
	 * Set once a page request is sent, so rebinding the progress row doesn't send it again.
	 */
	private boolean pageRequested;
	/**
	 * An AppCache image type: IMAGE_TYPE_VOD selects portrait layouts and any other value selects
	 * landscape.
	 */
	private int coverType;
	private int genreId;
	
	public VodCoversAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		coverType = AppCache.IMAGE_TYPE_VOD;
	}

    public void addData(ContentService.OnDemandContent data) {
        // Appends the page to the current list in place; content must already be set.
        content.items.addAll(data.items);
        notifyDataSetChanged();
    }

	@Override
	public boolean areAllItemsEnabled() {
		// Together with isEnabled, this keeps the progress row from being clickable.
		return false;
	}

	@Override
	public int getCount() {
		if ((content == null) || (content.items == null) || (content.items.size() == 0))
			return 0;
		
		// Adds one position for the progress row while more items remain on the server; for
		// example, 20 of 45 items gives 21 rows, and 45 of 45 gives 45.
		return content.items.size() < content.paging.totalItems ? content.items.size() + 1 : content.items.size();
	}

	public int getCurGenreId() {
		return genreId;
	}
	
	public ContentService.OnDemandContent getData() {
		return content;
	}

	@Override
	public ContentService.OnDemandItem getItem(int position) {
		if ((content == null) || (content.items == null)
				|| (position >= content.items.size()))
			return null;
		
		return content.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The progress row uses its position as its id.
		return position >= content.items.size() ? position : getItem(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		return position < content.items.size() ? TYPE_ITEM : TYPE_PROGRESS;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
				
		switch (type) {
		case TYPE_ITEM:
			if (convertView == null) {
				convertView = inflater.inflate(coverType == AppCache.IMAGE_TYPE_VOD ? R.layout.item_vod_cover_portrait : R.layout.item_vod_cover_landscape, parent, false);
				TypefaceTools.setAppDefaultTypeface(convertView);
			}
			((ItemCover) convertView).setItem(getItem(position), coverType);
			break;
		case TYPE_PROGRESS:
			// The progress row isn't reused; a fresh view is inflated each time it is bound.
			convertView = inflater.inflate(coverType == AppCache.IMAGE_TYPE_VOD ? R.layout.item_vod_progressbar_portrait : R.layout.item_vod_progressbar_landscape, parent, false);
			TypefaceTools.setAppDefaultTypeface(convertView);
			if ((pageListener != null) && !pageRequested) {
				pageRequested = true;
				// Pages are numbered from 1: with 20 items and 20 per page, the next page is 20 /
				// 20 + 1 = 2. itemsOnPage must not be zero.
				int pageNum = content.items.size() / content.paging.itemsOnPage + 1;
				pageListener.onNeedNextPage(pageNum);
			}
			break;
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only cover rows are enabled; the progress row is not.
		switch (getItemViewType(position)) {
		case TYPE_ITEM:
			return true;
		case TYPE_PROGRESS:
			return false;
		default:
			return super.isEnabled(position);
		}
	}

	public boolean isPortrait() {
		return coverType == AppCache.IMAGE_TYPE_VOD;
	}
	
	public void notifyPageLoaded() {
		pageRequested = false;
	}

	public void resetData() {
		if (content != null && content.items != null) {
            content.items.clear();
            notifyDataSetChanged();
        }
	}

	public void setCoverImageType(int type) {
		coverType = type;
	}

	public void setCurGenreId(int genreId) {
		this.genreId = genreId;
	}

	public void setData(ContentService.OnDemandContent content) {
        // Clears the old list in place before the swap; if the new content is null, the old object
        // stays but is empty.
        if (this.content != null) this.content.items.clear();
        if (content != null) this.content = content;
		notifyDataSetChanged();
	}

    public void addData(ContentService.ProgramGuide programs) {
        // Appends the guide page's items to the current content, which must already exist.
        content.items.addAll(programs.items);
        notifyDataSetChanged();
    }

    public void setData(ContentService.ProgramGuide programs) {
        if (content != null) content.items.clear();
        if (programs != null) {
            // Repacks the guide's items, filter and paging into a new OnDemandContent with its own
            // copy of the item list, so later appends don't change programs.items.
            content = new ContentService.OnDemandContent();
            content.items = new ArrayList<ContentService.OnDemandItem>(programs.items);
            content.filter = programs.filter;
            content.paging = programs.paging;
        }
        notifyDataSetChanged();
    }

	public void setOnNeedNextPageListener(OnNeedNextPageListener listener) {
		this.pageListener = listener;
	}

}
