package fr.draretor.tressence.common.formatter;

import fr.draretor.tressence.common.time.TimeStamper;

/**
 * Writes lines as logcat shows them: "<timestamp> <level>/<tag>: <message>".
 */
public final class LogcatFormatter implements Formatter
{
	/**
	 * The single shared instance.
	 */
	public static final LogcatFormatter INSTANCE = new LogcatFormatter();

	private static final String LEVELS = "??VDIWEA";

	private TimeStamper timeStamper;

	private LogcatFormatter()
	{
	}

	public TimeStamper getTimeStamper()
	{
		return timeStamper;
	}

	public void setTimeStamper(TimeStamper timeStamper)
	{
		this.timeStamper = timeStamper;
	}

	@Override
	public String format(int priority, String tag, String message)
	{
		return timeStamper.getTimeStamp(System.currentTimeMillis()) + " " + LEVELS.charAt(priority) + "/" + tag + ": " + message + "\n";
	}
}
