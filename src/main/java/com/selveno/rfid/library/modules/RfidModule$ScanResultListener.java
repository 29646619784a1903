package com.selveno.rfid.library.modules;

import androidx.annotation.NonNull;

import com.selveno.rfid.library.helpers.ScanResult;

import java.net.SocketTimeoutException;

public abstract interface RfidModule$ScanResultListener
{
	/**
	 * @param result the {@link ScanResult} from the associated {@link RfidModule}
	 *
	 */
	void onScanResult(@NonNull ScanResult result) throws SocketTimeoutException;
}
