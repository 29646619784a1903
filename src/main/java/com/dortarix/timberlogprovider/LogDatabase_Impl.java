/*
 * Concrete database that LogProvider.onCreate builds by reflection. It supplies an open helper for
 * the file logs.db, whose create callback makes the LogEntry table, and it lazily builds one
 * shared LogEntryDeleteHolder.
 */
package com.dortarix.timberlogprovider;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogDatabase_Impl extends LogDatabase {
  // Volatile so the unlocked read in logDao sees a holder fully built by another thread.
  public volatile LogEntryDeleteHolder _logEntryDao;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(Context context) {
    // Builds the open helper from the Context given in LogProvider.onCreate. Version 1; its
    // callback creates the LogEntry table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new SupportSQLiteOpenHelper.Callback(1) {
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // SQLite assigns id through AUTOINCREMENT; created holds epoch milliseconds, the unit
        // LogProvider binds against it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `LogEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `tag` TEXT, `message` TEXT)");
      }

      @Override
      public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context)
        .name("logs.db")
        .callback(_openCallback)
        .build());
  }

  @Override
  public final LogEntryDeleteHolder logDao() {
    // Double-checked locking: once the holder is set, the fast path skips the lock, and the second
    // check inside synchronized stops two racing threads from each building a holder.
    if (_logEntryDao != null) {
      return _logEntryDao;
    } else {
      synchronized(this) {
        if(_logEntryDao == null) {
          _logEntryDao = new LogEntryDeleteHolder(this);
        }
        return _logEntryDao;
      }
    }
  }
}
