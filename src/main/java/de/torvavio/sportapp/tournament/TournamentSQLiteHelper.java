/*
 * Defines the schema of the tournaments table and creates, upgrades and drops it through Android's
 * SQLiteOpenHelper. Column names live in ALL_COLUMNS, and the named constants from remark onward
 * are read out of that array by index, so the array order and those constants must stay in step.
 * The open helper calls onCreate for a fresh database file and onUpgrade when the stored version
 * is lower than SQLite.DB_VERSION. deleteTable is static and works on whatever database handle it
 * is given.
 */
package de.torvavio.sportapp.tournament;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.torvavio.sportapp.db.SQLite;

/**
 * A SQLiteOpenHelper for the tournaments table.
 */
class TournamentSQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = "# TournamentSQLiteHlp";
    static final String TABLE       = "tournaments";
    static final String COLUMN_ID   = "id";
    static final String COLUMN_NAME = "name";
    /**
     * Full projection in table order. Positions 2 to 13 feed the constants below, so inserting a
     * name in the middle shifts every later constant.
     */
    static final String[] ALL_COLUMNS = new String[] {
            TournamentSQLiteHelper.COLUMN_ID,
            TournamentSQLiteHelper.COLUMN_NAME,
            "remark",
            "mode",
            "players_per_team",
            "games_per_match",
            "points_per_game",
            "fee_per_entry",
            "status",
            "size",
            "winner_points",
            "ranking_mode",
            "team_size",
            "bye_mode"
    };

    /**
     * Read by index rather than written as a literal, so each constant matches its ALL_COLUMNS
     * entry; for example index 3 gives "mode".
     */
    static final String COLUMN_REMARK      = ALL_COLUMNS[2];
    static final String COLUMN_MODE        = ALL_COLUMNS[3];
    static final String COLUMN_PLAYERS_PER_TEAM = ALL_COLUMNS[4];
    static final String COLUMN_GAMES_PER_MATCH  = ALL_COLUMNS[5];
    static final String COLUMN_POINTS_PER_GAME  = ALL_COLUMNS[6];
    static final String COLUMN_FEE_PER_ENTRY    = ALL_COLUMNS[7];
    static final String COLUMN_STATUS           = ALL_COLUMNS[8];
    static final String COLUMN_SIZE             = ALL_COLUMNS[9];
    static final String COLUMN_WINNER_POINTS    = ALL_COLUMNS[10];
    static final String COLUMN_RANKING_MODE     = ALL_COLUMNS[11];
    static final String COLUMN_TEAM_SIZE        = ALL_COLUMNS[12];
    static final String COLUMN_BYE_MODE         = ALL_COLUMNS[13];

    private static final String DB_CREATE_INDEX_NAME =
            "CREATE INDEX idx_tournament_name ON " + TABLE + "(" + COLUMN_NAME + ");";
    /**
     * Id is an autoincrement primary key and name is the only NOT NULL column; the fee is REAL and
     * the remaining columns are INTEGER apart from the TEXT remark.
     */
    private static final String DB_CREATE_TABLE =
            "CREATE TABLE " + TABLE + "(" +
                    COLUMN_ID         + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_NAME       + " TEXT NOT NULL, " +
                    COLUMN_REMARK     + " TEXT," +
                    COLUMN_MODE       + " INTEGER, " +
                    COLUMN_PLAYERS_PER_TEAM + " INTEGER, " +
                    COLUMN_GAMES_PER_MATCH + " INTEGER, " +
                    COLUMN_POINTS_PER_GAME + " INTEGER, " +
                    COLUMN_FEE_PER_ENTRY + " REAL, " +
                    COLUMN_STATUS     + " INTEGER, " +
                    COLUMN_SIZE       + " INTEGER, " +
                    COLUMN_WINNER_POINTS + " INTEGER, " +
                    COLUMN_RANKING_MODE + " INTEGER, " +
                    COLUMN_TEAM_SIZE + " INTEGER, " +
                    COLUMN_BYE_MODE + " INTEGER)";
    private static final String DB_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE + ";";
    private static final String DB_INDEX_TOURNAMENT_NAME = "idx_tournament_name";

    TournamentSQLiteHelper(Context context) {
        // Opens the database file named by SQLite.DB_NAME at version SQLite.DB_VERSION with the
        // default cursor factory (null).
        super(context, SQLite.DB_NAME, null, SQLite.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, DB_CREATE_TABLE);
        // The table has to exist before the index on its name column can be created.
        database.execSQL(DB_CREATE_TABLE);
        Log.d(TAG, DB_CREATE_INDEX_NAME);
        database.execSQL(DB_CREATE_INDEX_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // A column is added when coming from version 1, or on any later version where it is still
        // missing; for example oldVersion 3 without team_size still gets the column.
        if (oldVersion < 2 || !SQLite.columnExists(database, "tournaments", "team_size")) {
            database.execSQL("ALTER TABLE tournaments ADD COLUMN team_size INTEGER");
        }

        if (oldVersion < 2 || !SQLite.columnExists(database, "tournaments", "bye_mode")) {
            database.execSQL("ALTER TABLE tournaments ADD COLUMN bye_mode INTEGER");
        }
    }

    @Override
    protected void finalize() throws Throwable {

        // Closes the helper's open database when the object is garbage-collected, before the
        // superclass finalizer runs.
        close();
        super.finalize();
    }

    /**
     * Drops the table if it exists, and SQLite drops its name index with it; nothing is recreated
     * here.
     */
    static void deleteTable(SQLiteDatabase database) {

        Log.d(TAG, DB_DROP_TABLE);
        database.execSQL(DB_DROP_TABLE);
    }
}
