package com.selveno.rfid.library.helpers;

/**
 * Decoder for IdTronic FDX tag IDs.
 *
 * @hide
 */
public abstract class IdTronicFdxDecoder
{
	// hex digit of each nibble value with its four bits reversed
	public static final char[] REVERSE_HEX_ARRAY = "084C2A6E195D3B7F".toCharArray();
}
