package com.jalmefen.sensors.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time stamps "now" in a given zone. A zone is a Java zone id ("Europe/Berlin", "UTC") or the
 * short name PropertiesFileReader.get3LetterTimeZoneCode() gives ("CET", "CEST").
 */
public class TimeStampProducer {

	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The wall-clock time in that zone now, as a Timestamp.
	 */
	public static Timestamp createTimestampForTimeZone(String zone) {
		return Timestamp.valueOf(createTimestampWithTimeZone(zone, "yyyy-MM-dd HH:mm:ss.SSS"));
	}

	public static String createTimestampWithTimeZone(String zone) {
		return createTimestampWithTimeZone(zone, DEFAULT_PATTERN);
	}

	public static String createTimestampWithTimeZone(String zone, String pattern) {
		return createTimestampStringForTimeZone(zone, pattern, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * The instant ts written as the wall-clock time of that zone.
	 */
	public static String createTimestampStringForTimeZone(String zone, String pattern, Timestamp ts) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(toTimeZone(zone));
		return format.format(new Date(ts.getTime()));
	}

	public static String createTimestampWithTimeZoneUTC() {
		return createTimestampWithTimeZone("UTC", "yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * Cuts a fraction of 1 to 3 digits ("2014-10-31 08:29:25.814" gives "2014-10-31 08:29:25"); a
	 * time stamp without one stays as it is, any other shape with a '.' throws.
	 */
	public static String checkAndModifyTimeStamp(String ts) {
		String retVal = ts;
		if (ts.contains(".")) {
			if (ts.charAt(ts.length() - 4) == '.' && ts.length() == 23) {
				retVal = ts.substring(0, ts.length() - 4);
			} else if (ts.charAt(ts.length() - 3) == '.' && ts.length() == 22) {
				retVal = ts.substring(0, ts.length() - 3);
			} else if (ts.charAt(ts.length() - 2) == '.' && ts.length() == 21) {
				retVal = ts.substring(0, ts.length() - 2);
			} else {
				throw new RuntimeException(
						"ERROR: TIMESTAMP [" + ts + "] EXPECTED TO BE IN FORMAT [2014-10-31 08:29:25.814] BUT IS NOT");
			}
		}
		return retVal;
	}

	/**
	 * A zone id as it is; a short name ("CEST") is found among the zones whose short name it is
	 * now, since TimeZone.getTimeZone would silently give GMT for it.
	 */
	private static TimeZone toTimeZone(String zone) {
		if (Arrays.asList(TimeZone.getAvailableIDs()).contains(zone)) {
			return TimeZone.getTimeZone(zone);
		}
		Date now = new Date();
		for (String id : TimeZone.getAvailableIDs()) {
			TimeZone tz = TimeZone.getTimeZone(id);
			if (zone.equals(tz.getDisplayName(tz.inDaylightTime(now), TimeZone.SHORT))) {
				return tz;
			}
		}
		throw new IllegalArgumentException("ERROR: UNKNOWN TIME ZONE [" + zone + "]");
	}
}
