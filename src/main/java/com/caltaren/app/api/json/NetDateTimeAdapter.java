/*
 * Gson adapter between Date and the "/Date(millis±hhmm)/" string form: read delegates to getDate,
 * and write emits millis shifted by the local offset with no zone suffix.
 */
package com.caltaren.app.api.json;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetDateTimeAdapter extends TypeAdapter<Date> {

	@NonNull
	public static Date getDate(String date) {

		// Group 2 captures the millisecond count and group 3 the optional signed offset;
		// replaceAll below keeps only group 2.
		Pattern p = Pattern.compile("\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/");
		Matcher m = p.matcher(date);

		m.matches();
		String tz = m.group(3);

		date = m.replaceAll("$2");

		Calendar cal = new GregorianCalendar();
		long timeOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		cal.setTimeZone(TimeZone.getTimeZone("GMT" + tz));
		// Both offsets are read for the current moment, so the result is millis plus the sent
		// offset minus the local one: "/Date(0+0100)/" in a UTC+3 zone without DST gives -7200000
		// ms. With no offset tz is null, "GMTnull" is not a known ID and getTimeZone falls back to
		// GMT.
		timeOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET) - timeOffset;

		cal.setTimeInMillis(Long.valueOf(date));
		long dateInMillis = cal.getTimeInMillis();

		return new Date(dateInMillis + timeOffset);
	}

	@Override
	public Date read(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return getDate(reader.nextString());
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void write(JsonWriter writer, Date value) throws IOException {
		if (value == null) {
			writer.nullValue();
			return;
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(value);
		// Epoch 0 in a UTC+3 zone without DST is written as "/Date(10800000)/".
		long timeOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

		writer.value(String.format("/Date(%d)/", calendar.getTimeInMillis() + timeOffset));
	}

}
