/*
 * Keeps playback bookmarks in step with the server. Both send methods read unsynced bookmarks from
 * DatabaseHelper and pass them to uploadBookmarks, which on success marks them synced and stores
 * them again. checkBookmarks goes the other way, writing server start offsets into the local
 * store. The static syncing flag makes a send return at once while an upload runs, and
 * lastSyncTime drives needSync.
 */
package com.caltaren.app.utils;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;

import java.util.Arrays;
import java.util.List;

public class BookmarkUtils {
	public static final int END = -4;
	public static final int START = -5;
	private static boolean syncing;
	private static long lastSyncTime;

	private static void uploadBookmarks(Context context, List<BookmarkItem> unsyncedBookmarks) {
		syncing = true;
		Boolean result = ContentService.SetItemsWatchedPosition.create(TVApp.getSettings().getSsid(), unsyncedBookmarks).sendRequest();
		// On failure the bookmarks stay unsynced and go out with the next send.
		if (result) {
			for (BookmarkItem bookmark : unsyncedBookmarks) {
				bookmark.synced = true;
				DatabaseHelper.getInstance().bookmarkAdd(bookmark);
			}
		}
		syncing = false;
		lastSyncTime = System.currentTimeMillis();
	}

	public static void checkBookmarks(Context context, ContentService.OnDemandItem[] items) {
		if (items != null) {
			checkBookmarks(context, Arrays.asList(items));
		}
	}

	public static boolean needSync() {
		// The limit is 600000 ms, ten minutes, counted from the last attempt whether it failed or
		// not; lastSyncTime starts at 0, so the first call returns true.
		if (System.currentTimeMillis() - lastSyncTime > 1000l * 60l * 10l) {
			return true;
		}
		return false;
	}

	public static void sendBookmarksAsync(final Context context) {
		if (syncing) {
			return;
		}
		final List<BookmarkItem> unsyncedBookmarks = DatabaseHelper.getInstance().bookmarkGetUnsync();
		if (unsyncedBookmarks.size() == 0) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				uploadBookmarks(context, unsyncedBookmarks);
			}
		}.start();
	}

	public static void sendBookmarksSync(final Context context) {
		if (syncing) {
			return;
		}
		final List<BookmarkItem> unsyncedBookmarks = DatabaseHelper.getInstance().bookmarkGetUnsync();
		if (unsyncedBookmarks.size() == 0) {
			return;
		}
		uploadBookmarks(context, unsyncedBookmarks);
	}

	public static void checkBookmarks(Context context, List<? extends ContentService.OnDemandItem> items) {
		DatabaseHelper dh = DatabaseHelper.getInstance();
		List<BookmarkItem> bookmarks = dh.bookmarkGet();
		for (ContentService.OnDemandItem item : items) {
			boolean set = false;
			for (BookmarkItem bookmark : bookmarks) {
				// Only synced bookmarks take the server offset; one still waiting for upload keeps
				// its local time.
				if (bookmark.protoId == item.id && bookmark.synced == true) {
					if (bookmark.time != item.startOffset) {
						bookmark.time = item.startOffset;
						dh.bookmarkAdd(bookmark);
						set = true;
						break;
					}
				}
			}
			// set is true only when a stored time changed. A zero offset never creates a bookmark,
			// and in any other case a new synced bookmark with the server's id, type and offset is
			// stored.
			if (item.startOffset == 0 || set) {
				continue;
			}

			BookmarkItem newBookmark = new BookmarkItem();
			newBookmark.protoId = item.id;
			newBookmark.protoType = item.contentType;
			newBookmark.synced = true;
			newBookmark.time = item.startOffset;
			dh.bookmarkAdd(newBookmark);
		}
	}
}
