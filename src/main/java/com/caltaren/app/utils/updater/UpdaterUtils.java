package com.caltaren.app.utils.updater;

import android.content.Context;
import android.content.pm.PackageManager;

import com.caltaren.app.TVApp;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class UpdaterUtils {

	/**
	 * The versionName of this app, or "0.0.0" when the package manager cannot find it.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "0.0.0";
	}

	/**
	 * GETs the URL with the app's HTTP client. Returns null for a null URL, a failed request or a
	 * non-2xx answer.
	 */
	public static byte[] downLoadUrlData(String url) {
		if (url == null) {
			return null;
		}
		try {
			Request request = new Request.Builder().url(url).get().build();
			Response response = TVApp.sHttpClient.newCall(request).execute();
			if (!response.isSuccessful()) {
				return null;
			}
			return response.body().bytes();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
