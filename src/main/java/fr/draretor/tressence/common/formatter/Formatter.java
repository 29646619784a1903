package fr.draretor.tressence.common.formatter;

/**
 * Turns one log call into the line that is written.
 */
public interface Formatter
{
	String format(int priority, String tag, String message);
}
