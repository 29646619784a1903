package fr.draretor.tressence.common.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeStamper
{
	private final SimpleDateFormat dateFormat;

	/**
	 * @param pattern a SimpleDateFormat pattern
	 */
	public TimeStamper(String pattern)
	{
		dateFormat = new SimpleDateFormat(pattern, Locale.US);
	}

	/**
	 * Formats a time given in milliseconds since the epoch.
	 */
	public synchronized String getTimeStamp(long millis)
	{
		return dateFormat.format(new Date(millis));
	}
}
