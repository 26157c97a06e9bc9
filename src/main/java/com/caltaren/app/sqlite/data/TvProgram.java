/*
 * Column names and a plain field holder for a cached TV program row. The converting constructor
 * fills the same fields from an API ProgramGuideItem that ContentProviderUtils.createProgramValues
 * writes out as ContentValues.
 */
package com.caltaren.app.sqlite.data;

import com.caltaren.app.api.json.ContentService;

public class TvProgram {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "programName";
	public static final String COLUMN_START_TIME = "startTime";
	public static final String COLUMN_END_TIME = "endTime";
	public static final String COLUMN_CHANNEL_ID = "channelId";
	public static final String COLUMN_LENGTH = "length";
	public static final String COLUMN_PLAYING_NOW = "playingNow";
	public static final String COLUMN_ARCHIVED = "archived";
	public static final String COLUMN_FAVORITE = "favorite";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_IMAGE_COUNT = "imageCount";
	public static final String COLUMN_ADVISORY = "advisory";
	/**
	 * This is the same archiveTime key that ContentProviderUtils.createLastProgramsCacheValues
	 * fills with the current time.
	 */
	public static final String COLUMN_CACHE_TIME = "archiveTime";
	
	/**
	 * Sorting by start time without a direction gives ascending order in SQL.
	 */
	public static final String DEFAULT_SORT_ORDER = TvProgram.COLUMN_START_TIME;

	public int _id;
	public String programName;
	public long startTime, endTime;
	public int channelId;
	public int length;
	public boolean playingNow, archived, favorite;
	public String description;
	public int imageCount;
	public int advisory;
	
	
	public TvProgram() {
	}
	
	public TvProgram(ContentService.ProgramGuideItem program) {
		_id = program.id;
		programName = program.name;
		startTime = program.recentAirTime.startTime.getTime();
		// Derived as in createProgramValues, with length taken as minutes; for example length 30
		// ends 1,800,000 ms after startTime.
		endTime = startTime + (program.length * 60000L);
		channelId = program.recentAirTime.channelID;
		playingNow = program.recentAirTime.playingNow;
		archived = program.recentAirTime.archived;
		description = program.description;
		imageCount = program.imageCount;
		favorite = program.bookmarked;
		length = program.length;
		advisory = program.advisory;
	}

}
