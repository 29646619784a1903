/*
 * Uses MainActivity's settings screen on a NAUTIZ_X6 handheld to choose a reader module through
 * SelectModuleActivity, then checks what the choice does. It checks the power node, serial port,
 * stored setting, summaries, tag type list, advanced and user-data screens, notification, and the
 * RESULT broadcasts of later scans. pickModule binds the service, opens the module list, clicks a
 * row and hands the list's result back to MainActivity, which connects behind a dialog. open and
 * scan work on the fragment it returns. Rows 0 and 1 lead to different modules, so each test's
 * checks follow from the row it picks.
 */
package com.dortarix.rfid.settings

import com.dortarix.rfid.waitFor
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.ui.SelectModuleActivity
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import com.selveno.rfid.stubs.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 8, 9 and 10: the reader module as the settings screen selects and sets it up. */
@RunWith(RobolectricTestRunner::class)
class ModuleSettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()


    /** Opens the settings, picks row [row] of the module list and waits for the connecting dialog to close. */
    private fun pickModule(row: Int): RootPreferenceFragment {
        StartApp.bindRfidService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = main.supportFragmentManager.findFragmentById(R.id.fragment) as RootPreferenceFragment
        settings.findPreference<Preference>("select_module")!!.performClick()
        // Robolectric only records the startActivityForResult call. Its intent builds the list
        // activity, and the list's result is handed back through receiveResult because no real
        // activity switch happens.
        val started = shadowOf(main).nextStartedActivityForResult
        val list = Robolectric.buildActivity(SelectModuleActivity::class.java, started.intent).setup().get()
        list.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        shadowOf(main).receiveResult(started.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        // The connecting dialog must already be showing right after the result, and it must close
        // once connecting ends.
        assertTrue(settings.dialog!!.isShowing)
        waitFor { !settings.dialog!!.isShowing }
        return settings
    }

    /** Clicks the settings entry [key] and returns the screen it opens. */
    private fun open(settings: RootPreferenceFragment, key: String): PreferenceFragmentCompat {
        settings.findPreference<Preference>(key)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The clicked entry replaces the settings fragment in R.id.fragment, so the subscreen is
        // read from the same container.
        return settings.parentFragmentManager.findFragmentById(R.id.fragment) as PreferenceFragmentCompat
    }

    /** Presents the tag, sends SET_STATE as another app does and returns the RESULT broadcast. */
    private fun scan(id: String, type: Int, memory: String = "00".repeat(256)): Intent {
        // Each call registers a new receiver that is never unregistered, so results[0] is the
        // first RESULT after this call. Receivers from earlier calls in the test get it too.
        val results = mutableListOf<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                results.add(intent)
            }
        }, IntentFilter("com.dortarix.anysend.RESULT"))
        // By default the tag memory is 256 zero bytes written as hex, 512 characters.
        ReaderStandIn.present(id, type, memory)
        app.sendBroadcast(Intent("com.dortarix.anysend.SET_STATE").putExtra("device", true).putExtra("output", "broadcast"))
        waitFor { results.isNotEmpty() }
        return results[0]
    }

    @Test
    fun pickedModuleIsConnectedAndShownInTheSettings() {
        Handheld.setUp("NAUTIZ_X6")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = pickModule(1)
        val service = settings.mService!!.rfidService

        // Connecting row 1's module writes "1" to this node in the handheld's node map.
        assertEquals("1", Handheld.nodes()["/sys/class/ext_dev/function/ext_dev_3v3_enable"])
        assertNotNull(service.rfidModule!!.serialPort)
        // The chosen module is saved as the module setting and shown as the summary of
        // select_module.
        assertEquals("Elatec (Nautiz X6)", PreferenceManager.getDefaultSharedPreferences(app).getString("module", null))
        assertEquals("Elatec (Nautiz X6)", settings.findPreference<Preference>("select_module")!!.summary)
        assertEquals("stand-in 1.0", settings.findPreference<Preference>("fw_version")!!.summary)
        val tagTypes = settings.findPreference<MultiSelectListPreference>("tag_types")!!
        assertTrue(tagTypes.isVisible)
        assertEquals(20, tagTypes.entries.size)
        // the mask applySettings writes when none is stored: 0x42B
        assertEquals(setOf("64", "65", "67", "69", "74"), tagTypes.values)
        assertTrue(settings.findPreference<Preference>("userdata")!!.isVisible)
        assertTrue(settings.findPreference<Preference>("advanced")!!.isVisible)
        assertNotNull(service.ledView)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT) == "Elatec (Nautiz X6)" }
    }

    @Test
    fun moduleThatCannotBePoweredIsReportedAndTheDialogCloses() {
        Handheld.setUp("NAUTIZ_X6")
        // With the lovd_device system service unavailable, connecting row 0's module fails.
        ShadowServiceManager.setServiceAvailability("lovd_device", false)
        val settings = pickModule(0)

        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("Failed to connect", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // A failed connect leaves no module and no stored module setting, and the summary falls
        // back to the no-module text.
        assertNull(settings.mService!!.rfidService.rfidModule)
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("module", null))
        assertEquals("No module selected", settings.findPreference<Preference>("select_module")!!.summary)
    }

    @Test
    fun tagTypesOfTheModuleAreShownAndAChangeReachesIt() {
        Handheld.setUp("NAUTIZ_X6")
        val settings = pickModule(0)
        val tagTypes = settings.findPreference<MultiSelectListPreference>("tag_types")!!

        // The tag_types entries come from the connected module, so row 0 shows three types, all
        // enabled.
        assertEquals(listOf("ISO FDX-B", "ISO HDX/TIRIS", "EM4026"), tagTypes.entries.map { it.toString() })
        assertEquals(setOf("2", "4", "8"), tagTypes.values)
        // callChangeListener runs the change as a user's pick would, without storing it. true
        // means the module accepted the new set.
        assertTrue(tagTypes.callChangeListener(hashSetOf("2", "8")))
        assertEquals("Setting applied successful!", ShadowToast.getTextOfLatestToast())
        // getEnabledTagTypes keeps only the asked types that are now enabled: of 2, 4 and 8, only
        // 2 and 8 remain.
        assertEquals(listOf(2, 8), settings.mService!!.rfidService.rfidModule!!.getEnabledTagTypes(arrayOf(2, 4, 8)).toList())
    }

    @Test
    fun userDataPagesAreAppendedToTheIdOrPutInTheBroadcast() {
        Handheld.setUp("NAUTIZ_X6")
        val userdata = open(pickModule(1), "userdata")
        // performClick checks userdata_enabled, while the text setters store the block settings
        // directly, with no dialog.
        userdata.findPreference<CheckBoxPreference>("userdata_enabled")!!.performClick()
        userdata.findPreference<EditTextPreference>("userdata_block")!!.text = "2"
        userdata.findPreference<EditTextPreference>("userdata_block_count")!!.text = "2"
        // byte n of the tag's memory is n, so blocks 2 and 3 (pages 8 to 15) are 0x20 to 0x3F
        val memory = (0 until 256).joinToString("") { "%02X".format(it) }
        val pages = (0x20..0x3F).joinToString("") { "%02X".format(it) }

        // Without userdata_broadcast, the hex of the read pages is added to the id after a dash.
        assertEquals("0A0B0C0D-$pages", scan("0A0B0C0D", 0x41, memory).getStringExtra("string"))

        // With userdata_broadcast checked, the id stays bare and the read is sent as separate
        // extras, with read_data_hex also inside the extras bundle.
        userdata.findPreference<CheckBoxPreference>("userdata_broadcast")!!.performClick()
        val result = scan("0A0B0C0D", 0x41, memory)
        assertEquals("0A0B0C0D", result.getStringExtra("string"))
        assertEquals("block", result.getStringExtra("read_type"))
        assertEquals(2, result.getIntExtra("read_index", -1))
        assertEquals(pages, result.getStringExtra("read_data_hex"))
        assertEquals(pages, result.getBundleExtra("extras")!!.getString("read_data_hex"))
    }

    @Test
    fun advancedScreenShowsTheModulesPreferencesAndTheyChangeTheId() {
        Handheld.setUp("NAUTIZ_X6")
        val advanced = open(pickModule(0), "advanced")

        // Row 0's module puts two preferences on the advanced screen.
        assertEquals(2, advanced.preferenceScreen.preferenceCount)
        assertEquals("999000000012345", scan("999000000012345", 0x45).getStringExtra("string"))
        // Checking agrident_id_to_hex changes the string the same tag gives on the very next scan,
        // without reconnecting.
        advanced.findPreference<CheckBoxPreference>("agrident_id_to_hex")!!.performClick()
        assertEquals("0038C95D021A039", scan("999000000012345", 0x45).getStringExtra("string"))
    }
}
