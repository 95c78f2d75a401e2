/*
 * Converts between counts of seconds and Date by subtracting or adding the device zone's raw
 * offset, plus the DST savings when daylight time is in effect.
 */
package com.dorvovik.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateConverter {
	
	public static Date convert(long ticks) {
		// This Date is first used only to ask whether the instant falls in daylight time, and its
		// value is then replaced.
		Date date_temp = new Date(ticks * 1000);
		TimeZone tz = Calendar.getInstance().getTimeZone();
		date_temp.setTime(ticks * 1000 - (tz.inDaylightTime(date_temp) ? tz
				.getDSTSavings() : 0)
				- tz.getRawOffset());
		return date_temp;
	}
	
	public static long convert(Date dt) {
		TimeZone tz = Calendar.getInstance().getTimeZone();
		return (dt.getTime()
				+ (tz.inDaylightTime(dt) ? tz.getDSTSavings() : 0) + tz
				.getRawOffset()) / 1000;
	}
}
