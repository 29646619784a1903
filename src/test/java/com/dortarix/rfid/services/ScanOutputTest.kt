/*
 * Drives RfidService through the SET_STATE broadcast on a handheld whose saved settings name a
 * module, then checks how the result is filtered, edited and given out, and which tone, toast and
 * LED colour follow. Each test must call connect first, which stores the settings, binds the
 * service and registers the listener that fills scans. scan waits on scans, and receive collects
 * the broadcasts of one action. A Timber tree planted around each test counts the log lines of
 * discarded results and takes the tag away at each one, so a scan still running reads it again
 * only when the test presents it.
 */
package com.dortarix.rfid.services

import com.dortarix.rfid.waitFor
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.input.IInputManager
import android.media.ToneGenerator
import android.os.Looper
import android.view.KeyEvent
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.selveno.rfid.R
import com.selveno.rfid.library.devices.NautizX2Device
import com.selveno.rfid.library.devices.NautizX6Device
import com.selveno.rfid.library.modules.RfidModule
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import com.selveno.rfid.stubs.StartApp
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import timber.log.Timber

/** Job 3: a scan on the SET_STATE broadcast, the data-manipulation settings and the output methods. */
@RunWith(RobolectricTestRunner::class)
class ScanOutputTest {

    /**
     * A getter, so each use asks Robolectric for the current application instead of keeping one
     * taken when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    // the service's log lines of discarded results; the tag is taken away at each, so the scan
    // that goes on finds none until the test presents it again
    private val discarded = CopyOnWriteArrayList<String>()
    /**
     * It matches on the message text alone: any log line containing "discarded" counts, whatever
     * its tag or priority.
     */
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if ("discarded" in message) {
                discarded.add(message)
                ReaderStandIn.remove()
            }
        }
    }
    // results the service hands to its scan listeners, "none" for a scan that ended without a tag
    private val scans = CopyOnWriteArrayList<Any>()
    /**
     * Set by connect. Reading it before connect throws.
     */
    private lateinit var service: RfidService

    @Before
    fun plant() = Timber.plant(tree)

    /**
     * Uprooting after each test keeps one test's tree from counting log lines in the next.
     */
    @After
    fun uproot() = Timber.uproot(tree)


    /** The handheld with [module] saved as the `module` setting: the service connects it when bound. */
    private fun connect(model: String, module: String, settings: Map<String, Any> = emptyMap()) {
        Handheld.setUp(model)
        // commit = true writes at once, so the settings are stored before the service is bound.
        PreferenceManager.getDefaultSharedPreferences(app).edit(commit = true) {
            putString("module", module)
            // Only Boolean and String values work: any other type fails the cast, so numbers are
            // given as strings, as with "11" for min_data_length.
            settings.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value as String) }
        }
        service = StartApp.bindRfidService()
        // scans holds non-null values, so a null result, a scan that ended without a tag, is
        // stored as "none".
        service.scanResultListeners.add(RfidModule.ScanResultListener { scans.add(it ?: "none") })
        // Runs the work the bind left queued on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun setState(device: Boolean, output: String? = null) {
        // device true starts a scan and false stops it. A given output names the output method for
        // this scan only, as "keyboard" does later.
        app.sendBroadcast(Intent("com.dortarix.anysend.SET_STATE").putExtra("device", device).putExtra("output", output))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Scans once; the output is given out before the listeners hear of the result. */
    private fun scan(output: String? = null) {
        // Counting from the current size lets scan be called several times in one test: each call
        // waits for one more listener entry, a result or "none".
        val count = scans.size
        setState(true, output)
        waitFor { scans.size > count }
    }

    private fun receive(action: String): MutableList<Intent> {
        val intents = CopyOnWriteArrayList<Intent>()
        // The receiver stays registered for the rest of the test, so the list keeps every later
        // broadcast of the action.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intents.add(intent)
            }
        }, IntentFilter(action))
        return intents
    }

    /**
     * Resolves a colour resource to the int that ledView reports, so LED states compare by value.
     */
    private fun led(color: Int) = app.getColor(color)

    @Test
    fun setStateStartsAndStopsAScanAndTheResultIsBroadcast() {
        // output_method "broadcast" sends the result as a RESULT broadcast, and show_scan_toast
        // turns on the toast checked below.
        connect("NAUTIZ_X2", "Elatec (Nautiz X2)", mapOf("output_method" to "broadcast", "show_scan_toast" to true))
        val results = receive("com.dortarix.anysend.RESULT")
        setState(true)
        waitFor { service.rfidModule!!.isScanning() }
        assertEquals(led(R.color.led_scanning), service.ledView!!.ledColor)
        // Stopping is asserted with no wait: the looper idle in setState is enough for the module
        // to stop.
        setState(false)
        assertEquals(false, service.rfidModule!!.isScanning())
        assertEquals(led(R.color.led_standby), service.ledView!!.ledColor)

        // No tag is presented until here, so the earlier start and stop gave no result.
        ReaderStandIn.present("0102030405", 0x40)
        setState(true)
        waitFor { results.isNotEmpty() }
        val result = results[0]
        assertEquals("0102030405", result.getStringExtra("string"))
        assertEquals(0x40, result.getIntExtra("type", 0))
        assertEquals("EM4x02/CASI-RUSCO", result.getStringExtra("type_name"))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), result.getByteArrayExtra("data"))
        assertEquals(2, result.getIntExtra("device", 0))
        waitFor { ShadowToast.getTextOfLatestToast() == "0102030405\n(Type: EM4x02/CASI-RUSCO)" }
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().single().type())
        // The tag-found colour is followed by standby, so the two waits must run in this order.
        waitFor { service.ledView!!.ledColor == led(R.color.led_tag_found) }
        waitFor { service.ledView!!.ledColor == led(R.color.led_standby) }
    }

    @Test
    fun resultsOutsideTheLengthLimitsAreDroppedAndTheScanGoesOn() {
        // min_data_length "11" rejects the 10-character id "0102030405". The result is discarded,
        // and the scan goes on instead of ending.
        connect("NAUTIZ_X2", "Elatec (Nautiz X2)", mapOf("output_method" to "clipboard", "min_data_length" to "11"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        ReaderStandIn.present("0102030405", 0x40)
        setState(true)
        waitFor { discarded.size == 1 }

        // The new limits act on the running scan without reconnecting. A maximum of 9 also rejects
        // the 10-character id.
        prefs.edit(commit = true) { putString("min_data_length", "0"); putString("max_data_length", "9") }
        // The tree took the tag away at the first discard, so it is presented again for the scan
        // still running.
        ReaderStandIn.present("0102030405", 0x40)
        waitFor { discarded.size == 2 }
        // Discarded results never reach the listeners.
        assertTrue(scans.isEmpty())

        // limits are inclusive
        prefs.edit(commit = true) { putString("min_data_length", "10"); putString("max_data_length", "10") }
        ReaderStandIn.present("0102030405", 0x40)
        // A minimum and a maximum of 10 accept exactly the 10-character id, which then reaches the
        // clipboard.
        waitFor { scans.size == 1 }
        assertEquals("0102030405", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun offsetLengthPrefixAndSuffixEditTheId() {
        // Offset 2 and length 4 on "0102030405" take "0203", and the prefix and suffix wrap it as
        // "<0203>".
        connect("NAUTIZ_X2", "Elatec (Nautiz X2)", mapOf("output_method" to "clipboard",
            "data_offset" to "2", "data_length" to "4", "data_prefix" to "<", "data_suffix" to ">"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        ReaderStandIn.present("0102030405", 0x40)
        scan()
        assertEquals("<0203>", clipboard.primaryClip!!.getItemAt(0).text)

        // an offset not inside the id and a length of 0 leave it whole
        prefs.edit(commit = true) { putString("data_offset", "10"); putString("data_length", "0") }
        // The tag is still presented from the first scan, since no result was discarded and the
        // tree did not remove it.
        scan()
        assertEquals("<0102030405>", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pasteAndKeyboardGiveTheIdWithTheTerminator() {
        val keys = CopyOnWriteArrayList<KeyEvent>()
        // A proxy IInputManager records each KeyEvent passed to any injectInputEvent method and
        // returns null for every other method.
        val input = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputManager::class.java)) { _, method, args ->
            if (method.name.startsWith("injectInputEvent")) keys.add(args[0] as KeyEvent) else null
        } as IInputManager
        ShadowServiceManager.addBinderService(Context.INPUT_SERVICE, IInputManager::class.java, input)
        // No output_method is stored here, and terminator "tab" is given out as KEYCODE_TAB.
        connect("NAUTIZ_X2", "Elatec (Nautiz X2)", mapOf("terminator" to "tab"))
        ReaderStandIn.present("0102", 0x40)

        // paste on the X2: the iData scan context broadcast, the terminator as a key
        val pasted = receive("com.iData.Scancontext")
        scan()
        waitFor { pasted.isNotEmpty() }
        assertEquals("0102", pasted[0].getStringExtra("Scan_context"))
        assertEquals(KeyEvent.KEYCODE_TAB, pasted[0].getIntExtra("iData_SimulateKeyboard_Keycode", 0))

        // key events need INJECT_EVENTS, which only the handheld's platform build has
        scan("keyboard")
        // Without the permission no key event is injected, yet the scan still reaches the
        // listeners.
        assertTrue(keys.isEmpty())
        shadowOf(app).grantPermissions("android.permission.INJECT_EVENTS")
        scan("keyboard")
        // Only ACTION_DOWN events are compared, so up events do not count: "0102" gives one key
        // per digit, then the tab terminator.
        assertEquals(listOf(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_TAB),
            keys.filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode })

        // the other input paths of the handhelds: the barcode input method broadcast (X2 index 1),
        // the ROM's showTextFromUart, missing here, whose failure is only logged (X6)
        val barcode = receive("ACTION_BARCODE_INPUTMETHOD")
        // Both devices are called directly, without a scan, with "\n" as the terminator. The idle
        // below delivers the broadcasts they send.
        NautizX2Device(app, 1).handleResultWithInputConnection(app, "0102", "\n")
        NautizX6Device(app).handleResultWithInputConnection(app, "0102", "\n")
        shadowOf(Looper.getMainLooper()).idle()
        // single() also shows that the X6 call sent no broadcast of this action.
        assertEquals("0102", barcode.single().getStringExtra("Barcode"))
        assertEquals("\n", barcode.single().getStringExtra("Terminator"))
    }

    @Test
    fun feedbackFollowsTheSettingsAndAScanWithoutTagShowsTheErrorLed() {
        // rfid_ack_tone false turns off the tone. show_scan_toast is not stored, and no toast
        // appears.
        connect("NAUTIZ_X2", "IdTronic (Nautiz X2)", mapOf("output_method" to "clipboard", "rfid_ack_tone" to false))
        ReaderStandIn.present("0102", 0x40)
        scan()
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertNull(ShadowToast.getLatestToast())

        // with no tag type enabled the IdTronic module ends the scan without a result
        assertTrue(service.binder.putSetting(HashSet<String>(), "tag_types"))
        scan()
        assertEquals("none", scans.last())
        // The error colour is waited for rather than read at once after the listener saw "none".
        waitFor { service.ledView!!.ledColor == led(R.color.led_error) }
    }
}
