package com.dortarix.timberlogprovider;

import androidx.sqlite.db.SupportSQLiteStatement;

import timber.log.Timber;

/**
 * A Timber tree that writes each line at or above its minimum priority as a LogEntry row, the rows
 * that LogProvider serves to other apps. A line logged before LogProvider.onCreate has published
 * the database is dropped.
 */
public final class LogEntryTree extends Timber.Tree {
    private final int minPriority;

    public LogEntryTree(int minPriority) {
        this.minPriority = minPriority;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= minPriority;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        LogDatabase db = LogDatabase.instance;
        if (db == null) {
            return;
        }
        SupportSQLiteStatement stmt = db.mOpenHelper.getWritableDatabase()
                .compileStatement("INSERT INTO LogEntry (created, priority, tag, message) VALUES (?, ?, ?, ?)");
        stmt.bindLong(1, System.currentTimeMillis());
        stmt.bindLong(2, priority);
        if (tag == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, tag);
        }
        stmt.bindString(4, message);
        stmt.executeInsert();
    }
}
