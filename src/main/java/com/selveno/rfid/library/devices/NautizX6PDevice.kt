/*
 * Same flow as the X6 handler but through the "mmi_device" binder and its writeForBackNode call.
 * Text goes through a reflective showTextFromUart call followed by an optional injected key, with
 * failures logged. Power failures, including a missing service, become an IOException.
 */
package com.selveno.rfid.library.devices

import android.app.Instrumentation
import android.content.Context
import android.os.IBinder
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import com.weldazo.IMmiDevice
import timber.log.Timber
import java.io.IOException

class NautizX6PDevice(context: Context) : Device(context) {
    override fun handleResultWithInputConnection(
        context: Context, data: String, terminator: String,
    ) {
        // Any exception from reflection or key injection is logged and not rethrown.
        runCatching {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val method = inputMethodManager.javaClass.getMethod(
                "showTextFromUart", String::class.java
            )
            method.invoke(inputMethodManager, data)

            // Only four terminators inject a key; both line endings give ENTER.
            when (terminator) {
                "\t" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_TAB)
                " " -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE)
                "\n" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
                "\r\n" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
            }

        }.onFailure {
            Timber.tag("NautizX6PDevice").e(it, "handleResultWithInputConnection failed")
        }

    }

    override fun setPower(bool: Boolean) {
        try {
            val serviceManager = Class.forName("android.os.ServiceManager")
            val getService = serviceManager.getMethod("getService", String::class.java)
            // A missing service yields null, the cast throws, and the catch below wraps it.
            val binder = getService.invoke(null, "mmi_device") as IBinder
            val mmiBinder = IMmiDevice.Stub.asInterface(binder)
            // 5 V is switched before 3.3 V, both to the same state.
            mmiBinder.writeForBackNode("/sys/class/ext_dev/function/ext_dev_5v_enable", if (bool) "1" else "0")
            mmiBinder.writeForBackNode("/sys/class/ext_dev/function/ext_dev_3v3_enable", if (bool) "1" else "0")
        } catch (e: Exception) {
            throw IOException("Failed to power on MMI on NX6P", e)
        }

    }
}
