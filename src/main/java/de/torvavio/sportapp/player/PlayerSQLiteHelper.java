/*
 * Creates the players table and its last-name index in the app's shared database, and can drop
 * that table. The database name and version come from SQLite.
 */
package de.torvavio.sportapp.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.torvavio.sportapp.db.SQLite;

class PlayerSQLiteHelper extends SQLiteOpenHelper {
    private final static String TAG = "# PlayerSQLiteHlp";
    static final String TABLE = "players";

    // players columns:
    static final String COLUMN_ID = "id";
    static final String COLUMN_FIRST = "first";
    static final String COLUMN_LAST = "last";
    static final String COLUMN_REMARK = "remark";
    /**
     * Lists the columns in the same order as the CREATE statement.
     */
    static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_FIRST, COLUMN_LAST, COLUMN_REMARK};

    /**
     * Only last is NOT NULL, so inserting a player without a last name fails.
     */
    private final static String DB_CREATE_TABLE =
            "CREATE TABLE " + TABLE
                    + '(' + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_FIRST + " TEXT, "
                    + COLUMN_LAST + " TEXT NOT NULL, "
                    + COLUMN_REMARK + " TEXT);";

    private final static String DB_INDEX_PLAYER_LAST = "idx_player_last";

    private final static String DB_CREATE_INDEX_LAST =
            "CREATE INDEX " + DB_INDEX_PLAYER_LAST
                    + " ON " + TABLE + '(' + COLUMN_LAST + ");";

    private final static String DB_DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE + ';';

    /**
     * Every helper opens the same SQLite.DB_NAME file at SQLite.DB_VERSION.
     */
    PlayerSQLiteHelper(Context context) {
        super(context, SQLite.DB_NAME, null, SQLite.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, DB_CREATE_TABLE);
        db.execSQL(DB_CREATE_TABLE);

        Log.d(TAG, DB_CREATE_INDEX_LAST);
        db.execSQL(DB_CREATE_INDEX_LAST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();

        super.finalize();
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Static, so a caller can drop the table on any open database; IF EXISTS makes a repeated call
     * harmless.
     */
    static void deleteTable(SQLiteDatabase database) {
        Log.d(TAG, DB_DROP_TABLE);
        database.execSQL(DB_DROP_TABLE);
    }
}
