/*
 * Shows a scanning screen that binds to RfidService on a background coroutine and hands the scan
 * outcome back to the caller through setResult. onCreate styles the screen from intent extras,
 * registers a non-exported broadcast receiver that posts each incoming intent to the UI thread,
 * and then binds after a short delay. onDestroy stops any scan, unbinds and unregisters the
 * receiver. startScan switches the UI to its scanning state, and setScanResult keeps only the
 * first outcome it is given.
 */
package com.dortarix.rfid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.services.RfidServiceActionRunnable
import com.selveno.rfid.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

// Activity to perform RFID scanning
// Provide a "Cancel" button.
// Send back an Activity.RESULT_CANCELED if the cancel button is pressed.
class ScanActivity : AppCompatActivity() {
    /**
     * onDestroy calls stopScan only while this is non-null.
     */
    var service: RfidService.LocalBinder? = null

    lateinit var progressBar: ProgressBar
    lateinit var textStatus: TextView
    lateinit var buttonCancel: Button

    val connection = MainActivityConnection(this, 1)
    /**
     * Written by the IO coroutine and read by onDestroy on the main thread, hence volatile; it is
     * true only after bindService succeeded, which is what makes unbinding valid.
     */
    @Volatile
    var bound = false

    lateinit var resultReceiver: ResultReceiver
    /**
     * Once true, setScanResult drops every later call, so whichever of a cancel or a result comes
     * first wins.
     */
    var hasResult = false

    class ResultReceiver(
        private val classId: Int,
        private val target: Any
    ): BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // classId 0 requires target to be a ScanActivity, and any other value requires a
            // DemoActivity; a mismatched pair throws ClassCastException.
            when(classId) {
                0 -> {
                    val activity = target as ScanActivity
                    // View.post runs the runnable on the UI thread, because onReceive must not
                    // touch the activity state directly.
                    activity.textStatus.post(RfidServiceActionRunnable(activity, 3, intent))
                }
                else -> {
                    val activity = target as DemoActivity
                    val text = intent.getStringExtra("string")
                    val type = intent.getStringExtra("type_name")
                    // A missing "type" extra yields -1, and missing strings print as "null", e.g.
                    // "null (-1)".
                    val typeId = intent.getIntExtra("type", -1)

                    activity.findViewById<TextView>(R.id.textResult).text = text
                    activity.findViewById<TextView>(R.id.textType).text = "$type ($typeId)"
                }
            }
        }

    }

    override fun onBackPressed() {
        // Records the cancel before super finishes the activity; if a result was already set, this
        // call is ignored and that result stands.
        setScanResult(Activity.RESULT_CANCELED, false, null)
        Timber.tag(TAG).i("onBackPressed")
        super.onBackPressed()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan)

        buttonCancel = findViewById(R.id.buttonCancel)
        progressBar = findViewById(R.id.progressBar)
        textStatus = findViewById(R.id.textStatus)

        val message = intent.getStringExtra("message")
        if (message != null) {
            val view = findViewById<TextView>(R.id.message)
            view.text = message
            view.visibility = View.VISIBLE
        }

        intent.getStringExtra("cancel")?.let {
            buttonCancel.text = it
        }


        intent.getStringExtra("title")?.let {
            findViewById<TextView>(R.id.textTitle).text = it
        }

        // The extra must be a string that Color.parseColor accepts, or parsing throws
        // IllegalArgumentException; without the extra, the color resource is used.
        val mainColor = intent.getStringExtra("color")?.let {
            Color.parseColor(it)
        } ?: resources.getColor(R.color.maxgo_blue, theme)

        // Compute color for the text against the background.
        // This assume the text color is either black or white (depending on what has the highest contrast).
        val darkTextColor = Color.parseColor("#de000000")
        val whiteTextColor = Color.parseColor("#ffffffff")
        // For example, white on black has contrast 21, which is above 1.5, so the text is white;
        // white on white has contrast 1.0, so the dark color is used.
        val textColor = if (ColorUtils.calculateContrast(whiteTextColor, mainColor) > 1.5) whiteTextColor else darkTextColor

        progressBar.indeterminateTintList = ColorStateList.valueOf(mainColor)
        buttonCancel.backgroundTintList = ColorStateList.valueOf(mainColor)
        buttonCancel.setTextColor(ColorStateList.valueOf(textColor))

        // cancel button
        buttonCancel.setOnClickListener {
            onBackPressed()
        }

        // Stays hidden until startScan shows it.
        progressBar.visibility = View.INVISIBLE

        resultReceiver = ResultReceiver(0, this)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(
            this,
            resultReceiver,
            IntentFilter("com.dortarix.anysend.RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        textStatus.text = getString(R.string.scanner_connecting)
        // onCreate returns before the bind is attempted, so the connecting text is visible first.
        GlobalScope.launch(Dispatchers.IO) {
            // Wait 50ms
            SystemClock.sleep(50)

            val serviceIntent = Intent(this@ScanActivity, RfidService::class.java)
            intent.getStringExtra("module")?.let {
                serviceIntent.putExtra("module", it)
            }
            // An activity destroyed during the pause is not bound any more.
            if (isDestroyed) return@launch
            Timber.tag(TAG).i("bindService")
            // bindService returns false when the service cannot be bound, and that value gates
            // unbindService in onDestroy.
            bound = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
        }
        Timber.tag(TAG).i("end of onCreate")
    }

    override fun onDestroy() {
        Timber.tag(TAG).i("onDestroy")
        super.onDestroy()

        service?.let {
            it.stopScan()
        }

        // The scan is stopped through the binder above before the connection is released here.
        if (bound) unbindService(connection)
        unregisterReceiver(resultReceiver)
    }

    /**
     * Shows that the scan runs.
     */
    fun startScan() {
        progressBar.visibility = View.VISIBLE
        textStatus.text = "Scanning..."
    }

    /**
     * With RESULT_CANCELED, success and id are ignored. Any other status produces RESULT_OK, with
     * id stored under "id" when success is true and under "error" otherwise; for example,
     * (RESULT_OK, false, "x") returns error="x".
     */
    fun setScanResult(status: Int, success: Boolean, id: String?) {
        if (hasResult) {
            return
        }
        hasResult = true

        Timber.tag(TAG).i("setScanResult($status, $success, $id)")
        if (status == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED)
            return
        }

        val returnIntent = Intent()
        returnIntent.putExtra("success", success)
        if (success) {
            returnIntent.putExtra("id", id)
        } else {
            returnIntent.putExtra("error", id)
        }
        setResult(Activity.RESULT_OK, returnIntent)
    }

    companion object {
        private const val TAG = "ScanActivity"
    }
}
