/*
 * Models one tournament entry and turns it into table rows, display names and export text. Player
 * slots hold ids, and a parallel array caches the loaded Player objects; setPlayerId clears the
 * cached player for that slot. EntryDAO writes every field except the court number and reads the
 * row back through the Cursor constructor. The player ids travel as the comma string from
 * getPlayerIdString. getNames loads players through PlayerDAO on demand, and toString, toCsv and
 * toHtml build on it; toXml and toJson write player ids instead.
 */
package de.torvavio.sportapp.entry;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDAO;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * A registration of up to four players for a tournament, or a team drawn for a melee round
 * (round entry 1). Player slots hold player ids, 0 marks an empty slot; text fields are never
 * null.
 */
public class Entry extends PersistenceObject
{
  private static final String TAG = "# Entry";

  /**
   * Written to the event_id column by EntryDAO; every DAO query selects entries by it.
   */
  private long _tournamentId;
  private final long[] _playerIds = new long[4];
  /**
   * Parallel to _playerIds: a null element means the player is not loaded yet, or its id did not
   * resolve.
   */
  private final Player[] _players = new Player[4];
  private String _pseudoName = "";
  /**
   * A seed of 0 counts as unseeded: toHtml, toXml and toJson leave it out.
   */
  private int _seed;
  /**
   * A rank above 0 counts as ranked; EntryDAO.getRanking puts rank 0 entries last, and
   * resetRanking sets every rank back to 0.
   */
  private int _rank;
  private boolean _paid;
  private String _remark = "";
  private int _groupNumber;
  /**
   * 0 is a registration, 1 a team drawn for a melee round; EntryDAO.getAll returns only the 0 (or
   * NULL) rows.
   */
  private int _roundEntry;
  private int _nofByes;
  private int _nofSpecial;
  private int _lastRound;
  // only in memory: the court the entry is playing on right now
  private int _courtNumber;

  /**
   * Creates a registration, since the round entry stays 0.
   */
  public Entry(long tournamentId)
  {
    _tournamentId = tournamentId;
  }

  public Entry(long tournamentId, int roundEntry)
  {
    this(tournamentId);
    _roundEntry = roundEntry;
  }

