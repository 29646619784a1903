package com.dortarix.timberlogprovider;

import android.content.Context;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

import kotlinx.coroutines.flow.SafeFlow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogDatabase_Impl extends LogDatabase {
  public volatile RoomOpenHelper _logEntryDao;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(RoomOpenHelper configuration) {
    // Builds the open helper from the configuration made in LogProvider.onCreate.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new SafeFlow(this), 0, false);
    // mConfiguration must hold a Context, otherwise this cast throws ClassCastException.
    final Context _context = (Context) configuration.mConfiguration;
    return new FrameworkSQLiteOpenHelper(_context, _openCallback);
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LogEntry");
  }

  @Override
  public final RoomOpenHelper logDao() {
    if (_logEntryDao != null) {
      return _logEntryDao;
    } else {
      synchronized(this) {
        if(_logEntryDao == null) {
          _logEntryDao = new RoomOpenHelper(this);
        }
        return _logEntryDao;
      }
    }
  }
}
