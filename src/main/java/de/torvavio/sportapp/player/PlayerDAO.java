/*
 * Reads and writes player rows in the "players" table through a single shared instance.
 * getInstance(Context) creates that instance once. Each getInstance call raises a count and opens
 * the database for writing when the count was below 1. releaseInstance lowers the count and closes
 * the helper when it reaches zero. The query and write methods use the database opened there, so
 * they are only valid between a getInstance and its release.
 */
package de.torvavio.sportapp.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.db.SQLite;
import de.torvavio.sportapp.db.SportDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance with a reference count. Every getInstance call must be
 * paired with releaseInstance, or the helper never closes or closes too early.
 */
public class PlayerDAO extends SportDAO
{
  private static final String TAG = "# PlayerDAO";

  /**
   * Kept as a class constant; no method shown here reads it.
   */
  private static final boolean START_WITH_FRESH_TABLE = false;

  private final PlayerSQLiteHelper _dbHelper;
  /**
   * The single shared instance, created by getInstance(Context) and never replaced afterwards.
   */
  private static PlayerDAO _instance;
  /**
   * How many getInstance calls are not yet released. The database is opened when it goes from 0 to
   * 1.
   */
  private static int _instanceCount;

  // -----------------------------------------------------------------------

  public synchronized static PlayerDAO getInstance()
  {
    // The no-argument form cannot build the helper, so it fails until a Context version has been
    // called once.
    if (_instance == null)
      throw new RuntimeException("PlayerDAO must be initialized with a context");

    // Only the first holder opens the database; later callers reuse it.
    if (_instanceCount < 1) _instance.open(false);
    _instanceCount ++;
    return _instance;
  }

  public synchronized static
  PlayerDAO getInstance(Context context)
  {
    if (_instance == null)
    {
      // The count starts at zero here, so the call below opens the database and sets the count to
      // 1.
      _instanceCount = 0;
      _instance = new PlayerDAO(context);
    }

    return PlayerDAO.getInstance();
  }

  public void releaseInstance()
  {
    // The last release closes the helper. The count is reset to 0 so an extra release cannot leave
    // it negative. The count is guarded by the class lock, as in getInstance.
    synchronized (PlayerDAO.class) {
      if (--_instanceCount < 1) {
        _dbHelper.close();
        _instanceCount = 0;
      }
    }
  }

  // -----------------------------------------------------------------------

  private PlayerDAO(Context context)
  {
    _dbHelper = new PlayerSQLiteHelper(context);
  }

  // -----------------------------------------------------------------------

  private synchronized void open(final boolean readOnly)
  {
    _database = readOnly ? _dbHelper.getReadableDatabase() : _dbHelper.getWritableDatabase();
    // Creates the table when the database exists but the table does not.
    if (!SQLite.tableExists(_database, "players"))
      _dbHelper.onCreate(_database);
  }

  // -----------------------------------------------------------------------

  public long getCount()
  {
    return getCount("players");
  }

  // -----------------------------------------------------------------------

  public Player get(final long id)
  {
    // -1 marks a player that has not been stored, so no query is made.
    if (id == -1L) return null;

    Player player = null;
    final String selection = "id=?";
    final String[] selectionArgs = { String.valueOf(id) };
    final String order = "last";

    Cursor cursor = _database.query(
        "players", PlayerSQLiteHelper.ALL_COLUMNS,
        selection, selectionArgs, null, null, order);

    if (cursor == null) return null;

    // Ids are unique, so at most one row is expected. moveToFirst is needed because the Player
    // constructor reads the cursor's current row.
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      player = new Player(cursor);
    }

    cursor.close();

    return player;
  }

  // -----------------------------------------------------------------------

  synchronized public List<PersistenceObject> getAll()
  {
    final List<PersistenceObject> items = new ArrayList<>();
    Cursor cursor;
    final String selection = null;
    final String[] selectionArgs = null;
    final String order = "last,first";
    try
    {
      // A query error, such as a missing table, gives an empty list instead of an exception.
      cursor = _database.query("players", PlayerSQLiteHelper.ALL_COLUMNS, selection,
          selectionArgs, null, null, order);
    }
    catch (SQLiteException e)
    {
      return items;
    }

    if (cursor == null) return items;

    // moveToNext starts before the first row, so it also reaches row 0; the list comes out sorted
    // by last name, then first name.
    while (cursor.moveToNext())
    {
      Player player = new Player(cursor);
      items.add(player);
    }

    cursor.close();

    return items;
  }

  // -----------------------------------------------------------------------

  synchronized public void persist(@NonNull Context context, @NonNull
                                   Player player)
  {
    final long id = player.getId();
    // A negative id means the player is not stored yet and is inserted; any other id updates that
    // row.
    if (id < 0)
    {
      final long insertId = _database.insert("players", null, getValues(player));
      // insert returns -1 on failure. The player then keeps its negative id, so a later persist
      // tries to insert again.
      if (insertId == -1)
      {
        new AlertDialog.Builder(context).setTitle("ERROR during database write").setMessage(
            "Uninstall app and re-install in order to upgrade to actual database version")
            .setPositiveButton(android.R.string.ok, null).show();
        return;
      }

      // The id the database gave the row is written back, so the next persist updates this row
      // instead of inserting a new one.
      player.setId(insertId);
    }
    else
    {
      final String whereClause = "id=?";
      final String[] whereArgs = { String.valueOf(id) };
      _database.update("players", getValues(player), whereClause, whereArgs);
    }
  }

  // -----------------------------------------------------------------------

  synchronized public int delete(@NonNull Player player)
  {
    final String whereClause = "id=?";
    final String[] whereArgs = { String.valueOf(player.getId()) };
    // Returns the number of rows removed: 1 for a stored player, 0 when no row has that id.
    return _database.delete("players", whereClause, whereArgs);
  }

  // -----------------------------------------------------------------------

  @NonNull
  private ContentValues getValues(@NonNull Player player)
  {
    // The id is left out, so the database assigns it on insert and an update never changes it.
    final ContentValues values = new ContentValues(PlayerSQLiteHelper.ALL_COLUMNS.length -1);
    values.put("first", player.getFirstName());
    values.put("last", player.getLastName());
    values.put("remark", player.getRemark());
    return values;
  }

}
