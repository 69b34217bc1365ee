package de.torvavio.sportapp.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.annotation.NonNull;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.db.SQLite;
import de.torvavio.sportapp.db.SportDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance with a reference count. Every getInstance call must be
 * paired with releaseInstance. The tournament id is stored in the column event_id; the
 * registrations of a tournament are its entries with round_entry 0 (or NULL in rows from before
 * version 2), the teams drawn for melee rounds have round_entry 1.
 */
public class EntryDAO extends SportDAO
{
  private static final String TAG = "# EntryDAO";

  private static final String REGISTRATIONS = EntrySQLiteHelper.COLUMN_TOURNAMENT_ID + "=? AND ("
      + EntrySQLiteHelper.COLUMN_ROUND_ENTRY + " IS NULL OR " + EntrySQLiteHelper.COLUMN_ROUND_ENTRY + "=0)";

  private final EntrySQLiteHelper _dbHelper;
  private static EntryDAO _instance;
  private static int _instanceCount;

  // -----------------------------------------------------------------------

  public synchronized static EntryDAO getInstance()
  {
    if (_instance == null)
      throw new RuntimeException("EntryDAO must be initialized with a context");

    if (_instanceCount < 1) _instance.open();
    _instanceCount ++;
    return _instance;
  }

  public synchronized static EntryDAO getInstance(Context context)
  {
    if (_instance == null)
    {
      _instanceCount = 0;
      _instance = new EntryDAO(context);
    }

    return EntryDAO.getInstance();
  }

  public void releaseInstance()
  {
    // The count is guarded by the class lock, as in getInstance.
    synchronized (EntryDAO.class) {
      if (--_instanceCount < 1) {
        _dbHelper.close();
        _instanceCount = 0;
      }
    }
  }

  // -----------------------------------------------------------------------

  private EntryDAO(Context context)
  {
    _dbHelper = new EntrySQLiteHelper(context);
  }

  private synchronized void open()
  {
    _database = _dbHelper.getWritableDatabase();
    // Creates the entries table if it does not exist yet.
    if (!SQLite.tableExists(_database, EntrySQLiteHelper.TABLE))
      _dbHelper.onCreate(_database);
  }

  // -----------------------------------------------------------------------

  public synchronized Entry get(final long id)
  {
    if (id == -1L) return null;

    final List<PersistenceObject> items = query("id=?", String.valueOf(id), null);
    return items.isEmpty() ? null : (Entry) items.get(0);
  }

  /**
   * @return the registrations of the tournament, without the teams of melee rounds
   */
  public synchronized List<PersistenceObject> getAll(final long tournamentId)
  {
    return query(REGISTRATIONS, String.valueOf(tournamentId), "id");
  }

  /**
   * @return every entry of the tournament, the teams of melee rounds included
   */
  public synchronized List<PersistenceObject> getAllWithRounds(final long tournamentId)
  {
    return query(EntrySQLiteHelper.COLUMN_TOURNAMENT_ID + "=?", String.valueOf(tournamentId), "id");
  }

  /**
   * @return the registrations by rank, best first; unranked entries come last
   */
  public synchronized List<PersistenceObject> getRanking(final long tournamentId)
  {
    return query(REGISTRATIONS, String.valueOf(tournamentId),
        EntrySQLiteHelper.COLUMN_RANK + "<1," + EntrySQLiteHelper.COLUMN_RANK + ",id");
  }

  private List<PersistenceObject> query(String selection, String arg, String order)
  {
    final List<PersistenceObject> items = new ArrayList<>();
    final Cursor cursor = _database.query(EntrySQLiteHelper.TABLE, EntrySQLiteHelper.ALL_COLUMNS,
        selection, new String[] { arg }, null, null, order);
    while (cursor.moveToNext())
      items.add(new Entry(cursor));
    cursor.close();
    return items;
  }

  // -----------------------------------------------------------------------

  public synchronized long getTournamentCount(final long tournamentId)
  {
    return count("", tournamentId);
  }

