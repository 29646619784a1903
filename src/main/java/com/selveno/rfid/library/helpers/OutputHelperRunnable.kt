/*
 * Bundles a deferred action into a Runnable with four untyped slots whose meaning depends on
 * classId. Id 0 forwards scan output to OutputHelper. Any other id writes a settings map into
 * SharedPreferences, may switch the reader module, re-applies settings to a connected module and
 * posts a follow-up action to the UI thread. The casts in run throw if the slots do not match the
 * chosen id.
 */
package com.selveno.rfid.library.helpers

import android.app.ProgressDialog
import android.content.SharedPreferences
import com.dortarix.rfid.services.RfidServiceActionRunnable
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.library.devices.Device

class OutputHelperRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val classId: Int,
) : Runnable {

    override fun run() {
        // Id 0 expects helper, data, terminator and device in that order; other ids expect the
        // settings map, fragment, preferences and dialog.
        when (classId) {
            0 -> {
                val helper = first as OutputHelper
                val data = second as String
                val terminator = third as String
                val device = fourth as Device
                helper.handleResultWithInputConnection(data, terminator, device)
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val hashMap = first as HashMap<String, Any?>
                val rootPreferenceFragment = second as RootPreferenceFragment
                val sharedPreferences = third as SharedPreferences?
                val progressDialog = fourth as ProgressDialog?
                if (hashMap.containsKey("module")) {
                    // toString is used here, so a null "module" value becomes the text "null" and
                    // is still passed on.
                    val scanModule = hashMap["module"].toString()
                    // Throws if the fragment has no bound service at this point.
                    val service = rootPreferenceFragment.mService!!.rfidService
                    service.setModule(scanModule)
                }
                val edit = sharedPreferences!!.edit()
                // Every entry, including "module", is stored in the preferences.
                for (entry in hashMap.entries) {
                    val value = entry.value
                    val key = entry.key
                    if (value is Boolean) {
                        edit.putBoolean(key, value)
                    } else if (value is Int) {
                        edit.putInt(key, value)
                    } else {
                        // Anything other than Boolean or Int is cast to String; other types,
                        // including null, make the cast throw and nothing is committed.
                        edit.putString(key, value as String)
                    }
                }

                // commit writes synchronously, so the values are stored before applySettings runs.
                edit.commit()

                // Re-apply the stored settings to the module if it is connected
                val rfidModule = rootPreferenceFragment.mService!!.rfidService.rfidModule
                // Settings are re-applied only when a module exists and has an open serial port.
                if (rfidModule != null && rfidModule.serialPort != null) {
                    rfidModule.applySettings()
                }

                // Posted to the UI thread so the dialog callback does not depend on which thread
                // runs this Runnable. Nothing is posted when the fragment was detached meanwhile.
                rootPreferenceFragment.activity?.runOnUiThread(
                    RfidServiceActionRunnable(progressDialog!!, 5, rootPreferenceFragment)
                )
            }
        }
    }
}
