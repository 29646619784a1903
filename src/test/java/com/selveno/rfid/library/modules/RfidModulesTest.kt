package com.selveno.rfid.library.modules

import android.content.Context
import androidx.preference.PreferenceManager
import com.dortarix.rfid.ui.SelectModuleActivity
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The four module classes, built as the app builds them (SelectModuleActivity.moduleList), talking
 * to the reader stand-in; per module one connect-and-read test, then its id rules.
 */
@RunWith(RobolectricTestRunner::class)
class RfidModulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    private val results = ArrayList<ScanResult?>()
    private var onReading: () -> Unit = {}
    private val status = object : RfidModule.ModuleStatusListener {
        override fun onError(e: Exception) {}
        override fun onConnectionChanged(connected: Boolean) {}
        override fun onUserError(reason: String) {}
        override fun onStateChange() = onReading()
    }

    private fun connect(model: String, index: Int): SerialRfidModule {
        Handheld.setUp(model)
        val module = SelectModuleActivity.moduleList[index].getModule(context, { results += it }, status)
        return (module as SerialRfidModule).also { it.connect() }
    }

    /** Presents the tag and scans as the service does (the stand-in answers at once), then stops. */
    private fun SerialRfidModule.scan(id: String, type: Int, memory: String = "00".repeat(256)): ScanResult {
        ReaderStandIn.present(id, type, memory)
        startScan()
        stopScan()
        return results.single()!!.also { results.clear() }
    }

    private fun set(key: String, value: Any) = prefs.edit().apply {
        if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
    }.commit()

    /** Runs the call on another thread, as the service does; fails if it has not ended in 5 s. */
    private fun ends(call: () -> Unit) = runCatching { Executors.newSingleThreadExecutor().submit(call).get(5, TimeUnit.SECONDS) }
        .exceptionOrNull().also { assertFalse("still running", it is TimeoutException) }

    private fun assertRead(id: String, typeId: Int, type: String, result: ScanResult) {
        assertEquals(id, result.id)
        assertEquals(typeId, result.typeId)
        assertEquals(type, result.type)
    }

    @Test
    fun elatecConnectsAndReadsAnHfTag() {
        val module = connect("X6 Pro", 9) // HF Mifare Elatec (X6 Pro)
        assertEquals("stand-in 1.0", module.version)
        val supported = module.getSupportedTagTypes()
        assertEquals((0x40..0x53).toSet(), supported.keys)
        module.applySettings() // 0x42B when nothing is stored
        assertArrayEquals(arrayOf(0x40, 0x41, 0x43, 0x45, 0x4A), module.getEnabledTagTypes(supported.keys.sorted().toTypedArray()))
        // HF type codes are 0x80..0x87: read unsigned
        assertRead("04A1B2C3", 0x80, "ISO14443A/MIFARE", module.scan("04A1B2C3", 0x80))
    }

    @Test
    fun elatecFdxBitOrderUserDataAndIdHelpers() {
        val module = connect("NAUTIZ_X6", 5)
        // FDX-B: each byte's bits mirrored, byte order kept (elatec_fdx_fix, on by default)
        assertEquals("8040C020A060E010", module.scan("0102030405060708", 0x45).id)
        set("elatec_fdx_fix", false)
        assertEquals("0102030405060708", module.scan("0102030405060708", 0x45).id)
        // HITAG S user data: block 1 is pages 4..7 (bytes 16..31 of the tag)
        val memory = "00".repeat(16) + "00112233445566778899AABBCCDDEEFF"
        set("userdata_enabled", true)
        set("userdata_block", 1)
        set("userdata_separator", "space")
        assertEquals("0A0B0C0D 00112233445566778899AABBCCDDEEFF", module.scan("0A0B0C0D", 0x41, memory).id)
        set("userdata_broadcast", true)
        val broadcast = module.scan("0A0B0C0D", 0x41, memory)
        assertEquals("0A0B0C0D", broadcast.id)
        assertEquals(1, broadcast.extras!!.getInt("read_index"))
        assertEquals("00112233445566778899AABBCCDDEEFF", broadcast.extras!!.getString("read_data_hex"))

        assertEquals("030201", ElatecRfidModule.reverseId("010203"))
        assertEquals("A2", ElatecRfidModule.byteShift("45"))
        assertEquals("0F", ElatecRfidModule.byteShift("F0"))
    }

    @Test
    fun idTronicConnectsAndReadsTag() {
        val module = connect("NAUTIZ_X2", 2) // IdTronic (Nautiz X2)
        assertEquals("stand-in 1.0", module.version)
        val supported = module.getSupportedTagTypes()
        assertEquals(mapOf(2 to "ISO FDX-B", 4 to "EM4x02/CASI-RUSCO", 8 to "HITAG 1/HITAG S"), supported)
        module.applySettings() // 14 when nothing is stored: all three
        assertEquals(listOf(2, 4, 8), module.getEnabledTagTypes(supported.keys.toTypedArray()).sorted())
        // HITAG S ids are given in reverse byte order
        assertRead("0504030201", 0x41, "HITAG 1/HITAG S", module.scan("0102030405", 0x41))
    }

    @Test
    fun idTronicFdxDecodingAndCommandChecksum() {
        val module = connect("NAUTIZ_X2", 2)
        module.applySettings()
        // Raw reply bytes 0..4 national id 12345678901 (0x2DFDC1C35), bytes 5..6 country 999
        // (0x3E7), byte 8 flags 0x01. With idtronic_fdx_fix (default) the FDX-B word: national
        // id in bits 0..37, country in bits 38..47, byte 8 at bits 52..59, animal flag bit 63.
        val raw = "02DFDC1C3503E70001"
        assertRead("8010F9C2DFDC1C35", 0x45, "ISO FDX-B", module.scan(raw, 0x45))
        set("idtronic_fdx_fix", false) // then each byte's bits stay mirrored
        assertEquals("01089F43FB3B38AC", module.scan(raw, 0x45).id)

        // AA 00 len cmd data xor BB, the xor over 00, len, cmd and data
        assertEquals("AA00015150BB", IdTronicRfidModule.createCommand(0x51, byteArrayOf()).toHex())
        assertEquals("AA00035912F0B8BB", IdTronicRfidModule.createCommand(0x59, byteArrayOf(0x12, 0xF0.toByte())).toHex())
    }

    @Test
    fun idh600ConnectsAndReadsTag() {
        val module = connect("Nautiz X21", 1) // Radioforce IDH600 (Nautiz X21), wakes the reader
        assertEquals("stand-in 1.0", module.version)
        val supported = module.getSupportedTagTypes()
        assertEquals(mapOf(1 to "ISO HDX/TIRIS", 2 to "ISO FDX-B", 4 to "EM4x02/CASI-RUSCO", 8 to "HITAG 1/HITAG S"), supported)
        assertEquals(listOf(1, 2, 4, 8), module.getEnabledTagTypes(arrayOf(1, 2, 4, 8)).toList())
        assertRead("0102030405", 0x40, "EM4x02/CASI-RUSCO", module.scan("0102030405", 0x40))
    }

    @Test
    fun idh600HdxFdxAndEmConversions() {
        val module = connect("NX21EE", 3) // Radioforce IDH600 no wake (Nautiz X21)
        // HDX (radioforce_hdx_fix, default): all 64 bits reversed
        assertRead("10E060A020C04080", 0x4A, "ISO HDX/TIRIS", module.scan("0102030405060708", 0x4A))
        set("radioforce_hdx_reverse", true)
        assertEquals("8040C020A060E010", module.scan("0102030405060708", 0x4A).id)
        set("radioforce_hdx_reverse", false)
        // As BCD: bit 0 animal flag 1, bits 16..25 country 999, bits 26..63 number 123, each
        // field read from its lowest bit as most significant
        set("radioforce_hdx_convert_bcd", true)
        assertEquals("1999123", module.scan("DE000000039F0001", 0x4A).id)
        set("radioforce_hdx_bcd_animal_overwrite", "0")
        assertEquals("0999123", module.scan("DE000000039F0001", 0x4A).id)

        // FDX (radioforce_fdx_fix): bits of each byte mirrored; byte order reversed too when the
        // result ends with 00004000 (radioforce_fdx_auto_reverse, default)
        set("radioforce_fdx_fix", true)
        assertEquals("8040C020A060E010", module.scan("0102030405060708", 0x45).id)
        assertEquals("0040000020C04080", module.scan("0102030400000200", 0x45).id)
        set("radioforce_fdx_auto_reverse", false)
        assertEquals("8040C02000004000", module.scan("0102030400000200", 0x45).id)

        // EM (radioforce_em_fix): the bits of each hex digit reversed
        set("radioforce_em_fix", true)
        assertEquals("08040C020A", module.scan("0102030405", 0x40).id)
    }

    @Test
    fun agridentConnectsAndReadsTag() {
        val module = connect("NAUTIZ_X6", 4) // Agrident (Nautiz X6)
        assertEquals("stand-in 1.0", module.version)
        val supported = module.getSupportedTagTypes()
        assertEquals(mapOf(2 to "ISO FDX-B", 4 to "ISO HDX/TIRIS", 8 to "EM4026"), supported)
        module.applySettings()
        assertEquals(listOf(2, 4, 8), module.getEnabledTagTypes(arrayOf(2, 4, 8)).toList())
        // 15 digits: the length byte 0x10 comes escaped
        assertRead("999000000012345", 0x45, "ISO FDX-B", module.scan("999000000012345", 0x45))
    }

    @Test
    fun agridentFramingAndIdConversions() {
        // STX FF F0 cmd payload CRC ETX; STX, ETX and DLE in the payload get a DLE before them;
        // CRC-8 (polynomial 0x1D reflected, from 0) over all before it
        assertEquals("02FFF0094B03", AgridentRfidModule.createCommand(0x09, ByteArray(0)).toHex())
        assertEquals("02FFF028331002C403", AgridentRfidModule.createCommand(0x28, byteArrayOf(0x33, 0x02)).toHex())
        assertEquals("02FFF028101010035303", AgridentRfidModule.createCommand(0x28, byteArrayOf(0x10, 0x03)).toHex())

        val module = connect("NAUTIZ_X6P", 6) // Agrident (Nautiz X6P)
        set("agrident_id_to_hex", true) // hex, as many digits as the number had
        assertEquals("0038C95D021A039", module.scan("999000000012345", 0x45).id)
        set("agrident_reverse_id", true) // the id's characters reversed before
        assertEquals("001EE0BEF16A7E7", module.scan("999000000012345", 0x45).id)
        set("agrident_id_to_hex", false)
        assertRead("543210000000999", 0x4A, "ISO HDX/TIRIS", module.scan("999000000012345", 0x4A))
    }

    @Test
    fun aPortThatFailsEndsTheScanWithAnErrorAndStopsDoNotHang() {
        for ((model, index) in listOf("NAUTIZ_X6" to 5, "NAUTIZ_X2" to 2, "NAUTIZ_X6" to 4, "NX21EE" to 3)) {
            val module = connect(model, index).apply { applySettings() }
            val scan = Executors.newSingleThreadExecutor().submit { module.startScan() }
            while (!module.isScanning) Thread.sleep(1)
            module.disconnect()
            assertThrows(ExecutionException::class.java) { scan.get(5, TimeUnit.SECONDS) }
            assertFalse(module.isScanning)
            ends { module.stopScan() }
        }
        // HITAG S user data: the port fails after the id was read, while the pages are read
        set("userdata_enabled", true)
        for ((model, index) in listOf("NAUTIZ_X6" to 5, "NAUTIZ_X2" to 2)) {
            val module = connect(model, index).apply { applySettings() }
            onReading = { module.disconnect() }
            ReaderStandIn.present("0A0B0C0D", 0x41)
            assertThrows(IOException::class.java) { module.startScan() }
            assertFalse(module.isScanning)
        }
    }
}
