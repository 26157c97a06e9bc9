/*
 * Holds one app entry parsed from JSON and checks it against the device's package manager before
 * launching it or sending the user to its store page. verifyAppsStatus must run before installed
 * and needUpdate mean anything. launchApp calls it first, then either starts the package's launch
 * intent or falls back to installApp.
 */
package com.caltaren.app.api.json;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.caltaren.app.sqlite.DatabaseHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AppItem extends JsonService.ProtoItem {
	public int app_id;
	public String name;
	public String icon;
	public String version;
	public String package_name;
	public boolean hidden;
	public boolean onBox;
	public boolean forbidden;
	public boolean requiresKeyboard;
	public String description;
	public String path;
	public int[] category;

	public boolean isFavorite;
	public boolean installed;
	public boolean needUpdate;
	public int launchCount;
	/**
	 * Transient, so Gson neither writes nor reads it.
	 */
	public transient Drawable preloadedIcon;

	public int[] getCategory() { return category; }

	public String getDescription(String lang) {
		// lang is ignored; the same description is returned for every language.
		return description;
	}

	public String getIconUrl() { return icon; }

	public int getId() { return app_id; }

	public String getName() { return name; }

	public void launchApp(final Context context) {
		verifyAppsStatus(context);
		if (installed) {
			// When an update is needed, the launch is skipped and the store page is not opened
			// either.
			if (needUpdate) {
				return;
			}
			try {
				// Launch data is recorded before the intent is resolved; any throwable after that,
				// including a package with no launch intent, falls back to installApp.
				DatabaseHelper.getInstance().updateLaunchData(this);
				final Intent launch = context.getPackageManager().getLaunchIntentForPackage(package_name);
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(launch);
			} catch (Throwable t) {
				installApp(context);
			}
		} else {
			installApp(context);
		}
	}

	private void installApp(final Context context) {
		// Only paths containing play.google.com are opened; for any other path nothing happens.
		if (isGplayApp()) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
		}
	}

	private boolean isGplayApp() {
		return path.contains("play.google.com");
	}

	public void verifyAppsStatus(final Context context) {
		final PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws when the package is not installed, and the catch turns that
			// into installed = false.
			final PackageInfo packageInfo = pm.getPackageInfo(package_name, 0);
			if (version != null && version.length() != 0 && !isGplayApp()) {
				if (packageInfo.versionName != null) {
					// A match on either versionName or versionCode counts as current, e.g. version
					// "42" with versionName "1.3" and versionCode 42 gives needUpdate false. Store
					// apps and blank versions never need an update.
					needUpdate = !version.equals(packageInfo.versionName) &&
							!version.equals(String.valueOf(packageInfo.versionCode));
				} else {
					needUpdate = !version.equals(String.valueOf(packageInfo.versionCode));
				}
			} else {
				needUpdate = false;
			}
			installed = true;
		} catch (Throwable t) {
			installed = false;
		}
	}

	public static List<AppItem> parseList(final String json) {
		// The anonymous TypeToken subclass keeps the List<AppItem> element type, which List.class
		// alone would lose.
		return new Gson().fromJson(json, new TypeToken<List<AppItem>>() {
		}.getType());
	}
}
