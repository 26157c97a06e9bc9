/*
 * Converts API channel and program objects, and a channel's last-programs cache entry, into
 * ContentValues keyed by database column names, ready for insert or update. Booleans are stored as
 * 1 or 0.
 */
package com.caltaren.app.sqlite;

import android.content.ContentValues;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.sqlite.data.TvProgram;

public class ContentProviderUtils {
	public static ContentValues createChannelValues(ContentService.Channel channel) {
		ContentValues cv = new ContentValues();
		cv.put("_id", channel.id);
		cv.put("channelName", channel.name);
		cv.put("accessNum", channel.accessNum);
		cv.put("advisory", channel.advisory);
		return cv;
	}

	public static ContentValues createLastProgramsCacheValues(int channelId, long time) {
		ContentValues cv = new ContentValues();
		cv.put("channelId", channelId);
		cv.put("startTime", time);
		// archiveTime is the wall-clock time when the values are built, kept apart from the
		// startTime passed in.
		cv.put("archiveTime", System.currentTimeMillis());
		return cv;
	}

	public static ContentValues createProgramValues(ContentService.ProgramGuideItem program) {
		long startTime = program.recentAirTime.startTime.getTime();
		ContentValues cv = new ContentValues();
		cv.put(TvProgram.COLUMN_ID, program.id);
		cv.put(TvProgram.COLUMN_NAME, program.name);
		cv.put(TvProgram.COLUMN_START_TIME, startTime);
		// The end time adds length minutes in milliseconds; for example a start S with length 45
		// gives S + 2,700,000. The long literal keeps the product from overflowing int.
		cv.put(TvProgram.COLUMN_END_TIME, startTime + (program.length * 60000L));
		cv.put(TvProgram.COLUMN_CHANNEL_ID, program.recentAirTime.channelID);
		cv.put(TvProgram.COLUMN_LENGTH, program.length);
		cv.put(TvProgram.COLUMN_PLAYING_NOW, program.recentAirTime.playingNow ? 1 : 0);
		cv.put(TvProgram.COLUMN_ARCHIVED, program.recentAirTime.archived ? 1 : 0);
		cv.put(TvProgram.COLUMN_FAVORITE, program.bookmarked ? 1 : 0);
		cv.put(TvProgram.COLUMN_DESCRIPTION, program.description);
		cv.put(TvProgram.COLUMN_IMAGE_COUNT, program.imageCount);
		cv.put(TvProgram.COLUMN_ADVISORY, program.advisory);
		return cv;
	}
}
