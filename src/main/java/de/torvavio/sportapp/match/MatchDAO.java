/*
 * Reads and writes Match rows of the "matches" table through one shared database handle. Callers
 * get the single instance from getInstance, which opens the database for the first holder and
 * creates the table if it is absent, and they must call releaseInstance when done. Lookups build
 * Match objects from cursors with its cursor constructor. persist and add turn a Match into column
 * values with getValues and store the row id returned by the database back into the match. A
 * failed insert is reported in a dialog built on the caller's context.
 */
package de.torvavio.sportapp.match;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.db.SQLite;
import de.torvavio.sportapp.db.SportDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference-counted singleton around one MatchSQLiteHelper. The first acquire opens the database,
 * and the release that brings the count to 0 closes it. Every getInstance call
 * needs exactly one releaseInstance.
 */
public class MatchDAO extends SportDAO
{
    private static final String TAG = "# MatchDAO";

    /**
     * The one instance and its number of current holders; both change only under the class lock.
     */
    private static MatchDAO _instance;
    private static int _instanceCount;

    private final MatchSQLiteHelper _dbHelper;

    /**
     * Passed to open on each first acquire; false makes open use the writable database.
     */
    private static final boolean START_WITH_FRESH_TABLE = false;

    //--------------------------------------------------------------------------------------------------
    public static synchronized MatchDAO getInstance()
    //--------------------------------------------------------------------------------------------------
    {
        // getInstance(Context) must have run once before this overload, since only it creates the
        // instance.
        if ( _instance == null )
            throw new RuntimeException( "MatchDAO must be initialized with a context" );

        // Opening happens only when there are no holders, which is also the state after the last
        // release closed the helper, so a later acquire opens it again.
        if ( _instanceCount < 1 )
            _instance.open( START_WITH_FRESH_TABLE );

        _instanceCount++;

        return _instance;
    }


    //--------------------------------------------------------------------------------------------------
    public static synchronized MatchDAO getInstance( Context context )
    //--------------------------------------------------------------------------------------------------
    {
        if ( _instance == null )
        {
            // The count starts at 0 for the new instance, so the getInstance call below opens the
            // database and counts this caller as the first holder.
            _instanceCount = 0;
            _instance = new MatchDAO( context );
        }
        return getInstance();
    }


    //----------------------------------------------------------------------------------------------
    public void releaseInstance()
    //----------------------------------------------------------------------------------------------
    {
        // Closes when the last holder releases. Resetting to 0 keeps surplus releases from driving
        // the count negative, so the next acquire opens again. The count is guarded by the class
        // lock, as in getInstance.
        synchronized ( MatchDAO.class )
        {
            if ( --_instanceCount < 1 )
            {
                _dbHelper.close();
                _instanceCount = 0;
            }
        }
    }



    //----------------------------------------------------------------------------------------------
    private MatchDAO( Context context )
    //----------------------------------------------------------------------------------------------
    {
        // Only the helper is created here; the database is opened later by open, called from
        // getInstance.
        _dbHelper = new MatchSQLiteHelper( context );
    }


    //----------------------------------------------------------------------------------------------
    private synchronized void open( boolean startWithFreshTable )
    //----------------------------------------------------------------------------------------------
    {
        // Takes the handle from the helper; with START_WITH_FRESH_TABLE false this is the writable
        // database, which persist, add and deleteAllEntries need.
        _database = startWithFreshTable ? _dbHelper.getReadableDatabase() : _dbHelper.getWritableDatabase();

        // Runs the helper's create step directly when the matches table is absent, so later
        // queries find the table.
        if ( !SQLite.tableExists( _database, "matches" ) )
        {
			_dbHelper.onCreate( _database );
        }
    }


    public Match get( long matchId )
    //----------------------------------------------------------------------------------------------
    {
        // -1 is the id of a match never stored, so no query is made.
        if ( matchId == -1 )
            return null;

		Cursor cursor = _database.query( "matches",
				MatchSQLiteHelper.ALL_COLUMNS,
				"id=?",
				new String[] { String.valueOf( matchId ) },
				null, null, null );
		if ( cursor == null )
            return null;

        Match result = null;
        // Only the first matching row is used; the cursor is moved onto it because the Match
        // cursor constructor reads the current row.
        if ( cursor.getCount() > 0 )
        {
            cursor.moveToFirst();
            result = new Match( cursor );
        }
        cursor.close();
        return result;
    }


    public Match get( long tournamentID, int roundNr, int matchNr )
    //----------------------------------------------------------------------------------------------
    {
        // -1 is taken as no tournament. A tournament, round and number triple should match one
        // row; if several do, the first is returned.
        if ( tournamentID == -1 )
            return null;

        Cursor cursor = _database.query(
                "matches",
                MatchSQLiteHelper.ALL_COLUMNS,
                "tournament_id=? AND " +
                        "round=? AND " + "number=?",
                new String[]{String.valueOf( tournamentID ), String.valueOf( roundNr ),
                             String.valueOf( matchNr )},
                null, null, null );

        if ( cursor == null )
            return null;

        Match result = null;
        if ( cursor.getCount() > 0 )
        {
            cursor.moveToFirst();
            result = new Match( cursor );
        }
        cursor.close();
        return result;
    }


