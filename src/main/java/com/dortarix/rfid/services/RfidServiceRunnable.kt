/*
 * Applies a colour to an RfidService LED overlay on the posting thread, or for any other type
 * passes arg as a font retrieval failure code to a FontCallback.
 */
package com.dortarix.rfid.services

import androidx.core.content.res.ResourcesCompat

class RfidServiceRunnable(private var arg: Int, private var type: Int, private var target: Any) : Runnable {

    override fun run() {
        /**
         * Runnable for actions posted to a Handler
         */
        if (this.type == RfidService.LED_RUNNABLE_INDEX) {
            (this.target as RfidService).ledView?.ledColor = this.arg
        } else {
            (this.target as ResourcesCompat.FontCallback).onFontRetrievalFailed(this.arg)
        }
    }
}
