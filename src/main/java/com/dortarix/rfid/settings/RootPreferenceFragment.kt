/*
 * Builds the app's root settings screen and connects its rows to the RFID service that the hosting
 * activity hands over on attach. Row clicks open other activities or document pickers, and their
 * results come back through activity-result launchers declared as fields: one exports the settings
 * as key=value text, one imports such text back, and one zips the log files. The fragment listens
 * for scan results and module status, so a connection change reveals and fills module-specific
 * rows and dismisses the shared progress dialog. onAttach must set mService before the handlers
 * that dereference it run, and onDetach removes both listener registrations.
 */
package com.dortarix.rfid.settings

import android.app.Activity
import android.app.AppOpsManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.Preference.SummaryProvider

import com.dortarix.devkit.about.AboutActivity
import com.dortarix.rfid.DemoActivity
import com.dortarix.rfid.LogApplication
import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.services.KeyEventAccessibilityService
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.services.RfidServiceActionRunnable
import com.dortarix.rfid.ui.SelectModuleActivity
import com.selveno.rfid.R
import com.selveno.rfid.library.helpers.OutputHelperRunnable
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.modules.RfidModule
import com.takisoft.preferencex.PreferenceFragmentCompat

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.AesVersion
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

import timber.log.Timber

class RootPreferenceFragment : PreferenceFragmentCompat(), RfidModule.ModuleStatusListener, RfidModule.ScanResultListener {