  /**
   * Reads the row the cursor is positioned on; a missing column or NULL keeps the default.
   */
  Entry(Cursor c)
  {
    // i holds each column index in turn; -1 means the cursor has no such column, so that field
    // keeps its default.
    int i;
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_ID)) != -1) setId(c.getLong(i));
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_TOURNAMENT_ID)) != -1) _tournamentId = c.getLong(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_PLAYER_IDS)) != -1 && !StringUtils.isBlank(c.getString(i)))
    {
      // "id0,id1,id2,id3", the format getPlayerIdString writes
      final String[] ids = c.getString(i).split(",");
      // More than four ids are ignored, and fewer leave the remaining slots at 0; "5,0,0,0" gives
      // one player in slot 0.
      for (int slot = 0; slot < ids.length && slot < 4; slot++)
        _playerIds[slot] = Long.parseLong(ids[slot].trim());
    }
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_PSEUDONAME)) != -1 && c.getString(i) != null) _pseudoName = c.getString(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_SEED)) != -1) _seed = c.getInt(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_RANK)) != -1) _rank = c.getInt(i);
    // Stored as 1 or 0 by EntryDAO; any non-zero value reads as paid.
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_PAID)) != -1) _paid = c.getInt(i) != 0;
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_REMARK)) != -1 && c.getString(i) != null) _remark = c.getString(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_GROUP_NUMBER)) != -1) _groupNumber = c.getInt(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_ROUND_ENTRY)) != -1) _roundEntry = c.getInt(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_NOF_BYES)) != -1) _nofByes = c.getInt(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_NOF_SPECIAL)) != -1) _nofSpecial = c.getInt(i);
    if ((i = c.getColumnIndex(EntrySQLiteHelper.COLUMN_LAST_ROUND)) != -1) _lastRound = c.getInt(i);
  }

  public long getTournamentId() { return _tournamentId; }

  /**
   * slot must be 0 to 3, or the array access throws.
   */
  public long getPlayerId(int slot) { return _playerIds[slot]; }

  public void setPlayerId(int slot, long playerId)
  {
    _playerIds[slot] = playerId;
    // Clearing the cache makes getNames load the new player.
    _players[slot] = null;
  }

  /**
   * Puts the player into the first empty slot.
   */
  public void addPlayer(long playerId)
  {
    // Ids below 1 count as free; when all four slots are taken, the id is dropped without notice.
    for (int slot = 0; slot < 4; slot++)
      if (_playerIds[slot] < 1)
      {
        setPlayerId(slot, playerId);
        return;
      }
  }

  public int getNofPlayers()
  {
    int n = 0;
    // Counts ids above 0, so the result is 0 to 4.
    for (long id : _playerIds)
      if (id > 0) n++;
    return n;
  }

  String getPlayerIdString()
  {
    // Always four ids, empty slots included, e.g. "12,7,0,0"; the Cursor constructor and the JSON
    // players array read this form.
    return _playerIds[0] + "," + _playerIds[1] + "," + _playerIds[2] + "," + _playerIds[3];
  }

  public String getPseudoName() { return _pseudoName; }
  public void setPseudoName(String pseudoName) { _pseudoName = pseudoName; }

  public int getSeed() { return _seed; }
  public void setSeed(int seed) { _seed = seed; }

  public int getRank() { return _rank; }
  public void setRank(int rank) { _rank = rank; }

  public boolean getPaid() { return _paid; }
  public void setPaid(boolean paid) { _paid = paid; }

  public String getRemark() { return _remark; }
  public void setRemark(String remark) { _remark = remark; }

  public int getGroupNumber() { return _groupNumber; }
  public void setGroupNumber(int groupNumber) { _groupNumber = groupNumber; }

  public int getRoundEntry() { return _roundEntry; }

  public int getNofByes() { return _nofByes; }
  public void setNofByes(int nofByes) { _nofByes = nofByes; }

  public int getNofSpecial() { return _nofSpecial; }
  public void setNofSpecial(int nofSpecial) { _nofSpecial = nofSpecial; }

  public int getLastRound() { return _lastRound; }
  public void setLastRound(int lastRound) { _lastRound = lastRound; }

  public int getCourtNumber() { return _courtNumber; }
  public void setCourtNumber(int courtNumber) { _courtNumber = courtNumber; }

  /**
   * The names of the entry's players ("Last, First"), joined by the separator. A team shows its
   * pseudo name: alone in the compact form, before the player names otherwise. Without players
   * the pseudo name stands alone.
   */
  public String getNames(boolean teams, char separator, boolean compact)
  {
    final StringBuilder sb = new StringBuilder();
    for (int slot = 0; slot < 4; slot++)
    {
      if (_playerIds[slot] < 1) continue;
      if (_players[slot] == null)
      {
        // loaded lazily and cached until the slot changes, as Match does with its entries
        final PlayerDAO playerDao = PlayerDAO.getInstance();
        // get may return null for an id with no stored player; the loop then skips it.
        _players[slot] = playerDao.get(_playerIds[slot]);
        // Pairs the getInstance call above, so the shared PlayerDAO's count stays balanced.
        playerDao.releaseInstance();
      }
      // Because the cache stays null, an id that did not resolve is looked up again on the next
      // call.
      if (_players[slot] == null) continue;
      if (sb.length() > 0) sb.append(separator);
      sb.append(_players[slot]);
    }
    // With pseudo "Tigers" and players A and B: teams false gives "A/B", and a blank pseudo gives
    // the names alone.
    if (StringUtils.isBlank(_pseudoName) || (!teams && sb.length() > 0))
      return sb.toString();
    // Here compact gives "Tigers"; with no players the result is also "Tigers".
    if (compact || sb.length() == 0)
      return _pseudoName;
    // The full form, e.g. "Tigers (A/B)".
    return _pseudoName + " (" + sb + ')';
  }

  @NonNull
  @Override
  public String toString()
  {
    // Teams shown compact, so an entry with a pseudo name shows only that name.
    return getNames(true, '/', true);
  }

  // -----------------------------------------------------------------------

  private static final String CSV_COLS = "ID;PLAYERS;PSEUDO;SEED;RANK;PAID;COMMENT";

  @NonNull
  @Override
  public String csvHeader(char delim)
  {
    // With delim ',' this gives "ID,PLAYERS,PSEUDO,SEED,RANK,PAID,COMMENT\n", one header per row
    // layout of toCsv.
    return CSV_COLS.replace(';', delim) + "\n";
  }

  @NonNull
  @Override
  public String toCsv(char delim)
  {
    // Columns follow csvHeader: player names (teams false, so no pseudo mixed in), then the pseudo
    // name on its own, and paid as 1 or 0.
    return "" + getId() + delim + getNames(false, '/', false) + delim + _pseudoName + delim + _seed
        + delim + _rank + delim + (_paid ? 1 : 0) + delim + _remark + "\n";
  }

  /**
   * One row: number, rank, players, pseudo name, seed, remark; a 0 or blank value is an empty
   * cell.
   */
  @NonNull
  @Override
  public String toHtml(int index)
  {
    // index is the row number the caller passes in, not the entry id.
    return "<tr>\n  <td>" + index
        + "</td>\n  <td>" + (_rank > 0 ? String.valueOf(_rank) : "")
        + "</td>\n  <td>" + TextUtils.htmlEncode(getNames(false, '/', false))
        + "</td>\n  <td>" + (StringUtils.isBlank(_pseudoName) ? "" : TextUtils.htmlEncode(_pseudoName))
        + "</td>\n  <td>" + (_seed > 0 ? String.valueOf(_seed) : "")
        + "</td>\n  <td>" + (StringUtils.isBlank(_remark) ? "" : TextUtils.htmlEncode(_remark))
        + "</td>\n</tr>\n";
  }

  @NonNull
  @Override
  public String toXml()
  {
    final StringBuilder sb = new StringBuilder("<entry id=\"");
    sb.append(getId()).append('"');
    // Always written, even "0,0,0,0" for an entry without players.
    sb.append(" players=\"").append(getPlayerIdString()).append('"');
    // Only set text fields become attributes, HTML-encoded so quotes and angle brackets cannot
    // break the attribute.
    if (!StringUtils.isBlank(_pseudoName)) sb.append(" pseudo=\"").append(TextUtils.htmlEncode(_pseudoName)).append('"');
    if (_seed > 0) sb.append(" seed=\"").append(_seed).append('"');
    if (_rank > 0) sb.append(" rank=\"").append(_rank).append('"');
    if (_paid) sb.append(" paid=\"1\"");
    if (!StringUtils.isBlank(_remark)) sb.append(" comment=\"").append(TextUtils.htmlEncode(_remark)).append('"');
    sb.append(" />");
    return sb.toString();
  }

  @NonNull
  @Override
  public String toJson()
  {
    final StringBuilder sb = new StringBuilder("  {\n");
    // The id string is already valid JSON numbers, e.g. [12,7,0,0].
    sb.append("    \"players\": [").append(getPlayerIdString()).append("],\n");
    if (!StringUtils.isBlank(_pseudoName)) sb.append("    \"pseudo\": ").append(JSONObject.quote(_pseudoName)).append(",\n");
    if (_seed > 0) sb.append("    \"seed\": ").append(_seed).append(",\n");
    if (_rank > 0) sb.append("    \"rank\": ").append(_rank).append(",\n");
    if (_paid) sb.append("    \"paid\": true,\n");
    if (!StringUtils.isBlank(_remark)) sb.append("    \"comment\": ").append(JSONObject.quote(_remark)).append(",\n");
    // id comes last, so every optional field can end with ",\n"
    sb.append("    \"id\": ").append(getId());
    sb.append("\n  }");
    return sb.toString();
  }
}