  public synchronized long getRankCount(final long tournamentId)
  {
    return count(" AND " + EntrySQLiteHelper.COLUMN_RANK + ">0", tournamentId);
  }

  public synchronized long getPaidCount(final long tournamentId)
  {
    return count(" AND " + EntrySQLiteHelper.COLUMN_PAID + "<>0", tournamentId);
  }

  private long count(String condition, long tournamentId)
  {
    return DatabaseUtils.queryNumEntries(_database, EntrySQLiteHelper.TABLE,
        REGISTRATIONS + condition, new String[] { String.valueOf(tournamentId) });
  }

  // -----------------------------------------------------------------------

  /**
   * A new entry (id below 1) is inserted and gets its id, a stored one is updated. null is
   * ignored.
   */
  public synchronized void persist(Entry entry)
  {
    if (entry == null) return;

    final long id = entry.getId();
    if (id < 1)
    {
      final long insertId = _database.insert(EntrySQLiteHelper.TABLE, null, getValues(entry));
      if (insertId != -1) entry.setId(insertId);
    }
    else
    {
      _database.update(EntrySQLiteHelper.TABLE, getValues(entry), "id=?",
          new String[] { String.valueOf(id) });
    }
  }

  public synchronized void persist(List<PersistenceObject> entries)
  {
    for (PersistenceObject entry : entries)
      persist((Entry) entry);
  }

  public synchronized int delete(@NonNull Entry entry)
  {
    return _database.delete(EntrySQLiteHelper.TABLE, "id=?",
        new String[] { String.valueOf(entry.getId()) });
  }

  /**
   * Removes every entry of the tournament.
   */
  public synchronized int delete(final long tournamentId)
  {
    return _database.delete(EntrySQLiteHelper.TABLE, EntrySQLiteHelper.COLUMN_TOURNAMENT_ID + "=?",
        new String[] { String.valueOf(tournamentId) });
  }

  public synchronized void resetRanking(final long tournamentId)
  {
    final ContentValues values = new ContentValues(1);
    values.put(EntrySQLiteHelper.COLUMN_RANK, 0);
    _database.update(EntrySQLiteHelper.TABLE, values, EntrySQLiteHelper.COLUMN_TOURNAMENT_ID + "=?",
        new String[] { String.valueOf(tournamentId) });
  }

  // -----------------------------------------------------------------------

  @NonNull
  private ContentValues getValues(@NonNull Entry entry)
  {
    // The id column is left out, and the court number is not stored.
    final ContentValues values = new ContentValues(EntrySQLiteHelper.ALL_COLUMNS.length - 1);
    values.put(EntrySQLiteHelper.COLUMN_TOURNAMENT_ID, entry.getTournamentId());
    values.put(EntrySQLiteHelper.COLUMN_PLAYER_IDS, entry.getPlayerIdString());
    values.put(EntrySQLiteHelper.COLUMN_PSEUDONAME, entry.getPseudoName());
    values.put(EntrySQLiteHelper.COLUMN_SEED, entry.getSeed());
    values.put(EntrySQLiteHelper.COLUMN_RANK, entry.getRank());
    values.put(EntrySQLiteHelper.COLUMN_PAID, entry.getPaid() ? 1 : 0);
    values.put(EntrySQLiteHelper.COLUMN_REMARK, entry.getRemark());
    values.put(EntrySQLiteHelper.COLUMN_GROUP_NUMBER, entry.getGroupNumber());
    values.put(EntrySQLiteHelper.COLUMN_ROUND_ENTRY, entry.getRoundEntry());
    values.put(EntrySQLiteHelper.COLUMN_NOF_BYES, entry.getNofByes());
    values.put(EntrySQLiteHelper.COLUMN_NOF_SPECIAL, entry.getNofSpecial());
    values.put(EntrySQLiteHelper.COLUMN_LAST_ROUND, entry.getLastRound());
    return values;
  }
}
