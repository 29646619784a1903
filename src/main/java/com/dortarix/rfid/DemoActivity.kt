/*
 * A demo screen that switches the reader on and off by sending SET_STATE broadcasts restricted to
 * this app's package, and listens for RESULT broadcasts. The receiver is created in onResume and
 * removed in onPause, so results are received only while the screen is in the foreground.
 */
package com.dortarix.rfid

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.selveno.rfid.R

class DemoActivity : AppCompatActivity() {
    var scanResultReceiver: ScanActivity.ResultReceiver? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo)
        // Turn the reader on and have results delivered as broadcasts
        (findViewById<Button>(R.id.buttonStart)).also {
            it.setOnClickListener {
                val intent = Intent("com.dortarix.anysend.SET_STATE")
                intent.setPackage(packageName)
                intent.putExtra("device", true)
                intent.putExtra("output", "broadcast")
                sendBroadcast(intent)
            }
        }
        // Turn the reader off
        findViewById<Button>(R.id.buttonStop).setOnClickListener {
            val intent = Intent("com.dortarix.anysend.SET_STATE")
            intent.setPackage(packageName)
            // No output extra is sent here, only the device flag set to false.
            intent.putExtra("device", false)
            sendBroadcast(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        if (scanResultReceiver != null) {
            unregisterReceiver(scanResultReceiver)
            // Clearing the field stops a second onPause from unregistering the same receiver
            // again, which would throw.
            scanResultReceiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh receiver is made on each resume and paired with the unregister in onPause.
        scanResultReceiver = ScanActivity.ResultReceiver(2, this)
        val intentFilter = IntentFilter("com.dortarix.anysend.RESULT")
        registerReceiver(scanResultReceiver, intentFilter)
    }

}
