/*
 * Talks to the resolve service, whose URL is fixed rather than taken from BASE_SERVICE_PATH. Init
 * carries device details in deviceInfo, reads back key/value settings and, when an end_point entry
 * is present, replaces the shared BASE_SERVICE_PATH and records in changed whether it differed.
 * checkInternetConnection separately probes the service host, a fallback address and a public site
 * to tell a service outage from a lost connection.
 */
package com.caltaren.app.api.json;

import android.os.Build;
import android.os.SystemClock;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ResolveService extends JsonService {

	public static class Init extends BaseResolveServiceRequestObject<KeyValue[]> {

		/**
		 * Codes returned by checkInternetConnection.
		 */
		public static final int STATE_OK = 0;
		public static final int STATE_SERVER_ERROR = 1;

		public static final int STATE_INTERNET_ERROR = 2;

		public List<KeyValue> deviceInfo;
		/**
		 * Set by sendRequest when the received end point differs from the current base path;
		 * transient keeps it out of serialized form.
		 */
		public transient boolean changed;

		public static Init create() {
			String appVersion = null;
			try {
				// Any failure reading the package version falls back to "0.0.0", so deviceInfo
				// still carries a version.
				appVersion = AppCache.getInstance().getPackageManager().getPackageInfo(AppCache.getInstance().getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
				appVersion = "0.0.0";
			}
			Init res = new Init();
			res.deviceInfo = new ArrayList<KeyValue>(20);
			res.deviceInfo.add(new KeyValue("android.sys_version", Build.ID));
			res.deviceInfo.add(new KeyValue("android.app_version", appVersion));
			return res;
		}

		@Override
		protected boolean needRepeat() {
			return false;
		}

		@Override
		public boolean sendRequest() {
			// A null parsed array makes the call fail even if the transport succeeded; changed is
			// reset only on success.
			boolean res = sendRequest(KeyValue[].class);
			if (response == null)
				res = false;
			if (res) {
				changed = false;
				for (int i = 0; response != null && i < response.length; ++i) {
					if ("end_point".equals(response[i].key)) {
						String val = response[i].value;
						if (val != null && val.length() > 0) {
							// The slash is appended before comparing, so a returned value equal to
							// the current path minus its slash counts as unchanged; empty or null
							// values are ignored.
							val += "/";
							if (!BASE_SERVICE_PATH.equals(val)) {
								changed = true;
							}
							BASE_SERVICE_PATH = val;
						}
					}
				}
			}
			return res;
		}

		/**
		 * The exact body expected from the service; a response counts only if its body matches
		 * character for character and the status is 200.
		 */
		public static final String API_RESP = "-*- - ---    *-- -*--    - *- -*- ** * ---*    *-- *- ***    --** -** * *** -**-    -* *    ***- -** **- - --**-- ";
		/**
		 * Timeout per request; it is divided by 1000 with integer arithmetic, so each of connect,
		 * write and read gets 4 seconds.
		 */
		private static final int VPN_CHECK_HEAD_REQUEST_TIMEOUT = 4000;
		private static final int VPN_CHECK_HEAD_REQUEST_TRY_COUNT = 3;
		/**
		 * Checked only before each round, so a round started at 7.9 seconds still runs its
		 * requests to completion.
		 */
		private static final int VPN_CHECK_HEAD_REQUEST_MAX_TRY_COUNT_TIME = 8000;
		private static final float VPN_CHECK_HEAD_REQUEST_TIMEOUT_GROW_FACTOR = 1.0f;

		/**
		 * Checks whether the service or the internet in general can be reached.
		 * Tries the service host, then its fallback address, then a HEAD request to a public site.
		 * @return <code>STATE_OK</code> - everything is ok,
		 *         <code>STATE_SERVER_ERROR</code> - if something wrong with container,
		 *         <code>STATE_INTERNET_ERROR</code> - if can't reach internet or VPN.
		 */
		public int checkInternetConnection() {
			int result = STATE_OK;
			// Checking internet or VPN connection availability
			int responseCode = 0;
			boolean apiVpnIsAvailable = false;
			boolean apiIpIsAvailable = false;
			boolean googleIsAvailable = false;
			int tryCount = 0;
			long start_ts = SystemClock.elapsedRealtime();
			// Cloned so the new timeouts apply only to this check, not to the shared app client.
			OkHttpClient httpClient = TVApp.sHttpClient.clone();
			httpClient.setConnectTimeout(VPN_CHECK_HEAD_REQUEST_TIMEOUT / 1000, TimeUnit.SECONDS);
			httpClient.setWriteTimeout(VPN_CHECK_HEAD_REQUEST_TIMEOUT / 1000, TimeUnit.SECONDS);
			httpClient.setReadTimeout(VPN_CHECK_HEAD_REQUEST_TIMEOUT / 1000, TimeUnit.SECONDS);
			// At most three rounds, since tryCount is compared before it is incremented, and the
			// loop stops as soon as any probe succeeds.
			while (((SystemClock.elapsedRealtime() - start_ts) < VPN_CHECK_HEAD_REQUEST_MAX_TRY_COUNT_TIME) && tryCount++ < VPN_CHECK_HEAD_REQUEST_TRY_COUNT && (!apiVpnIsAvailable && !apiIpIsAvailable && !googleIsAvailable)) {
				try {
					Call call = httpClient.newCall(new Request.Builder().url("http://service-host.example/").get().build());
					Response response = call.execute();
					responseCode = response.code();
					apiVpnIsAvailable = API_RESP.equals(response.body().string()) && (responseCode == HttpURLConnection.HTTP_OK);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!apiVpnIsAvailable) {
					try {
						// The fallback address comes from the service.fallback.url system
						// property, with a built-in default.
						Call call = httpClient.newCall(new Request.Builder().url(System.getProperty("service.fallback.url", "http://203.0.113.10/")).get().build());
						Response response = call.execute();
						responseCode = response.code();
						apiIpIsAvailable = API_RESP.equals(response.body().string()) && (responseCode == HttpURLConnection.HTTP_OK);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (!apiVpnIsAvailable && !apiIpIsAvailable) {
					try {
						Call call = httpClient.newCall(new Request.Builder().url("http://google.com/").head().build());
						Response response = call.execute();
						responseCode = response.code();
						googleIsAvailable = (responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP); // 302
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Either service probe succeeding gives STATE_OK; otherwise a reachable public site
			// points at the service (STATE_SERVER_ERROR), and no response at all points at the
			// connection (STATE_INTERNET_ERROR).
			if (!apiVpnIsAvailable && !apiIpIsAvailable) {
				if (googleIsAvailable) {
					result = STATE_SERVER_ERROR;
				} else {
					result = STATE_INTERNET_ERROR;
				}
			}
			return result;
		}
	}

	public abstract static class BaseResolveServiceRequestObject<T> extends BaseRequestObject<T> {

		public static final String RESOLVE_SERVICE_URL = "http://resolve-host.example/JsonResolveService.svc/json/";

		@Override
		public String getUrl() {
			// Same class-name rule as the media requests, so Init targets RESOLVE_SERVICE_URL +
			// "Init".
			String name = this.getClass().getSimpleName();
			if (name.contains("$")) {
				name = name.substring(name.indexOf("$") + 1);
			}
			return RESOLVE_SERVICE_URL + name;
		}

	}
}
