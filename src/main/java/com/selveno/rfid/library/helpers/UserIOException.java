package com.selveno.rfid.library.helpers;

import java.io.IOException;

/**
 * Throw for user caused read errors.
 */
public final class UserIOException extends IOException
{
	/**
	 * Passes message to IOException unchanged.
	 */
	public UserIOException(String message)
	{
		super(message);
	}
}
