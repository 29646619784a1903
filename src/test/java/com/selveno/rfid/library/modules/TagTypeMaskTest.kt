package com.selveno.rfid.library.modules

import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8's rule: the tag types chosen in the settings become the module's own mask and come back on connect. */
@RunWith(RobolectricTestRunner::class)
class TagTypeMaskTest {

    @Test
    fun chosenTagTypesAreWrittenAsTheModulesMaskAndRestoredOnConnect() {
        val service = StartApp.bindRfidService()
        fun assertMask(model: String, module: String, chosen: List<Int>, supported: Array<Int>) {
            Handheld.setUp(model)
            service.setModule(module)
            assertTrue(service.binder.putSetting(chosen.map { it.toString() }.toHashSet(), "tag_types"))
            assertEquals(module, chosen.toSet(), service.rfidModule!!.getEnabledTagTypes(supported).toSet())
            // a new connection starts with the reader's defaults; applySettings writes the stored mask
            service.setModule(module)
            assertEquals(module, chosen.toSet(), service.rfidModule!!.getEnabledTagTypes(supported).toSet())
        }
        // Elatec: one bit a TagType id (0x40 bit 0), 64 bits little-endian
        assertMask("NAUTIZ_X6", "Elatec (Nautiz X6)", listOf(64, 69, 83), (0x40..0x53).toList().toTypedArray())
        // IDH600 and IdTronic: the module's own flags, ORed
        assertMask("Nautiz X21", "Radioforce IDH600 (Nautiz X21)", listOf(1, 8), arrayOf(1, 2, 4, 8))
        assertMask("NAUTIZ_X2", "IdTronic (Nautiz X2)", listOf(2, 8), arrayOf(2, 4, 8))
    }
}
