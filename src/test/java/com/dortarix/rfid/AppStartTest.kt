package com.dortarix.rfid

import android.os.Looper
import androidx.preference.Preference
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.StartApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsSettingsOnceTheServiceIsBound() {
        Handheld.setUp("NAUTIZ_X6")
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is LogApplication)
        StartApp.bindRfidService()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment) as RootPreferenceFragment
        assertEquals("2.4.11", fragment.findPreference<Preference>("app_version")!!.summary)
        assertTrue(File(app.getExternalFilesDir(null), "logs/file0.log").length() > 0)
    }
}
