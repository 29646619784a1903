package com.dortarix.rfid.services

import androidx.core.content.res.CamUtils

class RfidServiceRunnable(private var runnable_arg: Int, private var runnable_type: Int, private var runnable_obj: Any) : Runnable {

    override fun run() {
        /**
         * Runnable for actions posted to a Handler
         */
        if (this.runnable_type == RfidService.LED_RUNNABLE_INDEX) {
            (this.runnable_obj as RfidService).ledView?.setLedColor(this.runnable_arg)
        } else {
            (this.runnable_obj as CamUtils).onFontRetrievalFailed(this.runnable_arg)
        }
    }
}
