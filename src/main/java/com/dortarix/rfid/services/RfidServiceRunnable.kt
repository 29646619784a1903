package com.dortarix.rfid.services

import androidx.core.content.res.ResourcesCompat

class RfidServiceRunnable(private var runnable_arg: Int, private var runnable_type: Int, private var runnable_obj: Any) : Runnable {

    override fun run() {
        /**
         * Runnable for actions posted to a Handler
         */
        if (this.runnable_type == RfidService.LED_RUNNABLE_INDEX) {
            (this.runnable_obj as RfidService).ledView?.ledColor = this.runnable_arg
        } else {
            (this.runnable_obj as ResourcesCompat.FontCallback).onFontRetrievalFailed(this.runnable_arg)
        }
    }
}
