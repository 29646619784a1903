/*
 * Runs one serial RFID module connection as an Android service. Scans start and stop from
 * broadcasts, hardware key events, bound clients and its own timers, and each scan result becomes
 * output. setModule connects the module, reads its version, applies its settings and saves the
 * module name in shared preferences; connectModule calls it on start, bind and screen unlock
 * whenever no module is active. onScanResult filters and reshapes the tag id according to
 * preferences, then sends it out by broadcast, clipboard, paste or key events. It also colours the
 * LED and schedules a reset, which starts the next scan in continuous mode. LED changes and toasts
 * are posted to the main looper because scans start on worker threads and resets run on Timer
 * threads.
 */
package com.dortarix.rfid.services

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import android.preference.PreferenceManager

import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.ui.SelectModuleActivity
import com.selveno.rfid.R
import com.selveno.rfid.library.helpers.LedView
import com.selveno.rfid.library.helpers.OutputHelper
import com.selveno.rfid.library.helpers.ScanResult
import com.selveno.rfid.library.helpers.UserIOException
import com.selveno.rfid.library.modules.RfidModule.ModuleStatusListener
import com.selveno.rfid.library.modules.RfidModule.ScanResultListener
import com.selveno.rfid.library.modules.SerialRfidModule
import com.selveno.rfid.library.modules.getNString
import com.selveno.rfid.library.modules.getTerminator

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import timber.log.Timber

/**
 * Implements both listener interfaces and also adds itself to moduleStatusListeners in onCreate,
 * so its own onConnectionChanged and onError run alongside those of outside listeners.
 */
class RfidService : Service(), ScanResultListener, ModuleStatusListener {
    /**
     * Registered in onCreate and unregistered in onDestroy; the index passed to each
     * TriggerReceiver decides which branch of onReceive handles its broadcasts.
     */
    private var triggerReceiver: TriggerReceiver? = null
    private var keyTriggerReceiver: TriggerReceiver? = null
    private var screenStateReceiver: TriggerReceiver? = null
    /**
     * Created on demand for each acknowledged result and released about 210 ms later, so no
     * generator is held between scans.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * should the module perform continuous scans
     */
    private var continuous = false
    /**
     * Milliseconds between a successful read and the next automatic scan in continuous mode. It is
     * parsed from the "continuous_delay" string preference, so "300" gives 300L.
     */
    private var continuousDelay = 300L

    /**
     * Set by startScan and read by the next onScanResult, which clears it at the end, so an
     * override applies to one result only.
     */
    private var overrideOutputMethod: String? = null

    /**
     * The RFID hardware that should be used.
     */
    var rfidHardware: String? = null

    /**
     * Overlay window created on the main looper after each successful connect; it is removed
     * before a new one is made and again in onDestroy.
     */
    var ledView: LedView? = null
    /**
     * Pending timer that restores the standby colour. While it is non-null, a tag-found or error
     * colour is still showing, and stopScan leaves the LED alone.
     */
    private var ledResetTask: TimerTask? = null

    /**
     * RFID Hardware module.
     * Must be a subtype of SerialRfidModule.
     */
    var rfidModule: SerialRfidModule? = null

    /**
     * The same binder instance is returned for every bind.
     */
    val binder = LocalBinder()

    /**
     * Receives connection changes and errors reported by setModule, in list order, with the
     * service itself among them.
     */
    val moduleStatusListeners =
        arrayListOf<ModuleStatusListener>()

    /**
     * Each listener gets every result after the service's own output and LED handling, including a
     * null result for a failed read.
     */
    val scanResultListeners =
        arrayListOf<ScanResultListener>()

    /**
     * Lazy, so the helper is built on first use, after the service context exists.
     */
    private val outputHelper: OutputHelper by lazy {
        OutputHelper(this)
    }

