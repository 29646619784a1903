/*
 * Drives a serial RFID reader that speaks in lines of ASCII hex ended by CR. sendWaitResponse
 * writes a command, reads the reply up to CR and turns its hex pairs back into bytes, and byte 0
 * of the result is a status. Tag-type masks are read and written as little-endian bit fields in
 * which type t uses bit t & 0x1f. setEnabledTagTypes saves the chosen mask so that applySettings
 * can send it again. startScan blocks its thread while it polls readScanResult, until a tag
 * arrives or stopScan sets requestStopScan; stopScan then waits for isScanning to drop, and a
 * found ID may be bit-reversed per byte or extended with HITAG S page data before it reaches
 * scanResultListener.
 */
package com.selveno.rfid.library.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.selveno.rfid.library.devices.Device
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.helpers.TagType
import timber.log.Timber
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet

/**
 * Opens no port itself: connect must run before any method that calls sendWaitResponse, which
 * throws IOException while outputStream is null.
 */
open class ElatecRfidModule(
    context: Context,
    device: Device,
    scanResultListener: RfidModule.ScanResultListener,
    moduleStatusListener: RfidModule.ModuleStatusListener?
) : SerialRfidModule(context, device, scanResultListener, moduleStatusListener, 9600, null) {
    /**
     * Opens the default preferences file by name. startScan reads the FDX fix and user data keys
     * from it, while setEnabledTagTypes and applySettings reach the same file through
     * PreferenceManager.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(context),
            Context.MODE_PRIVATE
        )
    /**
     * startScan writes this flag on the scanning thread and stopScan polls it from another thread,
     * hence volatile. It stays true for the whole blocking startScan call.
     */
    @Volatile
    private var isScanning = false
    /**
     * stopScan sets it and the startScan poll loop checks it after each read; only a new startScan
     * resets it.
     */
    @Volatile
    private var requestStopScan = false

    @Throws(IOException::class)
    override fun connect() {
        // Powers the reader before the base class opens the port, so the first command reaches a
        // powered device.
        device!!.setPower(true)
        super.connect()
    }

    override fun getSupportedTagTypes(): HashMap<Int, String> {
        var register = "0504\r".toByteArray()
        // Reply bytes: a status at index 0, then an 8-byte little-endian mask at indices 1..8.
        var str = sendWaitResponse(200, register)
        var data = str.copyOfRange(1, 9)
        // Reversing makes the last byte the most significant, so the hex text parses to the
        // register value; e.g. 01 00 00 00 00 00 00 00 becomes 0000000000000001, which is 1.
        var reversedData = data.reversedArray()
        var lowData = reversedData.toHex().toLong(16)
        Timber.tag("ElatecRfidModule").v("getSupportedTagTypes: %s -> %s -> %s -> %s", str.toHex(), data.toHex(),
            reversedData.toHex(), lowData)
        var supportedTypes = HashMap<Int, String>()
        // Tag types 0x40..0x53 map to bits 0..19 through type & 0x1f; e.g. 0x45 tests bit 5, mask
        // 0x20.
        for (tagTypeBit in 0x40 until 0x54) {
            var targetBit = (0x01 shl (tagTypeBit and 0x1f)).toLong()
            if ((lowData and targetBit) == targetBit) {
                supportedTypes[tagTypeBit] = TagType.namedMap[tagTypeBit]
            }
        }
        return supportedTypes
    }

    /**
     * Query tag type modulation settings from device and return currently enabled tag types
     */
    override fun getEnabledTagTypes(tagTypes: Array<Int>) : Array<Int> {
        var register = "0503\r".toByteArray()
        var str = sendWaitResponse(200, register)
        // Same decode as in getSupportedTagTypes, but from register 0503, which holds the enabled
        // mask.
        var data = str.copyOfRange(1, 9).reversedArray()
        var lowData = data.toHex().toLong(16)
        Timber.tag("ElatecRfidModule").v("getEnabledTagTypes: %s -> %s -> %s", str.toHex(), data.toHex(), lowData)
        var enabledTypes = arrayListOf<Int>()

        // Keeps each requested type whose bit (type & 0x1f) is set. Types whose bit is clear are
        // dropped, and empty input gives an empty array.
        for (type in tagTypes) {
            var targetBit = (0x01 shl (type and 0x1f)).toLong()
            if ((lowData and targetBit) == targetBit) {
                enabledTypes.add(type)
            }
        }

        return enabledTypes.toTypedArray()
    }

    override fun getVersion(): String? {
        // Expected reply: status 0x00 at index 0, a length at index 1, then that many bytes of
        // version text.
        val response = sendWaitResponse(2000, "0004FF\r".toByteArray())
        // A short reply or a non-zero status gives null. Timeouts and IO errors from
        // sendWaitResponse are still thrown.
        return if (response.size < 2 || response[0] != 0x00.toByte()) {
            null
        } else {
            // e.g. 00 03 followed by three bytes gives a three-character string taken from indices
            // 2..4.
            val rawVersion = response.copyOfRange(2, 2 + response[1])
            String(rawVersion)
        }
    }

    override fun isScanning(): Boolean {
        return isScanning
    }

    /**
     * Writes the mask in the layout that getSupportedTagTypes reads. On status 0x00 it stores the
     * mask under elatec_enabled_types for applySettings.
     */
    fun setEnabledTagTypes(enabledTypes: Int): Boolean {
        val bytes = byteArrayOf((enabledTypes shr 24).toByte(), (enabledTypes shr 16).toByte(),
            (enabledTypes shr 8).toByte(), enabledTypes.toByte())
        // Mask bytes go least significant first after the 05 02 command bytes, then four zero
        // bytes fill out 8 mask bytes; e.g. 0x12345678 gives 05 02 78 56 34 12 00 00 00 00.
        val data = byteArrayOf(0x05, 0x02, bytes[3], bytes[2], bytes[1], bytes[0], 0x00, 0x00, 0x00, 0x00)
        Timber.tag("ElatecRfidModule").v("setTagTypes: %s -> %s -> %s", enabledTypes, bytes.toHex(), data.toHex())

        // Each data byte becomes two ASCII hex characters, plus one trailing CR: 10 bytes give 21
        // request bytes.
        val request = ByteArray((2 * data.size) + 1)
        val hexData = data.toHex()
        for (i in hexData.indices) {
            request[i] = hexData[i].code.toByte()
        }
        request[request.size - 1] = 0x0D // CR
        val response = sendWaitResponse(200, request)
        Timber.tag("ElatecRfidModule").v("setTagTypes: response=%s", response.toHex())
        // An empty reply counts as failure, so the preference is written only when the reader
        // confirms with status 0x00.
        val isResponseOk = response.isNotEmpty() && response[0] == 0x00.toByte()
        if (isResponseOk) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val edit = prefs.edit()
            edit.putInt("elatec_enabled_types", enabledTypes)
            edit.commit()
        }

        return isResponseOk
    }

    /**
     * Returns the raw reply only when a tag was reported. startScan reads the type at index 2, the
     * ID bit count at 3, the data byte count at 4 and the ID bytes from 5.
     */
    fun readScanResult():ByteArray? {
        val response = sendWaitResponse(2000, "050020\r".toByteArray())
        if (DEBUG_SERIAL) Timber.tag("ElatecRfidModule").v("scan result: %s", response.toHex())

        // Index 1 must be 0x01; any other value counts as no tag and gives null, which startScan
        // retries.
        if (response.size < 4 || response[0] != 0x00.toByte() || response[1] != 0x01.toByte()) {
            return null
        }

        // verify bounds
        val dataEndIndex = 5 + response[4]
        if (dataEndIndex > response.size) {
            Timber.tag("ElatecRfidModule").w("DataEndIndex was outside result buffer")
            return null
        }

        return response
    }

    /**
     * @param data Command to write to the device, eg. "0504\r"
     */
    @Throws(IOException::class)
    fun sendWaitResponse(timeout: Int, data: ByteArray): ByteArray {
        if (outputStream == null)
            throw IOException("OutputStream is null")
        outputStream!!.write(data)

        val startMillis = System.currentTimeMillis()
        // Collects one reply as ASCII hex characters. A CR at index 0 is stored but does not end
        // the reply, so a reply needs at least one character before its CR.
        val sequence = ByteArray(1024)
        var sequenceIndex = 0

        while (true) {
            if (inputStream != null) {
                // Reads a byte only when one is available, so the loop spins without blocking and
                // the timeout check runs on every pass.
                if (inputStream!!.available() > 0) {
                    val receivedData = inputStream!!.read().toByte()
                    sequence[sequenceIndex] = receivedData

                    if (sequenceIndex > 0 && receivedData == 0x0D.toByte()) {
                        // stream is terminated by cr, return response data
                        val rawSequence = sequence.copyOfRange(0, sequenceIndex)

                        // Each pair of hex characters becomes one byte, and letters are decoded as
                        // uppercase; e.g. "4A" gives 4*16 + 10 = 0x4A. An odd trailing character
                        // is dropped.
                        val parsed = ByteArray(rawSequence.size / 2)
                        for (i in 0 until (rawSequence.size / 2)) {
                            parsed[i] =
                                ((((if (rawSequence[2 * i] >= 0x41) (rawSequence[2 * i] - 55) else (rawSequence[2 * i] - 48)).shl(
                                    4
                                )) + (if (rawSequence[2 * i + 1] >= 0x41) (rawSequence[2 * i + 1] - 55) else (rawSequence[2 * i + 1] - 48))).toByte())
                        }
                        if (DEBUG_SERIAL) Timber.tag("ElatecRfidModule").v("sequence: %s", Arrays.toString(parsed))
                        return parsed
                    }
                    sequenceIndex++
                }

                // The timeout counts from just after the write, not from the last byte received,
                // so a slow multi-byte reply can still time out.
                if ((System.currentTimeMillis() - startMillis) > timeout) {
                    throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
                }
            } else {
                throw IOException("InputStream is null")
            }
        }
    }

    override fun getAdvancedSettings(): Array<Preference> {
        // The checkbox persists to elatec_fdx_fix, which startScan reads with the same default of
        // true.
        val fdxFix = CheckBoxPreference(context, null)
        fdxFix.key = "elatec_fdx_fix"
        fdxFix.title = "FDX ID fix"
        fdxFix.setSummaryOn("Convert FDX ID")
        fdxFix.setSummaryOff("Don't convert FDX ID")
        fdxFix.setDefaultValue(true)
        fdxFix.isPersistent = true

        return arrayOf<Preference>(fdxFix)
    }

    override fun getSettingKeys(): Array<String> {
        return arrayOf("userdata")
    }

    override fun getSettingInternal(key: String?): Int? {
        return null
    }

    override fun putSetting(value: Any?, key: String): Boolean {
        return when (key) {
            "tag_types" -> {
                return try {
                    // Each element is parsed from its text and mapped to bit (value & 0x1f); e.g.
                    // {64, 69} sets bits 0 and 5, giving mask 0x21.
                    val enabledTypes = (value as HashSet<*>).fold(0) { acc, it -> acc or (1 shl (it.toString().toInt() and 0x1f)) }
                    setEnabledTagTypes(enabledTypes)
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

    override fun applySettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Sends the stored mask, or 0x0000042B when none is stored, so every call writes a mask
        // unless -1 was stored.
        val enabledTypes = prefs.getInt("elatec_enabled_types", 0x0000042B)
        if (enabledTypes != -1) {
            setEnabledTagTypes(enabledTypes)
        }
    }

    override fun startScan() {
        Timber.tag("ElatecRfidModule").v("startScan: isScanning=%s", isScanning)
        if (!isScanning) {
            isScanning = true
            requestStopScan = false

            var response: ByteArray? = null
            // Polls every 100 ms until a tag is read or stopScan sets requestStopScan. This call
            // blocks the calling thread for that whole time. A read timeout counts as no tag; any
            // other error ends the scan and goes to the caller.
            while (!requestStopScan) {
                response = try {
                    readScanResult()
                } catch (e: SocketTimeoutException) {
                    null
                } catch (e: Throwable) {
                    isScanning = false
                    throw e
                }
                // Checked after the read, so a stop that arrives during a read discards that
                // read's result.
                if (requestStopScan) {
                    isScanning = false
                    return
                }
                if (response != null) {
                    break
                }
                SystemClock.sleep(100)
            }
            // Reached when stop was requested during the sleep, so the loop ended without a tag.
            if (response == null) {
                isScanning = false
                return
            }

            val extras = Bundle()

            // readScanResult already checked that this layout fits, so the copy stays within
            // bounds.
            val tagType = response[2]
            val idCount = response[3]
            val dataCount = response[4]
            var idData = response.copyOfRange(5, 5 + dataCount)

            if (tagType == 0x45.toByte() && preferences.getBoolean("elatec_fdx_fix", true)) {
                // swap bit order
                (0 until idData.size).forEach {
                    // Reverses the bit order of each byte in place: shifting into the top byte
                    // before Integer.reverse brings bit 7 down to bit 0; e.g. 0x01 becomes 0x80
                    // and 0x0C becomes 0x30.
                    idData[it] = (Integer.reverse((idData[it].toInt() and 0xFF).shl(24)) and 0xFF).toByte()
                }
            }

            // The ID text is built after any bit reversal, so it matches the bytes passed to the
            // listener.
            val idString = StringBuilder()
            idData.forEach { idString.append(String.format("%02X", it)) }
            if (DEBUG_SERIAL) Timber.tag("ElatecRfidModule").i("Found tag! TagType: %d | IDBitCount: %d | DataByteCount: %d | ID: %s",
                tagType, idCount, dataCount, idString)

            if (tagType == 0x41.toByte()) {
                // HITAG S
                if (preferences.getBoolean("userdata_enabled", false)) {
                    // Called with !!, so reading user data needs a non-null moduleStatusListener.
                    moduleStatusListener!!.onStateChange()

                    // A block is 4 pages: block "4" with count "1" reads pages 16..19, sent as
                    // "0701" plus the page number in hex, e.g. "070110\r".
                    val pageIndex = preferences.getNString("userdata_block", "4").toInt()
                    val pageCount = preferences.getNString("userdata_block_count", "1").toInt() * 4
                    val readData = ArrayList<Byte>()
                    for (page in 0 until pageCount) {
                        val pageId = pageIndex * 4 + page
                        val pageString = byteArrayOf(pageId.toByte()).toHex()
                        // Pads a one-character hex string to two digits so the command keeps a
                        // fixed width.
                        val request = "0701${if (pageString.length == 1) "0" else ""}$pageString\r"
                        val readResponse = try {
                            sendWaitResponse(200, request.toByteArray())
                        } catch (e: IOException) {
                            // Clears the flag before rethrowing so that a later startScan isn't
                            // discarded.
                            isScanning = false
                            throw e
                        }
                        Timber.tag("ElatecRfidModule").v("read page %d/%d at 0x%02X: %s -> %s", page, pageCount, pageId, request, readResponse.toHex())
                        // A page is kept only when index 1 is 0x01. Other replies are skipped
                        // without a retry, so readData can hold fewer pages than requested.
                        if (readResponse.size > 2 && readResponse[1] == 0x01.toByte()) {
                            readData.addAll(readResponse.copyOfRange(2, readResponse.size).asIterable())
                        }
                    }
                    Timber.tag("ElatecRfidModule").v("reading done. Got %s", readData.toByteArray().toHex())
                    // Broadcast mode leaves the ID as it is and attaches the data as extras.
                    // Otherwise the hex data is appended to the ID text after a separator, and
                    // idData becomes the bytes of that text.
                    if (preferences.getBoolean("userdata_broadcast", false)) {
                        extras.putString("read_type", "block")
                        extras.putInt("read_index", pageIndex)
                        extras.putByteArray("read_data", readData.toByteArray())
                        extras.putString("read_data_hex", readData.toByteArray().toHex())
                    } else {
                        val separator = preferences.getNString("userdata_separator", "dash").terminator
                        idString.append(separator).append(readData.toByteArray().toHex())
                        idData = idString.toString().toByteArray()
                    }

                    SystemClock.sleep(100)
                }
            }

            // Cleared before the listener runs, so the listener can start a new scan.
            isScanning = false

            // The type is masked to 0..255 so that bytes above 0x7F look up their unsigned value,
            // with "N/A" as the default name.
            val tagTypeName = TagType.namedMap.get(tagType.toInt() and 0xFF, "N/A")
            val result = ScanResult(idString.toString(), idData, tagTypeName, tagType.toInt() and 0xFF, extras)
            scanResultListener.onScanResult(result)
        } else {
            Timber.tag("ElatecRfidModule").d("startScan: discarded because isScanning was true")
        }
    }

    override fun stopScan() {
        // The poll loop sees the flag after its current read or sleep. This call then waits in 50
        // ms steps until startScan clears isScanning, and returns at once when no scan is running.
        requestStopScan = true

        while (isScanning) {
            SystemClock.sleep(50)
        }
    }

    companion object {
        /**
         * Reverses byte order of the string consisting of an even number of hex characters.
         */
        fun reverseId(text: String): String {
            // e.g. "0A1B2C" becomes the bytes 0A 1B 2C, which reverse to 2C 1B 0A.
            val rawBytes = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            return rawBytes.reversedArray().toHex()
        }

        /**
         * Reverses the bit order of a single hex-encoded byte.
         */
        fun byteShift(hexByte: String) = (0xFF and Integer.reverse(hexByte.toInt(16).shl(24))).toByte().toHex()
    }
}
