package com.dortarix.rfid

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.core.content.edit
import androidx.preference.Preference
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import com.selveno.rfid.stubs.StartApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoActivityTest {

    @Test
    fun demoStartShowsTheResultAndItsTypeAndStopStops() {
        Handheld.setUp("NAUTIZ_X6")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
            .edit(commit = true) { putString("module", "Elatec (Nautiz X6)") }
        val service = StartApp.bindRfidService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = main.supportFragmentManager.findFragmentById(R.id.fragment) as RootPreferenceFragment
        settings.findPreference<Preference>("open_demo")!!.performClick()
        val demo = Robolectric.buildActivity(DemoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // no tag: the scan runs until stop
        demo.findViewById<Button>(R.id.buttonStart).performClick()
        waitFor { service.rfidModule!!.isScanning() }
        demo.findViewById<Button>(R.id.buttonStop).performClick()
        waitFor { !service.rfidModule!!.isScanning() }

        ReaderStandIn.present("0102030405", 0x40)
        demo.findViewById<Button>(R.id.buttonStart).performClick()
        waitFor { demo.findViewById<TextView>(R.id.textResult).text.isNotEmpty() }
        assertEquals("0102030405", demo.findViewById<TextView>(R.id.textResult).text.toString())
        assertEquals("EM4x02/CASI-RUSCO (64)", demo.findViewById<TextView>(R.id.textType).text.toString())
    }
}