    /**
     * Errors from the module are logged and shown as a toast instead of being thrown, because
     * callers include broadcast receivers and timer threads.
     */
    fun stopScan() {
        try {
            rfidModule?.stopScan()
        } catch (t: Throwable) {
            Timber.tag("RfidService").e(t, "stopScan failed")
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    this,
                    "Failed to stop scan. Please try again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Standby is set only when no reset timer is pending, so a freshly shown result colour
        // stays until its own timer restores standby.
        if (ledResetTask == null) {
            setLedColor(resources.getColor(R.color.led_standby, theme))
        }
    }

    /**
     * The "module" extra wins over the saved "module" preference; a null intent, as on screen
     * unlock, uses the saved one. A connection is attempted only when no module is active, so an
     * existing connection is kept even if the extra names another module. An unknown name makes
     * setModule throw IOException out of this method.
     */
    private fun connectModule(intent: Intent?, origin: String) {
        val prefs = getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(this),
            Context.MODE_PRIVATE
        )

        Timber.tag("RfidService").i(
            "connectModule from %s with active rfidModule %s and extra %s",
            origin,
            rfidModule,
            intent?.getStringExtra("module")
        )

        val module = intent?.getStringExtra("module") ?: prefs.getString("module", null)
        if (rfidModule == null) {
            if (module == null) {
                Timber.tag("RfidService").w("onStartCommand called with no module set")
            } else {
                setModule(module)
            }
        }

        // The scan starts only if a module exists after the connect attempt. setModule clears
        // rfidModule when it cannot read a version, so a failed connect starts nothing.
        if (rfidModule != null && intent?.getBooleanExtra("device", false) == true) {
            Timber.tag("RfidService").i("onStartCommand had start scan extra")

            startScan(null)
        }

        updateNotification(prefs.getBoolean("show_notification", true))
    }

    /**
     * Goes through every registered listener in order, the service itself included.
     */
    private fun notifyConnectionChanged(connected: Boolean) {
        for (moduleStatusListener in moduleStatusListeners) {
            moduleStatusListener.onConnectionChanged(connected)
        }
    }

    /**
     * Binding alone can connect the saved or requested module and, with the "device" extra, start
     * a scan.
     */
    override fun onBind(intent: Intent): IBinder {
        connectModule(intent, "onBind")
        return binder
    }

    /**
     * Only a new connection changes the LED; a lost connection leaves the colour as it was.
     */
    override fun onConnectionChanged(connected: Boolean) {
        Timber.tag("RfidService").i("onConnectionChanged: connected=%s", connected)
        if (connected) {
            Handler(Looper.getMainLooper()).post {
                setLedColor(resources.getColor(R.color.led_standby, theme))
            }
        }
    }

    /**
     * The trigger and key receivers are exported so that other apps can send them broadcasts. The
     * screen receiver only sees user-present and screen-off events. The continuous settings are
     * read once here, and later changes arrive through LocalBinder.putSetting.
     */
    override fun onCreate() {
        super.onCreate()

        moduleStatusListeners.add(this)

        triggerReceiver = TriggerReceiver(TRIGGER_RECEIVER_INDEX)
        ContextCompat.registerReceiver(
            this,
            triggerReceiver,
            IntentFilter("com.dortarix.anysend.SET_STATE"),
            ContextCompat.RECEIVER_EXPORTED
        )

        keyTriggerReceiver = TriggerReceiver(KEY_TRIGGER_RECEIVER_INDEX)
        ContextCompat.registerReceiver(
            this,
            keyTriggerReceiver,
            IntentFilter("android.intent.action.KEY_EVENT"),
            ContextCompat.RECEIVER_EXPORTED
        )

        screenStateReceiver = TriggerReceiver(SCREEN_STATE_RECEIVER_INDEX)
        val screenStateFilter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        registerReceiver(screenStateReceiver, screenStateFilter)


        val prefs = getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(this),
            Context.MODE_PRIVATE
        )
        if (prefs.getBoolean("rfid_trigger", false)) {
            // The accessibility key trigger is only switched on here, never off.
            KeyEventAccessibilityService.setTriggerServiceEnable(this, true)
        }
        continuous = prefs.getBoolean("continuous", false)
        // A missing preference falls back to 300 ms, while a non-numeric string makes toLong
        // throw.
        continuousDelay = prefs.getString("continuous_delay", "300")?.toLong() ?: 300L

