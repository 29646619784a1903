package com.dortarix.rfid.services

import com.dortarix.rfid.waitFor
import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.settings.ContinuousScanningPreferenceFragment
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import com.selveno.rfid.stubs.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContinuousScanningTest {
    private val app = RuntimeEnvironment.getApplication()


    private fun press(service: KeyEventAccessibilityService, action: Int) {
        AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }.invoke(service, KeyEvent(action, KeyEvent.KEYCODE_F7))
    }

    // the service with the Elatec module; the times its results are broadcast
    private val results = mutableListOf<Long>()

    private fun startService(continuous: Boolean): RfidService {
        Handheld.setUp("NAUTIZ_X6")
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit(commit = true) {
            putString("module", "Elatec (Nautiz X6)")
            putString("output_method", "broadcast")
            if (continuous) putBoolean("continuous", true).putString("continuous_delay", "50")
        }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                results.add(System.currentTimeMillis())
            }
        }, IntentFilter("com.dortarix.anysend.RESULT"))
        return StartApp.bindRfidService()
    }

    @Test
    fun continuousScanningRescansAfterEachResultUntilTheKeyStopsIt() {
        val rfid = startService(false)

        // the user turns continuous scanning on and sets the delay
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = main.supportFragmentManager.findFragmentById(R.id.fragment) as RootPreferenceFragment
        root.findPreference<Preference>("continuous_scanning")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = main.supportFragmentManager.findFragmentById(R.id.fragment) as ContinuousScanningPreferenceFragment
        settings.findPreference<CheckBoxPreference>("continuous")!!.performClick()
        val delay = settings.findPreference<EditTextPreference>("continuous_delay")!!
        if (delay.callChangeListener("600")) delay.text = "600"

        val keys = Robolectric.buildService(KeyEventAccessibilityService::class.java).create().get()
        ReaderStandIn.present("0102030405", 0x40)
        // key up does not end a continuous scan
        press(keys, KeyEvent.ACTION_DOWN)
        press(keys, KeyEvent.ACTION_UP)
        waitFor { results.size >= 2 }
        assertTrue(results[1] - results[0] >= 550)

        // no tag: the rescan waits for one; the key stops it for good
        ReaderStandIn.remove()
        waitFor { rfid.rfidModule!!.isScanning() }
        press(keys, KeyEvent.ACTION_DOWN)
        waitFor { !rfid.rfidModule!!.isScanning() }
        val count = results.size
        ReaderStandIn.present("0102030405", 0x40)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rfid.rfidModule!!.isScanning())
        assertEquals(count, results.size)
    }

    @Test
    fun aServiceStartedWithContinuousSavedRescansUntilTheStopBroadcast() {
        val rfid = startService(true)
        ReaderStandIn.present("0102030405", 0x40)
        app.sendBroadcast(Intent("com.dortarix.anysend.SET_STATE").setPackage(app.packageName).putExtra("device", true))
        waitFor { results.size >= 3 }

        ReaderStandIn.remove()
        waitFor { rfid.rfidModule!!.isScanning() }
        app.sendBroadcast(Intent("com.dortarix.anysend.SET_STATE").setPackage(app.packageName).putExtra("device", false))
        waitFor { !rfid.rfidModule!!.isScanning() }
    }
}
