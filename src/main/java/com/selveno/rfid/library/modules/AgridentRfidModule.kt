/*
 * Drives a serial RFID reader through framed binary commands. createCommand builds each frame with
 * an escaped payload and a CRC byte, sendWaitResponse writes it, and readResponse polls the input
 * stream until the closing ETX or a timeout. Settings, version and tag type calls are single
 * request and reply exchanges. startScan switches the reader to automatic detection and reads
 * until a tag report arrives, then stops the reader, decodes the ID and type, and hands one
 * ScanResult to the listener. The volatile isScanning flag is shared by that loop and stopScan,
 * and two boolean preferences change how the ID is presented.
 */
package com.selveno.rfid.library.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.selveno.rfid.library.devices.Device
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.helpers.TagType
import com.selveno.rfid.library.helpers.UserIOException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import timber.log.Timber

class AgridentRfidModule(
    context: Context,
    device: Device?,
    scanResultListener: RfidModule.ScanResultListener,
    listener: RfidModule.ModuleStatusListener?
) : SerialRfidModule(context, device, scanResultListener, listener, 9600, null) {

    /**
     * Volatile so that a stopScan call from another thread reaches the startScan loop. The loop
     * checks the flag only between reads, so a stop takes effect once the current read returns or
     * times out.
     */
    @Volatile
    private var isScanning: Boolean = false
    override fun isScanning(): Boolean = isScanning
    /**
     * startScan reads the agrident_reverse_id and agrident_id_to_hex keys from here, each
     * defaulting to false when unset.
     */
    val preferences: SharedPreferences = context.getSharedPreferences(
        android.preference.PreferenceManager.getDefaultSharedPreferencesName(context),
        Context.MODE_PRIVATE
    )

    companion object {
        private const val STX: Byte = 0x02
        private const val ETX: Byte = 0x03
        private const val DLE: Byte = 0x10
        private const val WAIT_RESPONSE_TIMEOUT_MS: Int = 200
        // Each wait in the startScan loop; when it expires the loop just waits again.
        private const val SCAN_RESULT_TIMEOUT_MS: Int = 2000

        // The frame is STX, 0xFF, 0xF0, cmd, the escaped payload, CRC, ETX. Each STX, ETX or DLE
        // in the payload gets a DLE in front of it, so payload [0x02] goes out as 0x10 0x02. The
        // header, CRC and ETX are written unescaped.
        @JvmStatic
        fun createCommand(cmd: Int, payload: ByteArray): ByteArray {
            val data = if (payload.isNotEmpty()) ByteArrayOutputStream().use { newStream ->
                payload.forEach {
                    if (it == STX || it == ETX || it == DLE) {
                        newStream.write(DLE.toInt())
                    }
                    newStream.write(it.toInt())
                }
                newStream.toByteArray()
            } else payload

            return ByteArrayOutputStream().use { bo ->
                bo.write(STX.toInt())

                bo.write(0xff)
                bo.write(0xF0)
                bo.write(cmd)
                bo.write(data)

                // A right-shifting CRC-8 with polynomial 0xB8 and start value 0, taken over every
                // byte written so far, STX included. Each byte is XORed in, then the value is
                // shifted eight times, XORing in 0xB8 whenever the dropped bit was 1. The 0xFF
                // masks undo sign extension, since 0xF0.toByte().toInt() is -16.
                var crc = 0

                for (b in bo.toByteArray()) {
                    crc = crc xor b.toInt() and 0xFF
                    for (i in 0..7) {
                        val carry = crc and 0x01
                        crc = crc shr 1 and 0xFF
                        if (carry != 0) {
                            crc = crc xor 0xB8 and 0xFF
                        }
                    }
                }

                bo.write(crc)
                bo.write(ETX.toInt())

                bo.toByteArray()
            }
        }

        // Maps the reader's tag type code to the TagType id
        private fun getNumberOfTagType(tagType: Int): Int {
            return when (tagType) {
                5 -> 0x45
                1 -> 0x4a
                2 -> 0x46
                else -> 0
            }
        }
    }

    /**
     * The device is powered before the serial connection opens. A null device throws
     * NullPointerException before super.connect runs.
     */
    @Throws(IOException::class)
    override fun connect() {
        device!!.setPower(true)
        super.connect()
    }

    override fun getSettingInternal(key: String?): Int? = null

    override fun putSetting(value: Any?, key: String): Boolean {
        if (key == "tag_types") {
            try {
                // Each string is parsed as a decimal bit value and ORed into one mask, so {"2",
                // "8"} gives 0x0A.
                val tagTypes = (value as HashSet<String>).fold(0) { acc, item ->
                    acc or item.toInt()
                }

                Timber.tag("AgridentRfidModule").v("setEnabledTagTypes: %s", tagTypes)
                // Writes the mask with command 0x28 under selector 0x33, the selector that
                // getEnabledTagTypes reads with command 0x29.
                sendWaitResponse(createCommand(0x28, byteArrayOf(0x33, tagTypes.toByte())))
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }

        return false
    }

    override fun getAdvancedSettings(): Array<Preference> = arrayOf(
        CheckBoxPreference(context, null).also {
            it.key = "agrident_id_to_hex"
            it.title = "ID to Hex"
            it.summaryOn = "Convert ID to Hex"
            it.summaryOff = "Don't convert ID to Hex"
            it.setDefaultValue(false)
            it.isPersistent = true
        },
        CheckBoxPreference(context, null).also {
            it.key = "agrident_reverse_id"
            it.title = "Reverse ID"
            it.summaryOn = "Reverse ID bytes"
            it.summaryOff = "Don't reverse ID bytes"
            it.setDefaultValue(false)
            it.isPersistent = true
        }
    )

    /**
     * Keys are the bits of the mask written by putSetting and tested by getEnabledTagTypes. The
     * values name the same ids that getNumberOfTagType gives for reader codes 5, 1 and 2.
     */
    override fun getSupportedTagTypes(): HashMap<Int, String> {
        // Reader tag type bits mapped to their TagType names
        return hashMapOf(
            0x02 to TagType.namedMap[0x45],
            0x04 to TagType.namedMap[0x4a],
            0x08 to TagType.namedMap[0x46],
        )
    }

    override fun getVersion(): String? {
        val response = sendWaitResponse(createCommand(0x09, ByteArray(0)))

        if (response.size < 3) {
            Timber.tag("AgridentRfidModule").w("Response too short with ${response.size} bytes. Need at least 3")
            return null
        }

        // Status 0x23 is the code startScan treats as a tag report, so a tag in the field aborts
        // with a user-facing error. On status 0x06 the version is the 12 bytes at indices 5 to 16.
        when (response[3]) {
            0x23.toByte() -> throw UserIOException("Remove all nearby tags while connecting!")
            0x06.toByte() -> {
                if (response.size >= 17) {
                    return String(response.copyOfRange(5, 17), Charsets.UTF_8)
                } else {
                    Timber.tag("AgridentRfidModule").w("Response too short with ${response.size} bytes. Need at least 17")
                }
            }
            else -> {
                Timber.tag("AgridentRfidModule")
                    .w("Unexpected success code 0x" + response[3].toHex())
            }
        }

        return null
    }

    /**
     * Busy-polls available() into a 1024-byte buffer. The timeout counts from entry, not from the
     * last byte received, so a frame still arriving when it expires is dropped and
     * SocketTimeoutException is thrown.
     */
    @Throws(IOException::class)
    fun readResponse(timeoutMs: Int): ByteArray {
        var byteCount = 0
        val begin = System.currentTimeMillis()
        val response = ByteArray(1024)

        while (true) {
            val stream = inputStream ?: throw IOException("InputStream is null")

            if (stream.available() > 0) {
                val cur = stream.read()

                // Skip an escape byte at position 5 of responses to command 0x29
                if (byteCount == 5 && response[4] == 0x29.toByte() && cur == DLE.toInt()) {
                    // byteCount stays at 5, so the escaped byte that follows lands in response[5],
                    // where getEnabledTagTypes reads the mask.
                    continue
                }

                if (byteCount >= response.size) {
                    throw IOException("Response exceeds ${response.size} bytes")
                }

                response[byteCount] = cur.toByte()

                // The frame ends with ETX two bytes after a DLE
                if (byteCount > 3 && response[byteCount - 2] == DLE && cur == ETX.toInt()) {
                    // The returned copy still holds its escape bytes; only startScan removes them.
                    val ret = response.copyOfRange(0, byteCount + 1)
                    if (DEBUG_SERIAL) Timber
                        .tag("AgridentRfidModule").v("sequence: %s", toHex(ret))
                    return ret
                }

                byteCount++
            }

            // Checked on every pass, including passes that stored a byte, so a steady stream
            // without a closing ETX still times out.
            if (System.currentTimeMillis() - begin > timeoutMs) {
                break
            }
        }

        throw SocketTimeoutException("WaitResponse timed out after ${timeoutMs}ms")
    }

    fun sendWaitResponse(command: ByteArray): ByteArray {
        (outputStream ?: throw IOException("OutputStream is null")).write(command)
        return readResponse(WAIT_RESPONSE_TIMEOUT_MS)
    }

    @Throws(SocketTimeoutException::class)
    override fun startScan() {
        // Payload 0x01 starts automatic detection, and stopScan sends the same command with 0x00.
        // The start reply is only logged, so the loop runs whatever the status.
        val autoDetect =
            createCommand(0x96, byteArrayOf(0x01))

        val started = sendWaitResponse(autoDetect)
        Timber
            .tag("AgridentRfidModule")
            .v(
                "startScan: %s - success=%b",
                toHex(started),
                started[3] == 0x06.toByte()
            )

        isScanning = true
        while (isScanning) {
            // A read timeout only yields null, so the loop keeps waiting until isScanning is
            // cleared. Any other error, such as a closed port, ends the scan and goes to the
            // caller.
            val scanResultRaw = try {
                readResponse(SCAN_RESULT_TIMEOUT_MS)
            } catch (e: SocketTimeoutException) {
                null
            } catch (e: Throwable) {
                isScanning = false
                throw e
            }

            Timber.tag("AgridentRfidModule").v(
                "scan result: %s",
                scanResultRaw?.let { toHex(it) })

            // Remove escape characters
            val scanResult = scanResultRaw?.run {
                // A DLE is dropped when the next byte is STX, ETX or DLE, so 0x10 0x03 becomes
                // 0x03. A DLE in the last position is compared with 0 and kept.
                filterIndexed { index, byte ->
                    val next = getOrElse(index + 1) { 0 }

                    if (byte == DLE && (next == STX || next == ETX || next == DLE)) {
                        return@filterIndexed false
                    }

                    true
                }.toByteArray()
            }

            Timber.tag("AgridentRfidModule")
                .v("unescaped scan result: %s", scanResult?.let { toHex(it) })

            // Status 0x23 marks a tag report. Any other frame, or a timeout, just loops again.
            if (scanResult != null && scanResult.size > 4 && scanResult[3] == 0x23.toByte()) {
                val idLength = scanResult[4].toInt()
                val typeLengthIndex = 4 + idLength
                // Both length bytes count themselves. An ID length of 4 means ID bytes at indices
                // 5 to 7, and a type length of 2 at index 8 means one type byte at index 9. A
                // length below 1, including a byte read as negative, or a range past the frame
                // skips the report.
                if (idLength < 1 || typeLengthIndex >= scanResult.size ||
                    scanResult[typeLengthIndex] < 1 ||
                    typeLengthIndex + scanResult[typeLengthIndex] > scanResult.size
                ) {
                    Timber.tag("AgridentRfidModule").w("Malformed scan result with ${scanResult.size} bytes")
                    continue
                }

                // Stopping also clears isScanning. If stopScan throws, the tag is never delivered.
                stopScan()

                // Length bytes count themselves
                val rawId = scanResult.copyOfRange(5, 4 + scanResult[4])
                val rawTagType =
                    scanResult.copyOfRange(scanResult[4] + 5, 4 + scanResult[4] + scanResult[4 + scanResult[4]])

                val idBytes =
                    if (preferences.getBoolean("agrident_reverse_id", false))
                        rawId.reversedArray()
                    else
                        rawId
                val id = String(idBytes, Charsets.UTF_8)

                // The type bytes are read as decimal text, so "5" becomes 5 and maps to id 0x45.
                val tagType = String(rawTagType).toInt()
                val number = getNumberOfTagType(tagType)
                val idOrHex = if (preferences.getBoolean("agrident_id_to_hex", false))
                    try {
                        // Formats the decimal ID as uppercase hex zero-padded to the ID's length,
                        // so "0255" becomes "00FF". IDs with non-digits, or too large for a Long,
                        // stay as text. When both options are on, the reversed ID is the one
                        // converted.
                        val hex = String.format("%0${id.length}X", id.toLong(10))
                        Timber.tag("AgridentRfidModule").v("idToHex %s -> %s", id, hex)
                        hex
                    } catch (e: NumberFormatException) {
                        Timber.tag("AgridentRfidModule").e(e, "idToHex failed")
                        id
                    }
                else
                    id

                scanResultListener.onScanResult(
                    ScanResult(
                        idOrHex, idBytes, TagType
                            .namedMap.get(number, "N/A ($tagType)"), number, Bundle()
                    )
                )

                isScanning = false
            }
        }
    }

    /**
     * Keeps each supported type whose bits are all set in response[5]. For example, mask 0x06 with
     * [0x02, 0x04, 0x08] gives [0x02, 0x04]. Any status other than 0x06 gives an empty array.
     */
    override fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int> {
        val command = createCommand(0x29, byteArrayOf(0x33))
        val response = sendWaitResponse(command)
        if (response.size > 3 && response[3] == 0x06.toByte()) {
            val types = response[5]
            val filtered = ArrayList<Int>()

            supportedTypes?.let {
                for (type in it) {
                    if ((type and types.toInt()) == type) {
                        filtered.add(type)
                    }
                }
            }

            Timber.tag("AgridentRfidModule")
                .v("getEnabledTagTypes: %s -> %s", toHex(response), filtered)
            return filtered.toTypedArray()
        }

        return arrayOf()
    }

    /**
     * Writes 0x01 to selector 0x32 with command 0x28. The reply is not checked.
     */
    override fun applySettings() {
        sendWaitResponse(
            createCommand(
                0x28,
                byteArrayOf(
                    0x32, 0x01
                )
            )
        )
    }

    /**
     * isScanning is cleared before any command is sent, so the startScan loop ends after its
     * current read even if the stop below throws.
     */
    override fun stopScan() {
        isScanning = false

        // Retries until the reply has status 0x06 and echoes command 0x96 at index 4; after 10
        // tries the stop fails.
        var tries = 0
        do {
            // The check comes before each send, so at most 10 stop commands go out before the
            // throw.
            if (tries++ == 10) throw IOException("stopScan got no reply after 10 tries")
            val stopScan = createCommand(0x96, byteArrayOf(0x00))
            val stopSuccess = try {
                sendWaitResponse(stopScan)
            } catch (e: Throwable) {
                ByteArray(8) // Invalidate the response array to retry
            }
            Timber.tag("AgridentRfidModule").v("command=%s - success=%s", stopSuccess[4].toInt(), stopSuccess[3].toInt())
        } while (stopSuccess[3] != 0x06.toByte() || stopSuccess[4] != 0x96.toByte())

        Timber.tag("AgridentRfidModule").v("stopScan finished")
    }
}
