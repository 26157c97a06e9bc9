/*
 * Sends the device's language to the server's client settings on a background thread and stores it
 * locally once the server accepts it. The constructor marks the stored locale as pending.
 * doInBackground then fetches the server settings, changes only the language and sends them back,
 * retrying until that succeeds.
 */
package com.caltaren.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ClientService;
import com.iptvhub.app.R;

import java.util.Locale;

public class TaskSetLocale extends AsyncTask {
	public static final String LOCALE_CHANGE_PENDING = "change_pending";

	private String lastLocale;

	private Settings settings;
	private Context context;

	public TaskSetLocale(Context context) {
		this.context = context;

		settings = TVApp.getSettings();
		lastLocale = settings.getLocale();
		settings.saveString(Settings.KEY_LAST_LOCALE, LOCALE_CHANGE_PENDING);
	}

	@Override
	protected Object doInBackground(Object... params) {
		boolean localeSet = false;
		// Retries every 500 ms while the change is still pending and the server has not accepted it
		while (true) {
			String currLocale;
			try {
				currLocale = settings.getLocale();
				// Stops when getLocale no longer returns the marker, or when it already returned
				// the marker before the constructor ran.
				if (!currLocale.equals(LOCALE_CHANGE_PENDING) || currLocale.equals(lastLocale)) {
					break;
				}
				String sessionID = settings.getSsid();
				ClientService.GetSettings getReq = ClientService.GetSettings.create(sessionID);
				if (getReq.sendRequest()) {
					ClientService.SetSettings setReq = new ClientService.SetSettings();
					setReq.sessionID = sessionID;
					setReq.cs = getReq.response;
					if (Locale.getDefault().getLanguage().equals(context.getString(R.string.locale_app_ru))) {
						setReq.cs.language = context.getString(R.string.locale_server_rus);
					} else {
						setReq.cs.language = context.getString(R.string.locale_server_eng);
					}

					localeSet = setReq.sendRequest();
				}
			} catch (Exception e) {
				// An error is logged and the attempt is retried like a refused request.
				e.printStackTrace();
				localeSet = false;
			}

			if (localeSet) {
				break;
			}
			SystemClock.sleep(500);
		}

		// Saving only while the marker is still pending keeps any newer value. The zero cache time
		// makes TaskGetGenres skip its one-day TV genre cache.
		if (localeSet && settings.getLocale().equals(LOCALE_CHANGE_PENDING)) {
			settings.saveString(Settings.KEY_LAST_LOCALE, Locale.getDefault().getLanguage());
			settings.saveLong(Settings.KEY_LAST_TV_GENRES_CACHE, 0);
		}
		return null;
	}
}
