/*
 * Time and zone helpers for the device clock. setCurrentTime sets the clock when it is more than
 * five minutes off the server, falling back to a root shell command. setTimeZone matches a server
 * media zone against zones that readTimeZones parses from the timezones.xml resource, and applies
 * the first zone with the same current offset. getWatchZoneStr goes the other way, picking the
 * media zone id whose offset equals the device's.
 */
package com.caltaren.app.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.Log;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.MediaService;
import com.iptvhub.app.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Some methods for date and time manipulations
 */
public class TimeUtils {
	private static final String TAG = "TimeUtils";

	private static List<HashMap<String, Object>> readTimeZones(Context context) {
		List<HashMap<String, Object>> zones = new ArrayList<HashMap<String, Object>>();
		long date = Calendar.getInstance().getTimeInMillis();

		try {
			XmlResourceParser xpp = context.getResources().getXml(R.xml.timezones);

			while (xpp.next() != XmlPullParser.START_TAG) ;
			xpp.next();

			while (xpp.getEventType() != XmlPullParser.END_TAG) {
				while (xpp.getEventType() != XmlPullParser.START_TAG) {
					if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
						return zones;
					}
					xpp.next();
				}

				// The first attribute is taken as the zone id and the element text as its display
				// name; nextText leaves the parser on the element's end tag.
				if (xpp.getName().equals("timezone")) {
					String id = xpp.getAttributeValue(0);
					String name = xpp.nextText();
					addTimeZone(zones, id, name, date);
				}

				while (xpp.getEventType() != XmlPullParser.END_TAG) {
					xpp.next();
				}

				xpp.next();
			}
			xpp.close();

		} catch (XmlPullParserException e) {
			// A parse or read failure is logged, and the zones gathered so far are returned.
			Log.e(TAG, "Ill-formatted timezones.xml file");
		} catch (IOException e) {
			Log.e(TAG, "Unable to read timezones.xml file");
		}

		return zones;
	}

	public static String getWatchZoneStr() {
		final MediaService.MediaTimeZone[] mzi = TVApp.getSettings().getMediaZoneInfo();
		if (mzi == null) {
			return null;
		}

		// getTimezoneOffset is minutes west of UTC, so the sign is flipped: UTC+3 gives 180.
		Long localOffsetMinutes = (long) -new Date().getTimezoneOffset();

		String watchZone = null;

		for (MediaService.MediaTimeZone curZone : mzi) {
			// The first media zone with the same offset wins; the result is null when none
			// matches.
			if (localOffsetMinutes == curZone.utcOffset) {
				watchZone = curZone.id;
				break;
			}
		}

		return watchZone;
	}

	public static boolean runRootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command+"\n");
			os.writeBytes("exit\n");
			os.flush();

			long startTick = System.currentTimeMillis();
			Object synObj = new Object();
			// exitValue throws while the process runs, so this polls every 100 ms for up to 6 s;
			// wait needs the monitor, hence the synchronized block.
			while (System.currentTimeMillis() - startTick < 6000) {
				try {
					process.exitValue();
					break;
				} catch (Exception e) {
					synchronized (synObj) {
						synObj.wait(100);
					}
				}
			}
		} catch (Exception e) {
			// Returns false only when starting su or writing fails. A timeout or a failing command
			// still returns true, and finally destroys the process either way.
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	public static void setCurrentTime(final Date time) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Date now = new Date();

					// NetDateTimeAdapter took the device offset off the server's zoneless date, and
					// this adds it back, so serverTime is the server's UTC time.
					int localOffset = TimeZone.getDefault().getOffset(time.getTime());
					int tzOffset = TimeZone.getTimeZone("GMT").getOffset(time.getTime());
					long serverTime = time.getTime() + localOffset - tzOffset;

					long currentTime = now.getTime();
					long diff = Math.abs(serverTime - currentTime);
					// Acts only when the gap exceeds 300000 ms, five minutes; a 4 minute gap is
					// left alone.
					if (diff > 300000) {
						if (!SystemClock.setCurrentTimeMillis(serverTime)) {
							// When setCurrentTimeMillis returns false, the time is set through
							// busybox date as a root command, formatted in the device zone.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm.ss");
							String strTime = sdf.format(new Date(serverTime));
							runRootCommand("busybox date -s " +strTime);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void setTimeZone(Context context, String id) {
		try {
			List<HashMap<String, Object>> zones;
			zones = readTimeZones(context);

			MediaService.MediaTimeZone[] mzi = TVApp.getSettings().getMediaZoneInfo();

			for (MediaService.MediaTimeZone curZone : mzi) {
				if (curZone.id.equalsIgnoreCase(id)) {
					int localZoneOffset = -new Date().getTimezoneOffset();
					// There is nothing to do when the device already has the zone's offset.
					if (localZoneOffset == curZone.utcOffset) {
						return;
					}

					int oldOffset = curZone.utcOffset;
					// Converts minutes to milliseconds, the unit readTimeZones stores: 180 becomes
					// 10800000.
					int newOffset = oldOffset * 60 * 1000;

					for (HashMap<String, Object> zone : zones) {
						// The first zone in file order with that offset is applied, whatever its
						// name.
						if ((Integer) zone.get("offset") == newOffset) {
							AlarmManager alarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
							alarmManager.setTimeZone((String) zone.get("id"));
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void addTimeZone(List<HashMap<String, Object>> zones, String id, String name, long date) {
		HashMap<String, Object> timezone = new HashMap<String, Object>();
		timezone.put("id", id);
		timezone.put("name", name);

		TimeZone tz = TimeZone.getTimeZone(id);
		int tzOffset = tz.getOffset(date);
		// Example: -12600000 gives 3 hours and 210 % 60 = 30 minutes, so "GMT-3:30"; zero gives
		// "GMT+0:00" through the padding.
		int p = Math.abs(tzOffset);
		StringBuilder buf = new StringBuilder();
		buf.append("GMT");
		if (tzOffset < 0) {
			buf.append('-');
		} else {
			buf.append('+');
		}
		buf.append(p / 3600000);
		buf.append(':');
		int min = p / 60000;
		min %= 60;
		if (min < 10) {
			buf.append('0');
		}
		buf.append(min);
		timezone.put("gmt", buf.toString());

		timezone.put("offset", tzOffset);
		zones.add(timezone);
	}
}
