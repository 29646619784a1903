/*
 * Checks what surrounds a bound RfidService over its lifetime. It covers the notification naming
 * the connected module, the settings checkbox that hides and shows it, the stop menu item with
 * onDestroy, and the screen-off and user-present broadcasts that drop the module and bring it
 * back. Both tests start through connect, which saves a module setting for a NAUTIZ_X6 handheld
 * before binding, so the service connects that module at once.
 */
package com.dortarix.rfid.services

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager.getDefaultSharedPreferencesName
import androidx.preference.CheckBoxPreference
import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.R
import com.selveno.rfid.library.helpers.LedView
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ServiceStateTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun connect(): RfidService {
        Handheld.setUp("NAUTIZ_X6")
        // Writes the default preferences file by its name with commit, so the module setting is
        // stored before the bind.
        app.getSharedPreferences(getDefaultSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
            .putString("module", "Agrident (Nautiz X6)").commit()
        val service = StartApp.bindRfidService()
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    @Test
    fun notificationNamesTheModuleFollowsTheSettingAndGoesWithTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = connect()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The text of notification id 1, or null once that notification is cancelled.
        fun text() = notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals("Agrident (Nautiz X6)", text())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment) as RootPreferenceFragment
        val show = fragment.findPreference<CheckBoxPreference>("show_notification")!!
        // Each click flips show_notification: unchecking cancels the notification, and checking
        // posts it again with the same module name.
        show.performClick()
        assertNull(text())
        show.performClick()
        assertEquals("Agrident (Nautiz X6)", text())

        // The stop item asks for the service to stop. Robolectric only records that request, so
        // onDestroy is called by hand to check the teardown.
        shadowOf(activity).clickMenuItem(R.id.action_stop)
        assertEquals(RfidService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
        assertNull(text())
        assertNull(service.rfidModule)
    }

    @Test
    fun screenOffDisconnectsTheModuleAndUserPresentConnectsIt() {
        val service = connect()
        // The LED is a view added through the window manager, so the LedViews held there show
        // whether it was added more than once.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        fun leds() = windows.views.filterIsInstance<LedView>()
        assertEquals(listOf(service.ledView), leds())

        // Screen off drops both the module and its hardware name. The LED stays in the window and
        // shows the sleeping colour.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(service.rfidModule)
        assertNull(service.rfidHardware)
        assertEquals(app.getColor(R.color.led_sleeping), service.ledView!!.ledColor)
        // a module setting with no module connected is refused, not a crash
        assertFalse(service.binder.putSetting(HashSet<String>(), "tag_types"))

        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Agrident (Nautiz X6)", service.rfidHardware)
        // Reconnecting on user present adds no second LedView, and the LED goes back to standby.
        assertEquals(listOf(service.ledView), leds())
        assertEquals(app.getColor(R.color.led_standby), service.ledView!!.ledColor)
    }
}
