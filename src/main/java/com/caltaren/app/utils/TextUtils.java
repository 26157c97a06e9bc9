/*
 * Builds display text for on-demand items: a comma-separated genre list resolved against the genre
 * catalogue in settings, and the release year. It also maps the negative special-listing content
 * types to request type values.
 */
package com.caltaren.app.utils;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.iptvhub.app.R;

import java.text.SimpleDateFormat;

public class TextUtils {

	public static String getGenresString(Context cx, ContentService.OnDemandItem item) {
		// Returns null when the item has no genre ids or settings hold no catalogue, and an empty
		// string when none of its ids match.
		if (item.contentGenres != null) {
			final ContentService.ContentGenres vodGenres = TVApp.getSettings().getVodGenres();

			if (vodGenres != null) {
				StringBuilder builder = new StringBuilder();

				// Names come out in catalogue order, not the item's order. The genre whose name
				// equals genre_to_remove is left out, and a repeated id in the item appends its
				// name again.
				for (ContentService.ContentGenre genre : vodGenres.genres) {
					for (int genreId : item.contentGenres) {
						if (genre.id == genreId) {
							if (!genre.name.equals(cx.getString(R.string.genre_to_remove))) {
								if (builder.length() > 0) {
									builder.append(", ");
								}
								builder.append(genre.name);
							}
						}
					}
				}

				return builder.toString();
			}
		}

		return null;
	}

	// Special listings use negative content type ids
	public static int getRequestType(int contentType) {
		// Example: -3 gives TopHundredWatched, while 0, any positive type or anything below -12
		// gives AllItems.
		if (contentType == -1) {
			return JsonService.OnDemandRequestType.SearchByName.getValue();
		} else if (contentType == -2) {
			return JsonService.OnDemandRequestType.JustAdded.getValue();
		} else if (contentType == -3) {
			return JsonService.OnDemandRequestType.TopHundredWatched.getValue();
		} else if (contentType == -4) {
			return JsonService.OnDemandRequestType.LastWeek.getValue();
		} else if (contentType == -5) {
			return JsonService.OnDemandRequestType.Today.getValue();
		} else if (contentType == -6) {
			return JsonService.OnDemandRequestType.Yesterday.getValue();
		} else if (contentType == -7) {
			return JsonService.OnDemandRequestType.BeforeYesterday.getValue();
		} else if (contentType == -8) {
			return JsonService.OnDemandRequestType.ThreeDaysAgo.getValue();
		} else if (contentType == -9) {
			return JsonService.OnDemandRequestType.FourDaysAgo.getValue();
		} else if (contentType == -10) {
			return JsonService.OnDemandRequestType.FiveDaysAgo.getValue();
		} else if (contentType == -11) {
			return JsonService.OnDemandRequestType.SixDaysAgo.getValue();
		} else if (contentType == -12) {
			return JsonService.OnDemandRequestType.SevenDaysAgo.getValue();
		} else {
			return JsonService.OnDemandRequestType.AllItems.getValue();
		}
	}

	public static String getYear(ContentService.OnDemandItem item) {
		// Formats with the device's default zone and locale, so a time near midnight on the last
		// day of a year can fall in a different year than it does in UTC.
		SimpleDateFormat yearSdf = new SimpleDateFormat("yyyy");
		if (item instanceof ContentService.ProgramGuideItem) {
			ContentService.ProgramGuideItem pgItem = (ContentService.ProgramGuideItem) item;

			// Guide items take the year of their most recent airing; other items use item_date.
			return yearSdf.format(pgItem.recentAirTime.startTime);
		} else {
			return yearSdf.format(item.item_date);
		}
	}
}
