/*
 * Holds the shared state of the log database: one static instance, the open helper that yields the
 * writable SQLite database, the query executor, and flags that LogProvider.onCreate sets. Guard
 * checks run before each access. Subclasses supply the open helper and the holder object that
 * callers go through.
 */
package com.dortarix.timberlogprovider;

import android.content.Context;
import android.os.Looper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class LogDatabase {
    /**
     * Set only by LogProvider.onCreate when it is still null; later calls reuse the same object.
     */
    public static LogDatabase instance;
    /**
     * When true, assertNotMainThread never throws; LogProvider.onCreate sets it to true.
     */
    public boolean mAllowMainThreadQueries;
    public volatile SupportSQLiteDatabase mDatabase;
    public SupportSQLiteOpenHelper mOpenHelper;
    public Executor mQueryExecutor;
    public boolean mWriteAheadLoggingEnabled;
    public final ReentrantReadWriteLock mCloseLock = new ReentrantReadWriteLock();
    /**
     * Read by assertNotSuspendingTransaction, where a non-null value on this thread outside an
     * open transaction makes the check throw.
     */
    public final ThreadLocal mSuspendingTransactionId = new ThreadLocal<>();

    public final void assertNotMainThread() {
        if (!mAllowMainThreadQueries && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
        }
    }

    public final void assertNotSuspendingTransaction() {
        if (!mOpenHelper.getWritableDatabase().inTransaction()
                && mSuspendingTransactionId.get() != null) {
            throw new IllegalStateException("Cannot access database on a different coroutine context inherited from a suspending transaction.");
        }
    }

    public final void endTransaction() {
        mOpenHelper.getWritableDatabase().endTransaction();
    }

    public abstract SupportSQLiteOpenHelper createOpenHelper(Context context);

    public abstract LogEntryDeleteHolder logDao();
}
