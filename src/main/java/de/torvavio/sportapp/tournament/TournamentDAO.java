/*
 * Reads and writes Tournament rows in the SQLite table tournaments through one shared instance
 * that counts its users. getInstance(Context) creates the instance once. Each getInstance call
 * opens the database when no user holds it and raises the count, while releaseInstance lowers the
 * count and closes the helper at zero, so the calls must come in pairs. persist inserts or updates
 * depending on whether the id is negative. getValues writes the same column names that the
 * Tournament Cursor constructor reads back.
 */
package de.torvavio.sportapp.tournament;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.db.SQLite;
import de.torvavio.sportapp.db.SportDAO;

import java.util.ArrayList;
import java.util.List;

public class TournamentDAO extends SportDAO {
    private static final String TAG = "# TournamentDAO";
    /**
     * When true, open reruns the helper's onCreate on every open, not only when the table is
     * missing.
     */
    private static final boolean START_WITH_FRESH_TABLE = false;

    private static TournamentDAO _instance;
    private static int _instanceCount;

    private final TournamentSQLiteHelper _dbHelper;

    /**
     * Throws RuntimeException if no call taking a Context has created the instance yet.
     */
    private static synchronized TournamentDAO getInstance() {
        if (_instance == null) {
            throw new RuntimeException("TournamentDAO must be initialized with a context");
        }
        if (_instanceCount < 1) {
            _instance.open();
        }
        _instanceCount++;
        return _instance;
    }

    public static synchronized TournamentDAO getInstance(Context ctx) {
        if (_instance == null) {
            _instanceCount = 0;
            _instance = new TournamentDAO(ctx);
        }
        return getInstance();
    }

    public void releaseInstance() {
        // The count is guarded by the class lock, as in getInstance.
        synchronized (TournamentDAO.class) {
            // Two holders releasing in turn take the count from 2 to 1, which keeps the database
            // open, and then from 1 to 0, which closes it. A count that falls below zero is reset
            // to 0.
            _instanceCount--;
            if (_instanceCount < 1) {
                _dbHelper.close();
                _instanceCount = 0;
            }
        }
    }

    private TournamentDAO(Context ctx) {
        _dbHelper = new TournamentSQLiteHelper(ctx);
    }

    private synchronized void open() {
        _database = _dbHelper.getWritableDatabase();
        // Creates the table when it does not exist yet, so a first open on a fresh database works.
        if (START_WITH_FRESH_TABLE || ! SQLite.tableExists(_database, "tournaments")) {
            _dbHelper.onCreate(_database);
        }
    }

    public long getCount() {
        return getCount("tournaments");
    }

    public synchronized Tournament get(long id) {
        // An id of -1 counts as no tournament and returns null without a query.
        if (id == -1L) {
            return null;
        }
        Cursor cursor = _database.query("tournaments",
                TournamentSQLiteHelper.ALL_COLUMNS,
                "id=?",
                new String[]{String.valueOf(id)}, null, null,
                "name");

        if (cursor == null) {
            return null;
        }
        Tournament tournament = null;
        // Only the first row is read; an id with no matching row gives null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            tournament = new Tournament(cursor);
        }
        cursor.close();
        return tournament;
    }

    public synchronized List<PersistenceObject> getAll() {
        List<PersistenceObject> tournamentList = new ArrayList<>();

        Cursor cursor;
        try {
            // Rows come ordered by status, then by name. A failing query yields an empty list
            // instead of an exception.
            cursor = _database.query("tournaments",
                    TournamentSQLiteHelper.ALL_COLUMNS, null, null, null, null,
                    "status,name");
        } catch (SQLiteException sqle) {
            return tournamentList;
        }

        if (cursor == null) {
            return tournamentList;
        }
        while (cursor.moveToNext()) {
            tournamentList.add(new Tournament(cursor));
        }
        cursor.close();

        return tournamentList;
    }

    public synchronized boolean persist(Tournament tournament) {
        long id = tournament.getId();
        // A negative id means the tournament is not yet stored: it is inserted, and the row id the
        // database returns becomes its id. Otherwise the row is updated by id, and the method
        // returns false unless exactly one row changed.
        if (id < 0L) {
            id = _database.insert("tournaments",
                    null, getValues(tournament));
            // insert returns -1 on failure, and the tournament then keeps its old id.
            if (id == -1L) {
                return false;
            }
            tournament.setId(id);
        } else {
            int updated = _database.update("tournaments",
                    getValues(tournament), "id=?", new String[]{String.valueOf(id)});
            if (updated != 1) {
                return false;
            }
        }
        return true;
    }

    public synchronized int delete(Tournament tournament) {
        return _database.delete("tournaments",
                "id=?",
                new String[]{String.valueOf(tournament.getId())});
    }

    private ContentValues getValues(Tournament tournament) {
        // Sized to the column count. The id is not put, so an insert gets a new id and an update
        // leaves the id unchanged.
        ContentValues values = new ContentValues(TournamentSQLiteHelper.ALL_COLUMNS.length);
        values.put("name", tournament.getName());
        values.put("remark", tournament.getRemark());
        values.put("mode", tournament.getMode());
        values.put("players_per_team", tournament.getNofPlayersPerTeam());
        values.put("games_per_match", tournament.getNofGamesPerMatch());
        values.put("points_per_game", tournament.getNofPointsPerGame());
        values.put("fee_per_entry", tournament.getFeePerEntry());
        values.put("status", tournament.getStatus());
        values.put("size", tournament.getSize());
        values.put("winner_points", tournament.getWinnerPoints());
        values.put("ranking_mode", tournament.getRankingMode());
        values.put("team_size", tournament.getTeamSize());
        values.put("bye_mode", tournament.getByeMode());
        return values;
    }

}
