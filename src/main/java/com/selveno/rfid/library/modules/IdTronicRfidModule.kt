/*
 * Drives a serial RFID reader that answers framed commands, polling each enabled tag type in turn
 * until a read succeeds or a stop is requested. createCommand builds each request frame,
 * sendWaitResponse writes it and collects the reply, and startScan turns a successful reply into a
 * ScanResult, first reading extra pages from type-8 tags when userdata is enabled. The enabled
 * types come from a bitmask kept in the default shared preferences, loaded by applySettings and
 * changed through putSetting. startScan blocks its thread and shares the volatile scanning and
 * requestStopScan flags with stopScan, which sets the stop flag and waits for the loop to clear
 * scanning.
 */
package com.selveno.rfid.library.modules

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.selveno.rfid.library.devices.NautizX2Device
import com.selveno.rfid.library.helpers.IdTronicFdxDecoder
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.helpers.TagType
import java.io.IOException
import java.net.SocketTimeoutException
import timber.log.Timber

internal class IdTronicRfidModule(
    context: Context,
    device: NautizX2Device?,
    scanResultListener: RfidModule.ScanResultListener,
    listener: RfidModule.ModuleStatusListener?
) : SerialRfidModule(context, device, scanResultListener, listener, 9600) {
    /**
     * Supported flags (2, 4, 8) that passed the stored mask; startScan polls them in list order.
     */
    private val enabledTagTypes: ArrayList<Int> = arrayListOf()
    /**
     * Index in enabledTagTypes of the next type to poll; it survives between scans, so a new scan
     * starts with the type that last succeeded or the one after the last miss.
     */
    private var tagTypeIndex = 0
    /**
     * Written by stopScan and read by the scan loop on another thread, hence volatile.
     */
    @Volatile
    private var requestStopScan = false
    /**
     * True while startScan's loop runs; stopScan spins on it and isScanning reports it.
     */
    @Volatile
    private var scanning = false
    /**
     * Opened under the default preferences name so it reads the same values that
     * setEnabledTagTypes writes and the advanced-settings checkbox persists.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "IdTronicRfidModule"

        // Frames a request as 0xAA, 0x00, length (command plus data), command, data, checksum,
        // 0xBB, where the checksum XORs every byte from index 1 through the last data byte.
        // Example: command 0x51 with no data gives AA 00 01 51 50 BB, since 0x00 ^ 0x01 ^ 0x51 =
        // 0x50.
        fun createCommand(command: Int, data: ByteArray): ByteArray {
            val packaged = ByteArray(6 + data.size)
            var checksum = 0
            packaged[0] = 0xAA.toByte()
            packaged[1] = 0x00.toByte()
            packaged[2] = (1 + data.size).toByte()
            packaged[3] = command.toByte()
            if (data.isNotEmpty()) System.arraycopy(data, 0, packaged, 4, data.size)
            packaged[packaged.size - 2] = checksum.toByte()
            packaged[packaged.size - 1] = 0xBB.toByte()
            for (i in 1 until packaged.size - 2) {
                checksum = checksum xor packaged[i].toInt()
            }
            packaged[packaged.size - 2] = checksum.toByte()
            return packaged
        }
    }

    /**
     * Polls the input one byte at a time. A reply ends with the 0xBB at the place its length byte
     * gives (index 4 + length). The timeout runs from after the write, and on expiry a
     * SocketTimeoutException is thrown.
     */
    private fun sendWaitResponse(timeout: Int, data: ByteArray): ByteArray {
        val output = outputStream ?: throw IOException("OutputStream is null")
        output.write(data)
        val startTime = System.currentTimeMillis()
        val buffer = ByteArray(1024)
        var bufferCount = 0
        while (true) {
            val input = inputStream ?: throw IOException("InputStream is null")
            val bytesAvailable = input.available()
            if (bytesAvailable > 0) {
                buffer[bufferCount] = input.read().toByte()
                val current = buffer[bufferCount]
                // The bufferCount > 2 guard makes sure the length byte has arrived before it is
                // used. With length 5, the reply ends only when 0xBB arrives at index 9, and 10
                // bytes are returned; a 0xBB anywhere else is kept as data.
                if (bufferCount > 2 && bufferCount == 4 + (buffer[2].toInt() and 0xFF) && current == (0xBB).toByte()) {
                    return buffer.copyOfRange(0, bufferCount + 1)
                }
                bufferCount += 1
            }
            // Checked on every pass, even while bytes arrive, so a reply that trickles in slower
            // than the timeout still fails.
            if (System.currentTimeMillis() - startTime > timeout) throw SocketTimeoutException("WaitResponse timed out after ${timeout}ms")
        }
    }

    override fun getVersion(): String? {
        val data = sendWaitResponse(200, createCommand(0x51, byteArrayOf()))
        Timber.tag(TAG).d("getVersion: %s", toHex(data))
        // Byte 3 is a status where 0 means success; the text spans index 4 up to 3 + length
        // exclusive, so length 5 yields bytes 4 to 7.
        if (data.size <= 3 || data[3] != 0.toByte()) return null
        return String(
            data.copyOfRange(4, 3 + data[2].toInt()), // 3+data[2] exclusive
            Charsets.UTF_8
        )
    }

    /**
     * Only "tag_types" is handled; its value is a set of decimal flag strings OR'd into one mask,
     * so {"2", "8"} gives 10. Any other key returns false.
     */
    override fun putSetting(value: Any?, key: String): Boolean {
        if (key == "tag_types") {
            try {
                var tagTypes = 0
                @Suppress("UNCHECKED_CAST")
                (value as HashSet<String>).forEach {
                    tagTypes = tagTypes or it.toInt()
                }
                return setEnabledTagTypes(tagTypes)
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }
        return false
    }

    override fun getSettingInternal(key: String?): Int? {
        // nothing to do
        return null
    }

    override fun getSettingKeys(): Array<String> {
        return arrayOf("userdata")
    }

    /**
     * Keeps only supported flags whose bit is set in the mask, dropping unknown bits, yet the raw
     * mask is stored as given; commit() writes synchronously before true is returned.
     */
    private fun setEnabledTagTypes(tagTypes: Int): Boolean {
        enabledTagTypes.clear()
        for (entry in getSupportedTagTypes().keys) {
            if (tagTypes and entry == entry) enabledTagTypes.add(entry)
        }
        Timber.tag(TAG).d("setEnabledTagTypes: %s -> %s", tagTypes, enabledTagTypes)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().apply {
            putInt("idtronic_enabled_types", tagTypes)
            commit()
        }
        return true
    }

    /**
     * supportedTypes is not consulted; the current list is copied into a new array.
     */
    override fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int> {
        Timber.tag(TAG).d("getEnabledTagTypes: %s", enabledTagTypes)
        return enabledTagTypes.toTypedArray()
    }

    override fun applySettings() {
        PreferenceManager.getDefaultSharedPreferences(context).apply {
            // The default 14 is 2 | 4 | 8, so all three supported types are enabled when nothing
            // is stored; a stored -1 leaves the list unchanged.
            val enabledTypes = getInt("idtronic_enabled_types", 14)
            if (enabledTypes != -1) setEnabledTagTypes(enabledTypes)
        }
    }

    // keys are the module's tag type flags, values the names of the matching TagType ids
    override fun getSupportedTagTypes(): HashMap<Int, String> = hashMapOf(
        2 to TagType.namedMap.get(69),
        4 to TagType.namedMap.get(64),
        8 to TagType.namedMap.get(65)
    )

    /**
     * Read back by startScan's type-2 path, whose getBoolean default of true matches this default.
     */
    override fun getAdvancedSettings(): Array<Preference> = arrayOf(
        CheckBoxPreference(context).apply {
            key = "idtronic_fdx_fix"
            title = "FDX ID fix"
            summaryOn = "Convert FDX ID"
            summaryOff = "Don't convert FDX ID"
            setDefaultValue(true)
            isPersistent = true
        }
    )

    override fun isScanning(): Boolean = scanning

    @Throws(IOException::class)
    override fun connect() {
        // Power is switched on before the port opens; device must be non-null here or !! throws.
        device!!.setPower(true)
        super.connect()
    }

    @Throws(SocketTimeoutException::class)
    override fun startScan() {
        Timber.tag(TAG).v("startScan: isScanning=%s", scanning)
        // A second call while a scan runs returns at once and reports nothing to the listener.
        if (scanning) {
            Timber.tag(TAG).d("startScan: discarded because isScanning was true")
            return
        }
        scanning = true
        // Reset here, so a stop issued while idle does not cancel the next scan.
        requestStopScan = false
        while (!requestStopScan) {
            // Wrapping on each pass keeps the index valid if setEnabledTagTypes has shrunk the
            // list meanwhile.
            if (tagTypeIndex >= enabledTagTypes.size) tagTypeIndex = 0

            // With no enabled type the listener receives null and the loop ends.
            if (enabledTagTypes.isEmpty()) {
                Timber.tag(TAG).w("started scan but no tag is enabled")
                scanning = false
                scanResultListener.onScanResult(null)
                return
            }

            val tagType = enabledTagTypes[tagTypeIndex]
            // A timeout yields null and is then handled like a miss. Any other error, such as a
            // closed port, ends the scan and goes to the caller.
            val data = runCatching {
                sendWaitResponse(
                    2000, when (tagType) {
                        2 -> createCommand(0x56, byteArrayOf())
                        4 -> createCommand(0x57, byteArrayOf())
                        8 -> createCommand(0x58, byteArrayOf())
                        else -> byteArrayOf()
                    }
                )
            }.onFailure {
                if (it !is SocketTimeoutException) {
                    scanning = false
                    throw it
                }
            }.getOrNull()

            // A stop requested during the wait discards even a successful reply, so the listener
            // gets nothing.
            if (requestStopScan) {
                scanning = false
                return
            }

            if (DEBUG_SERIAL) Timber.tag(TAG).v("scan result: %s", data?.let { toHex(it) })

            // READ_SUCCESSFULLY
            if (data != null && data.size > 3 && data[3] == 0.toByte()) {
                var extraInfos = Bundle()
                // The payload runs from index 4 up to 3 + length exclusive, leaving out the status
                // byte; extraInfos stays empty unless userdata broadcast fills it.
                var payload = data.copyOfRange(4, 3 + data[2].toInt())
                var content: ByteArray

                when (tagType) {
                    2 -> {
                        content = ByteArray(8)
                        // content[7] down to content[3] take payload[4] up to payload[0] with
                        // their nibbles swapped, since toByte cuts the shl 4 part to its low byte,
                        // turning 0x3A into 0xA3. This path reads payload up to index 8.
                        content[7] = (((payload[4].toInt() shr 4) and 0xF) or ((payload[4].toInt() shl 4) and 0xF.inv())).toByte()
                        content[6] = (((payload[3].toInt() shl 4) and 0xF.inv()) or ((payload[3].toInt() shr 4) and 0xF)).toByte()
                        content[5] = (((payload[2].toInt() shl 4) and 0xF.inv()) or ((payload[2].toInt() shr 4) and 0xF)).toByte()
                        content[4] = (((payload[1].toInt() shl 4) and 0xF.inv()) or ((payload[1].toInt() shr 4) and 0xF)).toByte()
                        content[3] = (((payload[0].toInt() shl 4) and 0xF.inv()) or ((payload[0].toInt() shr 4) and 0xF)).toByte()
                        // payload[6] bits 0–1 go to content[3] bits 2–3, its bits 2–5 to
                        // content[2] bits 4–7, its bits 6–7 to content[2] bits 0–1, and payload[5]
                        // bits 0–1 to content[2] bits 2–3.
                        content[3] = (content[3].toInt() or (payload[6].toInt() shl 2 and 0xC)).toByte()
                        content[2] = (payload[6].toInt() shl 2 and 0xF.inv()).toByte()
                        content[2] = (content[2].toInt() or (payload[6].toInt() shr 6 and 0x3)).toByte()
                        content[2] = (content[2].toInt() or (payload[5].toInt() shl 2 and 0xC)).toByte()
                        content[1] = payload[8]
                        // Only bit 0 of content[1] survives, moved to bit 3; the rest of
                        // content[0] is zero.
                        content[0] = ((content[1].toInt() shl 3) and 0x8).toByte()
                        // Each nibble is swapped for the character REVERSE_HEX_ARRAY holds at that
                        // index, giving 16 digits that are parsed back as hex into 8 bytes, so the
                        // table is applied nibble by nibble.
                        val paddedContentHex = StringBuilder()
                        for (i in 0..7) {
                            paddedContentHex.append(IdTronicFdxDecoder.REVERSE_HEX_ARRAY[(content[i].toInt() ushr 4) and 0x0F])
                            paddedContentHex.append(IdTronicFdxDecoder.REVERSE_HEX_ARRAY[content[i].toInt() and 0x0F])
                        }
                        // hex string to byte array
                        val contentHex = paddedContentHex.toString()
                        val byteArray = ByteArray(contentHex.length / 2)
                        var i = 0
                        while (i < contentHex.length) {
                            byteArray[i / 2] = contentHex.substring(i, i + 2).toInt(16).toByte()
                            i += 2
                        }
                        if (preferences.getBoolean("idtronic_fdx_fix", true)) {
                            for (x in byteArray.indices) {
                                // With the FDX fix on, each byte's bit order is mirrored: shifting
                                // it into the top byte and reversing the int brings it back to the
                                // low byte, so 0x01 becomes 0x80 and 0x0D becomes 0xB0.
                                val buffer = Integer.reverse(byteArray[x].toInt() and 0xff shl 24) and 255
                                byteArray[x] = buffer.toByte()
                            }
                        }
                        content = byteArray
                    }
                    4 -> {
                        content = payload
                    }
                    8 -> {
                        // Type 8 reports the payload in reverse byte order, while the select
                        // command below still sends the unreversed payload.
                        content = payload.reversedArray()
                    }
                    else -> content = payload // this should never be reached
                }
                if (DEBUG_SERIAL) Timber.tag(TAG).v("scan result: id=%s", toHex(content))

                // Hex of the final content is the text result; the userdata path may extend it.
                var contentAsASCII = toHex(content)

                // Maps the module flag to the TagType id, matching getSupportedTagTypes.
                val resultTagType = when (tagType) {
                    2 -> 69
                    4 -> 64
                    8 -> 65
                    else -> 0
                }

                // Any IOException in this block, timeouts included, clears scanning and ends the
                // scan, unlike a polling timeout, which counts as a miss.
                if (tagType == 8 && preferences.getBoolean("userdata_enabled", false)) {
                    moduleStatusListener!!.onStateChange()
                    val select = try {
                        sendWaitResponse(200, createCommand(0x59, payload))
                    } catch (e: IOException) {
                        scanning = false
                        throw e
                    }
                    Timber.tag(TAG).v("select: %s", toHex(select))
                    val startingBlock = preferences.getNString("userdata_block", "4").toInt()
                    // Each block spans four pages, so block 4 with count 1 reads pages 16 to 19;
                    // each page number goes out as a single byte.
                    val numberOfBlocks = 4 * preferences.getNString("userdata_block_count", "1").toInt()
                    val readData = arrayListOf<Byte>()
                    for (i in 0 until numberOfBlocks) {
                        val blockId = startingBlock * 4 + i
                        val sendData = createCommand(0x5A, byteArrayOf(blockId.toByte()))
                        val readResponse = try {
                            sendWaitResponse(200, sendData)
                        } catch (e: IOException) {
                            scanning = false
                            throw e
                        }
                        Timber.tag(TAG).v("read page %d/%d at 0x%02X: %s -> %s", i, numberOfBlocks, blockId, toHex(sendData), toHex(readResponse))
                        // Failed page replies are skipped without a marker, so readData can be
                        // shorter than requested.
                        if (readResponse.size <= 3 || readResponse[3] != 0.toByte()) continue
                        readData.addAll(readResponse.copyOfRange(4, 3 + readResponse[2].toInt()).toList())
                    }
                    Timber.tag(TAG).v("reading done. Got %s", toHex(readData.toByteArray()))

                    // Broadcast puts the raw and hex data in extras and leaves content unchanged;
                    // otherwise the text gains a separator and the hex, and content becomes that
                    // text's UTF-8 bytes instead of the ID bytes.
                    if (preferences.getBoolean("userdata_broadcast", false)) {
                        // send data as read block
                        extraInfos.putString("read_type", "block")
                        extraInfos.putInt("read_index", startingBlock)
                        extraInfos.putByteArray("read_data", readData.toByteArray())
                        extraInfos.putString("read_data_hex", toHex(readData.toByteArray()))
                    } else {
                        // append to tag content
                        contentAsASCII += preferences.getNString("userdata_separator", "dash").getTerminator()
                        contentAsASCII += toHex(readData.toByteArray())
                        content = contentAsASCII.toByteArray(Charsets.UTF_8)
                    }
                    SystemClock.sleep(100)
                }

                // Cleared before the callback, so isScanning already reads false while the
                // listener runs.
                scanning = false
                scanResultListener.onScanResult(
                    ScanResult(
                        contentAsASCII,
                        content,
                        TagType.namedMap.get(resultTagType, "N/A ($tagType)"),
                        resultTagType,
                        extraInfos
                    )
                )
                return
            }

            // since we DIDN'T return yet, the scan didn't succeed
            tagTypeIndex++
            SystemClock.sleep(100)
        }
        // Reached once the loop condition sees a stop request.
        scanning = false
    }

    /**
     * Blocks the caller until the loop sees the flag, which can take up to the 2000 ms reply
     * timeout, or longer while userdata pages are read; when idle it returns at once.
     */
    override fun stopScan() {
        requestStopScan = true
        while (scanning) SystemClock.sleep(50)
    }
}
