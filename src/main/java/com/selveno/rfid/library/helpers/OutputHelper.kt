/*
 * Sends scan results to the focused input, either through a Device implementation or by injecting
 * key events synthesized from the text. Both paths refuse to run on the main thread and restart
 * themselves on a new thread, because Instrumentation key injection throws there.
 */
package com.selveno.rfid.library.helpers

import android.app.Instrumentation
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyCharacterMap
import androidx.core.content.ContextCompat
import com.selveno.rfid.library.devices.Device
import timber.log.Timber

class OutputHelper(val context: Context) {

    fun handleResultWithInputConnection(data: String, terminator: String, device: Device) {
        // A call from the main looper is re-run on a fresh thread; calls from any other thread go
        // straight to the device.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Timber.tag("OutputHelper")
                .v("handleResultWithInputConnection: we are running on the main looper. Restart in new thread")
            Thread { handleResultWithInputConnection(data, terminator, device)}.start()
        } else
            device.handleResultWithInputConnection(context, data, terminator)
    }

    /**
     * Converts the text into virtual-keyboard key events and injects them one by one.
     */
    fun handleResultWithKeyEvents(data: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread { handleResultWithKeyEvents( data) }.start()
            return
        }

        // Injecting key events requires the INJECT_EVENTS permission.
        val permissionCheckResult =
            ContextCompat.checkSelfPermission(context, "android.permission.INJECT_EVENTS")
        // Without the permission the text is dropped with a warning.
        if (permissionCheckResult == PackageManager.PERMISSION_DENIED) {
            Timber.tag("OutputHelper")
                .w("handleResultWithKeyEvents: can't send via Instrumentation/KeyEvents because the INJECT_EVENTS permission is missing")
            return
        }
        val keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        // getEvents returns null when any character cannot be typed with this keyboard map; then
        // nothing is sent.
        val events = keyCharacterMap.getEvents(data.toCharArray())
        val bot = Instrumentation()
        if (events != null) {
            for (keyEvent in events) {
                bot.sendKeySync(keyEvent)
            }
        } else
            Timber.tag("OutputHelper")
                .w("handleResultWithKeyEvents: Unable to convert [${data}] to KeyEvents")
    }

}
