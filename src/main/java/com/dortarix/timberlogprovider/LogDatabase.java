package com.dortarix.timberlogprovider;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor$2;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteProgram;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base class for the log database. The static instance is filled in by LogProvider.onCreate, and
 * only after the open helper, executor and flags are set.
 */
public abstract class LogDatabase {
    public static LogDatabase instance;
    public boolean mAllowMainThreadQueries;
    public volatile FrameworkSQLiteProgram mDatabase;
    public SupportSQLiteOpenHelper mOpenHelper;
    public ArchTaskExecutor$2 mQueryExecutor;
    public boolean mWriteAheadLoggingEnabled;
    public final ReentrantReadWriteLock mCloseLock = new ReentrantReadWriteLock();
    public final ThreadLocal mSuspendingTransactionId = new ThreadLocal<>();
    public final InvalidationTracker mInvalidationTracker;

    /**
     * createInvalidationTracker runs inside this constructor, before subclass fields exist.
     * Overrides must use only locals.
     */
    public LogDatabase() {
        new ConcurrentHashMap<>();
        mInvalidationTracker = createInvalidationTracker();
    }

    /**
     * Passes on any thread while mAllowMainThreadQueries is true. LogProvider sets it, so its
     * main-thread onCreate can run the startup delete.
     */
    public final void assertNotMainThread() {
        if (!mAllowMainThreadQueries && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
        }
    }

    /**
     * Throws only when this connection has no open transaction but the thread still carries a
     * suspending-transaction id.
     */
    public final void assertNotSuspendingTransaction() {
        if (!((SQLiteDatabase) mOpenHelper.getWritableDatabase().mDelegate).inTransaction()
                && mSuspendingTransactionId.get() != null) {
            throw new IllegalStateException("Cannot access database on a different coroutine context inherited from a suspending transaction.");
        }
    }

    public final void endTransaction() {
        ((SQLiteDatabase) mOpenHelper.getWritableDatabase().mDelegate).endTransaction();
        // Once the outermost transaction has ended, schedule a single refresh of the invalidation tracker
        if (!((SQLiteDatabase) mOpenHelper.getWritableDatabase().mDelegate).inTransaction()) {
            // compareAndSet folds several ends into one queued refresh until the tracker clears
            // mPendingRefresh.
            InvalidationTracker tracker = this.mInvalidationTracker;
            if (tracker.mPendingRefresh.compareAndSet(false, true)) {
                tracker.mDatabase.mQueryExecutor.execute(tracker.mRefreshRunnable);
            }
        }
    }

    public abstract InvalidationTracker createInvalidationTracker();

    public abstract SupportSQLiteOpenHelper createOpenHelper(RoomOpenHelper configuration);

    public abstract RoomOpenHelper logDao();
}
