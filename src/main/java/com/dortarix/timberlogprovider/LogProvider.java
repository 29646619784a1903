package com.dortarix.timberlogprovider;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.ArchTaskExecutor$2;
import androidx.fragment.app.Fragment$6;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteProgram;
import androidx.sqlite.db.framework.FrameworkSQLiteStatement;
import androidx.transition.Transition$1;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LogProvider extends ContentProvider {

    public LogDatabase database;

    @Override
    public final boolean onCreate() {
        Context context = getContext();
        // The instance is stored only at the end, after full setup, so a partly built database is
        // never published.
        if (LogDatabase.instance == null) {
            Fragment$6 callbacks = new Fragment$6(22);
            callbacks.this$0 = new HashMap<>();
            if (context == null) {
                throw new IllegalArgumentException("Cannot provide null context for the database.");
            }
            ArchTaskExecutor$2 queryExecutor = ArchTaskExecutor.sIOThreadExecutor;
            Transition$1 factory = new Transition$1(22);
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // 3 enables write-ahead logging, 2 is used on low-RAM devices
            int journalMode = activityManager != null && !activityManager.isLowRamDevice() ? 3 : 2;
            RoomOpenHelper configuration = new RoomOpenHelper(context, factory, callbacks, journalMode);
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
            SupportSQLiteOpenHelper openHelper = created.createOpenHelper(configuration);
            created.mOpenHelper = openHelper;
            // Taken from the same journalMode, so the helper and the stored flag always agree.
            boolean walEnabled = journalMode == 3;
            openHelper.setWriteAheadLoggingEnabled(walEnabled);
            created.mQueryExecutor = queryExecutor;
            new ArrayDeque<>();
            created.mAllowMainThreadQueries = true;
            created.mWriteAheadLoggingEnabled = walEnabled;
            LogDatabase.instance = created;
        }
        // During startup, check if there are old entries that need deleting
        LogDatabase db = LogDatabase.instance;
        Calendar c = Calendar.getInstance();
        // Clear entries older than a week
        c.add(Calendar.DAY_OF_YEAR, -7);
        RoomOpenHelper dao = db.logDao();
        Date time = c.getTime();
        ((LogDatabase_Impl) dao.mConfiguration).assertNotSuspendingTransaction();
        LogEntryDeleteHolder holder = (LogEntryDeleteHolder) dao.mDelegate;
        // Passes on the main thread only because mAllowMainThreadQueries was set during creation.
        holder.mDatabase.assertNotMainThread();
        // Reuse the shared statement when it is free, otherwise compile a private one
        FrameworkSQLiteStatement stmt;
        // Only one caller at a time may use the shared statement. Others compile their own and
        // never touch the lock.
        if (holder.mLock.compareAndSet(false, true)) {
            if (holder.mStmt == null) {
                LogDatabase holderDatabase = holder.mDatabase;
                holderDatabase.assertNotMainThread();
                holderDatabase.assertNotSuspendingTransaction();
                FrameworkSQLiteProgram writableDatabase = holderDatabase.mOpenHelper.getWritableDatabase();
                holder.mStmt = new FrameworkSQLiteStatement(((SQLiteDatabase) writableDatabase.mDelegate)
                        .compileStatement("DELETE FROM logentry WHERE created < ?"));
            }
            stmt = holder.mStmt;
        } else {
            LogDatabase holderDatabase = holder.mDatabase;
            holderDatabase.assertNotMainThread();
            holderDatabase.assertNotSuspendingTransaction();
            FrameworkSQLiteProgram writableDatabase = holderDatabase.mOpenHelper.getWritableDatabase();
            stmt = new FrameworkSQLiteStatement(((SQLiteDatabase) writableDatabase.mDelegate)
                    .compileStatement("DELETE FROM logentry WHERE created < ?"));
        }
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
        LogDatabase impl = (LogDatabase_Impl) dao.mConfiguration;
        impl.assertNotMainThread();
        FrameworkSQLiteProgram writableDatabase = impl.mOpenHelper.getWritableDatabase();
        // Brings the tracker's triggers up to date before the write, so the delete is recorded.
        impl.mInvalidationTracker.syncTriggers(writableDatabase);
        ((SQLiteDatabase) writableDatabase.mDelegate).beginTransaction();
        int cleared;
        try {
            // If this throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // delete back.
            cleared = stmt.mDelegate.executeUpdateDelete();
            ((SQLiteDatabase) ((LogDatabase_Impl) dao.mConfiguration).mOpenHelper
                    .getWritableDatabase().mDelegate).setTransactionSuccessful();
        } finally {
            ((LogDatabase_Impl) dao.mConfiguration).endTransaction();
            LogEntryDeleteHolder releaseHolder = (LogEntryDeleteHolder) dao.mDelegate;
            // The lock is released only for the shared statement. A privately compiled one is just
            // dropped.
            if (stmt == releaseHolder.mStmt) {
                releaseHolder.mLock.set(false);
            }
        }
        Log.i("AppDatabase", "getInstance: cleared " + cleared + " entries");
        database = LogDatabase.instance;
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without arguments the offset is 0, so every entry created after the epoch is returned.
        Date offset = new Date(0L);
        if (selectionArgs != null && selectionArgs.length > 0) {
            // Only the first argument is read. A non-numeric value throws NumberFormatException.
            long time = Long.parseLong(selectionArgs[0]);
            offset = new Date(time);
        }
        RoomOpenHelper dao = database.logDao();
        TreeMap queryPool = RoomSQLiteQuery.sQueryPool;
        RoomSQLiteQuery select;
        acquire: {
            synchronized (queryPool) {
                // Takes the smallest pooled query with room for at least one argument. Removing it
                // keeps other threads from sharing it.
                Map.Entry entry = queryPool.ceilingEntry(1);
                if (entry != null) {
                    queryPool.remove(entry.getKey());
                    select = (RoomSQLiteQuery) entry.getValue();
                    // The strict greater-than skips rows equal to the offset. Passing the last
                    // row's created value returns only newer rows, in ascending order.
                    select.mQuery = "SELECT * FROM logentry WHERE created > ? ORDER BY created ASC";
                    select.mArgCount = 1;
                    break acquire;
                }
            }
            select = new RoomSQLiteQuery();
            select.mQuery = "SELECT * FROM logentry WHERE created > ? ORDER BY created ASC";
            select.mArgCount = 1;
        }
        // Bind the offset as a long argument at index 1
        select.mBindingTypes[1] = 2;
        select.mLongBindings[1] = offset.getTime();
        LogDatabase impl = (LogDatabase_Impl) dao.mConfiguration;
        impl.assertNotMainThread();
        impl.assertNotSuspendingTransaction();
        // The caller owns the returned cursor.
        return impl.mOpenHelper.getWritableDatabase().query(select);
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
        // A null selectionArgs deletes nothing and returns 0.
        if (selectionArgs != null) {
            int length = selectionArgs.length;
            Long[] longArgs = new Long[length];
            for (int i = 0; i < selectionArgs.length; i++) {
                // Every id is parsed before any SQL is built. One malformed value throws
                // NumberFormatException and nothing is deleted.
                longArgs[i] = Long.parseLong(selectionArgs[i]);
            }
            LogDatabase impl = (LogDatabase_Impl) database.logDao().mConfiguration;
            impl.assertNotSuspendingTransaction();
            StringBuilder builder = new StringBuilder("DELETE FROM logentry WHERE id IN (");
            // One placeholder per id. Three ids give "DELETE FROM logentry WHERE id IN (?,?,?)".
            for (int i = 0; i < length; i++) {
                builder.append("?");
                if (i < length - 1) {
                    builder.append(",");
                }
            }
            String sql = builder.append(")").toString();
            impl.assertNotMainThread();
            impl.assertNotSuspendingTransaction();
            SQLiteStatement statement = ((SQLiteDatabase) impl.mOpenHelper.getWritableDatabase().mDelegate)
                    .compileStatement(sql);
            // SQLite bind indexes start at 1.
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
            FrameworkSQLiteProgram writableDatabase = impl.mOpenHelper.getWritableDatabase();
            // Triggers are synced before the write so the tracker records the removed rows.
            impl.mInvalidationTracker.syncTriggers(writableDatabase);
            ((SQLiteDatabase) writableDatabase.mDelegate).beginTransaction();
            try {
                statement.executeUpdateDelete();
                ((SQLiteDatabase) impl.mOpenHelper.getWritableDatabase().mDelegate).setTransactionSuccessful();
            } finally {
                // Always runs. Without setTransactionSuccessful the delete is rolled back, and the
                // tracker is refreshed once the outermost transaction ends.
                impl.endTransaction();
            }
            return length;
        }
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
