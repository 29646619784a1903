/*
 * Watches key presses through the accessibility service and rebroadcasts each F7 event as a
 * KEY_EVENT intent limited to the com.selveno.rfid package, with the KeyEvent under "keyevent".
 * The companion helper rewrites the secure settings so the system enables or disables this
 * service.
 */
package com.dortarix.rfid.services

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class KeyEventAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
    }

    override fun onInterrupt() {
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Forward F7 key events to the app
        if (event.keyCode == KeyEvent.KEYCODE_F7) {
            val intent = Intent("android.intent.action.KEY_EVENT")
            intent.putExtra("keyevent", event)
            intent.setPackage("com.selveno.rfid")
            sendBroadcast(intent)
        }
        // Returns the base result, so the key is not consumed here and still goes on to the
        // focused app.
        return super.onKeyEvent(event)
    }

    companion object {
        /**
         * Adds this service to, or removes it from, the system's enabled accessibility services.
         * Needs WRITE_SECURE_SETTINGS.
         */
        fun setTriggerServiceEnable(context: Context, enable: Boolean) {
            val resolver = context.contentResolver
            val name = ComponentName(context, KeyEventAccessibilityService::class.java).flattenToString()
            val services = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?.split(":")?.filter { it.isNotEmpty() && it != name } ?: listOf()
            val enabled = if (enable) services + name else services
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled.joinToString(":"))
            // Accessibility stays on while any service remains listed and turns off once the list
            // is empty.
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, if (enabled.isEmpty()) 0 else 1)
        }
    }
}
