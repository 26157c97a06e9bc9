/*
 * Extends the genre loader for ArcplusGenreType with a tree of virtual genres. After the server
 * genres arrive, addGenres runs a channel task and blocks on it. Its callback flattens the server
 * tree to four levels and groups it under one parent. It also adds a popular group, plus a
 * channels group with a date tree per channel. Virtual IDs are negated longs packing a first part
 * with a second part that is either a request type or a packed date range, and the static helpers
 * decode them.
 */
package com.caltaren.app.task.genres;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.TaskGetChannels;
import com.caltaren.app.utils.DateUtils;
import com.iptvhub.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TaskGetTtkGenres extends TaskGetGenres {

	/**
	 * A packed day uses 14 bits, with day of year in the upper 9 and the year minus 2000 in the
	 * lower 5, so years 2000 to 2031 fit.
	 */
	private static final int DATE_RANGE_YEAR_MASK = 0x1F;
	private static final int DATE_RANGE_DAY_MASK = 0x1FF;
	private static final int DATE_RANGE_YEAR_RELATIVE_OFFSET = 2000;

	/**
	 * Depth at which collapseGenre starts moving children up, counting a top-level genre as level
	 * 1.
	 */
	private static final int COLLAPSE_LEVEL = 4;

	/*
		Virtual genre IDs are negated 64-bit values:
		- the low 32 bits hold the first part (a channel id, or 0 for the top-level lists)
		- the high 32 bits hold the second part: a JsonService.OnDemandRequestType value,
		  or a packed date range: packedDay(start) << 14 | packedDay(end)
		A single day is encoded by passing the same date for start and end.
	 */
	public static final long GENRE_POPULAR = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredNew.getValue());
	public static final long GENRE_POPULAR_100 = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredWatched.getValue());
	public static final long GENRE_POPULAR_WEEK = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredWatchedWeek.getValue());
	public static final long GENRE_POPULAR_MONTH = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredWatchedMonth.getValue());
	public static final long GENRE_GENRES = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredRated.getValue());
	public static final long GENRE_CHANNELS = makeVirtualId(0, JsonService.OnDemandRequestType.LastWeek.getValue());

	public TaskGetTtkGenres(Context context) {
		super(context, JsonService.ContentGenreType.ArcplusGenreType);
	}

	/**
	 * Example: day of year 3 with year offset 10 gives (3 << 5) | 10 = 106. unpackDate reverses
	 * this as (106 >> 5) & 0x1FF = 3 and 106 & 0x1F = 10.
	 */
	private static int encodeTtkDay(DateTime date) {
		return (((date.getDayOfYear() & DATE_RANGE_DAY_MASK) << 5) | (date.getYear() - DATE_RANGE_YEAR_RELATIVE_OFFSET) & DATE_RANGE_YEAR_MASK);
	}

	private int getDayId(DateTime dateTime) {
		return encodeRange(dateTime, dateTime);
	}

	/**
	 * A day part of 0 cannot come from encodeTtkDay, since day of year starts at 1, so it is
	 * rejected. Time of day and zone come from the current clock.
	 */
	public static DateTime unpackDate(int intDate) {
		int day = (((intDate) >> 5) & DATE_RANGE_DAY_MASK);
		if (day == 0) {
			throw new RuntimeException("date " + intDate + " " + day);
		}
		return new DateTime().withYear(((intDate) & DATE_RANGE_YEAR_MASK) + DATE_RANGE_YEAR_RELATIVE_OFFSET).withDayOfYear(day);
	}

	public static Pair<DateTime, DateTime> unpackDateRange(int range) {
		DateTime dateTime1 = unpackDate(range >> 14);
		DateTime dateTime2 = unpackDate(range & 0xffff);
		return new Pair<DateTime, DateTime>(dateTime1, dateTime2);
	}

	@Override
	protected void addGenres() {
		super.addGenres();

		try {
			// All listener methods other than onChannelsLoaded are empty, so a failed or cancelled
			// channel load leaves the server genres as they are.
			TaskGetChannels getChannelsTask = new TaskGetChannels(mContext, JsonService.ContentType.ArcPlus).setListener(new TaskGetChannels.ILoadChannelsTask() {
				@Override
				public void onChannelsLoadStart() {

				}

				@Override
				public void onChannelsLoaded(List<ContentService.Channel> channels, int resultCode) {
					addChannelGenres(channels);
				}

				@Override
				public void onLoadError(int errorCode) {

				}

				@Override
				public void onCanceled() {

				}
			});
			// Waits for the channel list so the channel genres are added before this task finishes
			getChannelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			getChannelsTask.get();

		} catch (InterruptedException ex) {
			// An interrupted or failed wait is only logged, and the task still reports success
			// with whatever mGenres holds.
			ex.printStackTrace();
		} catch (ExecutionException ex) {
			ex.printStackTrace();
		}
	}

	private void addChannelGenres(List<ContentService.Channel> channels) {
		// Flattening runs before any virtual genre is added, so it walks only server genres.
		collapseGenres(mGenres, COLLAPSE_LEVEL);

		ContentService.ContentGenre allListsGenre = new ContentService.ContentGenre();
		allListsGenre.id = GENRE_GENRES;
		allListsGenre.parentID = 0;
		allListsGenre.childrenIDs = new ArrayList<>(30);
		allListsGenre.name = mContext.getString(R.string.ttk_genres);
		// Every server genre still at the top level moves under GENRE_GENRES. The loop ends before
		// allListsGenre is added, so that group itself stays top-level.
		for (ContentService.ContentGenre g : mGenres) {
			if (g.parentID == 0) {
				g.parentID = GENRE_GENRES;
				allListsGenre.childrenIDs.add(g.id);
			}
		}
		mGenres.add(allListsGenre);

		ContentService.ContentGenre topWeek = new ContentService.ContentGenre();
		topWeek.id = GENRE_POPULAR_WEEK;
		topWeek.parentID = GENRE_POPULAR;
		topWeek.name = mContext.getString(R.string.ttk_top_week);
		mGenres.add(topWeek);

		ContentService.ContentGenre topMonth = new ContentService.ContentGenre();
		topMonth.id = GENRE_POPULAR_MONTH;
		topMonth.parentID = GENRE_POPULAR;
		topMonth.name = mContext.getString(R.string.ttk_top_month);
		mGenres.add(topMonth);

		ContentService.ContentGenre top100 = new ContentService.ContentGenre();
		top100.id = GENRE_POPULAR_100;
		top100.parentID = GENRE_POPULAR;
		top100.name = mContext.getString(R.string.ttk_top_year);
		mGenres.add(top100);

		ContentService.ContentGenre popularGenre = new ContentService.ContentGenre();
		popularGenre.id = GENRE_POPULAR;
		popularGenre.parentID = 0;
		// A fixed-size list, so the popular group takes no further children.
		popularGenre.childrenIDs = Arrays.asList(GENRE_POPULAR_WEEK, GENRE_POPULAR_MONTH, GENRE_POPULAR_100);
		popularGenre.name = mContext.getString(R.string.ttk_popular);
		mGenres.add(popularGenre);

		ContentService.ContentGenre channelsGenre = new ContentService.ContentGenre();
		channelsGenre.id = GENRE_CHANNELS;
		channelsGenre.parentID = 0;
		channelsGenre.childrenIDs = new ArrayList<>(50);
		channelsGenre.name = mContext.getString(R.string.ttk_channels);
		mGenres.add(channelsGenre);

		boolean done = false;
		List<Long> channelDayGenres = new ArrayList<>();
		for (ContentService.Channel channel : channels) {
			ContentService.ContentGenre genre = new ContentService.ContentGenre();
			// Each channel genre covers the last seven days up to now, with the channel id as the
			// first part.
			genre.id = makeVirtualId(channel.id, encodeRange(new DateTime().minusDays(7), new DateTime()));
			genre.parentID = GENRE_CHANNELS;
			genre.childrenIDs = new ArrayList<>(30);
			genre.name = channel.name;

			channelsGenre.childrenIDs.add(genre.id);
			mGenres.add(genre);

			// The date tree is built once; the other channels reuse its date parts
			if (!done) {
				done = true;
				addDateGenres(genre);
				for (Long dateGenre : genre.childrenIDs) {
					channelDayGenres.add(dateGenre);
				}
			} else {
				for (Long dateGenre : channelDayGenres) {
					// Only the date range is taken from the first channel's child IDs and paired
					// with this channel's id. No genre objects are created for these children.
					int dateRange = get2ndPartVirtualId(dateGenre);
					long newGenre = makeVirtualId(channel.id, dateRange);
					genre.childrenIDs.add(newGenre);
				}
			}
		}
	}

	/**
	 * Builds one channel's date tree: today, yesterday, and the current week with a day entry from
	 * Monday up to today. It then adds a month entry for every month from the current one back
	 * through year 2005, newest first, each with days from the 1st to month end or today.
	 */
	private void addDateGenres(ContentService.ContentGenre genre) {
		int channelId = get1stPartVirtualId(genre.id);
		ContentService.ContentGenre todayGenre = new ContentService.ContentGenre();
		todayGenre.id = makeVirtualId(channelId, getDayId(new DateTime()));
		todayGenre.parentID = genre.id;
		todayGenre.childrenIDs = new ArrayList<>(30);
		todayGenre.name = mContext.getString(R.string.today);
		mGenres.add(todayGenre);
		genre.childrenIDs.add(todayGenre.id);

		ContentService.ContentGenre yesterdayGenre = new ContentService.ContentGenre();
		yesterdayGenre.id = makeVirtualId(channelId, getDayId(new DateTime().minusDays(1)));
		yesterdayGenre.parentID = genre.id;
		yesterdayGenre.childrenIDs = new ArrayList<>(30);
		yesterdayGenre.name = mContext.getString(R.string.yesterday);
		mGenres.add(yesterdayGenre);
		genre.childrenIDs.add(yesterdayGenre.id);

		ContentService.ContentGenre weekGenre = new ContentService.ContentGenre();
		// Joda day of week 1 is Monday, so the week range runs from this Monday to now.
		weekGenre.id = makeVirtualId(channelId, encodeRange(new DateTime().withDayOfWeek(1), new DateTime()));
		weekGenre.parentID = genre.id;
		weekGenre.childrenIDs = new ArrayList<>(30);
		weekGenre.name = mContext.getString(R.string.week);
		mGenres.add(weekGenre);
		genre.childrenIDs.add(weekGenre.id);

		DateTime today = new DateTime();
		int currentYear = today.getYear();
		int currentMonth = today.getMonthOfYear();
		int currentDay = today.getDayOfMonth();

		// On a Wednesday, which is day 3, this adds Monday, Tuesday and Wednesday.
		for (int ordinalDay = 1; ordinalDay <= today.getDayOfWeek(); ordinalDay++) {
			ContentService.ContentGenre dayGenre = new ContentService.ContentGenre();
			DateTime date = today.withDayOfWeek(ordinalDay);
			dayGenre.id = makeVirtualId(channelId, getDayId(date));
			dayGenre.parentID = weekGenre.id;
			dayGenre.name = date.toString("E, MMM dd");
			weekGenre.childrenIDs.add(dayGenre.id);
			mGenres.add(dayGenre);
		}

		for (int yearOrdinal = currentYear; yearOrdinal >= 2005; yearOrdinal--) {
			DateTime firstDateOfYear = today.withDate(yearOrdinal, 1, 1);
			DateTime lastDateOfYear = firstDateOfYear.plusYears(1).minusDays(1);

			ContentService.ContentGenre yearGenre = new ContentService.ContentGenre();

			yearGenre.id = makeVirtualId(channelId, encodeRange(firstDateOfYear, lastDateOfYear));
			yearGenre.parentID = genre.id;
			yearGenre.name = String.valueOf(yearOrdinal);
			yearGenre.childrenIDs = new ArrayList<>(20);

			for (int monthOrdinal = 12; monthOrdinal >= 1; monthOrdinal--) {
				if ((yearOrdinal == currentYear) && (monthOrdinal > currentMonth)) {
					continue;
				}

				// Month bounds are built in UTC while day entries use today's local zone. The last
				// day is the next month's first day minus one day, which gives 28 or 29 for
				// February.
				DateTime firstDateOfMonth = new DateTime(yearOrdinal, monthOrdinal, 1, 0, 0, DateTimeZone.UTC);
				DateTime lastDateOfMonth = firstDateOfMonth.plusMonths(1).minusDays(1);

				ContentService.ContentGenre monthGenre = new ContentService.ContentGenre();

				monthGenre.id = makeVirtualId(channelId, encodeRange(firstDateOfMonth, lastDateOfMonth));
				// Months hang directly under the channel genre, so its childrenIDs hold today,
				// yesterday, the week and then every month.
				monthGenre.parentID = genre.id;
				monthGenre.childrenIDs = new ArrayList<>(31);
				monthGenre.name = DateUtils.formatDate("MMMM, yyyy", new Date(firstDateOfMonth.getMillis()));
				mGenres.add(monthGenre);
				genre.childrenIDs.add(monthGenre.id);

				for (int dayOrdinal = 1; dayOrdinal <= lastDateOfMonth.getDayOfMonth(); dayOrdinal++) {
					if ((yearOrdinal == currentYear) && (monthOrdinal == currentMonth) && (dayOrdinal > currentDay)) {
						break;
					}

					DateTime date = today.withDate(yearOrdinal, monthOrdinal, dayOrdinal);
					ContentService.ContentGenre dayGenre = new ContentService.ContentGenre();
					dayGenre.id = makeVirtualId(channelId, getDayId(date));
					dayGenre.parentID = monthGenre.id;
					dayGenre.name = date.toString("E, MMM dd");
					mGenres.add(dayGenre);

					monthGenre.childrenIDs.add(dayGenre.id);
				}
			}
		}
	}

	/**
	 * Starts from each top-level genre at level 1. Collapsing changes only parent and child links
	 * and never adds entries, so the size bound stays fixed.
	 */
	private void collapseGenres(List<ContentService.ContentGenre> genres, final int level) {
		for (int i = 0; i < genres.size(); ++i) {
			ContentService.ContentGenre currentGenre = genres.get(i);
			if (currentGenre.parentID == 0x0) {
				collapseGenre(currentGenre, null, 1, genres, level);
			}
		}

	}

	// Genres at or below collapseLevel hand their children over to their parent
	private void collapseGenre(ContentService.ContentGenre current, ContentService.ContentGenre parent, int level, List<ContentService.ContentGenre> originalGenres, int collapseLevel) {
		if (null == current.childrenIDs) {
			return;
		}

		// Iterates over a copy because a child at the collapse level appends its own children to
		// this list through parent.childrenIDs.
		for (long childId : new ArrayList<>(current.childrenIDs)) {
			for (ContentService.ContentGenre originalGenre : originalGenres) {
				if (originalGenre.id == childId) {
					collapseGenre(originalGenre, current, level + 1, originalGenres, collapseLevel);
				}
			}
		}

		// Children were handled first, so their lifted children are already in current.childrenIDs
		// and move up as well. With COLLAPSE_LEVEL 4, a level-4 genre hands its children to its
		// level-3 parent and becomes a leaf, so no genre ends up deeper than level 4. The parent
		// is non-null here as long as collapseLevel is above 1.
		if (level >= collapseLevel) {
			for (long childId : current.childrenIDs) {
				for (ContentService.ContentGenre originalGenre : originalGenres) {
					if (originalGenre.id == childId) {
						originalGenre.parentID = current.parentID;
						parent.childrenIDs.add(originalGenre.id);
					}
				}
			}

			current.childrenIDs.clear();
		}
	}

	/**
	 * Example: packRange(106, 106) = 106 << 14 | 106 = 1736810, with the start day in bits 14 to
	 * 27 and the end day in bits 0 to 13.
	 */
	private int packRange(int startDay, int endDay) {
		return (startDay << 14) | endDay;
	}

	private int encodeRange(DateTime start, DateTime end) {
		return packRange(encodeTtkDay(start), encodeTtkDay(end));
	}

	/**
	 * Negates back and keeps the low 32 bits, so makeVirtualId(7, 106) gives 7.
	 */
	public static int get1stPartVirtualId(long virtualId) {
		return (int) (-virtualId & 0xffffffff);
	}

	/**
	 * Takes bits 32 to 63 of the negated ID, so the same example gives 106.
	 */
	public static int get2ndPartVirtualId(long virtualId) {
		return (int) ((-virtualId >> 32) & 0xffffffff);
	}

	/**
	 * Negation puts IDs with positive parts below zero. Example: makeVirtualId(7, 106) = -((106 <<
	 * 32) | 7) = -455266533383.
	 */
	public static long makeVirtualId(int partOne, int partTwo) {
		return -((long) partTwo << 32 | partOne);
	}
}
