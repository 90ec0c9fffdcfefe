package com.mivorio.dev28487.app267985;

import android.content.ContentProvider;

/**
 * A ContentProvider implementation which uses SQLite as the backend
 * data storage mechanism.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Each thread gets its own flag, so threads do not share state.
   */
  private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

}
