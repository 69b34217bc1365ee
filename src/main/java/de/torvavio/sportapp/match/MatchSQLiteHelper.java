/*
 * Defines the matches table and creates it, with an index on the tournament id, when the database
 * file is first created. Its column constants and ALL_COLUMNS describe the table for code in the
 * same package. deleteTable drops the table through a database handle that the caller passes in.
 */
package de.torvavio.sportapp.match;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.torvavio.sportapp.db.SQLite;

class MatchSQLiteHelper extends SQLiteOpenHelper {

  private static final String TAG = "# MatchSQLiteHelper";

  static final String TABLE = "matches";
  static final String COLUMN_ID = "id";
  static final String COLUMN_TOURNAMENT_ID= "tournament_id";
  static final String COLUMN_ROUND = "round";
  static final String COLUMN_NUMBER = "number";
  static final String COLUMN_COURT = "court";
  static final String COLUMN_HOME_ID = "home_id";
  static final String COLUMN_GUEST_ID = "guest_id";
  static final String COLUMN_RESULT = "result";
  static final String COLUMN_WALKOVER = "walkover";
  static final String COLUMN_REMARK = "remark";
  /**
   * Same order as the CREATE TABLE statement; when this array is used as the projection, cursor
   * columns follow this order.
   */
  static final String[] ALL_COLUMNS = {
    COLUMN_ID, COLUMN_TOURNAMENT_ID, COLUMN_ROUND, COLUMN_NUMBER,
    COLUMN_COURT, COLUMN_HOME_ID, COLUMN_GUEST_ID, COLUMN_RESULT, COLUMN_WALKOVER, COLUMN_REMARK
  };

  private static final String DB_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE + ";";
  /**
   * SQLite assigns id. result and remark are text, and all other columns are integers.
   */
  private static final String DB_CREATE_TABLE =
    "CREATE TABLE " + TABLE + "(" +
                      COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                      COLUMN_TOURNAMENT_ID + " INTEGER, " +
                      COLUMN_ROUND  + " INTEGER, " +
                      COLUMN_NUMBER + " INTEGER, " +
                      COLUMN_COURT  + " INTEGER, " +
                      COLUMN_HOME_ID  + " INTEGER, " +
                      COLUMN_GUEST_ID + " INTEGER, " +
                      COLUMN_RESULT   + " TEXT, " +
                      COLUMN_WALKOVER + " INTEGER, " +
                      COLUMN_REMARK + " TEXT);";

  private static final String DB_INDEX_MATCH_TOURNAMENT = "idx_match_tournamentid";
  /**
   * Lets lookups of one tournament's matches use the index instead of scanning the whole table.
   */
  private static final String DB_CREATE_INDEX_TOURNAMENT =
    "CREATE INDEX " + DB_INDEX_MATCH_TOURNAMENT + " ON " + TABLE + "(" + COLUMN_TOURNAMENT_ID + ");";

  MatchSQLiteHelper(Context context) {
    // Name and version come from SQLite, so this helper opens the same file as any other helper
    // that uses those constants; onCreate runs only when that file is created.
    super(context, SQLite.DB_NAME, null, SQLite.DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    Log.d(TAG, DB_CREATE_TABLE);
    database.execSQL(DB_CREATE_TABLE);
    Log.d(TAG, DB_CREATE_INDEX_TOURNAMENT);
    database.execSQL(DB_CREATE_INDEX_TOURNAMENT);
  }

  @Override
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
  }

  /**
   * Static and given a handle, so it can run on a database opened elsewhere; IF EXISTS means it
   * does nothing when the table is absent.
   */
  static void deleteTable(final SQLiteDatabase database) {
    Log.d(TAG, DB_DROP_TABLE);
    database.execSQL(DB_DROP_TABLE);
  }

} // end of MatchSQLiteHelper
