package fr.draretor.tressence.common.formatter;

/**
 * Declares no methods, so any class can implement it.
 */
public interface Formatter
{
}
