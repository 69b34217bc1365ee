/*
 * Static helpers that probe an SQLite schema before it is used; each returns false instead of
 * throwing when its query fails. The class only holds constants and static methods, so its
 * constructor is private.
 */
package de.torvavio.sportapp.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class SQLite {
    private SQLite() { }

    public static final String DB_NAME = "sport.db";
    public static final int DB_VERSION = 2;

    public static boolean tableExists(SQLiteDatabase db, String name) {
        boolean exists = false;
        Cursor cur = null;
        try {
            // The name is a bound parameter, and sqlite_master has one row per table, so any row
            // at all means the table exists.
            cur = db.rawQuery("SELECT * FROM sqlite_master WHERE TYPE='table' AND NAME=? LIMIT 1", new String[]{ String.valueOf(name) });
            exists = (cur != null) && (cur.getCount() > 0);
        } catch (SQLiteException ignore) {
            // a failing query means the table is not there
        } finally {
            if (cur != null) cur.close();
        }
        return exists;
    }

    public static boolean columnExists(SQLiteDatabase db, String tableName, String column) {
        boolean exists;
        Cursor cur = null;
        try {
            // LIMIT 0 fetches no rows, but the cursor still reports the column names; a missing
            // table throws, which yields false.
            cur = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            exists = cur.getColumnIndex(column) != -1;
        } catch (SQLiteException ignore) {
            exists = false;
        }
        if (cur != null) cur.close();
        return exists;
    }
}
