/*
 * Shows an all-genres entry followed by one entry per genre, and reports item ids as genre ids,
 * with 0 for the all-genres row.
 */
package com.caltaren.app.adapter.spinner;

import android.content.Context;

import com.caltaren.app.api.json.ContentService;
import com.iptvhub.app.R;

import java.util.List;

public class TvGenresSpinnerAdapter extends BaseSpinnerAdapter {

	private List<ContentService.ContentGenre> genres;

	public TvGenresSpinnerAdapter(final Context context) {
		super(context);
	}

	@Override
	public long getItemId(int position) {

		// Row 0 is the all-genres entry and row n maps to genres[n-1], e.g. for genres [A, B]
		// position 2 returns B.id; positions above 0 need setGenres to have run.
		return position == 0 ? 0 : genres.get(position - 1).id;
	}

	public void setGenres(List<ContentService.ContentGenre> genres) {
		this.genres = genres;
		// The extra slot keeps index 0 for the all-genres label and shifts every genre name up by
		// one.
		mOptions = new String[this.genres.size() + 1];
		mOptions[0] = mContext.getString(R.string.all_genres);
		for (int i = 0; i < this.genres.size(); i++) {
			mOptions[i + 1] = this.genres.get(i).name;
		}
	}
}
