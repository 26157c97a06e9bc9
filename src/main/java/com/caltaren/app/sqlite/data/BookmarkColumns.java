/*
 * Column names and SQL for the bookmarks table, which holds one row per protoid and prototype pair
 * together with its bookmark time, sync flag and update time.
 */
package com.caltaren.app.sqlite.data;

public interface BookmarkColumns {

    static final String _TABLE_NAME = "bookmarks";

    static final String _ID = "_id";
    static final String BOOKMARK_TIME = "time";
    static final String PROTO_ID = "protoid";
    static final String PROTO_TYPE = "prototype";
    static final String UPDATED_TIME = "updatedtime";
    static final String SYNCED = "sync";

    /**
     * Produces CREATE TABLE bookmarks with an autoincrement _id followed by protoid, prototype,
     * time, sync and updatedtime. The UNIQUE constraint makes a plain insert of a second row for
     * the same protoid and prototype pair fail.
     */
    static final String _CREATE_TABLE =
            new StringBuilder(
                    String.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, ",
                            _TABLE_NAME))
                    .append(
                       String.format("%s INTEGER, ", PROTO_ID))
                    .append(
                       String.format("%s INTEGER, ", PROTO_TYPE))
                    .append(
                       String.format("%s INTEGER, ", BOOKMARK_TIME))
                    .append(
                       String.format("%s INTEGER, ", SYNCED))
                    .append(
                       String.format("%s LONG", UPDATED_TIME))
                    .append(
                       String.format(", UNIQUE(%s, %s)" + ");", PROTO_ID, PROTO_TYPE))
                    .toString();

    /**
     * A null sort order adds no ORDER BY, so SQLite decides the row order.
     */
    static final String DEFAULT_SORT_ORDER = null;

    /**
     * IF EXISTS lets the drop succeed even when the table has not been created.
     */
    static final String _DROP_TABLE =
            String.format("DROP TABLE IF EXISTS %s ", _TABLE_NAME);

}
