/*
 * Adapts output and power handling to three device variants chosen by classId, fixed at
 * construction and checked on every call. For output, variant 0 broadcasts the data with an
 * optional simulated key, variant 1 broadcasts the data with the terminator string, and any other
 * value calls showTextFromUart on the input method manager by reflection and then injects a key.
 * For power, variant 0 switches the serial port on and, on one model, enables a service and a UART
 * with pauses, variant 1 does nothing, and the rest pass the flag to SerialPort.
 */
package com.selveno.rfid.library.devices

import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import com.dortarix.serialport.SerialPort
import timber.log.Timber
import java.io.IOException

class NautizX2Device(context: Context, val classId: Int) : Device(context) {

    override fun handleResultWithInputConnection(
        context: Context, data: String, terminator: String,
    ) {
        // classId selects the delivery path; the same value also selects the power path in
        // setPower.
        when (classId) {
            0 -> {
                val intent = Intent()
                intent.action = "com.iData.Scancontext"
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("Scan_context", data)
                // Only these four terminators add key extras; any other string, including an empty
                // one, sends the data with no simulated key. Both "\n" and "\r\n" map to ENTER.
                when (terminator) {
                    "\t" -> {
                        intent.putExtra("iData_SimulateKeyboard", true)
                        intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_TAB)
                    }

                    " " -> {
                        intent.putExtra("iData_SimulateKeyboard", true)
                        intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_SPACE)
                    }

                    "\n" -> {
                        intent.putExtra("iData_SimulateKeyboard", true)
                        intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_ENTER)
                    }

                    "\r\n" -> {
                        intent.putExtra("iData_SimulateKeyboard", true)
                        intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_ENTER)
                    }
                }
                context.sendBroadcast(intent)

            }

            // The terminator string itself is passed on here rather than being mapped to a key
            // code.
            1 -> {
                val intent = Intent()
                intent.action = "ACTION_BARCODE_INPUTMETHOD"
                intent.putExtra("Terminator", terminator)
                intent.putExtra("Barcode", data)
                intent.putExtra("IntercharDelay", 0)
                context.sendBroadcast(intent)

            }

            else -> {
                // A failure in the reflective lookup, the call or the key injection is logged and
                // swallowed, so callers never see an exception from this path.
                runCatching {
                    val inputmethodmanager =
                        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    val method = inputmethodmanager.javaClass.getMethod(
                        "showTextFromUart", String::class.java
                    )
                    method.invoke(inputmethodmanager, data)
                    // Instrumentation key injection throws when run on the main thread, which is
                    // why OutputHelper moves this call to a worker thread.
                    when (terminator) {
                        "\t" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_TAB)
                        " " -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE)
                        "\n" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
                        "\r\n" -> Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
                    }

                }.onFailure {
                    Timber.tag("NautizX6PDevice")
                        .e(it, "handleResultWithInputConnection failed")
                }
            }
        }
    }

    override fun setPower(bool: Boolean) {
        // Device(context) was given a Context here, so the casts below hold.
        when (classId) {
            0 -> {
                val context = this.context as Context
                // Model names are compared exactly; a model matching neither string gets no power
                // call at all.
                if (Build.MODEL.equals("NAUTIZ_X2")) {
                    SerialPort.setDevicePower(context, true, false)
                } else if (Build.MODEL.equals("Nautiz X2")) {
                    SerialPort.setDevicePower(context, true, false)
                    val intent3 = Intent("android.intent.extra.EMSH_REQUEST")
                    intent3.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE")
                    intent3.putExtra("arg1", 0)
                    context.sendBroadcast(intent3)
                    // Each sleep blocks the calling thread for 600 ms, so this branch takes at
                    // least 1.2 s on that model.
                    SystemClock.sleep(600)
                    val intent4 = Intent("android.intent.extra.EMSH_REQUEST")
                    intent4.putExtra("cmd", "emsh.REQUEST_ENABLE_UART3_COMM")
                    intent4.putExtra("arg1", 1)
                    context.sendBroadcast(intent4)
                    SystemClock.sleep(600)
                }
            }

            1 -> {
            }

            else -> {
                // Any failure from the serial port call is rethrown as an IOException that keeps
                // the cause.
                try {
                    SerialPort.setDevicePower(this.context as Context, bool)
                } catch (e: Exception) {
                    throw IOException("Failed to power on SoC-Pogo on X6 Pro", e)
                }
            }
        }
    }
}