    companion object {
        /**
         * Builds a storage-access intent for either ACTION_CREATE_DOCUMENT or ACTION_OPEN_DOCUMENT
         * that accepts any MIME type and only openable documents. A non-null title becomes the
         * suggested file name. On API 26 and above the picker starts at the external storage root.
         * The settings export, settings import and log export rows all use it.
         */
        fun createFileIntent(action: String, title: String?): Intent {
            val intent = Intent(action).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                title?.let { putExtra(Intent.EXTRA_TITLE, it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        Uri.fromFile(Environment.getExternalStorageDirectory())
                    )
                }
            }
            return intent
        }
    }

    /**
     * Set from MainActivity.service in onAttach and may stay null if the activity has no service
     * yet. Most handlers below dereference it with !!, so they throw while it is null.
     */
    var mService: RfidService.LocalBinder? = null

    /**
     * Shared change handler for the tag type, antenna power and frequency rows, which
     * onConnectionChanged attaches. It pushes the new value to the service under the row's key.
     * The boolean it returns decides whether the preference keeps the value, so a rejected
     * putSetting leaves the row unchanged.
     */
    val preferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
        val key = preference.key
        val ok = mService!!.putSetting(newValue, key)
        Timber.tag("PreferenceFragment").i("OnPreferenceChange - set %s to %s -> %s", preference.key, newValue, ok)
        if (ok) {
            Toast.makeText(requireContext(), "Setting applied successful!", Toast.LENGTH_SHORT)
                .show()
        } else {
            Toast.makeText(requireContext(), "Failed to apply setting!", Toast.LENGTH_SHORT).show()
        }
        ok
    }

    /**
     * Registered as a field because registerForActivityResult must be called before the fragment
     * is started. A cancelled pick does nothing. An OK result reads the "module" extra, shows the
     * progress dialog and runs setModule off the main thread. The dialog is dismissed later, when
     * the service reports back through onConnectionChanged.
     */
    val selectModuleLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val module = result.data!!.getStringExtra("module")
                showProgressDialog()
                Thread {
                    mService!!.rfidService.setModule(module!!)
                }.start()
            }
        }

    /**
     * Inflates settings_root and wires every row handler. It ends by showing the progress dialog,
     * then registers for module status and immediately calls onConnectionChanged with the current
     * state, which dismisses that dialog.
     */
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_root, rootKey)
        val appVersionPreference = findPreference<Preference>("app_version")
        // The same version string is repeated in the About extras and in the export header, so all
        // three must change together.
        appVersionPreference?.summary = "2.4.11"

        val openSourceLicencesPreference = findPreference<Preference>("open_source_licenses")
        openSourceLicencesPreference?.setOnPreferenceClickListener {
            val context = this@RootPreferenceFragment.requireContext()
            // Passed as intent extras to AboutActivity, which reads these keys.
            val configuration =
                Bundle().apply {
                    putBoolean("isRelease", true)
                    putString("licensesAsset", "open_source_licenses.json")
                    putString("attributionsAsset", "attributions.json")
                    putBoolean("easterEgg", true)
                    putInt("iconResId", R.drawable.ic_launcher_foreground)
                    putString("versionName", "2.4.11")
                    putString("utmSource", "rfid_v2")
                }
            context.startActivity(
                Intent(context, AboutActivity::class.java).apply { putExtras(configuration) }
            )
            true
        }

        val demoPreference = findPreference<Preference>("open_demo")
        demoPreference?.setOnPreferenceClickListener {
            startActivity(Intent(requireContext(), DemoActivity::class.java))
            true
        }

        val selectModulePreference = findPreference<Preference>("select_module")
        selectModulePreference?.setOnPreferenceClickListener {
            selectModuleLauncher.launch(
            Intent(requireContext(), SelectModuleActivity::class.java)
        )
            true
        }


        val triggerModePreference = findPreference<CheckBoxPreference>("rfid_trigger")
        // Decides whether the trigger checkbox may change. On Android 13 and above it first checks
        // the restricted-settings app op. If that op blocks the app, it shows a dialog that leads
        // to the app's details page instead of toggling anything.
        triggerModePreference?.setOnPreferenceChangeListener { _, newValue ->
            val context = requireContext()
            var isRestricted = false
            
            // Check Restricted Settings (Android 13+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // Any exception from the op check is swallowed. isRestricted then stays false and
                // the toggle goes ahead.
                try {
                    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        appOpsManager.unsafeCheckOpNoThrow(
                            "android:access_restricted_settings",
                            context.applicationInfo.uid,
                            context.packageName
                        )
                    } else {
                        appOpsManager.checkOpNoThrow(
                            "android:access_restricted_settings",
                            context.applicationInfo.uid,
                            context.packageName
                        )
                    }
                    // Only MODE_ERRORED counts as restricted. Allowed, ignored and default modes
                    // all let the toggle proceed.
                    if (mode == AppOpsManager.MODE_ERRORED) isRestricted = true
                } catch (e: Exception) {
                    // ignore
                }
            }

            if (isRestricted) {
                val title = "Action Required"
                val message = "To enable Trigger Mode, Android requires you to manually 'Allow restricted settings' first.\n\n" +
                        "1. Open the App Info page.\n" +
                        "2. Tap the ⋮ (three dots) in the top right corner.\n" +
                        "3. Select 'Allow restricted settings'.\n" +
                        "4. Return here to enable the service."

                AlertDialog.Builder(requireContext()).apply {
                    setTitle(title)
                    setMessage(message)
                    setPositiveButton("Go to Settings") { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // A package: URI for this app's own package makes the details-settings
                        // action open this app's info page.
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        context.startActivity(intent)
                    }
                    setNegativeButton("Cancel", null)
                }.show()
                
                // Returning false keeps the checkbox in its previous state
                return@setOnPreferenceChangeListener false 
            }

            // Starts or stops the key-event trigger with the new checkbox state, then accepts the
            // change.
            KeyEventAccessibilityService.setTriggerServiceEnable(requireContext(), newValue as Boolean)
            true
        }

        val showNotificationPreference = findPreference<CheckBoxPreference>("show_notification")
        // The putSetting result is the return value, so a failed write keeps the old checkbox
        // state. Unlike the shared listener, it shows no toast.
        showNotificationPreference?.setOnPreferenceChangeListener { preference, newValue ->
            mService!!.putSetting(newValue, preference.key)
        }

        val importPreference = findPreference<Preference>("import_settings")
        val exportPreference = findPreference<Preference>("export_settings")

        // Suggests rfid.conf as the file name. If no app can handle the intent, launch throws, the
        // toast replaces the picker, and the click still counts as handled.
        exportPreference?.setOnPreferenceClickListener {
            val intent = createFileIntent(Intent.ACTION_CREATE_DOCUMENT, "rfid.conf")
            try {
                exportFileLauncher.launch(intent)
            } catch (e: Throwable) {
                Toast.makeText(requireContext(), "No file manager app installed!", Toast.LENGTH_SHORT).show()
            }
            true
        }

        // Opens any existing document without a suggested name. The same no-file-manager fallback
        // applies.
        importPreference?.setOnPreferenceClickListener {
            val intent = createFileIntent(Intent.ACTION_OPEN_DOCUMENT, null)
            try {
                importFileLauncher.launch(intent)
            } catch (e: Throwable) {
                Toast.makeText(requireContext(), "No file manager app installed!", Toast.LENGTH_SHORT).show()
            }
            true
        }

        val loglevelPreference = findPreference<ListPreference>("loglevel")
        // Writes the level with commit = true, which writes synchronously, because the process is
        // killed on the next lines. An asynchronous apply could be lost before it reaches disk.
        // The new level takes effect only after the app is started again.
        loglevelPreference?.setOnPreferenceChangeListener { preference, newValue ->
            val sharedPreferences = preference.preferenceManager?.sharedPreferences
            sharedPreferences?.edit(commit = true) {
                putString("loglevel", newValue.toString())
            }
            Toast.makeText(requireContext(), "Log level was changed! Restart the app manually", Toast.LENGTH_SHORT).show()
            Process.killProcess(Process.myPid())
            true
        }

        val exportLogsPreference = findPreference<Preference>("export_logs")
        exportLogsPreference?.setOnPreferenceClickListener {
            // The pattern gives year, month and day, a literal T, then hour, minute and second.
            // Locale.US keeps the digits ASCII, so the suggested name has the form
            // rfid_logs_<timestamp>.zip.
            val timestamp = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
                .format(Calendar.getInstance().time)
            val intent = createFileIntent(Intent.ACTION_CREATE_DOCUMENT, "rfid_logs_$timestamp.zip")
            try {
                exportLogsLauncher.launch(intent)
            } catch (e: Throwable) {
                Toast.makeText(requireContext(), "No file manager app installed!", Toast.LENGTH_SHORT).show()
            }
            true
        }

        // The dialog is shown first and then, when the service exists, closed at once by the
        // synchronous status call below.
        showProgressDialog()
        mService?.rfidService?.let {
            it.moduleStatusListeners.add(this)
            // A module without an open serial port is reported as disconnected, the same as having
            // no module at all.
            it.rfidModule?.let { module -> onConnectionChanged(module.serialPort != null) } ?: onConnectionChanged(false)
        }
    }

    /**
     * Hands the chosen document Uri to exportLogs. A cancelled picker writes nothing.
     */
    val exportLogsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                exportLogs(result.data!!.data)
            }
        }

    /**
     * Collects the *.log files from the logs folder in the app-specific external files directory
     * and writes each one as a deflated zip entry named after the file. It runs on the main thread
     * inside the launcher callback. Only IOException is turned into the failure toast.
     */
    private fun exportLogs(uri: Uri?) {
        Timber.tag("LogExport").i("Starting log export to %s", uri)
        try {
            val logDir = File((requireContext().applicationContext as LogApplication).getExternalFilesDir(null), "logs")
            // listFiles returns null when the folder is missing, and isNullOrEmpty treats that the
            // same as an empty folder.
            val logFiles = logDir.listFiles { _, name -> name.endsWith(".log") }
            if (logFiles.isNullOrEmpty()) {
                Toast.makeText(requireContext(), "No logs found to export", Toast.LENGTH_SHORT).show()
                return
            }
            ZipOutputStream(requireContext().contentResolver.openOutputStream(uri!!)).use { zipOut ->
                val buffer = ByteArray(4096)
                for (file in logFiles) {
                    val params = ZipParameters().apply {
                        compressionMethod = CompressionMethod.DEFLATE
                        compressionLevel = CompressionLevel.NORMAL
                        encryptionMethod = EncryptionMethod.NONE
                        aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                        aesVersion = AesVersion.TWO
                        lastModifiedFileTime = 0
                        // The size is unknown up front. With the extended local header, the sizes
                        // follow the entry data in a data descriptor.
                        entrySize = -1
                        isWriteExtendedLocalFileHeader = true
                        fileNameInZip = file.name
                    }
                    zipOut.putNextEntry(params)
                    FileInputStream(file).use { fis ->
                        var length: Int
                        // also stores the count from each read in length before the -1 end-of-file
                        // test, so only the bytes actually read are written. A 10000-byte file
                        // goes out as 4096, 4096 and 1808.
                        while (fis.read(buffer).also { length = it } != -1) {
                            zipOut.write(buffer, 0, length)
                        }
                    }
                    // Each entry must be closed before putNextEntry starts the next one.
                    zipOut.closeEntry()
                }
            }
            Timber.tag("LogExport").i("Saved to %s", uri)
            Toast.makeText(requireContext(), "Logs exported successfully", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            Toast.makeText(requireContext(), "Log export failed!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes one version header line and then one key=value line per entry in the default
     * preferences. Booleans and Ints are written bare, for example key=true or key=5. Every other
     * type is written through toString inside double quotes, for example key="abc". That quoting
     * lets the importer tell the string "5" apart from the Int 5.
     */
    val exportFileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data!!.data
                try {
                    val newFile = requireContext().contentResolver.openOutputStream(uri!!)
                    val newWriter = OutputStreamWriter(newFile)

                    // The default preferences file is the one the preference rows themselves
                    // persist to.
                    val sharedPreferences = requireContext().getSharedPreferences(
                        android.preference.PreferenceManager.getDefaultSharedPreferencesName(
                            requireContext()
                        ),
                        Context.MODE_PRIVATE
                    )
                    val exportString = StringBuilder()
                    exportString.append("# MaxGo RFID configuration export - v")
                    exportString.append("2.4.11")
                    exportString.append("\n")
                    for (entry in sharedPreferences.all.entries) {
                        exportString.append(entry.key)
                        exportString.append("=")
                        if (entry.value is Boolean) {
                            exportString.append(
                                sharedPreferences.getBoolean(
                                    entry.key,
                                    false
                                )
                            )
                        } else if (entry.value is Int) {
                            exportString.append(sharedPreferences.getInt(entry.key, -1))
                        } else {
                            // A string set is also written quoted in its toString form. On import
                            // it comes back as a String, and the class check skips it against the
                            // stored Set.
                            exportString.append("\"")
                            exportString.append(entry.value)
                            exportString.append("\"")
                        }
                        exportString.append("\n")
                    }
                    // use closes the writer and, through it, the document stream.
                    newWriter.use { it.write(exportString.toString()) }
                    Timber.tag("Export").i("Saved to %s", uri)
                    Toast.makeText(
                        requireContext(),
                        "Settings exported successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: IOException) {
                    Toast.makeText(
                        requireContext(),
                        "Settings export failed!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    /**
     * Reads the picked file's display name, which is only logged, and parses the file on the main
     * thread into a map. Applying the values happens on a worker thread behind a non-cancelable
     * dialog.
     */
    val importFileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data!!.data
            val cursor = requireContext().contentResolver.query(uri!!, null, null, null, null)
            val nameIndex = cursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            val name = cursor.getString(nameIndex)
            cursor.close()
            Timber.tag("Import").v("From %s with name %s", uri, name)
            try {
                val sharedPreferences = requireContext().getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(requireContext()), Context.MODE_PRIVATE)
                val map = HashMap<String, Any?>()
                requireContext().contentResolver.openInputStream(uri)?.use { stream ->
                    stream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                        if (!line.startsWith("#") && line.contains("=")) {
                            val parts = line.split("=", limit = 2)
                            val k = parts[0]
                            val v = parts[1]
                            // The order of checks sets the type. Exact true or false becomes a
                            // Boolean, anything toIntOrNull parses becomes an Int, and the rest
                            // becomes a String with one pair of surrounding quotes removed.
                            // "\"5\"" fails toIntOrNull because of its quotes, so it stays the
                            // String 5.
                            when {
                                v == "true" -> map[k] = true
                                v == "false" -> map[k] = false
                                v.toIntOrNull() != null -> map[k] = v.toInt()
                                else -> map[k] = v.removeSurrounding("\"")
                            }
                        }
                    }
                }
                // Created on the main thread before the worker starts, and dismissed only from the
                // runOnUiThread block below.
                val progressDialog = ProgressDialog(requireContext()).apply {
                    setTitle("Import")
                    setMessage("Importing settings...")
                    setCancelable(false)
                    show()
                }
                Thread {
                    // Keys in the file that the current preferences do not hold are dropped.
                    val storedSettings = sharedPreferences.all
                    var updated = 0
                    val imported = HashMap<String, Any?>()
                    for ((k, v) in map) {
                        if (k !in storedSettings) continue
                        // Runtime classes must match exactly. A stored Int paired with an imported
                        // String is skipped and not counted. The parser never puts a null in the
                        // map.
                        if (sharedPreferences.all[k]!!::class != v!!::class) {
                            continue
                        }
                        // Every key that passes both checks is written below and counted.
                        imported[k] = v
                        updated++
                        try {
                            // The live service takes its own keys and hands the others to the
                            // module. A throwing key is logged and the loop moves on to the next one.
                            mService!!.putSetting(v, k)
                            Timber.tag("Import").d("%s -> %s", k, v)
                        } catch (e: Exception) {
                            Timber.tag("Import").w(e, "Failed to set %s -> %s", k, v)
                        }
                    }
                    // Writes the imported keys, connects an imported module and re-applies the
                    // module's settings.
                    OutputHelperRunnable(imported, this, sharedPreferences, progressDialog, 1).run()
                    // The dialog and toast must be touched on the UI thread, not the worker
                    // thread. A fragment detached meanwhile has no activity, and nothing is shown.
                    activity?.runOnUiThread {
                        progressDialog.dismiss()
                        // The count covers every key that passed both checks, even one whose
                        // putSetting threw. Three such keys show "3 update".
                        Toast.makeText(requireContext(), "Settings imported successfully: %d update".format(updated), Toast.LENGTH_SHORT).show()
                    }
                }.start()
            } catch (e: IOException) {
                // Only an IOException while opening or reading the file reaches this toast.
                Toast.makeText(requireContext(), "Settings import failed!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The one progress dialog tracked by showProgressDialog, onConnectionChanged and onDetach. The
     * import uses its own local dialog.
     */
    var dialog: ProgressDialog? = null
    /**
     * Runs its body on the UI thread because the service may report from other threads. When the
     * module is connected and a service exists, it stops scanning and reveals and fills the
     * module-specific rows. In every case it ends by dismissing the progress dialog. A disconnect
     * does not hide rows that an earlier connection revealed.
     */
    override fun onConnectionChanged(connected: Boolean) {
        Timber.tag("PreferenceFragment").i("onConnectionChanged - connected=%s", connected)
        requireActivity().runOnUiThread {
            if (connected && mService != null) {
                val rfidService = mService!!.rfidService
                Toast.makeText(requireContext(), "Connected to " + rfidService.rfidHardware, Toast.LENGTH_SHORT).show()
                rfidService.stopScan()

                val modulePreference = findPreference<Preference>("select_module")
                modulePreference?.summary = rfidService.rfidHardware

                // Update the firmware version row
                val fwVersion = findPreference<Preference>("fw_version")
                fwVersion?.summary = rfidService.rfidModule!!.version

                // A module that throws is treated like one with no tag types, and the row stays
                // hidden.
                val supportedTagTypes = runCatching { rfidService.rfidModule!!.getSupportedTagTypes() }.getOrNull()

                if (!supportedTagTypes.isNullOrEmpty()) {
                    val tagTypesPreference = findPreference<MultiSelectListPreference>("tag_types")
                    if (tagTypesPreference != null) {
                        tagTypesPreference.setVisible(true)
                        tagTypesPreference.onPreferenceChangeListener = preferenceChangeListener

                        val prefNames = ArrayList<CharSequence>()
                        val prefValue = ArrayList<String>()
                        val prefDefaults = ArrayList<String>()

                        val keys = supportedTagTypes.keys
                        // Asks the module which of its supported types are enabled. Being in that
                        // result is what preselects an entry below.
                        val tagTypesCurrent = rfidService.rfidModule!!.getEnabledTagTypes(keys.toTypedArray())

                        // Sorting the keys gives a stable order. Names with no label show as
                        // "!!!". If supported is {2:"X", 1:"Y"} and 2 is enabled, entries become
                        // [Y, X], values ["1", "2"] and the selection {"2"}.
                        for (mtid in keys.sorted()) {
                            val mtidName = supportedTagTypes[mtid] ?: "!!!"
                            prefNames.add(mtidName)
                            prefValue.add(mtid.toString())
                            if (tagTypesCurrent.contains(mtid)) {
                                prefDefaults.add(mtid.toString())
                            }
                        }
                        tagTypesPreference.entries = prefNames.toTypedArray()
                        tagTypesPreference.entryValues = prefValue.toTypedArray()
                        tagTypesPreference.values = when (prefDefaults.size) {
                            0 -> emptySet()
                            1 -> setOf(prefDefaults[0])
                            else -> prefDefaults.toSet()
                        }
                    }

                }

                val settingKeys = rfidService.rfidModule!!.getSettingKeys()
                if (settingKeys.contains("ant_power")) {
                    val antPowerPreference = findPreference<ListPreference>("ant_power")
                    if (antPowerPreference != null) {
                        antPowerPreference.setVisible(true)
                        antPowerPreference.onPreferenceChangeListener = this@RootPreferenceFragment.preferenceChangeListener

                        // The entry values are the strings 5 through 33, which is 29 options. Each
                        // label is the value times 100, so value 20 is labelled 2000. The summary
                        // shows the raw value.
                        val prefNames = IntRange(5, 33).toList().map { it.toString() }.toTypedArray()
                        val prefNamesPercent = prefNames.map { (it.toInt() * 100).toString() }
                        antPowerPreference.entries = prefNamesPercent.toTypedArray()
                        antPowerPreference.entryValues = prefNames
                        antPowerPreference.summaryProvider = SummaryProvider { preference: ListPreference ->
                            return@SummaryProvider preference.value
                        }
                        // A missing setting becomes -1. "-1" is not among the entry values, so no
                        // option appears selected, while the summary shows -1.
                        var keyValue: Int? = rfidService.rfidModule!!.getSettingInternal("ant_power")
                        if (keyValue == null) {
                            keyValue = -1
                        }
                        Timber.tag("PreferenceFragment").i("UHF power = %d", keyValue)
                        antPowerPreference.setValue(keyValue.toString())
                    }
                }
                if (settingKeys.contains("frequency")) {
                    val freqPreference = findPreference<ListPreference>("frequency")
                    if (freqPreference != null) {
                        freqPreference.setVisible(true)
                        freqPreference.onPreferenceChangeListener = this@RootPreferenceFragment.preferenceChangeListener
                        // The labels and values pair up by position: CN with 0, EU with 2 and NA
                        // with 3. A missing setting again becomes the unmatched value -1.
                        freqPreference.setEntries(arrayOf("CN", "EU", "NA"))
                        freqPreference.entryValues = arrayOf("0", "2", "3")
                        freqPreference.summaryProvider = SummaryProvider { preference: ListPreference ->
                            return@SummaryProvider preference.value
                        }
                        var keyValue: Int? = rfidService.rfidModule!!.getSettingInternal("frequency")
                        if (keyValue == null) {
                            keyValue = -1
                        }
                        freqPreference.setValue(keyValue.toString())
                    }
                }

                if (settingKeys.contains("userdata")) {
                    val userdataPreference = findPreference<Preference>("userdata")
                    // This row is only made visible here. No change handler is attached to it
                    // here.
                    userdataPreference?.isVisible = true
                }

                // Show the advanced category if the module has advanced settings
                if (rfidService.rfidModule!!.getAdvancedSettings().isNotEmpty()) {
                    val advancedPreference = findPreference<Preference>("advanced")
                    advancedPreference?.isVisible = true
                }
            }
            dialog?.dismiss()
        }
    }

    /**
     * Module errors meant for the user may arrive off the main thread, so the toast is posted to
     * it.
     */
    override fun onUserError(errorMessage: String) {
        requireActivity().runOnUiThread {
            Toast.makeText(
                requireContext(), errorMessage, Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onError(e: Exception) {
        // Any module error is reported to the UI as a disconnect and shown in an error dialog.
        requireActivity().runOnUiThread { onConnectionChanged(false) }
        // Both runnables go through runOnUiThread. When called off the main thread they run in the
        // order posted, so the disconnect update comes before the error action.
        requireActivity().runOnUiThread(RfidServiceActionRunnable(this, 6, e))
    }

    /**
     * Shows each scan result as a toast. A null result shows as "null".
     */
    override fun onScanResult(result: ScanResult?) {
        requireActivity().runOnUiThread {
            Toast.makeText(requireContext(), result.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStateChange() {}

    /**
     * Dismisses any earlier dialog before replacing it, so at most one tracked dialog is open. It
     * cannot be cancelled by the user, so only code closes it.
     */
    fun showProgressDialog() {
        dialog?.dismiss()
        dialog = ProgressDialog(requireContext())
        dialog?.isIndeterminate = true
        dialog?.setCancelable(false)
        dialog?.setMessage("Connecting...")
        dialog?.show()
    }

    /**
     * Casts the host to MainActivity, so attaching to any other activity throws
     * ClassCastException. Scan results are subscribed here, while module status is subscribed in
     * onCreatePreferencesFix.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = context as MainActivity
        mService = activity.service
        if (mService != null) {
            mService!!.rfidService.scanResultListeners.add(this)
        }
    }

    /**
     * Removes both listener registrations so the service stops calling a detached fragment, whose
     * requireActivity would throw. It also dismisses the dialog so it does not outlive the
     * fragment.
     */
    override fun onDetach() {
        super.onDetach()
        mService?.rfidService?.moduleStatusListeners?.remove(this)
        mService?.rfidService?.scanResultListeners?.remove(this)
        dialog?.dismiss()
    }
}
