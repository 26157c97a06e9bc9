/*
 * Holds one bookmark row in memory. listFromCursor and itemFromCursor read rows through the
 * BookmarkColumns names, and toContentValues turns an item back into values for writing. synced is
 * stored as 1 or 0.
 */
package com.caltaren.app.sqlite.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BookmarkItem {

    public int id;
    public int protoId;
    public int protoType;
    public int time;
    public boolean synced;
    public long updatedTime;

    public static List<BookmarkItem> listFromCursor(Cursor cursor) {
        // The caller's cursor position is saved here and restored after the loop, so reading the
        // list does not move the cursor.
        int oldPos = cursor.getPosition();
        // Column indices are looked up once and then reused for every row.
        int id = cursor.getColumnIndex(BookmarkColumns._ID);
        int protoId = cursor.getColumnIndex(BookmarkColumns.PROTO_ID);
        int protoType = cursor.getColumnIndex(BookmarkColumns.PROTO_TYPE);
        int time = cursor.getColumnIndex(BookmarkColumns.BOOKMARK_TIME);
        int synced = cursor.getColumnIndex(BookmarkColumns.SYNCED);
        int updatedTime = cursor.getColumnIndex(BookmarkColumns.UPDATED_TIME);

        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        // An empty cursor fails moveToFirst and yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                items.add(itemFromCursor(cursor, id, protoId, protoType, time, synced, updatedTime));
            } while (cursor.moveToNext());
        }
        cursor.moveToPosition(oldPos);
        return items;
    }

    public static BookmarkItem itemFromCursor(Cursor cursor) {
        return itemFromCursor(cursor,
                cursor.getColumnIndex(BookmarkColumns._ID),
                cursor.getColumnIndex(BookmarkColumns.PROTO_ID),
                cursor.getColumnIndex(BookmarkColumns.PROTO_TYPE),
                cursor.getColumnIndex(BookmarkColumns.BOOKMARK_TIME),
                cursor.getColumnIndex(BookmarkColumns.SYNCED),
                cursor.getColumnIndex(BookmarkColumns.UPDATED_TIME)
        );
    }

    public static BookmarkItem itemFromCursor(Cursor cursor, int id, int protoId, int protoType,
                                              int time, int synced, int updatedTime) {
        BookmarkItem item = new BookmarkItem();
        item.id = cursor.getInt(id);
        item.time = cursor.getInt(time);
        // Only a stored value of exactly 1 counts as synced.
        item.synced = cursor.getInt(synced) == 1;
        item.protoId = cursor.getInt(protoId);
        item.protoType = cursor.getInt(protoType);
        item.updatedTime = cursor.getLong(updatedTime);
        return item;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // An id of 0 marks an item that has not been saved yet; leaving _id out lets AUTOINCREMENT
        // assign one on insert.
        if(id != 0) {
            values.put(BookmarkColumns._ID, id);
        }
        values.put(BookmarkColumns.PROTO_ID, protoId);
        values.put(BookmarkColumns.PROTO_TYPE, protoType);
        values.put(BookmarkColumns.BOOKMARK_TIME, time);
        values.put(BookmarkColumns.SYNCED, synced ? 1 : 0);
        values.put(BookmarkColumns.UPDATED_TIME, updatedTime);
        return values;
    }
}
