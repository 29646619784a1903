package com.selveno.rfid.library.modules;

import androidx.annotation.NonNull;

public interface RfidModule$ModuleStatusListener
{

	void onError(@NonNull Exception e);

	void onConnectionChanged(boolean connected);

	/**
	 * User errors arrive as a reason string, not as an exception.
	 */
	void onUserError(@NonNull String reason);

	void onStateChange();
}
