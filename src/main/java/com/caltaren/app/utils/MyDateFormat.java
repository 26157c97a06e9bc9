/*
 * A SimpleDateFormat fixed to UTC whose format first shifts each date by the device's current zone
 * and daylight offsets, so the output shows device-local wall time.
 */
package com.caltaren.app.utils;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MyDateFormat extends SimpleDateFormat {

	public MyDateFormat() {
		super();
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public MyDateFormat(String pattern) {
		super(pattern);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public MyDateFormat(String pattern, DateFormatSymbols formatSymbols) {
		super(pattern, formatSymbols);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public MyDateFormat(String pattern, Locale locale) {
		super(pattern, locale);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		// Offsets are read for now, not for the date: at UTC+2 with no DST, 10:00 UTC formats as
		// 12:00. parse is not overridden and reads text as UTC.
		return super.format(new Date(date.getTime() + Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)), toAppendTo, pos);
	}
}
