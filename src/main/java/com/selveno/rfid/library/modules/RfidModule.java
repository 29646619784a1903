package com.selveno.rfid.library.modules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.selveno.rfid.library.helpers.ScanResult;

import java.net.SocketTimeoutException;

/**
 * Base of the reader modules. The getters are declared here so that Kotlin callers can read them
 * as properties (version, advancedSettings, isScanning).
 */
public abstract class RfidModule
{
	public abstract boolean isScanning();

	public abstract String getVersion();

	public abstract Preference[] getAdvancedSettings();

	public abstract interface ScanResultListener
	{
		/**
		 * @param result the {@link ScanResult} from the associated {@link RfidModule}
		 *
		 */
		void onScanResult(@Nullable ScanResult result) throws SocketTimeoutException;
	}

	public interface ModuleStatusListener
	{

		void onError(@NonNull Exception e);

		void onConnectionChanged(boolean connected);

		/**
		 * User errors arrive as a reason string, not as an exception.
		 */
		void onUserError(@NonNull String reason);

		void onStateChange();
	}
}
