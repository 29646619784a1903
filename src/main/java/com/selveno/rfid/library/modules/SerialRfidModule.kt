/*
 * Opens a serial port at the subclass's baud rate and exposes its streams to subclasses, which
 * implement the reader protocol and the scanning contract declared by the abstract members.
 * connect must succeed before subclasses use inputStream or outputStream. disconnect closes both
 * streams and the port, nulls them and powers the device off.
 */
package com.selveno.rfid.library.modules

import android.content.Context
import android.os.SystemClock
import androidx.preference.Preference
import com.dortarix.serialport.SerialPort
import com.selveno.rfid.library.BuildConfig
import com.selveno.rfid.library.devices.Device
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import timber.log.Timber

abstract class SerialRfidModule(
    protected val context: Context,
    val device: Device?,
    protected val scanResultListener: RfidModule.ScanResultListener,
    protected val moduleStatusListener: RfidModule.ModuleStatusListener?,
    private val baudRate: Int,
    private val serialPath: String? = null
) : RfidModule() {
    /**
     * Assigned only by connect and disconnect; null while disconnected.
     */
    var serialPort: SerialPort? = null
        private set
    protected var outputStream: OutputStream? = null
    protected var inputStream: InputStream? = null
    protected val DEBUG_SERIAL by lazy { BuildConfig.DEBUG && false }

    @Throws(IOException::class)
    open fun connect() {
        // A path given to the constructor wins; otherwise SerialPort supplies its default.
        val serialPath = this.serialPath ?: SerialPort.getSerialPath()
        try {
            serialPort = SerialPort(File(serialPath), baudRate, 2050)
            Timber.tag("SerialRfidModule").d("connected to %s", serialPath)
            inputStream = serialPort!!.inputStream
            outputStream = serialPort!!.outputStream
            SystemClock.sleep(200)
        } catch (e: Exception) {
            throw IOException("Failed to open port $serialPath", e)
        }
    }

    open fun disconnect() {
        outputStream?.also { stream ->
            try {
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Nulled even when close fails, so subclasses then see null rather than a closed
            // stream.
            outputStream = null
        }
        inputStream?.also { stream ->
            try {
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            inputStream = null
        }
        serialPort?.close()
        serialPort = null
        // device must be non-null here, or !! throws after the port is already closed.
        device!!.setPower(false)
    }

    abstract override fun isScanning(): Boolean
    abstract override fun getVersion(): String?
    abstract fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int>
    abstract fun getSupportedTagTypes(): HashMap<Int, String>
    abstract fun putSetting(value: Any?, key: String): Boolean
    abstract fun getSettingInternal(key: String?): Int?
    open fun getSettingKeys(): Array<String> = arrayOf()
    abstract fun applySettings()
    abstract override fun getAdvancedSettings(): Array<Preference>
    @Throws(SocketTimeoutException::class)
    abstract fun startScan()
    abstract fun stopScan()
}
