package com.dortarix.timberlogprovider

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogProviderTest {
    private val uri = Uri.parse("content://com.selveno.rfid.logprovider")
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver
    private val now = System.currentTimeMillis()

    /** The provider as a new process of the app starts it (LogDatabase.instance is static). */
    @Before
    fun startProvider() {
        LogDatabase.instance = null
        Robolectric.buildContentProvider(LogProvider::class.java).create("com.selveno.rfid.logprovider")
    }

    private fun insert(created: Long, message: String): Long =
        LogDatabase.instance.mOpenHelper.writableDatabase.insert("LogEntry", SQLiteDatabase.CONFLICT_NONE,
            ContentValues().apply {
                put("created", created)
                put("priority", 4)
                put("tag", "test")
                put("message", message)
            })

    private fun messages(args: Array<String>?): List<String> = resolver.query(uri, null, null, args, null)!!.use {
        buildList { while (it.moveToNext()) add(it.getString(it.getColumnIndexOrThrow("message"))) }
    }

    @Test
    fun otherAppReadsNewerRowsInOrderDeletesByIdAndWeekOldRowsGoOnStart() {
        insert(now - 8 * 24 * 3600_000L, "week old")
        insert(now - 3000, "a")
        val c = insert(now - 1000, "c")
        val b = insert(now - 2000, "b")
        startProvider()
        assertEquals(listOf("a", "b", "c"), messages(arrayOf("0")))
        assertEquals(listOf("b", "c"), messages(arrayOf("${now - 3000}")))
        assertEquals(2, resolver.delete(uri, null, arrayOf("$b", "$c")))
        assertEquals(listOf("a"), messages(arrayOf("0")))
    }

    @Test
    fun noArgumentsReadAllAndDeleteNoneAndBadNumbersThrow() {
        val a = insert(now - 2000, "a")
        insert(now - 1000, "b")
        assertEquals(listOf("a", "b"), messages(null))
        assertEquals(0, resolver.delete(uri, null, null))
        assertThrows(NumberFormatException::class.java) { resolver.query(uri, null, null, arrayOf("yesterday"), null) }
        assertThrows(NumberFormatException::class.java) { resolver.delete(uri, null, arrayOf("$a", "x")) }
        assertEquals(listOf("a", "b"), messages(arrayOf()))
    }
}
