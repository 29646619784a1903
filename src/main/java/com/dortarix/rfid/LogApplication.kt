/*
 * Sets up process-wide logging and a notification channel when the application starts. A crash
 * handler is placed in front of the previous default handler, and the log level is read from the
 * default shared preferences. Two Timber trees are planted: one writes rotating files under the
 * app's external files directory, and the other is a LogEntryTree. The same level feeds both
 * trees, so "verbose" or "serial" lowers the threshold from DEBUG to VERBOSE for both.
 */
package com.dortarix.rfid

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.util.Log
import android.preference.PreferenceManager.getDefaultSharedPreferencesName
import com.dortarix.timberlogprovider.LogEntryTree
import fr.draretor.tressence.common.formatter.LogcatFormatter
import fr.draretor.tressence.common.time.TimeStamper
import fr.draretor.tressence.file.FileLoggerTree
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.lang.Thread.UncaughtExceptionHandler
import java.lang.Thread.getDefaultUncaughtExceptionHandler
import java.lang.Thread.setDefaultUncaughtExceptionHandler

class LogApplication : Application() {
    class CustomExceptionHandler : UncaughtExceptionHandler {
        /**
         * Captured when this handler is constructed, so it holds whatever handler was the default
         * before this one was installed.
         */
        private val defaultUEH: UncaughtExceptionHandler? = getDefaultUncaughtExceptionHandler()
        override fun uncaughtException(t: Thread, e: Throwable) {
            Timber.tag("UncaughtException")
                .e(
                    "2.4.11", 2041199, Build.MODEL,
                )
            Timber.tag("UncaughtException").e(e)
            // Passing the crash on keeps the previous crash behavior; when there was no previous
            // handler, the throwable is only logged.
            defaultUEH?.uncaughtException(t, e)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val handler = getDefaultUncaughtExceptionHandler()
        // Without this check a second CustomExceptionHandler could be installed, capturing the
        // first as its previous handler and logging each crash twice.
        if (handler !is CustomExceptionHandler) {
            setDefaultUncaughtExceptionHandler(CustomExceptionHandler())
        }

        val sharedPreferences =
            getSharedPreferences(getDefaultSharedPreferencesName(this), Context.MODE_PRIVATE)
        val logLevel = sharedPreferences.getString("loglevel", "normal")
        // Any other value, including a missing key or an unknown string such as "quiet", falls
        // back to DEBUG.
        val level = if (logLevel == "verbose" || logLevel == "serial") {
            Log.VERBOSE
        } else {
            Log.DEBUG
        }
        // Write logs to file
        try {
            val logDir = File(getExternalFilesDir(null), "logs")
            logDir.mkdirs()
            // Logcat style lines with the full date in the timestamp
            val formatter = LogcatFormatter.INSTANCE
            formatter.timeStamper = TimeStamper("yyyy-MM-dd HH:mm:ss:SSS")
            // At 5 MB per file and at most 50 files, the log directory holds up to about 250 MB.
            val out = FileLoggerTree.Builder()
                .withFileName("file%g.log")
                .withDirName(logDir.absolutePath)
                .withSizeLimit(5 * 1024 * 1024) // 5 MB.
                .withFileLimit(50) // Keep at most 50 log files.
                .withMinPriority(level) // minimum logging level
                .withFormatter(formatter)
                .appendToFile(true) // append to existing log.
                .build()
            Timber.plant(out)
        } catch (e: IOException) {
            // A failure here only skips the file tree; the LogEntryTree below is still planted.
            e.printStackTrace()
        }
        // Rows for other apps, served by LogProvider
        Timber.plant(LogEntryTree(level))

        // Logged after the trees are planted, so this start line reaches them.
        Timber.tag("Logging").i(
            "Started log with level %s(%d) in version %s(%d)",
            logLevel, level,
            "2.4.11", 2041199
        )

        // Notification channels exist only from Android 8.0 (API 26) on, so older versions skip
        // this block.
        if (SDK_INT >= O) {
            // Create the NotificationChannel
            val name: CharSequence = "Status"
            val descriptionText = "Current app status"
            val importance = NotificationManager.IMPORTANCE_LOW
            // Notifications must use the id status_notification to be posted into this channel.
            val channel = NotificationChannel("status_notification", name, importance)
            channel.description = descriptionText
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
