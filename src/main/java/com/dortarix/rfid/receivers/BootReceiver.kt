/*
 * Starts RfidService when a broadcast arrives and either the "auto_start" preference is true or
 * the action is the app's own START_SERVICE action. The service intent carries a "CALLED_BY" extra
 * naming this receiver.
 */
package com.dortarix.rfid.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import android.preference.PreferenceManager

import com.dortarix.rfid.services.RfidService

import timber.log.Timber

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        with(context.getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(context),
            Context.MODE_PRIVATE)) {
            // Kotlin's or on Booleans evaluates both sides, and either one being true starts the
            // service.
            val autostart = getBoolean("auto_start", false) or (intent.action == "com.dortarix.rfid.START_SERVICE")
            Timber.tag("BootReceiver").i("onReceive: ${intent.action}, autostart: $autostart")
            if (autostart) {
                val serviceIntent = Intent(context, RfidService::class.java)
                serviceIntent.putExtra("CALLED_BY", "BootReceiver")
                context.startService(serviceIntent)
            }
        }
    }
}
