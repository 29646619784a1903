/*
 * Holds one tag read in final fields set once by the constructor: the ID as text and as raw bytes,
 * the type as a name and a numeric code, and optional extras. toString shows only id, type and
 * extras, leaving out idBytes and typeId.
 */
package com.selveno.rfid.library.helpers;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @hide
 */
final public class ScanResult
{
	@NonNull
	public final String id;

	@NonNull
	public final String type;

	@Nullable
	public final Bundle extras;

	public final byte[] idBytes;

	public final int typeId;

	@Override
	@NonNull
	public String toString()
	{
		return "ScanResult(" + "id='" + id + '\'' + ", type='" + type + '\'' + ", extras=" + extras + ')';
	}

	public ScanResult(@NonNull String id, @NonNull byte[] idBytes, @NonNull String type, int typeId, @Nullable Bundle extras)
	{
		this.id = id;
		this.idBytes = idBytes;
		this.type = type;
		this.typeId = typeId;
		this.extras = extras;
	}
}
