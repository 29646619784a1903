package com.dortarix.rfid.receivers

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager.getDefaultSharedPreferencesName
import com.dortarix.rfid.services.RfidService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test
    fun bootStartsTheServiceOnlyWithAutoStartTheStartActionAlways() {
        val app = RuntimeEnvironment.getApplication()
        fun started(action: String): Intent? {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService
        }
        assertNull(started(Intent.ACTION_BOOT_COMPLETED))
        val started = started("com.dortarix.rfid.START_SERVICE")!!
        assertEquals(RfidService::class.java.name, started.component!!.className)
        assertEquals("BootReceiver", started.getStringExtra("CALLED_BY"))

        app.getSharedPreferences(getDefaultSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
            .putBoolean("auto_start", true).commit()
        assertEquals(RfidService::class.java.name, started(Intent.ACTION_BOOT_COMPLETED)!!.component!!.className)
    }
}
