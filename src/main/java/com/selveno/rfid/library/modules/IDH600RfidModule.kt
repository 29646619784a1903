/*
 * Drives a reader through a text protocol: commands such as "F=1" or "P81001?" end with CR and
 * replies end with CR LF, handled by createCommand, sendWaitResponse and readResponse. connect
 * powers the device, may wake it, and sets F=0. startScan wakes it, sets F=1 and blocks while it
 * reads lines until a tag line comes; stopScan clears isScanning and writes F=0. A tag line gives
 * a type code and an ID text, and the HDX, FDX and EM preferences reshape that text; for HITAG S,
 * user data pages may be appended to it or attached as extras. Tag-type masks here are plain flags
 * 0x01..0x08, written to property P81001 and saved for applySettings.
 */
package com.selveno.rfid.library.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.selveno.rfid.library.devices.NautizX2Device
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.helpers.TagType
import com.selveno.rfid.library.helpers.UserIOException
import timber.log.Timber
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Takes a NautizX2Device rather than any Device. All serial traffic goes through the streams that
 * the base class opens in connect.
 */
open class IDH600RfidModule(
    context: Context,
    device: NautizX2Device,
    private var wakeAndSleep: Boolean,
    scanResultListener: RfidModule.ScanResultListener,
    moduleStatusListener: RfidModule.ModuleStatusListener?
) :
    SerialRfidModule(context, device, scanResultListener, moduleStatusListener, 115200, "/dev/ttyHS1") {
    /**
     * Opened by name; startScan reads every conversion and user data preference from it.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(android.preference.PreferenceManager
        .getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)
    /**
     * startScan sets it; stopScan clears it from another thread, and startScan clears it on finish
     * or error, hence volatile. The read loop in startScan checks it before each 2000 ms read.
     */
    @Volatile
    private var isScanning = false

    @Throws(IOException::class)
    override fun connect() {
        device!!.setPower(true)
        super.connect()
        try {
            // When wakeAndSleep is true, the reader is woken before the first command and sent
            // "D" on disconnect. F=0 keeps it idle until startScan sets F=1.
            if (wakeAndSleep) {
                wakeDevice()
            }
            writeProperty("F", "0")
            writeProperty("P81005", "2")
        } catch (e: Throwable) {
            // Wraps every thrown failure, a wake timeout included, in an IOException. A non-OK
            // answer only makes writeProperty return false, and that result is not checked here.
            throw IOException("Failed to initialize module", e)
        }
    }

    override fun disconnect() {
        if (wakeAndSleep) {
            // Errors from the sleep command are swallowed, so disconnect always reaches
            // super.disconnect.
            val response = try {
                sendWaitResponse("D\r".toByteArray(), timeout = 200)
            } catch (e: Throwable) {
                null
            }
            Timber.tag("RadioforceRfidModule").d("sleepDevice response: %s", response?.toHex())
        }
        super.disconnect()
    }

    /**
     * startScan reads each key below with the same default that is set here.
     */
    override fun getAdvancedSettings(): Array<Preference> {
        val hdxFix = CheckBoxPreference(context, null)
        hdxFix.key = "radioforce_hdx_fix"
        hdxFix.title = "HDX ID fix"
        hdxFix.setSummaryOn("Convert HDX ID")
        hdxFix.setSummaryOff("Don't convert HDX ID")
        hdxFix.setDefaultValue(true)
        hdxFix.isPersistent = true

        val hdxAsBcd = CheckBoxPreference(context, null)
        hdxAsBcd.key = "radioforce_hdx_convert_bcd"
        hdxAsBcd.title = "HDX as BCD"
        hdxAsBcd.setSummaryOn("Convert HDX as BCD")
        hdxAsBcd.setSummaryOff("Don't convert HDX as BCD")
        hdxAsBcd.setDefaultValue(false)
        hdxAsBcd.isPersistent = true

        val hdxReverse = CheckBoxPreference(context, null)
        hdxReverse.key = "radioforce_hdx_reverse"
        hdxReverse.title = "HDX reverse bytes"
        hdxReverse.setSummaryOn("Reverse byte order on HDX tags")
        hdxReverse.setSummaryOff("Don't reverse byte order on HDX tags")
        hdxReverse.setDefaultValue(false)
        hdxReverse.isPersistent = true

        val hdxAnimalOverwrite = ListPreference(context, null)
        hdxAnimalOverwrite.key = "radioforce_hdx_bcd_animal_overwrite"
        hdxAnimalOverwrite.title = "Force HDX Animal ID"
        hdxAnimalOverwrite.setEntries(arrayOf<CharSequence>("Don't overwrite", "Set to 0", "Set to 1"))
        // An empty value means no overwrite; startScan then takes the leading digit from the tag
        // ID itself.
        hdxAnimalOverwrite.setEntryValues(arrayOf<CharSequence>("", "0", "1"))
        hdxAnimalOverwrite.setDefaultValue("")
        hdxAnimalOverwrite.isPersistent = true
        hdxAnimalOverwrite.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())

        val fdxFix = CheckBoxPreference(context, null)
        fdxFix.key = "radioforce_fdx_fix"
        fdxFix.title = "FDX ID fix"
        fdxFix.setSummaryOn("Convert FDX ID")
        fdxFix.setSummaryOff("Don't convert FDX ID")
        fdxFix.setDefaultValue(false)
        fdxFix.isPersistent = true

        val fdxAutoReverse = CheckBoxPreference(context, null)
        fdxAutoReverse.key = "radioforce_fdx_auto_reverse"
        fdxAutoReverse.title = "FDX ID auto fix order"
        fdxAutoReverse.summary = "Reverse order when FDX ID ends with 00004000"
        fdxAutoReverse.setDefaultValue(true)
        fdxAutoReverse.isPersistent = true

        val emFix = CheckBoxPreference(context, null)
        emFix.key = "radioforce_em_fix"
        emFix.title = "EM ID fix"
        emFix.setSummaryOn("Convert EM ID")
        emFix.setSummaryOff("Don't convert EM ID")
        emFix.setDefaultValue(false)
        emFix.isPersistent = true

        return arrayOf<Preference>(hdxFix, hdxAsBcd, hdxReverse, hdxAnimalOverwrite, fdxFix, fdxAutoReverse, emFix)
    }

    override fun getEnabledTagTypes(tagTypes: Array<Int>): Array<Int> {
        val enabledTypes = arrayListOf<Int>()
        // The reply has the form "P81001=<decimal>", and any other reply yields an empty array.
        val response = String(sendWaitResponse(createCommand("P81001?"), true))
        val value = if (response.startsWith("P81001=")) response.substring(7) else null
        if (value != null) {
            val enabledBits = try {
                value.toLong()
            } catch (e: Throwable) {
                Timber.tag("RadioforceRfidModule").w("getEnabledTagTypes returned unexpected value %s", value)
                return enabledTypes.toTypedArray()
            }
            // A type is kept when all of its bits are set; e.g. with 5, the types 1, 2, 4 and 8
            // give 1 and 4.
            for (type in tagTypes) {
                val typeBits = type.toLong()
                if ((typeBits and enabledBits) == typeBits) {
                    enabledTypes.add(type)
                }
            }
            Timber.tag("RadioforceRfidModule").v("getEnabledTagTypes: %s -> %s",
                enabledBits.toString(16).uppercase(Locale.ROOT), enabledTypes)
        } else {
            Timber.tag("RadioforceRfidModule").w("getEnabledTagTypes readProperty returned null")
        }
        return enabledTypes.toTypedArray()
    }

    override fun getSettingInternal(key: String?): Int? {
        return null
    }

    override fun getSettingKeys(): Array<String> {
        return arrayOf("userdata")
    }

    override fun getSupportedTagTypes(): HashMap<Int, String> {
        // return only the TagTypes supported by the IDH600
        val supportedTagTypes = HashMap<Int, String>()
        // Keys are the P81001 mask bits used by setEnabledTagTypes. Scan lines use other codes (1
        // to 4), which startScan maps to the same names.
        supportedTagTypes[0x01] = TagType.namedMap[74] // HDX
        supportedTagTypes[0x02] = TagType.namedMap[69] // FDX
        supportedTagTypes[0x04] = TagType.namedMap[64] // EM
        supportedTagTypes[0x08] = TagType.namedMap[65] // HITAG S
        return supportedTagTypes
    }

    override fun getVersion(): String {
        // Returns the reply text unchanged apart from the CR LF that readResponse strips, using
        // the 200 ms default timeout.
        val response = sendWaitResponse(createCommand("V?"))
        Timber.tag("RadioforceRfidModule").v("getVersion received " + String(response))
        return String(response)
    }

    override fun isScanning(): Boolean {
        return isScanning
    }

    override fun putSetting(value: Any?, key: String): Boolean {
        return when (key) {
            "tag_types" -> {
                return try {
                    // Values are ORed unchanged, with no shift; e.g. {1, 8} gives 9.
                    val enabledTypes = (value as HashSet<*>).fold(0) { acc, it -> acc or it.toString().toInt() }
                    setEnabledTagTypes(enabledTypes)
                    true
                } catch (e: IOException) {
                    e.printStackTrace()
                    false
                }
            }
            else -> {
                false
            }
        }
    }

    fun setEnabledTagTypes(enabledTypes: Int): Boolean {
        Timber.tag("RadioforceRfidModule").v("setEnabledTagTypes: %s (0x%s)", enabledTypes,
            Integer.toString(enabledTypes, 16).uppercase(Locale.ROOT))
        // The mask goes as decimal text; e.g. 9 becomes "P81001=9\r". The preference is saved
        // whatever the reader answers, but a timeout or IO error throws before the save.
        writeProperty("P81001", enabledTypes.toString())
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()
        edit.putInt("idh600_enabled_types", enabledTypes)
        edit.commit()
        return true
    }

    override fun applySettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // -1 means no mask was saved, so nothing is sent.
        val enabledTypes = prefs.getInt("idh600_enabled_types", -1)
        if (enabledTypes != -1) {
            setEnabledTagTypes(enabledTypes)
        }
    }

    @Throws(IOException::class)
    fun readResponse(timeout: Int): ByteArray {
        val millis = System.currentTimeMillis()
        val seq = ByteArray(1024)
        var i = 0
        do {
            if (inputStream != null) {
                if (inputStream!!.available() > 0) {
                    val read = inputStream!!.read()
                    // Zero bytes before the first stored byte are skipped, so leading NULs never
                    // become part of a reply.
                    if (i == 0 && read == 0) continue
                    val b = read.toByte()
                    seq[i] = b
                    // Requires i > 2, so a reply needs at least two characters before CR LF; e.g.
                    // "OK\r\n" ends at i = 3 and returns "OK" without the terminator.
                    if (i > 2 && seq[i - 1].toInt() == '\r'.code && b.toInt() == '\n'.code) {
                        // stream is terminated by \r\n
                        val data = seq.copyOfRange(0, i - 1)
                        if (DEBUG_SERIAL) {
                            Timber.tag("RadioforceRfidModule")
                            Timber.v("sequence: %s", data.toHex())
                        }
                        return data
                    }
                    i++
                }
                // The timeout counts from the start of the call, however many bytes have arrived.
                if (System.currentTimeMillis() - millis > timeout) {
                    throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
                }
            } else {
                throw IOException("InputStream is null")
            }
        } while (true)
    }

    /**
     * Sends the wake command until the reader answers OK.
     */
    @Throws(SocketTimeoutException::class)
    fun wakeDevice() {
        val startTime = System.currentTimeMillis()
        // Up to 100 tries, each a wait of up to 20 ms for "OK" plus a 20 ms sleep, so a silent
        // reader fails after roughly four seconds or more.
        for (i in 0..99) {
            // Any error, a timeout included, counts as no answer and is tried again.
            val response = try { sendWaitResponse("!\r".toByteArray(), timeout = 20) } catch (ignored: Throwable) { null }
            if (DEBUG_SERIAL) {
                Timber.tag("RadioforceRfidModule")
                Timber.v("wakeDevice #%d response: %s", i,
                    if (response != null) response.toHex() else null)
            }
            if (response != null) {
                if (String(response) == "OK") {
                    Timber.tag("RadioforceRfidModule").d("WakeDevice successful after %d ms",
                        System.currentTimeMillis() - startTime)
                    return
                }
            }
            SystemClock.sleep(20)
        }
        val elapsed = System.currentTimeMillis() - startTime
        throw SocketTimeoutException("WakeDevice timed out after $elapsed ms")
    }

    override fun startScan() {
        if (!isScanning) {
            // Wakes the reader whatever wakeAndSleep is set to; a wake timeout throws before
            // isScanning is set.
            wakeDevice()
            // The write result is only logged; a non-OK answer still starts the wait.
            val writeSuccess = writeProperty("F", "1")
            Timber.tag("RadioforceRfidModule").v("startScan: %b", writeSuccess)
            isScanning = true
        } else {
            Timber.tag("RadioforceRfidModule").d("startScan: discarded because isScanning was true")
            return
        }
        // Waits in 2000 ms reads until a line starting with 'D' arrives, skipping other lines and
        // timeouts. stopScan clears isScanning, which ends the wait on the next pass. Any other
        // error, such as a closed port, ends the scan and goes to the caller.
        var response: ByteArray?
        do {
            if (!isScanning) return
            response = try {
                readResponse(2000)
            } catch (e: SocketTimeoutException) {
                null
            } catch (e: Throwable) {
                isScanning = false
                throw e
            }
        } while (response == null || response[0].toInt() != 0x44)
        Timber.tag("RadioforceRfidModule")
        Timber.v("scan result: %s (%s)", response.toHex(), String(response))
        val extras = Bundle()
        // limit = 3 keeps any commas inside the ID; e.g. "D,2,0123ABCD" gives type code "2" and ID
        // text "0123ABCD".
        val data = String(response).split(",", limit = 3).toTypedArray()
        var bytes = data[2].toByteArray()
        val targetTagtype = Integer.parseInt(data[1])
        // Maps reader codes to TagType keys. An unknown code gives 0, which gets no conversion and
        // the name "N/A (code)".
        val tagType = when (targetTagtype) {
            0x01 -> 74 // HDX
            0x02 -> 69 // FDX
            0x03 -> 64 // EM
            0x04 -> 65 // HITAG S
            else -> 0
        }
        var text = String(bytes)
        if (tagType == 74) {
            if (preferences.getBoolean("radioforce_hdx_convert_bcd", false)) {
                var digitsPrefix = preferences.getString("radioforce_hdx_bcd_animal_overwrite", "")
                // Parses the ID as unsigned 64-bit hex and writes it as 64 binary digits;
                // reversing puts bit 0 first, so each substring position equals its bit number.
                val binaryText = text.toULong(16).toString(2).padStart(64, '0')
                var reversed = binaryText.reversed()
                if (digitsPrefix.isNullOrEmpty()) {
                    // Without an overwrite, the leading digit is bit 0, as "0" or "1".
                    digitsPrefix = reversed.substring(0, 1)
                    // The country is bits 16..25 and the number bits 26..63, each read as binary
                    // with the lowest bit number as the most significant digit. They are joined as
                    // decimal text without padding.
                    val country = reversed.substring(16, 26).toLong(2).toString()
                    val number = reversed.substring(26).toLong(2).toString()
                    text = digitsPrefix + country + number
                    bytes = text.toByteArray()
                } else {
                    // With an overwrite of "0" or "1", that digit replaces bit 0.
                    val country = reversed.substring(16, 26).toLong(2).toString()
                    val number = reversed.substring(26).toLong(2).toString()
                    text = digitsPrefix + country + number
                    bytes = text.toByteArray()
                }
            } else if (preferences.getBoolean("radioforce_hdx_fix", true)) {
                // Walks the byte pairs from last to first and bit-reverses each, so both byte and
                // bit order flip; e.g. "0102" becomes "40" + "80" = "4080".
                var reverseText = ""
                for (i in text.length - 2 downTo 0 step 2) {
                    reverseText += ElatecRfidModule.byteShift(text.substring(i, i + 2))
                }
                text = reverseText
                bytes = reverseText.toByteArray()
            }
            // Runs after either conversion; after BCD it reverses the decimal digits in pairs, as
            // if they were hex.
            if (preferences.getBoolean("radioforce_hdx_reverse", false)) {
                text = ElatecRfidModule.reverseId(text)
                bytes = text.toByteArray()
            }
        }
        if (tagType == 69 && preferences.getBoolean("radioforce_fdx_fix", false)) {
            var reverseText = ""
            // Bit-reverses each byte but keeps the byte order. When the result ends with 00004000
            // and auto reverse is on, the byte order is reversed too.
            for (i in text.indices step 2) {
                reverseText += ElatecRfidModule.byteShift(text.substring(i, i + 2))
            }
            if (reverseText.endsWith("00004000") && preferences.getBoolean("radioforce_fdx_auto_reverse", true)) {
                text = ElatecRfidModule.reverseId(reverseText)
                bytes = text.toByteArray()
            } else {
                text = reverseText
                bytes = text.toByteArray()
            }
        }
        if (tagType == 64 && preferences.getBoolean("radioforce_em_fix", false)) {
            var reverseText = ""
            for (i in text.indices step 2) {
                // Each byte is bit-reversed and its two hex digits swapped; e.g. "12" becomes
                // 0x48, written "48", then "84".
                var reverseValue = ElatecRfidModule.byteShift(text.substring(i, i + 2)).reversed()
                reverseText += reverseValue
            }
            bytes = reverseText.toByteArray()
            text = reverseText
        }
        if (tagType == 65 && preferences.getBoolean("userdata_enabled", false)) {
            // Called with !!, so reading user data needs a non-null moduleStatusListener.
            moduleStatusListener!!.onStateChange()
            // Blocks are 4 pages, so block 4 with count 1 reads pages 16..19.
            val startPage = preferences.getNString("userdata_block", "4").toInt()
            val pageCount = preferences.getNString("userdata_block_count", "1").toInt() * 4
            val readData = ArrayList<Byte>()
            val select = try {
                // Selects the tag by its reader code and ID text, e.g. "S4=<id>". Any reply counts
                // as selected; only an exception gives null.
                sendWaitResponse(createCommand("S" + targetTagtype + "=" + text))
            } catch (e: Throwable) {
                null
            }
            Timber.tag("RadioforceRfidModule").v("select: %s (%s)", select?.toHex(),
                if (select != null) String(select) else "NULL")
            if (select == null) {
                moduleStatusListener!!.onUserError("Failed to connect to tag")
            } else {
                try {
                    // readUserData throws at the first page that fails, so readData stays empty
                    // unless every page was read. Errors go to the listener instead of ending the
                    // scan.
                    readData.addAll(readUserData(startPage, pageCount))
                } catch (ex: Throwable) {
                    moduleStatusListener!!.onUserError(ex.message
                        ?: "Unexpected error while reading tag data")
                }
            }
            Timber.tag("RadioforceRfidModule")
                .v("reading done. Got %s", readData.toByteArray().toHex())
            // With no data, the ID is reported unchanged.
            if (readData.size > 0) {
                if (preferences.getBoolean("userdata_broadcast", false)) {
                    extras.putString("read_type", "block")
                    extras.putInt("read_index", startPage)
                    extras.putByteArray("read_data", readData.toByteArray())
                    extras.putString("read_data_hex", readData.toByteArray().toHex())
                } else {
                    text += preferences.getNString("userdata_separator", "dash")
                        .terminator + readData.toByteArray().toHex()
                    bytes = text.toByteArray()
                }
            }
        }
        val result = ScanResult(text,
            bytes,
            TagType.namedMap.get(tagType, "N/A ($targetTagtype)"),
            tagType,
            extras)
        // The listener runs before isScanning is cleared, so a startScan called from inside it is
        // discarded.
        scanResultListener.onScanResult(result)
        isScanning = false
    }

    override fun stopScan() {
        // Cleared first so that the startScan loop returns on its next pass.
        isScanning = false
        // Retries every 20 ms until the reader answers OK to F=0; after 10 tries the stop fails.
        var tries = 0
        while (true) {
            if (tries++ == 10) throw IOException("stopScan got no OK after 10 tries")
            var propertyWriteSuccess: Boolean
            try {
                // writeProperty throws on a timeout, and this catch turns that into another try.
                propertyWriteSuccess = writeProperty("F", "0")
            } catch (e: Throwable) {
                propertyWriteSuccess = false
            }
            Timber.tag("RadioforceRfidModule").v("stopScan received %b", propertyWriteSuccess)
            if (propertyWriteSuccess) {
                break
            }
            SystemClock.sleep(20)
        }
        Timber.tag("RadioforceRfidModule").v("stopScan finished")
    }

    /**
     * Writes a property to the Radioforce.
     *
     * eg. "R0004=A"
     * @property Raw property command without the '=' sign, eg. "R0004"
     * @value Raw value command, eg. "A"
     * @return Returns true if OK, false if not or error
     */
    fun writeProperty(property: String, value: String): Boolean {
        // Only the comparison is inside the try: a timeout or IO error from sendWaitResponse is
        // thrown to the caller. e.g. "F=1" answered by "OK" gives true.
        val response = sendWaitResponse(createCommand("$property=$value"), true)

        return try {
            "OK" == String(response)
        } catch (e: Throwable) {
            false
        }
    }

    @Throws(UserIOException::class)
    private fun readUserData(startPage: Int, pageCount: Int): ArrayList<Byte> {
        var readData = ArrayList<Byte>()
        for (page in 0 until pageCount) {
            var succeeded = false
            // The page number is sent in decimal; block 4, page 0 sends "R16?".
            val pageIndex = startPage * 4 + page
            // Three attempts per page; a missing reply or one starting with "ERR=" uses up an
            // attempt.
            for (attempt in 1 until 4) {
                Timber.tag("RadioforceRfidModule")
                    .v("reading page %d/%d at 0x%02X (attempt #%d)", page, pageCount, pageIndex, attempt)
                val response = try {
                    sendWaitResponse(createCommand("R${pageIndex}?"), timeout = 2000)
                } catch (e: Throwable) {
                    null
                }
                if (response == null) {
                    Timber.tag("RadioforceRfidModule").w("page %d/%d returned null", page, pageCount)
                    continue
                }
                val string = String(response)
                if (string.startsWith("ERR=")) {
                    Timber.tag("RadioforceRfidModule").w("page %d/%d returned %s", page, pageCount, string)
                    continue
                }
                // Everything after the first '=' is parsed as hex pairs, e.g. "=0A0B" gives 0A 0B.
                // A reply with no '=' is used whole, since indexOf returns -1 and -1 + 1 = 0.
                val content = string.substring(string.indexOf("=") + 1)
                Timber.tag("RadioforceRfidModule")
                    .v("page %d/%d at 0x%02X returned data %s", page, pageCount, pageIndex, content)
                readData.addAll(content.chunked(2).map { it.toInt(16).toByte() })
                succeeded = true
                break
            }
            if (!succeeded) {
                Timber.tag("RadioforceRfidModule").w("failed to read page %d/%d at 0x%02X", page, pageCount, pageIndex)
                // Pages already read are discarded along with the exception.
                throw UserIOException(String.format("Failed to read page %d/%d from tag", page, pageCount))
            }
        }
        return readData
    }

    /**
     * @param data Command without CR, eg. "R0004?"
     */
    private fun createCommand(data: String): ByteArray {
        return (data + "\r").toByteArray()
    }

    /**
     * Writes the command and waits for the reader's response.
     *
     * @param log Logs the command together with its response
     */
    @Throws(IOException::class)
    fun sendWaitResponse(data: ByteArray, log: Boolean = false, timeout: Int = 200): ByteArray {
        if (outputStream == null)
            throw IOException("OutputStream is null")
        if (DEBUG_SERIAL) {
            Timber.tag("RadioforceRfidModule")
            Timber.v("write: %s (%s)", String(data), data.toHex())
        }
        outputStream!!.write(data)

        // Returns the first complete CR LF line read after the write; the timeout defaults to 200
        // ms.
        val response = readResponse(timeout)
        if (log) {
            Timber.tag("RadioforceRfidModule")
            Timber.v(String(data).trim() + " (" + data.toHex() + ") returned " + String(response) + " (" +
                response.toHex() + ")")
        }
        return response
    }
}