        Timber.tag("RfidService").i("onCreate with rfidModule %s", rfidModule)
    }

    /**
     * Teardown order: drop the self listener, unregister the receivers, remove the LED overlay,
     * disconnect the module, then cancel the status notification.
     */
    override fun onDestroy() {
        super.onDestroy()

        Timber.tag("RfidService").i("onDestroy with rfidModule %s", rfidModule)

        moduleStatusListeners.remove(this)

        triggerReceiver?.let { unregisterReceiver(it) }
        keyTriggerReceiver?.let { unregisterReceiver(it) }
        screenStateReceiver?.let { unregisterReceiver(it) }

        // The overlay is removed through the window manager of the context it was created with.
        ledView?.let {
            (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
        }

        ledView = null

        rfidModule?.disconnect()
        rfidModule = null
        rfidHardware = null
        updateNotification(false)

        Timber.tag("RfidService").i("service has been destroyed")
    }

    override fun onError(e: Exception) {
        Timber.tag("RfidService").w(e)
    }

    /**
     * The scan is stopped first so the module does not keep reading while this result is
     * processed; a failure to stop is only logged.
     */
    @Throws(SocketTimeoutException::class)
    override fun onScanResult(result: ScanResult?) {
        Timber.tag("RfidService").i("onScanResult %s", result)

        try {
            rfidModule?.stopScan()
        } catch (t: Throwable) {
            Timber.tag("RfidService").e(t, "stopScan failed in onScanResult")
        }

        if (result != null) {
            val prefs = getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(this),
                Context.MODE_PRIVATE
            )

            var str = result.id
            // A bound of zero or a non-numeric value disables that check. For example, with a
            // minimum of 8 the id "1234" of length 4 is discarded and the scan restarts. That
            // return skips the LED, the timer and the listeners, and it keeps the output override.
            val minLength = prefs.getNString("min_data_length", "0").toIntOrNull() ?: 0
            val maxLength = prefs.getNString("max_data_length", "0").toIntOrNull() ?: 0

            if ((minLength > 0 && str.length < minLength) || (maxLength > 0 && str.length > maxLength)) {
                Timber.tag("RfidService").i(
                    "onScanResult %s discarded because length %d is < %d or > %d",
                    str,
                    str.length,
                    minLength,
                    maxLength,
                )

                // Discard the result and restart the scan.
                rfidModule?.startScan()

                return
            }

            // The acknowledge tone plays for 200 ms. The generator is released and cleared 10 ms
            // after that, so the next result creates a fresh one.
            val duration = 200
            if (prefs.getBoolean("rfid_ack_tone", true)) {
                if (toneGenerator == null) {
                    toneGenerator = ToneGenerator(AudioManager.STREAM_SYSTEM, 100)
                }

                toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, duration)

                Handler(Looper.getMainLooper()).postDelayed({
                    toneGenerator?.release()
                    toneGenerator = null
                }, (duration + 10).toLong())
            }

            // Action code 0 of RfidServiceActionRunnable shows the raw id and type, not the
            // reshaped string.
            if (prefs.getBoolean("show_scan_toast", false)) {
                Handler(Looper.getMainLooper()).post(
                    RfidServiceActionRunnable(
                        this, 0, result
                    )
                )
            }

            // The offset drops leading characters: an offset of 2 turns "ABCDEF12" into "CDEF12".
            // When the offset is not below the length, the id is left whole.
            val dataOffset = prefs.getNString("data_offset", "0").toIntOrNull()
            if (dataOffset != null) {
                if (str.length > dataOffset) {
                    str = str.substring(dataOffset)
                }
            }

            // The length keeps leading characters after the offset: 4 turns "CDEF12" into "CDEF".
            // A length of 0 keeps everything.
            val dataLength = prefs.getNString("data_length", "0").toIntOrNull()
            if (dataLength != null) {
                if (dataLength > 0 && str.length > dataLength) {
                    str = str.substring(0, dataLength)
                }
            }

            // Empty prefix or suffix strings count as unset; prefix "ID:" and suffix ";" turn
            // "CDEF" into "ID:CDEF;".
            val prefix = prefs.getNString("data_prefix", "").ifEmpty { null }
            if (prefix != null) {
                str = prefix + str
            }

            val suffix = prefs.getNString("data_suffix", "").ifEmpty { null }
            if (suffix != null) {
                str += suffix
            }

            // A per-scan override from startScan takes precedence over the "output_method"
            // preference, which defaults to "paste".
            var outputMethod = overrideOutputMethod
            if (outputMethod == null) {
                outputMethod = prefs.getNString("output_method", "paste")
                Timber.tag("RfidService").i("onScanResult output from settings use \"%s\"", outputMethod)
            } else {
                Timber.tag("RfidService").i("onScanResult output from override use \"%s\"", outputMethod)
            }

            Timber.tag("RfidService").i("onScanResult final output \"%s\"", str)

            val helper = outputHelper
            // The terminator is appended to the text for "keyboard" and passed separately for
            // "paste"; the other methods ignore it.
            val terminator = prefs.getNString("terminator", "enter").getTerminator()
            val device = rfidModule!!.device
            val context = helper.context
            when (outputMethod) {
                "broadcast" -> {
                    // The result extras bundle is both merged into the intent and attached whole
                    // under "extras", so receivers can read either form.
                    val intent = Intent("com.dortarix.anysend.RESULT")
                    intent.putExtra("device", 2)
                    intent.putExtra("string", str)
                    intent.putExtra("type", result.typeId)
                    intent.putExtra("type_name", result.type)
                    intent.putExtra("data", result.idBytes)
                    val extras = result.extras
                    intent.putExtras(extras)
                    intent.putExtra("extras", extras)
                    context.sendBroadcast(intent)
                }

                "clipboard" -> {
                    // Any output method not matched below produces no output, but the LED, timer
                    // and listeners still run.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    clipboard?.setPrimaryClip(ClipData.newPlainText("scan", str))
                }

                "paste" -> helper.handleResultWithInputConnection(str, terminator, device!!)

                "keyboard" -> helper.handleResultWithKeyEvents(str + terminator)
            }
        }

        // A read tag waits continuousDelay in continuous mode and 1100 ms otherwise before the
        // standby reset; a failed read shows the error colour for 400 ms.
        val delay = if (result != null) {
            setLedColor(resources.getColor(R.color.led_tag_found, theme))

            if (continuous) {
                continuousDelay
            } else {
                1100L
            }
        } else {
            setLedColor(resources.getColor(R.color.led_error, theme))

            400L
        }

        // The previous reset is cancelled so that only the latest result restores standby. Each
        // reset gets its own non-daemon Timer, which cancels itself after running.
        ledResetTask?.cancel()
        ledResetTask = Timer("ResetLedAfterScan", false).run {
            val timerTask = object : TimerTask() {
                override fun run() {
                    setLedColor(resources.getColor(R.color.led_standby, theme))
                    ledResetTask = null

                    // In continuous mode the next scan starts from the timer thread once standby
                    // is restored, which repeats the read cycle until stopped.
                    if (continuous) {
                        startScan(null)
                    }
                    this@run.cancel()
                }
            }

            schedule(timerTask, delay)

            timerTask
        }

        for (scanResultListener in scanResultListeners) {
            scanResultListener.onScanResult(result)
        }

        // Cleared after every processed result, so the override never carries over to the next
        // scan.
        overrideOutputMethod = null
    }

    /**
     * The return value is whatever the default Service implementation returns.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        connectModule(intent, "onStartCommand")

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onStateChange() {
        Handler(Looper.getMainLooper()).post {
            setLedColor(resources.getColor(R.color.led_reading, theme))
        }
    }

    /**
     * ACTION_TYPE_TOAST selects the plain message toast in RfidServiceActionRunnable.
     */
    override fun onUserError(message: String) {
        Handler(Looper.getMainLooper()).post(
            RfidServiceActionRunnable(
                this,
                ACTION_TYPE_TOAST, message
            )
        )
    }

    /**
     * Can be called from any thread because the colour is applied on the main looper by
     * RfidServiceRunnable.
     */
    private fun setLedColor(color: Int) {
        Timber.tag("RfidService").v("setLedColor %s", color)
        Handler(Looper.getMainLooper()).post(
            RfidServiceRunnable(
                color,
                LED_RUNNABLE_INDEX, this@RfidService
            )
        )
    }

    /**
     * Any active module is disconnected first. A name missing from moduleList throws IOException
     * before any listener hears of it. After that the steps are connect, a 200 ms pause, a version
     * read and another 200 ms pause, which block the calling thread.
     */
    fun setModule(module: String) {
        rfidModule?.let {
            it.disconnect()
            rfidModule = null
        }

        rfidModule = (
                SelectModuleActivity.moduleList.find { m -> module == m.module }
                    ?.getModule(
                        this,
                        this,
                        this
                    ) as SerialRfidModule?
                    ?: throw IOException("Unable to load RFID module for $module")
                )

        Timber.tag("RfidService").i(
            "setModule connect to %s with impl %s",
            module,
            rfidModule
        )

        val prefs = getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(this),
            Context.MODE_PRIVATE
        )

        var connectError: Throwable? = null
        try {
            Timber.tag("RfidService").d("connecting to %s ...", rfidModule!!::class.java.simpleName)
            rfidModule!!.connect()
            Timber.tag("RfidService").d("module connected")
        } catch (t : Throwable) {
            Timber.tag("RfidService").e(t, "failed to connect")
            connectError = t
        }

        SystemClock.sleep(200)


        var version: String? = null
        if (connectError == null) {
            try {
                Timber.tag("RfidService").d("reading version")
                version = rfidModule!!.version
                Timber.tag("RfidService").d("got version %s", version)
            } catch (t: Throwable) {
                Timber.tag("RfidService").e(t, "failed to read version")
                connectError = t
            }
        }

        SystemClock.sleep(200)

        // A null version covers both a thrown error and a module that returned no version. Only a
        // UserIOException message is added to the text given to listeners, after a blank line.
        if (version == null) {
            rfidHardware = null
            // A module that could not be powered on fails to power off too; the failure is still
            // reported below.
            runCatching { rfidModule?.disconnect() }
            rfidModule = null

            notifyConnectionChanged(false)

            val errorMsg = buildString {
                append("Failed to connect")
                if (connectError is UserIOException && connectError.message != null) {
                    append("\n\n")
                    append(connectError.message)
                }
            }
            val e = Exception(errorMsg, connectError)
            for (moduleStatusListener in moduleStatusListeners) {
                moduleStatusListener.onError(e)
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                // The LED of an earlier connection is removed, so one LED shows the current state.
                ledView?.let { (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
                ledView = try {
                    LedView.create(this)
                } catch (t: Throwable) {
                    Timber.tag("RfidService").e(t, "Failed to create LED View")
                    null
                }
            }

            // The module name is committed to preferences synchronously, and rfidHardware is set
            // only after applySettings succeeds, so connectModule and the notification see the
            // module from then on.
            var setupException: Throwable? = null
            try {
                rfidModule!!.applySettings()
                SystemClock.sleep(200)

                prefs.edit(commit = true) {
                    putString("module", module)
                }

                rfidHardware = module

                notifyConnectionChanged(true)
            } catch (t: Throwable) {
                setupException = t
            }

            if (setupException != null) {
                Timber.tag("RfidService").e(setupException, "failed to apply settings")
                notifyConnectionChanged(false)

                val e = Exception("Failed to connect", setupException)

                for (moduleStatusListener in moduleStatusListeners) {
                    moduleStatusListener.onError(e)
                }
            }
        }

        // The notification text reflects the outcome: the module name on success, otherwise "No
        // module connected".
        updateNotification(prefs.getBoolean("show_notification", true))
    }

    /**
     * The override and the scanning colour are applied right away; the module call runs on a new
     * thread per call, and a failure restores standby and shows a toast.
     */
    fun startScan(outputOverride: String?) {
        overrideOutputMethod = outputOverride
        setLedColor(resources.getColor(R.color.led_scanning, theme))

        thread {
            try {
                rfidModule?.startScan()
            } catch (t: Throwable) {
                Timber.tag("RfidService").e(t, "startScan failed")
                setLedColor(resources.getColor(R.color.led_standby, theme))
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        this,
                        "Failed to start scan. Please try again",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * A single receiver class serves all three registrations; the id given at construction picks
     * the branch.
     */
    private inner class TriggerReceiver(private val id: Int) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (id) {
                SCREEN_STATE_RECEIVER_INDEX -> {
                    // Any action other than user-present, which here means screen-off, shows the
                    // sleeping colour and disconnects the module; unlocking reconnects the saved
                    // module.
                    val screenState = intent?.action == Intent.ACTION_USER_PRESENT
                    Timber.tag("ScreenStateReceiver").d("screenOn = $screenState")

                    when {
                        screenState -> {
                            connectModule(null, "ScreenStateReceiver")
                        }

                        else -> {
                            setLedColor(resources.getColor(R.color.led_sleeping, theme))

                            rfidModule?.disconnect()
                            rfidModule = null
                            rfidHardware = null
                        }
                    }
                }

                // In continuous mode a key press toggles: it stops an active scan and otherwise
                // starts one. In normal mode a press starts a scan and the release stops it, so a
                // scan lasts while the key is held.
                KEY_TRIGGER_RECEIVER_INDEX -> {
                    val keyEvent = intent?.getParcelableExtra<KeyEvent>("keyevent")

                    var handled = false
                    if (keyEvent != null) {
                        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                            val rfidModule = rfidModule
                            if (continuous && rfidModule?.isScanning == true) {
                                Timber.tag("KeyTriggerReceiver")
                                    .d("handle ACTION_DOWN. Stop scan for continuous mode")

                                stopScan()
                            } else {
                                Timber.tag("KeyTriggerReceiver")
                                    .d("handle ACTION_DOWN. Start scan for normal mode")

                                startScan(null)
                            }
                        } else if (keyEvent.action == KeyEvent.ACTION_UP) {
                            if (!continuous) {
                                Timber.tag("KeyTriggerReceiver")
                                    .d("handle ACTION_UP. Stop scan for normal mode")
                                stopScan()
                            }
                        }

                        handled = true
                    }

                    if (!handled) {
                        Timber.tag("KeyTriggerReceiver")
                            .w("receiver was called without keyevent extra")
                    }
                }

                // A true "device" extra starts a scan, optionally overriding the output method
                // with the "output" extra; a false or missing extra, or a null intent, stops it.
                TRIGGER_RECEIVER_INDEX -> {
                    if (intent != null && intent.getBooleanExtra("device", false)) {
                        Timber.tag("KeyTriggerReceiver")
                            .d("startScan for boolean extra TRUE")

                        startScan(intent.getStringExtra("output"))
                    } else {
                        Timber.tag("KeyTriggerReceiver")
                            .d("stopScan for boolean extra FALSE")

                        stopScan()
                    }
                }
            }
        }
    }

    /**
     * Gives bound clients the service, stopScan and a settings entry point. putSetting handles
     * three keys itself and returns true for them; any other key goes to the module, and the
     * result is false when no module is set. A value of the wrong type throws ClassCastException.
     */
    inner class LocalBinder : Binder() {
        val rfidService: RfidService get() = this@RfidService

        fun stopScan() = this@RfidService.stopScan()

        fun putSetting(value: Any, key: String): Boolean {
            when (key) {
                "continuous" -> {
                    continuous = value as Boolean
                    return true
                }

                "continuous_delay" -> {
                    continuousDelay = (value as String).toLong()
                    return true
                }

                "show_notification" -> {
                    updateNotification(value as Boolean)
                    return true
                }
            }

            return rfidModule?.putSetting(value, key) ?: false
        }
    }

    /**
     * Without the notification permission this returns before either showing or cancelling
     * anything. The notification uses id 1 for both notify and cancel, stays ongoing and silent,
     * and a tap opens MainActivity in a fresh task.
     */
    private fun updateNotification(showNotification: Boolean) {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Timber.tag("RfidService").w("POST_NOTIFICATIONS permission not granted!")
            return
        }
        if (showNotification) {

            val title = "MaxGo RFID"
            val message = rfidHardware ?: "No module connected"

            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val contentIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(applicationContext, "status_notification")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(0)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .setSilent(true)
                .build()
            NotificationManagerCompat.from(this).run {
                notify(1, builder)
            }
        } else {
            NotificationManagerCompat.from(this).run {
                cancel(1)
            }
        }
    }

    /**
     * The receiver indexes select TriggerReceiver branches, LED_RUNNABLE_INDEX is checked by
     * RfidServiceRunnable, and ACTION_TYPE_TOAST matches code 4 in RfidServiceActionRunnable.
     */
    companion object {
        const val TRIGGER_RECEIVER_INDEX = 0
        const val KEY_TRIGGER_RECEIVER_INDEX = 1
        const val SCREEN_STATE_RECEIVER_INDEX = 2

        const val LED_RUNNABLE_INDEX = 0
        const val ACTION_TYPE_TOAST = 4
    }
}
