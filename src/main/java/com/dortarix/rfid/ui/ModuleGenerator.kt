/*
 * Builds RFID module objects: each factory pairs one module class with one device object and
 * passes the scan listener and optional status listener straight through. The factories are
 * gathered in generators, which SelectModuleActivity's moduleList indexes by position, so the
 * order here must match that list; inserting or moving an entry shifts every later index.
 */
package com.dortarix.rfid.ui

import android.content.Context

import com.selveno.rfid.library.devices.NautizX2Device
import com.selveno.rfid.library.devices.NautizX6Device
import com.selveno.rfid.library.devices.NautizX6PDevice
import com.selveno.rfid.library.modules.AgridentRfidModule
import com.selveno.rfid.library.modules.ElatecRfidModule
import com.selveno.rfid.library.modules.IDH600RfidModule
import com.selveno.rfid.library.modules.IdTronicRfidModule
import com.selveno.rfid.library.modules.RfidModule

/**
 * getX2Elatec and getX2IdTronic use the same NautizX2Device index 0 and differ only in the module class.
 */
private fun getX2Elatec(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    // Every call builds a new device object, so modules from separate calls never share a device
    // instance.
    return ElatecRfidModule(
        context,
        NautizX2Device(context, 0),
        listener,
        moduleStatusListener
    )
}

/**
 * Same device index and module class as getX21Idh600NoWake. The two differ only in the boolean
 * argument: true here, false there.
 */
private fun getX21Idh600(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return IDH600RfidModule(
        context,
        NautizX2Device(context, 1),
        true,
        listener,
        moduleStatusListener
    )
}

/**
 * IdTronic module on NautizX2Device index 0, used by moduleList index 2.
 */
private fun getX2IdTronic(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return IdTronicRfidModule(
        context,
        NautizX2Device(context, 0),
        listener,
        moduleStatusListener
    )
}

/**
 * Selected by the "no wake" entry of moduleList, index 3.
 */
private fun getX21Idh600NoWake(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return IDH600RfidModule(
        context,
        NautizX2Device(context, 1),
        false,
        listener,
        moduleStatusListener
    )
}

/**
 * X6 factories: NautizX6Device takes only the context, with no index.
 */
private fun getX6Agrident(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    // Used by moduleList index 4, the 134.2 kHz X6 entry.
    return AgridentRfidModule(context,
        NautizX6Device(context),
        listener,
        moduleStatusListener
    )
}

/**
 * Elatec counterpart of getX6Agrident, used by moduleList index 5.
 */
private fun getX6Elatec(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return ElatecRfidModule(context,
        NautizX6Device(context),
        listener,
        moduleStatusListener
    )
}

/**
 * The X6P pair mirrors the X6 pair, with NautizX6PDevice in place of NautizX6Device.
 */
private fun getX6PAgrident(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return AgridentRfidModule(context,
        NautizX6PDevice(context),
        listener,
        moduleStatusListener
    )
}

private fun getX6PElatec(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return ElatecRfidModule(context,
        NautizX6PDevice(context),
        listener,
        moduleStatusListener
    )
}

/**
 * HF factories reuse NautizX2Device with index 2, after 0 for the X2 entries and 1 for the X21
 * entries.
 */
private fun getHfMifareAgrident(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return AgridentRfidModule(context,
        NautizX2Device(context, 2),
        listener,
        moduleStatusListener
    )
}

/**
 * Elatec counterpart of getHfMifareAgrident on the same device index, used by moduleList index 9.
 */
private fun getHfMifareElatec(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return ElatecRfidModule(context,
        NautizX2Device(context, 2),
        listener,
        moduleStatusListener
    )
}

/**
 * Position i here is the generator of moduleList[i]: 0 to 3 cover X2 and X21, 4 to 7 cover X6 and
 * X6P, and 8 and 9 the HF modules. Each lambda only forwards its three arguments, and nothing is
 * built until a Module calls it.
 */
internal val generators: Array<(Context, RfidModule.ScanResultListener, RfidModule.ModuleStatusListener?) -> RfidModule> = arrayOf(
    { context, listener, moduleStatusListener ->
        getX2Elatec(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX21Idh600(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX2IdTronic(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX21Idh600NoWake(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6Agrident(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6Elatec(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6PAgrident(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6PElatec(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getHfMifareAgrident(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getHfMifareElatec(context, listener, moduleStatusListener)
    }
)
