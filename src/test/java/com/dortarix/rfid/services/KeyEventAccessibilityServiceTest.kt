package com.dortarix.rfid.services

import com.dortarix.rfid.waitFor
import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import com.selveno.rfid.stubs.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KeyEventAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
    private val me = "com.selveno.rfid/com.dortarix.rfid.services.KeyEventAccessibilityService"

    @Before
    fun setUp() = Handheld.setUp("NAUTIZ_X6")


    // Android hands the key to the protected onKeyEvent
    private fun press(service: KeyEventAccessibilityService, action: Int, code: Int) {
        AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }.invoke(service, KeyEvent(action, code))
    }

    private fun enabledServices() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)

    @Test
    fun triggerSettingTurnsTheKeyServiceOnAndOffUnlessAndroidRestrictsIt() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Reader")
        StartApp.bindRfidService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = main.supportFragmentManager.findFragmentById(R.id.fragment) as RootPreferenceFragment
        val trigger = settings.findPreference<CheckBoxPreference>("rfid_trigger")!!

        trigger.performClick()
        assertTrue(trigger.isChecked)
        assertEquals("other.app/.Reader:$me", enabledServices())
        assertEquals(1, Settings.Secure.getInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED))
        // a service started later (boot, restart) turns it on again if Android dropped it
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        Robolectric.buildService(RfidService::class.java).create()
        assertEquals(me, enabledServices())

        trigger.performClick()
        assertFalse(trigger.isChecked)
        assertEquals("", enabledServices())
        assertEquals(0, Settings.Secure.getInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED))

        // restricted settings: the dialog asks the user to allow them, nothing changes
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:access_restricted_settings", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED
        )
        trigger.performClick()
        assertFalse(trigger.isChecked)
        assertEquals("", enabledServices())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val appInfo = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.action)
        assertEquals("package:com.selveno.rfid", appInfo.dataString)
    }

    @Test
    fun f7StartsAScanOnKeyDownAndStopsItOnKeyUp() {
        prefs.edit(commit = true) {
            putString("module", "Elatec (Nautiz X6)")
            putString("output_method", "clipboard")
        }
        val rfid = StartApp.bindRfidService()
        val keys = Robolectric.buildService(KeyEventAccessibilityService::class.java).create().get()

        press(keys, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F8)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(app).broadcastIntents.any { it.action == "android.intent.action.KEY_EVENT" })

        press(keys, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7)
        waitFor { rfid.rfidModule!!.isScanning() }
        press(keys, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F7)
        waitFor { !rfid.rfidModule!!.isScanning() }

        ReaderStandIn.present("0102030405", 0x40)
        press(keys, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text == "0102030405" }
        press(keys, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F7)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
