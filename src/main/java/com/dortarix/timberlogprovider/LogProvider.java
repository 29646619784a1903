/*
 * Exposes the log table as a content provider. onCreate builds the shared database once by loading
 * the _Impl class by name and configuring its helper. It then deletes entries older than seven
 * days inside a transaction and keeps the instance in the database field. query returns rows
 * created after a millisecond timestamp, oldest first, and delete removes rows by a list of ids.
 * getType, insert and update return null or zero.
 */
package com.dortarix.timberlogprovider;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

public class LogProvider extends ContentProvider {

    public LogDatabase database;

    @Override
    public final boolean onCreate() {
        Context context = getContext();
        // The instance is built only while the static field is null, so later calls go straight to
        // the cleanup below.
        if (LogDatabase.instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Cannot provide null context for the database.");
            }
            // Stored on the database as its query executor; nothing in this method runs on it.
            Executor queryExecutor = ArchTaskExecutor.getIOThreadExecutor();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // 3 enables write-ahead logging, 2 is used on low-RAM devices
            int journalMode = activityManager != null && !activityManager.isLowRamDevice() ? 3 : 2;
            // Locate the generated implementation class by name
            String packageName = LogDatabase.class.getPackage().getName();
            String canonicalName = LogDatabase.class.getCanonicalName();
            // Strips the package and appends _Impl. For example
            // com.dortarix.timberlogprovider.LogDatabase becomes LogDatabase_Impl, and nested
            // class dots become underscores.
            String implName = (!packageName.isEmpty() ? canonicalName.substring(packageName.length() + 1) : canonicalName)
                    .replace('.', '_') + "_Impl";
            Object impl;
            try {
                // Class.newInstance calls the no-arg constructor of the _Impl class, and each
                // reflective failure is rethrown as a RuntimeException, so onCreate throws rather
                // than returning false.
                impl = Class.forName(packageName.isEmpty() ? implName : packageName + "." + implName).newInstance();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("cannot find implementation for " + LogDatabase.class.getCanonicalName()
                        + ". " + implName + " does not exist");
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot access the constructor" + LogDatabase.class.getCanonicalName());
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to create an instance of " + LogDatabase.class.getCanonicalName());
            }
            LogDatabase created = (LogDatabase) impl;
            // The helper must be attached before any guard check or query below, because each of
            // them reads mOpenHelper.
            SupportSQLiteOpenHelper openHelper = created.createOpenHelper(context);
            created.mOpenHelper = openHelper;
            boolean walEnabled = journalMode == 3;
            // WAL is on only for journalMode 3; a null ActivityManager or a low-RAM device gives
            // 2, which turns it off.
            openHelper.setWriteAheadLoggingEnabled(walEnabled);
            created.mQueryExecutor = queryExecutor;
            // ContentProvider.onCreate runs on the main thread, so without this flag
            // assertNotMainThread below would throw.
            created.mAllowMainThreadQueries = true;
            created.mWriteAheadLoggingEnabled = walEnabled;
            LogDatabase.instance = created;
        }
        // During startup, check if there are old entries that need deleting
        LogDatabase db = LogDatabase.instance;
        Calendar c = Calendar.getInstance();
        // Clear entries older than a week
        c.add(Calendar.DAY_OF_YEAR, -7);
        LogEntryDeleteHolder holder = db.logDao();
        // Adding -7 to DAY_OF_YEAR rolls back into the previous year when needed; getTime turns
        // the cutoff into a Date whose milliseconds are compared with created.
        Date time = c.getTime();
        holder.mDatabase.assertNotSuspendingTransaction();
        holder.mDatabase.assertNotMainThread();
        // Reuse the shared statement when it is free, otherwise compile a private one
        SupportSQLiteStatement stmt;
        // compareAndSet claims the cached statement for this call. A caller that finds it taken
        // compiles its own, so two callers do not bind the shared statement at the same time.
        if (holder.mLock.compareAndSet(false, true)) {
            // Compiled on first use, then kept in the holder for later calls.
            if (holder.mStmt == null) {
                LogDatabase holderDatabase = holder.mDatabase;
                holderDatabase.assertNotMainThread();
                holderDatabase.assertNotSuspendingTransaction();
                SupportSQLiteDatabase writableDatabase = holderDatabase.mOpenHelper.getWritableDatabase();
                holder.mStmt = writableDatabase.compileStatement("DELETE FROM logentry WHERE created < ?");
            }
            stmt = holder.mStmt;
        } else {
            LogDatabase holderDatabase = holder.mDatabase;
            holderDatabase.assertNotMainThread();
            holderDatabase.assertNotSuspendingTransaction();
            SupportSQLiteDatabase writableDatabase = holderDatabase.mOpenHelper.getWritableDatabase();
            stmt = writableDatabase.compileStatement("DELETE FROM logentry WHERE created < ?");
        }
        // The cutoff is bound as epoch milliseconds, the same unit stored in created; seven days
        // back is roughly now minus 604800000.
        Long timestamp;
        if (time == null) {
            timestamp = null;
        } else {
            timestamp = time.getTime();
        }
        if (timestamp == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindLong(1, timestamp);
        }
        LogDatabase impl = holder.mDatabase;
        impl.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = impl.mOpenHelper.getWritableDatabase();
        // setTransactionSuccessful marks the delete to commit when endTransaction runs in finally;
        // an exception skips that mark, so the delete is rolled back.
        writableDatabase.beginTransaction();
        int cleared;
        try {
            cleared = stmt.executeUpdateDelete();
            holder.mDatabase.mOpenHelper.getWritableDatabase().setTransactionSuccessful();
        } finally {
            holder.mDatabase.endTransaction();
            // Only the cached statement holds the flag, so the flag is released only when this
            // call used it; a privately compiled statement leaves the flag untouched.
            if (stmt == holder.mStmt) {
                holder.mLock.set(false);
            }
        }
        Log.i("AppDatabase", "getInstance: cleared " + cleared + " entries");
        // Stored after cleanup so query and delete work through the same shared instance.
        database = LogDatabase.instance;
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no selectionArgs the offset is epoch 0, so every row with a positive created value
        // is returned.
        Date offset = new Date(0L);
        if (selectionArgs != null && selectionArgs.length > 0) {
            // selectionArgs[0] must be a decimal millisecond timestamp, or Long.parseLong throws
            // NumberFormatException; any further args are not read.
            long time = Long.parseLong(selectionArgs[0]);
            offset = new Date(time);
        }
        LogEntryDeleteHolder holder = database.logDao();
        // The comparison is strict, so a caller that passes the last created value it saw gets
        // only newer rows.
        String select = "SELECT * FROM logentry WHERE created > ? ORDER BY created ASC";
        // Bind the offset as a long argument at index 1
        Object[] bindArgs = new Object[] {offset.getTime()};
        LogDatabase impl = holder.mDatabase;
        impl.assertNotMainThread();
        impl.assertNotSuspendingTransaction();
        // The open Cursor goes to the caller, which is responsible for closing it.
        return impl.mOpenHelper.getWritableDatabase().query(select, bindArgs);
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // With null selectionArgs nothing is deleted and 0 is returned; uri and selection are
        // never read.
        if (selectionArgs != null) {
            int length = selectionArgs.length;
            Long[] longArgs = new Long[length];
            for (int i = 0; i < selectionArgs.length; i++) {
                // Each arg must parse as a long id; a bad value throws before any SQL is built.
                longArgs[i] = Long.parseLong(selectionArgs[i]);
            }
            LogDatabase impl = database.logDao().mDatabase;
            impl.assertNotSuspendingTransaction();
            // One placeholder per id, so three ids give DELETE FROM logentry WHERE id IN (?,?,?).
            StringBuilder builder = new StringBuilder("DELETE FROM logentry WHERE id IN (");
            for (int i = 0; i < length; i++) {
                builder.append("?");
                if (i < length - 1) {
                    builder.append(",");
                }
            }
            String sql = builder.append(")").toString();
            impl.assertNotMainThread();
            impl.assertNotSuspendingTransaction();
            SupportSQLiteStatement statement = impl.mOpenHelper.getWritableDatabase()
                    .compileStatement(sql);
            // SQLite bind indexes start at 1, so index stays one ahead of i.
            int index = 1;
            for (int i = 0; i < length; i++) {
                Long id = longArgs[i];
                if (id == null) {
                    statement.bindNull(index);
                } else {
                    statement.bindLong(index, id);
                }
                index++;
            }
            impl.assertNotMainThread();
            SupportSQLiteDatabase writableDatabase = impl.mOpenHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            int deleted;
            try {
                deleted = statement.executeUpdateDelete();
                impl.mOpenHelper.getWritableDatabase().setTransactionSuccessful();
            } finally {
                // Always runs. Without setTransactionSuccessful the delete is rolled back.
                impl.endTransaction();
            }
            // This is the count of rows actually removed, so ids with no matching row are not
            // counted.
            return deleted;
        }
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
