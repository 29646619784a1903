package com.dortarix.rfid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import com.selveno.rfid.stubs.StartApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Handheld.setUp("NAUTIZ_X6")

    @After
    fun tearDown() {
        System.clearProperty("robolectric.bindRealServices")
    }


    private fun scanIntent() = Intent(app, ScanActivity::class.java)

    @Test
    fun anotherAppGetsTheIdOfATagReadByTheModuleItNamed() {
        // Android creates RfidService for ScanActivity's own bindService and hands onBind its intent
        System.setProperty("robolectric.bindRealServices", "true")
        ReaderStandIn.present("0102030405", 0x40)
        val intent = scanIntent().putExtra("title", "Ear tag").putExtra("message", "Hold the reader to the ear")
            .putExtra("cancel", "Abort").putExtra("color", "#FFFF00").putExtra("module", "Elatec (Nautiz X6)")
        val controller = Robolectric.buildActivity(ScanActivity::class.java, intent).setup()
        val activity = controller.get()
        assertEquals("Ear tag", activity.findViewById<TextView>(R.id.textTitle).text)
        assertEquals("Hold the reader to the ear", activity.findViewById<TextView>(R.id.message).text)
        val cancel = activity.findViewById<Button>(R.id.buttonCancel)
        assertEquals("Abort", cancel.text)
        assertEquals(Color.YELLOW, cancel.backgroundTintList!!.defaultColor)
        // dark text on the light colour
        assertEquals(Color.parseColor("#de000000"), cancel.textColors.defaultColor)

        waitFor { activity.hasResult }
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(result.getBooleanExtra("success", false))
        assertEquals("0102030405", result.getStringExtra("id"))
        val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        assertEquals("Elatec (Nautiz X6)", prefs.getString("module", null))
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun noReaderFailsCancelCancelsAndABadColourThrows() {
        // no module chosen: the service has no reader
        val service = StartApp.bindRfidService()
        val failed = Robolectric.buildActivity(ScanActivity::class.java, scanIntent()).setup().get()
        waitFor { failed.hasResult }
        assertEquals(app.getString(R.string.scanner_connected_failed), failed.textStatus.text)
        assertEquals(Activity.RESULT_OK, shadowOf(failed).resultCode)
        assertFalse(shadowOf(failed).resultIntent.getBooleanExtra("success", true))
        assertEquals("Failed to connect to reader", shadowOf(failed).resultIntent.getStringExtra("error"))
        // the user leaves; the failure stays the result
        failed.buttonCancel.performClick()
        assertTrue(failed.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(failed).resultCode)

        // with a reader and no tag the scan runs until the user cancels; leaving stops it
        service.setModule("Elatec (Nautiz X6)")
        val controller = Robolectric.buildActivity(ScanActivity::class.java, scanIntent()).setup()
        val cancelled = controller.get()
        waitFor { service.rfidModule!!.isScanning() }
        cancelled.buttonCancel.performClick()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertNull(shadowOf(cancelled).resultIntent)
        controller.destroy()
        assertFalse(service.rfidModule!!.isScanning())

        // the caller's mistake: Color.parseColor rejects it
        assertThrows(IllegalArgumentException::class.java) {
            Robolectric.buildActivity(ScanActivity::class.java, scanIntent().putExtra("color", "blue-ish")).setup()
        }
    }
}
