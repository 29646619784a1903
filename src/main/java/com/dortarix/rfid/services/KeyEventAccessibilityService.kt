package com.dortarix.rfid.services

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class KeyEventAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
    }

    override fun onInterrupt() {
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Forward F7 key events to the app
        if (event.keyCode == 137) {
            val intent = Intent("android.intent.action.KEY_EVENT")
            intent.putExtra("keyevent", event)
            // Limiting the broadcast to one package keeps other apps from receiving the forwarded
            // key.
            intent.setPackage("com.selveno.rfid")
            sendBroadcast(intent)
        }
        // The key is not consumed here, so it still reaches its normal target.
        return super.onKeyEvent(event)
    }
}
