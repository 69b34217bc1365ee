/*
 * Defines the entries table's name, columns and SQL, and creates, upgrades and drops that table.
 * The database name and version come from SQLite. onCreate builds the table and then an index on
 * the tournament column. onUpgrade only adds the round_entry column, and only when upgrading from
 * a version below 2 whose table lacks it. deleteTable is static and drops the table through
 * whatever database it is given.
 */
package de.torvavio.sportapp.entry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.torvavio.sportapp.db.SQLite;

/**
 * SQLiteHelper class for {@link Entry}.
 */
class EntrySQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = "# EntrySQLiteHelper";

    static final String TABLE = "entries";   // table-name

    // Table columns
    static final String COLUMN_ID = "id";
    /**
     * The tournament id is stored in a column named event_id.
     */
    static final String COLUMN_TOURNAMENT_ID = "event_id";
    static final String COLUMN_PLAYER_IDS = "player_ids";
    static final String COLUMN_PSEUDONAME = "pseudo";
    static final String COLUMN_SEED = "seed";
    static final String COLUMN_RANK = "rank";
    static final String COLUMN_PAID = "paid";
    static final String COLUMN_REMARK = "remark";
    static final String COLUMN_GROUP_NUMBER = "group_number";
    static final String COLUMN_ROUND_ENTRY = "round_entry";
    static final String COLUMN_NOF_BYES = "nof_byes";
    static final String COLUMN_NOF_SPECIAL = "nof_special";
    static final String COLUMN_LAST_ROUND = "last_round";

    /**
     * Lists all thirteen columns in the order the CREATE statement defines them.
     */
    static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_TOURNAMENT_ID, COLUMN_PLAYER_IDS,
            COLUMN_PSEUDONAME, COLUMN_SEED, COLUMN_RANK, COLUMN_PAID, COLUMN_REMARK,
            COLUMN_GROUP_NUMBER, COLUMN_ROUND_ENTRY, COLUMN_NOF_BYES, COLUMN_NOF_SPECIAL,
            COLUMN_LAST_ROUND
    };

    // DB definitions
    private static final String DB_CREATE_TABLE = "CREATE TABLE "
            + TABLE + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TOURNAMENT_ID + " INTEGER, "
            + COLUMN_PLAYER_IDS + " TEXT, "
            + COLUMN_PSEUDONAME + " TEXT, "
            + COLUMN_SEED + " INTEGER, "
            + COLUMN_RANK + " INTEGER, "
            + COLUMN_PAID + " INTEGER, "
            + COLUMN_REMARK + " TEXT, "
            + COLUMN_GROUP_NUMBER + " INTEGER, "
            + COLUMN_ROUND_ENTRY + " INTEGER, "
            + COLUMN_NOF_BYES + " INTEGER, "
            + COLUMN_NOF_SPECIAL + " INTEGER, "
            + COLUMN_LAST_ROUND + " INTEGER );"
            ;

    private static final String DB_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE + ";";

    private static final String DB_INDEX_ENTRY_TOURNAMENT = "idx_entry_tournamentid";
    /**
     * The index on event_id lets per-tournament lookups avoid scanning the whole table.
     */
    private static final String DB_CREATE_INDEX_TOURNAMENT = "CREATE INDEX " + DB_INDEX_ENTRY_TOURNAMENT
            + " ON " + TABLE + "(" + COLUMN_TOURNAMENT_ID + ");";

    /**
     * Helper for the entries table in the shared database.
     */
    EntrySQLiteHelper(Context context) {
        // Raising SQLite.DB_VERSION makes SQLiteOpenHelper call onUpgrade here on the next open.
        super(context, SQLite.DB_NAME, null, SQLite.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, DB_CREATE_TABLE);
        database.execSQL(DB_CREATE_TABLE);
        Log.d(TAG, DB_CREATE_INDEX_TOURNAMENT);
        // Created after the table, since the index refers to it.
        database.execSQL(DB_CREATE_INDEX_TOURNAMENT);
    }

    /*
     * @param db The SQLiteDatabase
     * @param oldVersion The old database version
     * @param newVersion The new database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the round_entry column to an old version's table that lacks it
        if (oldVersion < 2 && !SQLite.columnExists(db, "entries", COLUMN_ROUND_ENTRY)) {
            // The column check avoids a duplicate-column error if the table already has
            // round_entry; existing rows get NULL in the new column.
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_ROUND_ENTRY + " INTEGER");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the helper's database when the object is finalized.
        close();
        super.finalize();
    }

    static void deleteTable(SQLiteDatabase database) {
        Log.d(TAG, DB_DROP_TABLE);
        // IF EXISTS lets this succeed on a database that has no entries table.
        database.execSQL(DB_DROP_TABLE);
    }
}
