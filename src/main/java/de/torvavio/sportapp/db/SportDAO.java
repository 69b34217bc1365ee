/*
 * Base for data access objects; getCount returns the row count of the named table, serialized on
 * the DAO instance.
 */
package de.torvavio.sportapp.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class SportDAO {
    private static final String TAG = "# SportDAO";

    protected SQLiteDatabase _database;

    protected synchronized long getCount(String name) {
        return DatabaseUtils.queryNumEntries(_database, name); }
}
