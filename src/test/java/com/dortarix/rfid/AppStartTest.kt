package com.dortarix.rfid

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager.getDefaultSharedPreferencesName
import androidx.preference.Preference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.StartApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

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

    @Test
    fun passwordGateOpensTheSettingsAndExitClosesThem() {
        Handheld.setUp("NAUTIZ_X6")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(getDefaultSharedPreferencesName(app), Context.MODE_PRIVATE).edit()
            .putString("password", "1234").commit()
        StartApp.bindRfidService()

        val gate = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText("123")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast())
        assertFalse(gate.isFinishing)
        assertNull(shadowOf(app).nextStartedService)

        dialog.getInputField().setText("1234")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(gate.isFinishing)
        val login = shadowOf(gate).nextStartedActivity
        val activity = Robolectric.buildActivity(MainActivity::class.java, login).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment) is RootPreferenceFragment)

        // Stop service: ServiceStateTest
        shadowOf(activity).clickMenuItem(R.id.action_exit)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStoppedService)
    }
}
