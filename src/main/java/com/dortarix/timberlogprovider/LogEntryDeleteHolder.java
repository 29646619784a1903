/*
 * Pairs the database with one cached delete statement and a flag that marks the statement in use,
 * so callers take turns with it.
 */
package com.dortarix.timberlogprovider;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LogEntryDeleteHolder {
  public final LogDatabase_Impl mDatabase;

  public final AtomicBoolean mLock;

  public volatile SupportSQLiteStatement mStmt;

  public LogEntryDeleteHolder(LogDatabase_Impl database) {
    mLock = new AtomicBoolean(false);
    mDatabase = database;
  }
}
