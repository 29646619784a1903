/*
 * Drives the app's log content provider through the content resolver as another app would, after
 * starting the provider and LogApplication the way a new process does. Lines logged through Timber
 * and rows written straight into the LogEntry table are read back by passing a time in the
 * selection args, which gives the rows created after it, oldest first. Deletes take ids in the
 * same args. rows turns each cursor row into its id, created time and a "priority tag: message"
 * string, and lines keeps only the string.
 */
package com.dortarix.timberlogprovider

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.dortarix.rfid.LogApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class LogProviderTest {
    private val uri = Uri.parse("content://com.selveno.rfid.logprovider")
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver
    /**
     * The line LogApplication logs on start, in the form rows builds; each startApp adds one more.
     */
    private val started = "4 Logging: Started log with level normal(3) in version 2.4.11(2041199)"

    /**
     * The app as a new process starts it: the provider first, then LogApplication plants its trees
     * (LogDatabase.instance and Timber's trees are static).
     */
    @Before
    fun startApp() {
        Timber.uprootAll()
        LogDatabase.instance = null
        // Created before LogApplication.onCreate, so the provider exists when the app logs its
        // started line.
        Robolectric.buildContentProvider(LogProvider::class.java).create("com.selveno.rfid.logprovider")
        (RuntimeEnvironment.getApplication() as LogApplication).onCreate()
    }

    /** Lines a millisecond apart, so that their created times differ. */
    private fun log(priority: Int, message: String) {
        // The sleeps on both sides give each logged line a created time apart from its neighbours,
        // so a time taken from one row splits the results exactly there.
        Thread.sleep(2)
        Timber.tag("test").log(priority, message)
        Thread.sleep(2)
    }

    /**
     * Writes a row with a chosen created time directly through the database helper, bypassing
     * Timber, so rows can be older than the started line; returns the new row id.
     */
    private fun insertPast(created: Long, message: String): Long =
        LogDatabase.instance.mOpenHelper.writableDatabase.insert("LogEntry", SQLiteDatabase.CONFLICT_NONE,
            ContentValues().apply {
                put("created", created)
                put("priority", 4)
                put("tag", "test")
                put("message", message)
            })

    /** id, created and "priority tag: message" of each row the query gives. */
    private fun rows(args: Array<String>?): List<Triple<Long, Long, String>> = resolver.query(uri, null, null, args, null)!!.use {
        buildList {
            while (it.moveToNext()) add(Triple(it.getLong(it.getColumnIndexOrThrow("id")), it.getLong(it.getColumnIndexOrThrow("created")),
                "${it.getInt(it.getColumnIndexOrThrow("priority"))} ${it.getString(it.getColumnIndexOrThrow("tag"))}: " +
                    it.getString(it.getColumnIndexOrThrow("message"))))
        }
    }

    private fun lines(args: Array<String>?) = rows(args).map { it.third }

    @Test
    fun otherAppReadsTheAppsLinesNewerThanATimeInOrderDeletesByIdAndWeekOldRowsGoOnStart() {
        val before = System.currentTimeMillis()
        log(4, "a")
        // Priority 2 is below the log level, so this line is never stored, as the expected list
        // shows.
        log(2, "below the log level")
        log(5, "b")
        log(6, "c")
        insertPast(before - 3600_000L, "an hour ago")
        insertPast(before - 8 * 24 * 3600_000L, "week old")
        val all = rows(arrayOf("0"))
        // Rows are ordered by created time, so the two back-dated rows come first although they
        // were inserted last.
        assertEquals(listOf("4 test: week old", "4 test: an hour ago", started, "4 test: a", "5 test: b", "6 test: c"), all.map { it.third })
        // Only rows strictly newer than the given time are returned: "a", whose own created time
        // is passed, is left out.
        assertEquals(listOf("5 test: b", "6 test: c"), lines(arrayOf("${all[3].second}")))
        // the rows deleted, not the ids given: one repeats, one is no row
        assertEquals(2, resolver.delete(uri, null, arrayOf("${all[1].first}", "${all[4].first}", "${all[4].first}", "99999")))
        assertEquals(listOf("4 test: week old", started, "4 test: a", "6 test: c"), lines(arrayOf("0")))

        startApp()
        // On restart the eight-day-old row is gone, the other rows stay, and a second started line
        // follows them.
        assertEquals(listOf(started, "4 test: a", "6 test: c", started), lines(arrayOf("0")))
    }

    @Test
    fun noArgumentsReadAllAndDeleteNoneAndBadNumbersThrow() {
        log(4, "a")
        val a = rows(null).last().first
        assertEquals(listOf(started, "4 test: a"), lines(null))
        assertEquals(0, resolver.delete(uri, null, null))
        assertThrows(NumberFormatException::class.java) { resolver.query(uri, null, null, arrayOf("yesterday"), null) }
        // One bad id fails the whole delete, and the next read still shows "a".
        assertThrows(NumberFormatException::class.java) { resolver.delete(uri, null, arrayOf("$a", "x")) }
        // An empty args array reads everything, just as null does.
        assertEquals(listOf(started, "4 test: a"), lines(arrayOf()))
    }
}
