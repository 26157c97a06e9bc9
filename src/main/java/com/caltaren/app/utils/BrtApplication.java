/*
 * Extends AppCache with a static hook that runs TaskSetLocale on the shared AppCache instance.
 */
package com.caltaren.app.utils;

import com.caltaren.app.AppCache;
import com.caltaren.app.task.TaskSetLocale;

public class BrtApplication extends AppCache {

	public static void notifyLocaleSwitch() {
		new TaskSetLocale(AppCache.sInstance).execute((Object[]) null);
	}
}
