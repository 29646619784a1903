/*
 * Covers the file actions of the settings screen: settings export and import, log files and their
 * zip export, the log level choice, documents that cannot be opened, and the about screen.
 * openSettings stores the given preferences, creates the Documents provider under the authority
 * "docs", binds the service and builds MainActivity. pick then clicks a setting and answers the
 * document picker with a docs URI whose streams read and write a file in the temporary folder.
 * Documents answers queries only with the URI's last segment as the display name, and the stream
 * suppliers registered in pick serve the content.
 */
package com.dortarix.rfid.settings

import com.dortarix.rfid.waitFor
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager.getDefaultSharedPreferencesName
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.dortarix.devkit.about.AboutActivity
import com.dortarix.rfid.MainActivity
import com.selveno.rfid.R
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.StartApp
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class SettingsFilesTest {

    @get:Rule val folder = TemporaryFolder()

    /** A file manager's documents: names the document; its streams are registered in [pick]. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        // Every query returns one row holding only DISPLAY_NAME, the URI's last path segment,
        // whatever projection or selection is asked for.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri) = null
        // insert, update and delete change nothing, and getType gives no type.
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Opens the same file as the default shared preferences by its name, so reads here see what
     * the app stores.
     */
    private val prefs get() = app.getSharedPreferences(getDefaultSharedPreferencesName(app), Context.MODE_PRIVATE)

    private fun openSettings(settings: Map<String, Any>): RootPreferenceFragment {
        Handheld.setUp("NAUTIZ_X6")
        val edit = prefs.edit()
        // Booleans and Ints keep their type, and any other value is stored with toString: "300"
        // stays a string setting.
        for ((k, v) in settings) when (v) {
            is Boolean -> edit.putBoolean(k, v)
            is Int -> edit.putInt(k, v)
            else -> edit.putString(k, v.toString())
        }
        edit.commit()
        // Created under the authority "docs", so the URIs built in pick resolve to it.
        Robolectric.buildContentProvider(Documents::class.java).create("docs")
        StartApp.bindRfidService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragment) as RootPreferenceFragment
    }

    /**
     * Clicks the setting and answers the document picker it opens with content://docs/[name], the
     * file [name] in the temporary folder, or a document that cannot be opened when [readable] is false.
     */
    private fun pick(fragment: RootPreferenceFragment, key: String, name: String, readable: Boolean = true): Intent {
        val uri = Uri.parse("content://docs/$name")
        val file = File(folder.root, name)
        // With no stream supplier registered, opening the URI fails and the action shows its
        // failure toast.
        if (readable) {
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        }
        fragment.findPreference<Preference>(key)!!.performClick()
        val activity = shadowOf(fragment.requireActivity())
        val picker = activity.nextStartedActivityForResult.intent
        // The result answers the picker as if the user chose the document. The returned intent
        // lets a test check which picker action was used.
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        return picker
    }

    private fun awaitToast(prefix: String): String {
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }
        // Returns the toast text matched by the wait, so the caller can compare all of it.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun exportedSettingsImportBack() {
        val fragment = openSettings(mapOf("module" to "Agrident (Nautiz X6)", "output_method" to "clipboard",
            "continuous" to true, "elatec_enabled_types" to 7))
        val picker = pick(fragment, "export_settings", "rfid.conf")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("Settings exported successfully", ShadowToast.getTextOfLatestToast())
        val lines = File(folder.root, "rfid.conf").readLines()
        assertEquals("# MaxGo RFID configuration export - v2.4.11", lines[0])
        // the connected module stored its enabled tag types as a set: written, but no type to import
        assertTrue(lines.containsAll(listOf("module=\"Agrident (Nautiz X6)\"", "output_method=\"clipboard\"",
            "continuous=true", "elatec_enabled_types=7")))
        assertTrue(lines.any { it.startsWith("tag_types=\"[") })
        // One line for each stored preference plus the header line.
        assertEquals(prefs.all.size + 1, lines.size)

        // Switching the module and changing three settings gives the import values to restore.
        fragment.mService!!.rfidService.setModule("Elatec (Nautiz X6)")
        prefs.edit().putString("output_method", "broadcast").putBoolean("continuous", false)
            .putInt("elatec_enabled_types", 1).commit()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(fragment, "import_settings", "rfid.conf").action)
        // The count is lines.size - 2: the header is not a setting, and the tag_types line has no
        // type to import, so every other line updates one setting.
        assertEquals("Settings imported successfully: ${lines.size - 2} update", awaitToast("Settings imported successfully:"))
        assertEquals("clipboard", prefs.getString("output_method", null))
        assertTrue(prefs.getBoolean("continuous", false))
        assertEquals(7, prefs.getInt("elatec_enabled_types", 0))
        // The imported module setting switches the service back to that module.
        assertEquals("Agrident (Nautiz X6)", fragment.mService!!.rfidService.rfidHardware)
    }

    @Test
    fun importTakesOnlyExistingKeysOfTheSameType() {
        val fragment = openSettings(mapOf("output_method" to "paste", "data_prefix" to "", "continuous" to false,
            "continuous_delay" to "300", "elatec_enabled_types" to 1, "show_scan_toast" to false))
        // Only four lines update a setting, each matching an existing key of the same type. These
        // are output_method, a quoted string that keeps its inner "=", the boolean continuous, the
        // int elatec_enabled_types and the string data_prefix. The comment line, the line without
        // "=", the unquoted continuous_delay for a string setting, the quoted show_scan_toast for
        // a boolean and the unknown key are all skipped.
        File(folder.root, "import.conf").writeText(
            """
            # show_scan_toast=true
            no setting here
            output_method="a=b"
            continuous=true
            elatec_enabled_types=9
            data_prefix="5"
            continuous_delay=500
            show_scan_toast="true"
            unknown=true
            """.trimIndent()
        )
        // no module is connected: the module's keys fail in the service, yet they are written
        pick(fragment, "import_settings", "import.conf")
        assertEquals("Settings imported successfully: 4 update", awaitToast("Settings imported successfully:"))
        assertEquals("a=b", prefs.getString("output_method", null))
        assertTrue(prefs.getBoolean("continuous", false))
        assertEquals(9, prefs.getInt("elatec_enabled_types", 0))
        assertEquals("5", prefs.getString("data_prefix", null))
        assertEquals("300", prefs.getString("continuous_delay", null))
        assertFalse(prefs.getBoolean("show_scan_toast", true))
        assertFalse(prefs.contains("unknown"))
    }

    @Test
    fun logsGoToFilesAtTheChosenLevelAndExportAsZip() {
        val fragment = openSettings(emptyMap())
        Timber.tag("Test").d("debug line")
        Timber.tag("Test").v("verbose line")
        // Logs are written to logs/file0.log in the external files dir. At the default level debug
        // lines are kept and verbose lines dropped.
        val log = File(app.getExternalFilesDir(null), "logs/file0.log").readText()
        assertTrue(log.contains("debug line") && !log.contains("verbose line"))

        pick(fragment, "export_logs", "logs.zip")
        assertEquals("Logs exported successfully", ShadowToast.getTextOfLatestToast())
        // The zip keeps the log under its file name, file0.log.
        ZipFile(File(folder.root, "logs.zip")).use { zip ->
            assertTrue(zip.getInputStream(zip.getEntry("file0.log")).reader().readText().contains("debug line"))
        }

        fragment.findPreference<ListPreference>("loglevel")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the level list stores "verbose", and the app then kills its own process, which
        // ShadowProcess records.
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("verbose", prefs.getString("loglevel", null))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun documentsThatCannotBeOpenedAndMissingLogsAreReported() {
        val fragment = openSettings(emptyMap())
        // Each action reports its own failure toast when its document cannot be opened.
        pick(fragment, "export_settings", "locked.conf", readable = false)
        assertEquals("Settings export failed!", ShadowToast.getTextOfLatestToast())
        pick(fragment, "import_settings", "locked.conf", readable = false)
        assertEquals("Settings import failed!", ShadowToast.getTextOfLatestToast())
        pick(fragment, "export_logs", "locked.zip", readable = false)
        assertEquals("Log export failed!", ShadowToast.getTextOfLatestToast())

        // With every .log file deleted there is nothing to export, and the zip document is never
        // opened for writing, so no file appears.
        File(app.getExternalFilesDir(null), "logs").listFiles { _, name -> name.endsWith(".log") }!!.forEach { it.delete() }
        pick(fragment, "export_logs", "logs.zip")
        assertEquals("No logs found to export", ShadowToast.getTextOfLatestToast())
        assertFalse(File(folder.root, "logs.zip").exists())
    }

    @Test
    fun aboutShowsTheVersionAndTheLicences() {
        val fragment = openSettings(emptyMap())
        fragment.findPreference<Preference>("open_source_licenses")!!.performClick()
        val intent = shadowOf(fragment.requireActivity()).nextStartedActivity
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        val texts = ArrayList<String>()
        // Walks the view tree depth-first, collecting the text of each TextView.
        fun collect(view: View) {
            if (view is TextView) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(about.window.decorView)
        // Texts are matched whole, so a licence entry's name, licence and address must share one
        // TextView, joined by newlines.
        assertTrue(texts.contains("Version 2.4.11"))
        assertTrue(texts.contains("Zip4j\nApache License 2.0\nhttps://github.com/srikanth-lingala/zip4j"))
    }
}