    //----------------------------------------------------------------------------------------------
    /**
     * @return read matches (empty if none)
     */
    public synchronized ArrayList getAll( long tournamentID )
    //----------------------------------------------------------------------------------------------
    {
        ArrayList<Match> list = new ArrayList<>();

        Cursor cursor = _database.query(
                "matches",
                MatchSQLiteHelper.ALL_COLUMNS,
                "tournament_id=?",
                new String[]{ String.valueOf( tournamentID ) },
                null, null, null );
        if ( cursor != null )
        {
            // moveToNext starts before the first row, so each row is read once and no rows give an
            // empty list; the cursor is closed after the loop.
            while ( cursor.moveToNext() )
            {
                list.add( new Match( cursor ) );
            }
            cursor.close();
        }

        return list;
    }


    //--------------------------------------------------------------------------------------------------
    /**
     * Read matches for round and tournament from database
     *
     * @param tournamentId   PK of Tournament
     * @param roundNr        Round ("group")
     * @return read matches (never null; size=0 means empty)
     */
    public synchronized List<Match> getAll( final long tournamentId, final int roundNr )
    //--------------------------------------------------------------------------------------------------
    {
        List<Match> list = new ArrayList<>();

        // Same as the tournament-wide read, narrowed to one round.
        Cursor cursor = _database.query( "matches",
                MatchSQLiteHelper.ALL_COLUMNS,
                "tournament_id=? AND " +
                        "round=?",
                new String[]{ String.valueOf( tournamentId ), String.valueOf( roundNr ) },
                null, null, null );
        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                list.add( new Match( cursor ) );
            }
            cursor.close();
        }

        return list;
    }


    //--------------------------------------------------------------------------------------------------
    /**
     * Liest alle Spiele mit gegebener tournamentId und entryId (als Home- oder Guest-Kontestant)
     * aus der Datenbank
     *
     * @param tournamentId Turnier-ID
     * @param entryId      ID von Team/Spieler
     * @return vektor mit gefundenen Spielen
     */
    public synchronized ArrayList<Match> getEntryMatches( long tournamentId, long entryId )
    //----------------------------------------------------------------------------------------------
    {
        ArrayList<Match> list = new ArrayList<>();

        // The entry id is bound twice, once per side, so a match is found whichever side the entry
        // plays on; the parentheses keep the tournament condition applying to both.
        Cursor cursor = _database.query(
                "matches",
                MatchSQLiteHelper.ALL_COLUMNS,
                "tournament_id=? AND " +
                        " ( " + "home_id=? OR " +
                        "guest_id=? ) ",
                new String[]{ String.valueOf( tournamentId ),
                              String.valueOf( entryId ), String.valueOf( entryId ) },
                null, null, null );

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                list.add( new Match( cursor ) );
            }
            cursor.close();
        }

        return list;
    }


    public synchronized void persist( final Context context, final Match match )
    //----------------------------------------------------------------------------------------------
    {
        long matchId = match.getId();
        // A negative id means the match has no row yet and is inserted; otherwise the row with
        // that id is updated.
        if ( matchId < 0 )
        {
            long newId = _database.insert( "matches", null, getValues( match ) );
            // insert returns -1 on failure; the dialog needs a context that can show windows, and
            // the match keeps its negative id, so a later persist tries to insert again.
            if ( newId == -1 )
            {
                AlertDialog.Builder ad = new AlertDialog.Builder( context );
                ad.setTitle( "ERROR during database write" )
                        .setMessage( "Uninstall app and re-install in order to upgrade to actual database version" )
                        .setPositiveButton( android.R.string.ok, null )
                        .show();
            }
            else
                match.setId( newId );
        }
        else
        {
            // An id with no row updates nothing and raises no error.
            _database.update(
				   "matches",
				   getValues( match ),
				   "id=?",
				   new String[] { String.valueOf( matchId ) } );
        }
    }


    public synchronized void add( final Context context, final List<Match> groups )
    //----------------------------------------------------------------------------------------------
    {
        // Every match is inserted as a new row, whatever its current id.
        for ( Match group : groups )
        {
            long newId = _database.insert( "matches", null, getValues( group ) );
            if ( newId == -1 )
            {
                AlertDialog.Builder ad = new AlertDialog.Builder( context );
                ad.setTitle( "ERROR during database write" )
                        .setMessage( "Uninstall app and re-install in order to upgrade to actual database version" )
                        .setPositiveButton( android.R.string.ok, null )
                        .show();
                // Stops at the first failed insert; matches before it keep their rows and new ids,
                // later ones stay unstored.
                return;
            }
            else
                group.setId( newId );
        }
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Delete all matches of the given tournament from database
     *
     * @param pkTournament Tournament, whose matches are to be deleted
     */
    public synchronized void deleteAllEntries( long pkTournament )
    //--------------------------------------------------------------------------------------------------
    {
        // Removes every match row of that tournament in one statement; other tournaments are
        // untouched.
        _database.delete(
                "matches",
                "tournament_id=?",
                new String[]{ String.valueOf( pkTournament ) } );
    }


    //----------------------------------------------------------------------------------------------
    private ContentValues getValues( Match match )
    //----------------------------------------------------------------------------------------------
    {
        // No id value is put, so an insert leaves the key to the database and an update never
        // changes it. The result column gets the ten-number compact string that the Match cursor
        // constructor parses.
        ContentValues values = new ContentValues( MatchSQLiteHelper.ALL_COLUMNS.length - 1 );

        values.put( "tournament_id", match.getTournamentId() );
        values.put( "round", match.getRoundNumber() );
        values.put( "number", match.getMatchNumber() );
        values.put( "court", match.getCourtNumber() );

        values.put( "home_id", match.getHomeId() );
        values.put( "guest_id", match.getGuestId() );
        values.put( "result", match.getCompactResultString() );
        values.put( "walkover", match.getWalkover() );
        values.put( "remark", match.getRemark() );

        return values;
    }
}
