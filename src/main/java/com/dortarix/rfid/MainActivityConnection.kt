/*
 * Handles the binding to RfidService for two different host activities, chosen by classId. For
 * MainActivity it stores the binder and puts the root settings fragment into the fragment
 * container. For ScanActivity it stores the binder, and when the service's rfidModule has a
 * non-null serialPort, it starts a service scan with broadcast output and then the activity's own
 * scan. When that serialPort is null it shows a failure status instead. The host is cast to the
 * expected type, so a classId that does not match the host throws ClassCastException.
 */
package com.dortarix.rfid

import android.app.Activity
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.selveno.rfid.R
import timber.log.Timber

// classId 0 serves MainActivity, any other value serves ScanActivity
class MainActivityConnection(private val host: AppCompatActivity, private val classId: Int) : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        when (classId) {
            0 -> {
                val activity = host as MainActivity
                activity.service = service as RfidService.LocalBinder
                Timber.tag("RfidService").i("onServiceReady")
                val settingsFragment = RootPreferenceFragment()
                // allowStateLoss lets the commit go ahead even when this callback arrives after
                // the activity has saved its state, where a normal commit would throw.
                activity.supportFragmentManager.commit(allowStateLoss = true) {
                    replace(R.id.fragment, settingsFragment)
                }
            }
            else -> {
                val activity = host as ScanActivity
                activity.service = service as RfidService.LocalBinder
                Timber.tag("ScanActivity")
                    .i("onServiceConnected - %s", activity.service?.rfidService?.rfidModule?.serialPort != null)
                if (activity.service != null && activity.service?.rfidService?.rfidModule?.serialPort != null) {
                    activity.service?.rfidService?.startScan("broadcast")
                    // Posting to the view runs the activity's scan on the UI thread after this
                    // callback has returned.
                    activity.textStatus.post {
                        activity.startScan()
                    }
                } else {
                    activity.textStatus.text = activity.getString(R.string.scanner_connected_failed)
                    activity.setScanResult(Activity.RESULT_OK, false, "Failed to connect to reader")
                }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        when (classId) {
            // MainActivity needs nothing here, and its binder field is left as it was.
            0 -> {}
            else -> {
                Timber.tag("ScanActivity").i("onServiceDisconnected")
            }
        }
    }
}
