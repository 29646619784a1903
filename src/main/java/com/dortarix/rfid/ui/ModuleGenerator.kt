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
 * getGen0 and getGen2 use the same NautizX2Device index 0 and differ only in the module class.
 */
private fun getGen0(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return ElatecRfidModule(
        context,
        NautizX2Device(context, 0),
        listener,
        moduleStatusListener
    )
}

/**
 * Same device index and module class as getElatecElatec. The two differ only in the boolean
 * argument: true here, false there.
 */
private fun getGen1(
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

private fun getGen2(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return IdTronicRfidModule(
        context,
        NautizX2Device(context, 0),
        listener,
        moduleStatusListener
    )
}

private fun getElatecElatec(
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
 * The X6 and X6P factories pass no device index. Each device pairs with either AgridentRfidModule
 * or ElatecRfidModule.
 */
private fun getX6Agriden(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return AgridentRfidModule(context,
        NautizX6Device(context),
        listener,
        moduleStatusListener
    )
}

private fun getX6Elatec(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return ElatecRfidModule(context,
        NautizX6Device(context),
        listener,
        moduleStatusListener
    )
}

private fun getX6PAgriden(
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
 * Index 2 is used by this factory and by getHfMifareElatec, with Agrident and Elatec modules
 * respectively.
 */
private fun getHfMifareMd(
    context: Context, listener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener?
) : RfidModule {
    return AgridentRfidModule(context,
        NautizX2Device(context, 2),
        listener,
        moduleStatusListener
    )
}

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
 * Every factory is private, so this array is the only way to reach them outside this file. Entries
 * are positional: inserting or reordering changes which module a given index builds. Each call
 * creates a new module instance.
 */
internal val generators: Array<(Context, RfidModule.ScanResultListener, RfidModule.ModuleStatusListener?) -> RfidModule> = arrayOf(
    { context, listener, moduleStatusListener ->
        getGen0(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getGen1(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getGen2(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getElatecElatec(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6Agriden(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6Elatec(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6PAgriden(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getX6PElatec(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getHfMifareMd(context, listener, moduleStatusListener)
    },
    { context, listener, moduleStatusListener ->
        getHfMifareElatec(context, listener, moduleStatusListener)
    }
)
