/*
 * Checks, for every handheld model that any entry of SelectModuleActivity.moduleList names, that
 * each module the selection screen offers on that model can be set on a newly created RfidService
 * and then reads one tag. Handheld.setUp decides which models getModuleList offers. One listener
 * collects the results of all modules of a model. Each module's result is removed before the next
 * module is tried, so the results must be taken in order.
 */
package com.dortarix.rfid.services

import com.dortarix.rfid.waitFor
import com.dortarix.rfid.ui.SelectModuleActivity
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.modules.AgridentRfidModule
import com.selveno.rfid.library.modules.RfidModule
import com.selveno.rfid.stubs.Handheld
import com.selveno.rfid.stubs.ReaderStandIn
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModulesOnHandheldsTest {

    @Test
    fun everyOfferedModuleConnectsAndReadsATagOnEachHandheld() {
        // distinct() keeps a model that several modules list from being set up and tested more
        // than once.
        for (model in SelectModuleActivity.moduleList.flatMap { it.models.asList() }.distinct()) {
            Handheld.setUp(model)
            val offered = Robolectric.buildActivity(SelectModuleActivity::class.java).get().getModuleList()
            assertTrue(model, offered.isNotEmpty())
            val controller = Robolectric.buildService(RfidService::class.java).create()
            val service = controller.get()
            // The list is shared between the listener and the waitFor poll, so it is wrapped to be
            // synchronized.
            val results = Collections.synchronizedList(ArrayList<ScanResult?>())
            service.scanResultListeners += RfidModule.ScanResultListener { results += it }
            for (name in offered.map { it.module }) {
                service.setModule(name)
                assertEquals("$model: $name", name, service.rfidHardware)
                // The module decides the tag: an AgridentRfidModule gets a 15-digit id with type
                // 0x45, a name starting with "HF" gets a 4-byte id with 0x80, and any other module
                // a 5-byte id with 0x40.
                val (id, type) = when {
                    service.rfidModule is AgridentRfidModule -> "999000000012345" to 0x45
                    name.startsWith("HF") -> "04A1B2C3" to 0x80
                    else -> "0102030405" to 0x40
                }
                ReaderStandIn.present(id, type)
                service.startScan("broadcast")
                waitFor { results.isNotEmpty() }
                // Removing the result empties the list, so the next module's waitFor can only be
                // met by that module's own scan.
                val result = results.removeFirstOrNull()
                assertEquals("$model: $name", id, result?.id)
                assertEquals("$model: $name", type, result?.typeId)
            }
            controller.destroy()
        }
    }
}
