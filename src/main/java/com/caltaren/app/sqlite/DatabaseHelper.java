/*
 * Keeps the app's local SQLite cache behind one lazily created helper: TV, ArcPlus and radio
 * channel lists, the program guide with a record of when each channel's guide window was last
 * fetched, genres, channel sets, recent searches, launchable apps, bookmarks and on-demand items
 * stored as JSON. Callers go through getInstance, and each method fetches the shared database from
 * SQLiteOpenHelper itself, so methods called inside putProgramsInDb share its open transaction.
 * Rows are turned back into objects by column position in appsFromCursor and programFromCursor, so
 * the column order in the CREATE statements is part of the contract. Any change of DB_VERSION
 * drops and recreates every table.
 */
package com.caltaren.app.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.caltaren.app.AppCache;
import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonApiObject;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.data.BookmarkColumns;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.app.sqlite.data.TvGenre;
import com.caltaren.app.sqlite.data.VodColumns;
import com.caltaren.app.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implements BaseColumns to get the _ID column name used in the where clauses below.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
    /**
     * Returned by getChannelId and getChannelNumber when no channel row matches.
     */
    public static final int INVALID_RESPONSE = -1;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
     * every table, so all cached rows, searches and bookmarks are lost.
     */
    private static final int DB_VERSION = 42;

    /**
     * Created on the first call of getInstance and reused by every later call.
     */
    private static DatabaseHelper instance;

    public static final String TABLE_TV_GENRES = "tvGenres";
    public static final String TABLE_TV_PROGRAMS = "guide";
    public static final String TABLE_TV_PROGRAMS_UPDATE_INFO = "guideUpdates";
    public static final String TABLE_TV_CHANNELS = "tvChannels";
    public static final String TABLE_TTK_CHANNELS = "ttkChannels";
    public static final String TABLE_RADIO_CHANNELS = "radioChannels";
    public static final String TABLE_LAST_SEARCH = "lastSearch";
    public static final String TABLE_CHANNEL_SETS = "channelSets";
    public static final String TABLE_APPS = "apps";

    private static final String DATABASE_NAME = "brtvBox.db";

    private static final String CREATE_TABLE_TV_GENRES =
            "create table tvGenres (_id integer primary key, genre text not null);";

    /**
     * The column order fixes the indexes programFromCursor reads: 0 _id, 1 startTime, 3 channelId,
     * 4 playingNow through 11 programName; endTime at index 2 is used only in query conditions.
     */
    private static final String CREATE_TABLE_TV_PROGRAMS =
            "CREATE TABLE guide (_id INTEGER PRIMARY KEY, startTime LONG, endTime LONG, channelId INTEGER, playingNow INTEGER, archived INTEGER, favorite INTEGER, description STRING, length INTEGER, imageCount INTEGER, advisory INTEGER, programName STRING);";

    /**
     * Holds the archiveTime for a channel and guide window start; putProgramsInDb deletes and
     * reinserts it so each pair has a single row.
     */
    private static final String CREATE_TABLE_TV_GUIDE_UPDATES =
            "CREATE TABLE guideUpdates (_id INTEGER PRIMARY KEY AUTOINCREMENT, channelId INTEGER, startTime LONG, archiveTime LONG);";

    /**
     * tvChannels, ttkChannels and radioChannels share one layout, so getAllChannels reads any of
     * them with the same indexes.
     */
    private static final String CREATE_TABLE_TV_CHANNELS =
            "CREATE TABLE tvChannels (_id INTEGER PRIMARY KEY, channelName STRING, accessNum INTEGER, advisory INTEGER);";

    private static final String CREATE_TABLE_TTK_CHANNELS =
            "CREATE TABLE ttkChannels (_id INTEGER PRIMARY KEY, channelName STRING, accessNum INTEGER, advisory INTEGER);";

    private static final String CREATE_TABLE_RADIO_CHANNELS =
            "CREATE TABLE radioChannels (_id INTEGER PRIMARY KEY, channelName STRING, accessNum INTEGER, advisory INTEGER);";

    /**
     * Column 1 holds the lower-cased search text read by getLastSearches and saveSearch;
     * searchTime is in milliseconds.
     */
    private static final String CREATE_TABLE_LAST_SEARCH =
            "CREATE TABLE lastSearch (_id INTEGER PRIMARY KEY, searchString STRING, searchTime LONG, searchCount INTEGER);";

    /**
     * Maps channel ids to numbered sets; a set has one row per member channel, and a channel may
     * appear in several sets.
     */
    private static final String CREATE_TABLE_CHANNEL_SETS =
            "CREATE TABLE channelSets (_id INTEGER PRIMARY KEY AUTOINCREMENT, channelId INTEGER, channelSet INTEGER);";

    private static final String CREATE_TABLE_BOOKMARKS = BookmarkColumns._CREATE_TABLE;

    /**
     * Indexes used by appsFromCursor: 1 serv_id up to 13 launch_count, then 16 path; last_launch
     * at 14 is stored in seconds and updated at 15 is the mark saveApps uses for its sweep.
     */
    private static final String CREATE_TABLE_APPS =
            "CREATE TABLE apps (_id INTEGER PRIMARY KEY, serv_id INTEGER, category INTEGER, name TEXT, desc TEXT, icon TEXT, package TEXT, forbidden INTEGER, hidden INTEGER, keyb INTEGER, ver TEXT, fav INTEGER, from_serv INTEGER, launch_count INTEGER, last_launch LONG, updated INTEGER, path TEXT);";

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    /**
     * Builds the helper with the context from AppCache; SQLiteOpenHelper opens or creates the file
     * only when a database is first requested.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(AppCache.getInstance());
        }
        return instance;
    }

    /**
     * Empties the listed tables inside one transaction but keeps the schema; the VOD table from
     * VodColumns is not in this list, so clearDb leaves its rows in place.
     */
    private void deleteAllTables(SQLiteDatabase db) {
        db.beginTransaction();
        db.delete(TABLE_TV_GENRES, null, null);
        db.delete(TABLE_TV_PROGRAMS, null, null);
        db.delete(TABLE_TV_PROGRAMS_UPDATE_INFO, null, null);
        db.delete(TABLE_TV_CHANNELS, null, null);
        db.delete(TABLE_TTK_CHANNELS, null, null);
        db.delete(TABLE_RADIO_CHANNELS, null, null);
        db.delete(TABLE_LAST_SEARCH, null, null);
        db.delete(TABLE_CHANNEL_SETS, null, null);
        db.delete(TABLE_APPS, null, null);
        db.delete("bookmarks", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Expects rows carrying every apps column in table order, so callers pass a null projection or
     * SELECT *. Returns null rather than an empty list when there are no rows, and closes the
     * cursor in both cases.
     */
    private List<AppItem> appsFromCursor(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        List<AppItem> apps = new ArrayList<>(cursor.getCount());
        do {
            AppItem item = new AppItem();
            item.app_id = cursor.getInt(1);
            // Only one category is stored per row, so the array read back always has a single
            // element.
            item.category = new int[] { cursor.getInt(2) };
            item.name = cursor.getString(3);
            item.description = cursor.getString(4);
            item.icon = cursor.getString(5);
            item.package_name = cursor.getString(6);
            // Flags are stored as 0 or 1; any positive value reads as true.
            item.forbidden = cursor.getInt(7) > 0;
            item.hidden = cursor.getInt(8) > 0;
            item.requiresKeyboard = cursor.getInt(9) > 0;
            item.version = cursor.getString(10);
            item.isFavorite = cursor.getInt(11) > 0;
            // from_serv is read back as installed, matching how appToContentValues writes it.
            item.installed = cursor.getInt(12) > 0;
            // fav and launch_count are not written by appToContentValues, so when saveApps updates
            // a row by package these stored values are kept.
            item.launchCount = cursor.getInt(13);
            item.path = cursor.getString(16);
            apps.add(item);
        } while (cursor.moveToNext());
        cursor.close();
        return apps;
    }

    /**
     * Unlike appsFromCursor, returns an empty list when there are no rows; the cursor is closed
     * either way.
     */
    private List<ContentService.ProgramGuideItem> programsFromCursor(Cursor cursor) {
        List<ContentService.ProgramGuideItem> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                result.add(programFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts each on-demand item keyed by its id with its toString text as the JSON column,
     * inside one transaction, then logs the elapsed time. getVodFromCache parses that column with
     * Gson into OnDemandItem, so toString must produce JSON of that shape. Ids already cached are
     * skipped, so an existing row is never refreshed by this method.
     */
    public void addVodToCache(List<? extends ContentService.OnDemandItem> itemsToAdd) {
        long start = System.currentTimeMillis();
        // A null list returns before any database work; an empty list runs an empty transaction.
        if (itemsToAdd == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (ContentService.OnDemandItem item : itemsToAdd) {
            // An empty projection is built as SELECT *; only the row count is used to decide
            // whether the id is already cached.
            Cursor cursor = db.query(VodColumns.INSTANCE.getTable(), new String[]{},
                                     VodColumns.INSTANCE.getId() + "=?",
                                     new String[]{String.valueOf(item.id)},
                                     null, null, null);
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(VodColumns.INSTANCE.getId(), item.id);
                values.put(VodColumns.INSTANCE.getJson(),
                           item.toString());
                db.insert(VodColumns.INSTANCE.getTable(), null,
                          values);
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Logger.logTime(start);
    }

    /**
     * CONFLICT_REPLACE removes any row that clashes on a unique key of the bookmarks table and
     * inserts the new values, so saving the same bookmark again overwrites it.
     */
    public void bookmarkAdd(BookmarkItem item) {
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict("bookmarks", null, item.toContentValues(),
                                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<BookmarkItem> bookmarkGet() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("bookmarks", null, null, null, null, null, null);

        List<BookmarkItem> items = BookmarkItem.listFromCursor(cursor);
        cursor.close();

        return items;
    }

    /**
     * Returns the first bookmark whose protoid and prototype both match, or null when none does.
     */
    public BookmarkItem bookmarkGetByProtoId(int id, int type) {
        BookmarkItem item = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("bookmarks", null,
                                 "protoid=? AND prototype =?",
                                 new String[]{String.valueOf(id), String.valueOf(type)},
                                 null, null, null);
        if (cursor.moveToFirst()) {
            item = BookmarkItem.itemFromCursor(cursor);
        }
        cursor.close();

        return item;
    }

    public List<BookmarkItem> bookmarkGetUnsync() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("bookmarks", null, "sync=0", null, null, null, null);

        List<BookmarkItem> items = BookmarkItem.listFromCursor(cursor);
        cursor.close();

        return items;
    }

    public void clearDb() {
        SQLiteDatabase db = getWritableDatabase();
        deleteAllTables(db);
    }

    /**
     * tableName is placed into the SQL text, so it must be one of the table constants; the null
     * where clause deletes every row, and the count is logged.
     */
    public void clearTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(tableName, null, null);
        Log.d("DbHelper", result + " rows deleted from " + tableName);
    }

    /**
     * Deletes by item._id only; the genre name in item is not used.
     */
    public void deleteGenre(TvGenre item) {
        SQLiteDatabase db = getWritableDatabase();
        String where = _ID +" = ?";
        String[] args = new String[]{String.valueOf(item._id)};
        db.delete(TABLE_TV_GENRES, where, args);
    }

    /**
     * Removes the cache-time record for one channel and window start; putProgramsInDb calls it
     * just before saveLastCacheTime so only one record per pair remains.
     */
    public void deleteLastCacheTime(int channelId, long startTime) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "channelId = ? AND startTime = ?";
        db.delete(TABLE_TV_PROGRAMS_UPDATE_INFO, where, new String[]{String.valueOf(channelId), String.valueOf(startTime)});
    }

    /**
     * Clears the half-open window [startTime, endTime) for one channel, the range getPrograms
     * reads. Example: startTime 1000 and endTime 2000 remove programs starting at 1000 through
     * 1999, but not one starting at 2000.
     */
    public void deletePrograms(int channelId, long startTime, long endTime) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "channelId = ? AND startTime >= ? AND startTime < ?";
        String[] args = new String[]{String.valueOf(channelId), String.valueOf(startTime), String.valueOf(endTime)};
        int count = db.delete(TABLE_TV_PROGRAMS, where, args);
        Log.d("DbHelper", "programs deleted: " + count);
    }

    /**
     * Drops programs of every channel that start before the given time, including ones whose end
     * is still after it.
     */
    public void deleteProgramsBefore(long startTime) {
        SQLiteDatabase db = getWritableDatabase();
        String delete = "startTime < ?";
        String[] args = new String[]{String.valueOf(startTime)};
        int count = db.delete(TABLE_TV_PROGRAMS, delete, args);
        Log.d("DbHelper", "old programs deleted: " + count);
    }

    /**
     * The % on both sides matches the text anywhere in the name; SQLite LIKE ignores ASCII case,
     * and a % or _ inside query also acts as a wildcard. Returns null, not an empty list, when
     * nothing matches.
     */
    public List<AppItem> findApp(String query) {
        SQLiteDatabase db = getWritableDatabase();

        String selection = "name like ?";
        Cursor cursor = db.query(TABLE_APPS, null, selection, new String[]{"%" + query + "%"}, null, null, null);
        return appsFromCursor(cursor);
    }

    /**
     * Reads the channel table chosen by contentType in ascending accessNum order; an empty table
     * gives an empty list.
     */
    public ArrayList<ContentService.Channel> getAllChannels(JsonService.ContentType contentType) {
        ArrayList<ContentService.Channel> channelList = new ArrayList<>();
        String tableName = getChannelTableName(contentType);
        String selectQuery = "SELECT  * FROM " + tableName + " ORDER BY accessNum ASC";

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ContentService.Channel channel = new ContentService.Channel();
                // Column 0 is _id, read as text and parsed into the channel id.
                channel.id = Integer.parseInt(cursor.getString(0));
                channel.name = cursor.getString(1);
                channel.accessNum = cursor.getInt(2);
                channel.advisory = cursor.getInt(3);
                channelList.add(channel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return channelList;
    }

    /**
     * Loads the guide rows of every channel, in no set order.
     */
    public List<ContentService.ProgramGuideItem> getAllPrograms() {
        String selectQuery = "SELECT * FROM " + TABLE_TV_PROGRAMS;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return programsFromCursor(cursor);
    }

    /**
     * Returns null when the apps table is empty, through appsFromCursor.
     */
    public List<AppItem> getApps() {
        String selectQuery = "SELECT * FROM " + TABLE_APPS;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        return appsFromCursor(cursor);
    }

    /**
     * Looks up the _id of the channel with the given access number in the table for contentType;
     * returns INVALID_RESPONSE (-1) when no row has that number, and only the first row if several
     * share it.
     */
    public int getChannelId(int accessNum, JsonService.ContentType contentType) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(true, getChannelTableName(contentType),
                                 new String[]{_ID},
                                 "accessNum = ?",
                                 new String[]{String.valueOf(accessNum)},
                                 null, null, null, null);

        try {
            if (!cursor.moveToFirst()) {
                return INVALID_RESPONSE;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Distinct channel ids of programs lying strictly inside the window: a program must start
     * after startTime and end before endTime. Example: for the window 1000 to 2000, a program from
     * 1100 to 1900 counts, one from 1000 to 1500 does not.
     */
    public List<Integer> getChannelIdsByDate(long startTime, long endTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(true, TABLE_TV_PROGRAMS,
                                 new String[]{"channelId"},
                                 "startTime > ? AND endTime < ?",
                                 new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                                 null, null, null, null);

        List<Integer> ids = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return ids;
    }

    /**
     * Returns null when no channel row has that _id.
     */
    public String getChannelName(int channelId, JsonService.ContentType contentType) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(true, getChannelTableName(contentType),
                                 new String[]{"channelName"},
                                 _ID + " = ?",
                                 new String[]{String.valueOf(channelId)},
                                 null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Inverse of getChannelId: the access number of the channel with that _id, or INVALID_RESPONSE
     * when none exists.
     */
    public int getChannelNumber(int channelId, JsonService.ContentType contentType) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(true, getChannelTableName(contentType),
                                 new String[]{"accessNum"},
                                 _ID + " = ?",
                                 new String[]{String.valueOf(channelId)},
                                 null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return INVALID_RESPONSE;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }


    /**
     * Channel ids of one set in the order SQLite returns them, since no ORDER BY is applied; an
     * unknown set gives an empty list.
     */
    public ArrayList<Integer> getChannelSet(int setNumber) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_CHANNEL_SETS, new String[] {"channelId"},
                                 "channelSet = ?",new String[] {String.valueOf(setNumber)},
                                 null, null, null);
        ArrayList<Integer> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * LiveTV and DVR share tvChannels; any other content type yields null.
     */
    public String getChannelTableName(JsonService.ContentType contentType) {
        String tableName;
        switch (contentType) {
            case ArcPlus:
                tableName = TABLE_TTK_CHANNELS;
                break;
            case Radio:
                tableName = TABLE_RADIO_CHANNELS;
                break;
            case LiveTV:
            case DVR:
                tableName = TABLE_TV_CHANNELS;
                break;
            default:
                tableName = null;
                break;
        }
        return tableName;
    }

    /**
     * Finds the program on air at time: it must start strictly before and end strictly after it.
     * Sorting by startTime makes the earliest-starting of overlapping rows win. Example: a program
     * from 1000 to 2000 encloses 1500 but not 1000 or 2000. Returns null when nothing matches.
     */
    public ContentService.ProgramGuideItem getEnclosingProgram(int channelId, long time) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(true, TABLE_TV_PROGRAMS, null,
                                 "channelId = ? AND startTime < ? AND endTime > ?",
                                 new String[]{String.valueOf(channelId), String.valueOf(time),
                                         String.valueOf(time)},
                                 null, null, "startTime", null);
        try {
            if (cursor.moveToFirst()) {
                return programFromCursor(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no genre has that id.
     */
    public TvGenre getGenre(final int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_TV_GENRES, null,
                                 _ID + "=?",
                                 new String[]{ String.valueOf(id) },
                                 null, null, null, null);

        TvGenre genre = null;
        if (cursor.moveToFirst()) {
            genre = new TvGenre(Integer.parseInt(cursor.getString(0)), cursor.getString(1));
        }

        cursor.close();
        return genre;
    }

    /**
     * Counts by loading every row and reading the cursor size.
     */
    public int getGenresCount() {
        String countQuery = "SELECT  * FROM " + TABLE_TV_GENRES;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Prunes entries older than 30 days (2,592,000,000 ms, that is 30 × 86,400,000) before
     * reading, so this read also writes. Returns at most 10 search strings, most often used first.
     */
    public List<String> getLastSearches() {
        SQLiteDatabase db = getWritableDatabase();

        // drops searches older than 30 days
        db.delete(TABLE_LAST_SEARCH, "searchTime < ?",
                  new String[]{String.valueOf(System.currentTimeMillis() - 2592000000L)});

        String searchQuery = "SELECT * FROM " + TABLE_LAST_SEARCH +
                " ORDER BY searchCount DESC LIMIT 10";
        Cursor cursor = db.rawQuery(searchQuery, null);

        List<String> lastSearches = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                lastSearches.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lastSearches;
    }

    /**
     * Programs of one channel ordered by start time; an empty list when none are stored.
     */
    public List<ContentService.ProgramGuideItem> getPrograms(int channelId, long startTime,
                                               long endTime) {
        SQLiteDatabase db = getReadableDatabase();
        // Half-open [startTime, endTime), the same range deletePrograms clears.
        Cursor cursor = db.query(true, TABLE_TV_PROGRAMS, null,
                                 "channelId = ? AND startTime >= ? AND startTime < ?",
                                 new String[]{String.valueOf(channelId), String.valueOf(startTime),
                                         String.valueOf(endTime)},
                                 null, null, "startTime", null);

        return programsFromCursor(cursor);
    }

    /**
     * Returns the archiveTime recorded for the channel and window start, or 0 when no record
     * exists.
     */
    public long getProgramsLastCacheTime(int channelId, long startTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(true, TABLE_TV_PROGRAMS_UPDATE_INFO,
                                 new String[]{"archiveTime"},
                                 "channelId = ? AND startTime = ?",
                                 new String[]{String.valueOf(channelId), String.valueOf(startTime)},
                                 null, null, null, null);
        long result = 0;

        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Up to 5 apps launched in the last 30 days, ranked by createRecentAppsOrder. The cutoff is
     * turned into seconds to match last_launch: (now in ms minus 2,592,000,000) / 1000. Returns
     * null when no app qualifies, through appsFromCursor.
     */
    public List<AppItem> getRecentApps() {
        SQLiteDatabase db = getWritableDatabase();

        // apps launched within the last 30 days, last_launch is in seconds
        String whereClause = "last_launch > ?";
        String args[] = new String[] { String.valueOf((System.currentTimeMillis() - 2592000000L) / 1000) };
        int limit = 5;

        Cursor cursor = db.query(TABLE_APPS, null, whereClause, args, null, null, createRecentAppsOrder(), String.valueOf(limit));
        return appsFromCursor(cursor);
    }

    /**
     * Reads every genre as ContentGenre objects; an empty table gives an empty list.
     */
    public List<ContentService.ContentGenre> getTvGenres() {
        List<ContentService.ContentGenre> genres = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_TV_GENRES;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ContentService.ContentGenre genre = new ContentService.ContentGenre();
                genre.id = Integer.parseInt(cursor.getString(0));
                genre.name = cursor.getString(1);
                genres.add(genre);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return genres;
    }

    /**
     * Loads cached on-demand items whose ids are in itemsToGet and parses their JSON with Gson.
     * The ids are joined into the IN clause text, so results follow table order, not list order,
     * and ids with no cached row are simply absent. A null list returns null.
     */
    public List<ContentService.OnDemandItem> getVodFromCache(List<Integer> itemsToGet) {
        long startTime = System.currentTimeMillis();
        if (itemsToGet == null) {
            return null;
        }
        List<ContentService.OnDemandItem> itemList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String stringItemsToGet = TextUtils.join(",", itemsToGet);
        Cursor cursor = db.query(VodColumns.INSTANCE.getTable(),
                                 new String[]{
                                         VodColumns.INSTANCE.getJson()},
                                 VodColumns.INSTANCE.getId()
                                         + " in (" + stringItemsToGet + ")",
                                 null, null, null, null);
        while (cursor.moveToNext()) {
            itemList.add(JsonApiObject.getGson().fromJson(cursor.getString(0),
                                                          ContentService.OnDemandItem.class));
        }
        cursor.close();
        Logger.logTime(startTime);
        return itemList;
    }

    /**
     * Called by SQLiteOpenHelper when the database file does not exist yet, and by onUpgrade after
     * it drops the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TV_GENRES);
        db.execSQL(CREATE_TABLE_TV_PROGRAMS);
        db.execSQL(CREATE_TABLE_TV_GUIDE_UPDATES);
        db.execSQL(CREATE_TABLE_TV_CHANNELS);
        db.execSQL(CREATE_TABLE_TTK_CHANNELS);
        db.execSQL(CREATE_TABLE_RADIO_CHANNELS);
        db.execSQL(CREATE_TABLE_LAST_SEARCH);
        db.execSQL(CREATE_TABLE_CHANNEL_SETS);
        db.execSQL(CREATE_TABLE_BOOKMARKS);
        db.execSQL(CREATE_TABLE_APPS);
        db.execSQL(VodColumns.INSTANCE.getCreateTableCommand());
    }

    /**
     * Every version change drops all tables and rebuilds them, without looking at oldVersion or
     * newVersion, discarding bookmarks and search history along with cached content.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_GENRES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_PROGRAMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_PROGRAMS_UPDATE_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TV_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TTK_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RADIO_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_SEARCH);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL_SETS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
        db.execSQL(VodColumns.INSTANCE.getDropTableCommand());
        onCreate(db);
    }

    /**
     * Replaces one channel's guide window with the given programs in one transaction: clears
     * [startTime, endTime), inserts the programs starting inside the window, then rewrites the
     * cache-time record. The methods it calls get the same database object from
     * getWritableDatabase, so their writes join this transaction and are rolled back together if
     * it does not reach setTransactionSuccessful. A null or empty list leaves the old rows and
     * cache time untouched.
     */
    public void putProgramsInDb(List<ContentService.ProgramGuideItem> programs, int channelId, long startTime, long endTime) {
        if (programs == null || programs.size() == 0) {
            return;
        }
        final SQLiteDatabase db = getWritableDatabase();
        // nothing can be written into a closed database
        if (!db.isOpen()) {
            return;
        }
        try {
            db.beginTransaction();

            deletePrograms(channelId, startTime, endTime);

            for (ContentService.ProgramGuideItem program : programs) {
                // The upper bound is inclusive here while deletePrograms clears only below
                // endTime, so a program starting exactly at endTime lands beside rows that were
                // not cleared; CONFLICT_REPLACE replaces a row that clashes on a key instead of
                // failing.
                if (program.recentAirTime.startTime.getTime() >= startTime &&
                    program.recentAirTime.startTime.getTime() <= endTime) {

                    ContentValues values = ContentProviderUtils.createProgramValues(program);
                    db.insertWithOnConflict(TABLE_TV_PROGRAMS, null, values,
                                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // Deleting first keeps a single record per channel and start, since saveLastCacheTime
            // always inserts.
            deleteLastCacheTime(channelId, startTime);
            saveLastCacheTime(channelId, startTime);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces all genres without a transaction, then stores the current time under
     * KEY_LAST_TV_GENRES_CACHE in Settings.
     */
    public void refreshTvGenres(List<ContentService.ContentGenre> genres) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(DatabaseHelper.TABLE_TV_GENRES, null, null);

        for (ContentService.ContentGenre genre : genres) {
            ContentValues values = new ContentValues();
            // The server's genre id becomes the row _id, the key getGenre, updateGenre and
            // deleteGenre use.
            values.put("_id", (long) genre.id);
            values.put("genre", genre.name);
            db.insert(DatabaseHelper.TABLE_TV_GENRES, null, values);
        }

        TVApp.getSettings().saveLong(Settings.KEY_LAST_TV_GENRES_CACHE, System.currentTimeMillis());
    }

    /**
     * Rewrites one numbered set: its old rows are removed and one row per channel is added in
     * array order; other sets stay as they are, and an empty array leaves the set empty.
     */
    public void replaceChannelSet(ContentService.Channel[] channels, int setNumber) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CHANNEL_SETS, "channelSet = ?", new String[]{String.valueOf(setNumber)});
        for (JsonService.ProtoItem ch : channels) {
            ContentValues values = new ContentValues();
            values.put("channelId", ch.id);
            values.put("channelSet", setNumber);
            db.insert(TABLE_CHANNEL_SETS, null, values);
        }
    }

    /**
     * Marks the stored apps as not updated, saves the given apps and deletes
     * the rows that stayed not updated.
     */
    public void saveApps(List<AppItem> appItems, boolean installed) {
        // The installed flag picks the group swept: true resets and later deletes only from_serv=0
        // rows, false resets every row but deletes only from_serv=1 rows. Example with installed
        // false: a from_serv=1 app missing from appItems keeps updated=0 and is deleted, while a
        // from_serv=0 row is reset but never deleted in this call.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("updated", 0);
        int result = db.update(TABLE_APPS, values, installed ? "from_serv=0" : null, null);
        Log.d("DbHelper", result + " apps updated");

        for (AppItem item : appItems) {
            // Rows are matched by package name; the update rewrites every column
            // appToContentValues sets, including updated=1, which keeps the row out of the final
            // delete.
            result = db.update(TABLE_APPS, appToContentValues(item), "package=?", new String[]{item.package_name});
            Log.d("DbHelper", result + " apps updated");

            // A new row is inserted only when no row has that package; CONFLICT_IGNORE skips the
            // insert instead of failing if it clashes on a key.
            if (result == 0) {
                long id = db.insertWithOnConflict(TABLE_APPS, null, appToContentValues(item),
                                                  SQLiteDatabase.CONFLICT_IGNORE);
                Log.d("DbHelper", "apps inserted: " + id);
            }
        }

        result = db.delete(TABLE_APPS,
                           installed ? "from_serv=0 AND updated=0" : "from_serv=1 AND updated=0",
                           null);
        Log.d("DbHelper", result + " apps deleted");
    }

    /**
     * Adds one row per channel to the table for contentType with a plain insert; no rows are
     * removed first.
     */
    public void saveChannels(List<ContentService.Channel> channels, JsonService.ContentType contentType) {
        SQLiteDatabase db = getWritableDatabase();
        for (ContentService.Channel channel : channels) {
            ContentValues values = ContentProviderUtils.createChannelValues(channel);
            db.insert(getChannelTableName(contentType), null, values);
        }
    }

    /**
     * Always inserts; callers that need one record per channel and start delete the old one first,
     * as putProgramsInDb does.
     */
    public void saveLastCacheTime(int channelId, long startTime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = ContentProviderUtils.createLastProgramsCacheValues(channelId, startTime);
        db.insert(TABLE_TV_PROGRAMS_UPDATE_INFO, null, values);
    }

    /**
     * Keeps the search history free of prefixes. The text is lower-cased and compared with each
     * stored entry: an exact match gets its count raised by one and its time refreshed, a stored
     * entry that is a prefix of the new text is queued for deletion, and the new text is inserted
     * with count 1. If a stored entry already extends the new text, the method returns with no
     * change at all, queued deletions included.
     */
    public void saveSearch(String searchString) {
        searchString = searchString.toLowerCase();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LAST_SEARCH, null);
        boolean needInsert = true;
        List<Integer> toDelete = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String compared = cursor.getString(1);
                if (searchString.equals(compared)) {
                    needInsert = false;
                    ContentValues values = new ContentValues();
                    values.put("searchCount", cursor.getInt(3) + 1);
                    values.put("searchTime", System.currentTimeMillis());
                    db.update(TABLE_LAST_SEARCH, values, _ID + " = ?", new String[]{String.valueOf(cursor.getInt(0))});

                    Log.d("DbHelper", "updated " + searchString + ", count = " + cursor.getInt(3) + ", time = " +
                            (new Date(cursor.getLong(2)).toString()));
                    break;
                } else if (searchString.startsWith(compared)) {
                    toDelete.add(cursor.getInt(0));
                } else if (compared.startsWith(searchString)) {
                    return;
                }
            }
        } finally {
            cursor.close();
        }
        // Deletions run after the cursor is closed, and also when an exact match was updated,
        // since rows read before the match may already be queued.
        for (int i = 0; i < toDelete.size(); i++) {
            db.delete(TABLE_LAST_SEARCH, _ID + " = ?", new String[]{String.valueOf(toDelete.get(i))});
        }
        if (needInsert) {
            ContentValues values = new ContentValues();
            values.put("searchString", searchString);
            values.put("searchTime", System.currentTimeMillis());
            values.put("searchCount", 1);
            db.insert(TABLE_LAST_SEARCH, null, values);
        }
    }

    /**
     * Returns the number of rows changed, 0 when no program has that id.
     */
    public int updateFavStatus(int id, boolean newStatus) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favorite", newStatus ? 1 : 0);

        return db.update(TABLE_TV_PROGRAMS, values, _ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Renames the genre with item._id; returns 0 when no such genre exists.
     */
    public int updateGenre(TvGenre item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("genre", item.genreName);
        String where = _ID +" = ?";
        String[] args = new String[]{String.valueOf(item._id)};
        return db.update(TABLE_TV_GENRES, values, where, args);
    }

    /**
     * Stores the launch time in seconds, the unit getRecentApps and createRecentAppsOrder compare
     * against. The count is incremented on the passed item first and then written, so the new
     * value comes from the item, not the stored row.
     */
    public void updateLaunchData(AppItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        String where = "package = ?";
        String[] args = new String[]{item.package_name};
        values.put("last_launch", System.currentTimeMillis() / 1000);
        values.put("launch_count", ++item.launchCount);

        int result = db.update(TABLE_APPS, values, where, args);
        Log.d("DbHelper", "launch count updated: " + (result > 0) + " " + item.package_name + " launch count: " + item.launchCount);
    }

    // Saves the favorite and archived flags of the given programs
    public void updateProperties(List<ContentService.ProgramGuideItem> programs) {
        // Writes each program's bookmarked flag to favorite and its archived flag to archived,
        // matched by _id, in one transaction; a program with no stored row adds 0 to the logged
        // total.
        SQLiteDatabase db = getWritableDatabase();
        // nothing can be written into a closed database
        if (!db.isOpen()) {
            return;
        }
        try {
            db.beginTransaction();

            int total = 0;

            Iterator<ContentService.ProgramGuideItem> iterator = programs.iterator();
            while (iterator.hasNext()) {
                ContentService.ProgramGuideItem item = iterator.next();
                ContentValues values = new ContentValues();
                values.put("favorite", item.bookmarked ? 1 : 0);
                values.put("archived", item.recentAirTime.archived ? 1 : 0);
                total += db.update(TABLE_TV_PROGRAMS, values, _ID + " = ?", new String[]{String.valueOf(item.id)});
            }
            Log.d("DbHelper", "properties updated for: " + total);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads a guide row by position in the guide table order; endTime is not read, and a flag is
     * true only when its value is exactly 1.
     */
    private ContentService.ProgramGuideItem programFromCursor(Cursor cursor) {
        ContentService.ProgramGuideItem item = new ContentService.ProgramGuideItem();
        item.id = cursor.getInt(0);
        item.recentAirTime = new ContentService.Schedule();
        // startTime is stored as epoch milliseconds, the value Date takes and putProgramsInDb
        // compares.
        item.recentAirTime.startTime = new Date(cursor.getLong(1));
        item.recentAirTime.channelID = cursor.getInt(3);
        item.recentAirTime.playingNow = (cursor.getInt(4) == 1);
        item.recentAirTime.archived = (cursor.getInt(5) == 1);
        item.bookmarked = (cursor.getInt(6) == 1);
        item.description = cursor.getString(7);
        item.length = cursor.getInt(8);
        item.imageCount = cursor.getInt(9);
        item.advisory = cursor.getInt(10);
        item.name = cursor.getString(11);
        return item;
    }

    /**
     * @param app the app to store; of its categories the last one other than 0 and 4 is kept
     * @return the values of a row of the apps table
     */
    private ContentValues appToContentValues(AppItem app) {
        ContentValues values = new ContentValues();
        values.put("serv_id", app.app_id);
        // With several kept categories the later one overwrites the earlier, since put replaces a
        // key. Example: {0, 3, 7} stores 7; {4} or an empty array stores none, so an update keeps
        // the old category and an insert leaves it null.
        if (app.category != null && app.category.length > 0) {
            for (int category : app.category) {
                if (category != 4 && category != 0) { // categories 0 and 4 are not stored
                    values.put("category", category);
                }
            }
        }
        values.put("serv_id", app.app_id);
        values.put("name", app.name);
        values.put("desc", app.description);
        values.put("icon", app.icon);
        values.put("package", app.package_name);
        values.put("forbidden", (app.forbidden ? 1 : 0));
        values.put("keyb", (app.requiresKeyboard ? 1 : 0));
        values.put("ver", app.version);
        values.put("hidden", (app.hidden ? 1 : 0));
        values.put("path", app.path);
        // from_serv is 1 for an installed item and 0 otherwise, the groups that saveApps sweeps.
        values.put("from_serv", app.installed ? 1 : 0);
        // Marks the row as seen in the current saveApps pass, so its final delete keeps it.
        values.put("updated", 1);
        return values;
    }

    /**
     * Algorithm is count divided by days since last launch
     * @return the ORDER BY clause for recent apps
     */
    private String createRecentAppsOrder() {
        /* The Play Store always comes first */
        String contentSql = "CASE package WHEN 'com.android.vending' THEN 99999999";

        // now is in seconds, matching last_launch, and goes into the SQL as a literal.
        long now = System.currentTimeMillis() / 1000;
        contentSql += " ELSE ";
        // Both operands are integers, so SQLite divides as integers and whole days round down,
        // while max(1, …) keeps a launch within the last day from dividing by zero. Example: 10
        // launches with the last one 3 days ago score 10 / 3 = 3; last one 12 hours ago gives 0
        // days, raised to 1, so the score is 10.
        contentSql += "(launch_count ) / max(1, (" +
                now + " - last_launch)/ 86400) ";

        contentSql += " END DESC";
        return contentSql;
    }
}
