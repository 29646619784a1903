/*
 * Shares one ready instance through INSTANCE; the class holds no state.
 */
package fr.draretor.tressence.common.filters;

public final class NoFilter
{
	public static final NoFilter INSTANCE = new NoFilter();
}
