/*
 * Base for device-specific handlers that switch reader power and deliver scanned text, keeping
 * either a Context or an empty map as context.
 */
package com.selveno.rfid.library.devices

import android.content.Context

abstract class Device {

    val context: Any

    constructor(context: Context){
        this.context = context
    }
    constructor(){
        this.context = mutableMapOf<Any, Any>()
    }

    abstract fun setPower(bool: Boolean)
    abstract fun handleResultWithInputConnection(
        context: Context, data: String, terminator: String
    )

}
