/*
 * Maps each search-scope label back to a content-type value by comparing it with the localized
 * section strings, so the spinner's item id tells the caller which kind of content to search.
 */
package com.caltaren.app.adapter.spinner;

import android.content.Context;

import com.caltaren.app.api.json.JsonService;
import com.iptvhub.app.R;

public class SearchScopeSpinnerAdapter extends BaseSpinnerAdapter {

	public SearchScopeSpinnerAdapter(final Context context, final String[] options) {
		super(context, options);
	}

	public SearchScopeSpinnerAdapter(final Context context, final int optionsResId) {
		super(context, optionsResId);
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions and labels matching none of the five section strings both yield
		// Long.MIN_VALUE, so callers must check for it before using the id.
		if (position >= getCount()) {
			return Long.MIN_VALUE;
		}

		// Matching is by displayed text, so options must come from these same localized strings;
		// e.g. a label equal to getString(section_vod) returns ContentType.VOD.getValue().
		if (mOptions[position].equals(mContext.getString(R.string.section_tv))) {
			return JsonService.ContentType.LiveTV.getValue();

		} else if (mOptions[position].equals(mContext.getString(R.string.section_dvr))) {
			return JsonService.ContentType.DVR.getValue();

		} else if (mOptions[position].equals(mContext.getString(R.string.section_vod))) {
			return JsonService.ContentType.VOD.getValue();

		} else if (mOptions[position].equals(mContext.getString(R.string.section_ttk))) {
			return JsonService.ContentType.ArcPlus.getValue();

		} else if (mOptions[position].equals(mContext.getString(R.string.section_apps))) {
			return JsonService.ContentType.Games.getValue();

		} else {
			return Long.MIN_VALUE;
		}
	}
}
