/*
 * Powers the external reader rails through a system binder service found by reflection, and types
 * scanned data through a reflective showTextFromUart call on the input method manager followed by
 * an optional injected key. Power errors are rethrown as IOException, while output errors are only
 * logged.
 */
package com.selveno.rfid.library.devices

import android.app.Instrumentation
import android.content.Context
import android.os.IBinder
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import com.bramelio.IBramelioDevice
import timber.log.Timber
import java.io.IOException

class NautizX6Device(context: Context) : Device(context) {

    override fun setPower(bool: Boolean) {
        try {
            // ServiceManager is reached by reflection and asked for the "lovd_device" binder.
            val serviceManager = Class.forName("android.os.ServiceManager")
            val getService = serviceManager.getMethod("getService", String::class.java)
            // If the service is missing, getService returns null and the cast throws, which is
            // caught below.
            val binder = getService.invoke(null, "lovd_device") as IBinder
            val lovdDevice = IBramelioDevice.Stub.asInterface(binder)
            // The 5 V rail is written before the 3.3 V rail; "1" enables and "0" disables both.
            lovdDevice.writeToFile("/sys/class/ext_dev/function/ext_dev_5v_enable", if (bool) "1" else "0")
            lovdDevice.writeToFile("/sys/class/ext_dev/function/ext_dev_3v3_enable", if (bool) "1" else "0")

        } catch (e: Exception) {
            throw IOException("Failed to power on LOVD on NX6", e)
        }


    }

    override fun handleResultWithInputConnection(
        context: Context, data: String, terminator: String,
    ) {
        runCatching {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val method = inputMethodManager.javaClass.getMethod(
                "showTextFromUart", String::class.java
            )
            method.invoke(inputMethodManager, data)

            // "\n" and "\r\n" both send ENTER; other terminators send nothing. Key injection
            // throws on the main thread, so callers run this off it.
            when (terminator) {
                "\t" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_TAB)
                " " -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE)
                "\n" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
                "\r\n" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
            }

        }.onFailure {
            Timber.tag("NautizX6Device").e(it, "handleResultWithInputConnection failed")
        }
    }

}
