/*
 * Holds one tournament match: its place in a round, its two competitors by id and up to five set
 * scores, and derives a status, a winner and several text forms from that state. MatchDAO builds
 * instances from database rows through the cursor constructor and writes them back through the
 * getters, with the scores kept as the comma list from getCompactResultString. Status is worked
 * out on each call from the competitor ids and the court number, where a court equal to DONE marks
 * a finished match. Competitor entries are fetched lazily from EntryDAO and cached until the id
 * changes.
 */
package de.torvavio.sportapp.match;

import android.database.Cursor;
import android.text.TextUtils;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

//==================================================================================================
public class Match extends PersistenceObject
//==================================================================================================
{
    //----- Logger ---------------------------------------------------------------------------------
    private static final String TAG = "# Match";

    //----- statics --------------------------------------------------------------------------------
    public static final int OPEN = -1;                  // Status: Spiel offen
    public static final int READY = -2;                 // Status: Bereit zur Zuteilung auf einen Platz
    public static final int RUNNING = -3;               // Status: auf einem Court anwesend
    public static final int DONE = -4;                  // Status: fertig ge-punkted
    /**
     * Used as a competitor id for a slot without an opponent; getWinner gives such a match to the
     * other side, and because it is below 1, getHome, getGuest, toXml and toJson treat it like an
     * unset id.
     */
    public static final long BYE = -88;                 // ID für BYE-Matches

    /**
     * Column names for CSV export, joined by ';' here; csvHeader swaps in the caller's separator,
     * so with ',' the header reads ID,GROUP,NR and so on, ending in a newline.
     */
    private static final String CSV_COLS = "ID;GROUP;NR;HOME;GUEST;RESULT;WALKOVER;COMMENT";

    //----- instance members -----------------------------------------------------------------------
    private long _tournamentId = -1;            // Turnier-ID
    private int _roundNumber;                   // Runde (Gruppe)
    private int _matchNumber;                   // Spielnummer innerhalb der Runde
    private int _courtNumber;                   // Nummer des Spielfelds/Tisches

    /**
     * -1 means no competitor assigned yet; getStatus reports OPEN while either id is still -1.
     */
    private long _homeId = -1;                  // ID des Home-Kontestanten
    private long _guestId = -1;                 // ID des Guest-Kontestanten
    /**
     * Cached entries for the two ids; setHomeId and setGuestId null them so the next getHome or
     * getGuest loads the entry again.
     */
    private Entry _home;
    private Entry _guest;

    /**
     * Row i holds set i+1, column 0 the home points and column 1 the guest points; unplayed sets
     * stay 0:0, which the text formatters treat as not played.
     */
    private final int[][] _result = new int[5][2];  // 5 Sätze, jeder Satz: gewonnene Punkte Home:Guest
    private int _walkover;                          // Walkover-Kennung
    public long _winner;                            // Gewinner
    private String _remark = "";                    // Memo zum Spiel

    /**
     * Default constructor for creating virgin groups
     */
    public Match()
    //------------------------------------------------------------------------------------------
    {
    }


    //------------------------------------------------------------------------------------------
    /**
     * Constructor for a match of the given tournament, round and number
     */
    public Match( long tournamentId, int round, int nr )
    //------------------------------------------------------------------------------------------
    {
        setTournamentId( tournamentId );
        setRoundNumber( round );
        setMatchNumber( nr );
    }

    //------------------------------------------------------------------------------------------
    /**
     * Constructor filling an entry from the database
     *
     * @param cursor database cursor pointing to the selected record
     */
    Match( Cursor cursor )
    //------------------------------------------------------------------------------------------
    {
        // A null or empty cursor, or one without columns, leaves every field at its default (ids
        // -1, scores 0). The caller must already have moved the cursor onto the row to read.
        if ( cursor == null || cursor.getCount() < 1
                || cursor.getColumnCount() < 1 )
            //------------------------------------------------------------------------------------------
            return;

        int colIdx;
        // Each column is read only when the cursor has it, so a projection lacking a column keeps
        // that field's default.
        if ( ( colIdx = cursor.getColumnIndex( "id" ) ) != -1 )
        {
            setId( cursor.getLong( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "tournament_id" ) ) != -1 )
        {
            setTournamentId( cursor.getLong( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "round" ) ) != -1 )
        {
            setRoundNumber( cursor.getInt( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "number" ) ) != -1 )
        {
            setMatchNumber( cursor.getInt( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "court" ) ) != -1 )
        {
            setCourtNumber( cursor.getInt( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "home_id" ) ) != -1 )
        {
            setHomeId( cursor.getLong( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "guest_id" ) ) != -1 )
        {
            setGuestId( cursor.getLong( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "result" ) ) != -1 )
        {
            // The text is the flat list written by getCompactResultString, home and guest points
            // alternating. j flips between the two columns and i moves on after each guest value,
            // so "11,5,9,11" fills set 1 with 11:5 and set 2 with 9:11. Reading stops after five
            // sets, extra values are ignored, missing sets stay 0, and a non-numeric token makes
            // parseInt throw.
            String[] scores = cursor.getString( colIdx ).split( "," );
            int i = 0;
            int j = 0;
            for ( String score : scores )
            {
                _result[i][j] = Integer.parseInt( score );
                j = 1 - j;
                if ( ( j == 0 ) && ( ++i >= 5 ) )
                    break;
            }
        }

        if ( ( colIdx = cursor.getColumnIndex( "court" ) ) != -1 )
        {
            setCourtNumber( cursor.getInt( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "walkover" ) ) != -1 )
        {
            setWalkover( cursor.getInt( colIdx ) );
        }

        if ( ( colIdx = cursor.getColumnIndex( "remark" ) ) != -1 )
        {
            setRemark( cursor.getString( colIdx ) );
        }
    }


    //------------------------------------------------------------------------------------------
    /**
     * Constructor to be used to prepare a match before write to database
     *
     * @param tournamentId ID of the enclosing tournament
     * @param roundNr      Round number
     * @param matchNr      Number inside the tournament
     * @param homeId       ID of home competitor
     * @param guestId      ID of guest competitor
     */
    public Match( long tournamentId, int roundNr, int matchNr, long homeId, long guestId )
    //------------------------------------------------------------------------------------------
    {
        // Delegates so tournament, round and number are set as in the three-argument constructor;
        // the court stays 0, so with both ids set the status starts as READY.
        this( tournamentId, roundNr, matchNr );

        setHomeId( homeId );
        setGuestId( guestId );
    }


    //------------------------------------------------------------------------------------------
    public long getTournamentId()
    //------------------------------------------------------------------------------------------
    {
        return _tournamentId;
    }

    private void setTournamentId( long id )
    {
        _tournamentId = id;
    }

    //------------------------------------------------------------------------------------------
    public int getRoundNumber()
    //------------------------------------------------------------------------------------------
    {
        return _roundNumber;
    }

    private void setRoundNumber( int round )
    {
        _roundNumber = round;
    }

    //------------------------------------------------------------------------------------------
    public int getMatchNumber()
    //------------------------------------------------------------------------------------------
    {
        return _matchNumber;
    }

    private void setMatchNumber( int matchNumber )
    {
        _matchNumber = matchNumber;
    }

    //------------------------------------------------------------------------------------------
    public int getCourtNumber()
    //------------------------------------------------------------------------------------------
    {
        return _courtNumber;
    }

    public void setCourtNumber( int courtNumber )
    {
        _courtNumber = courtNumber;
    }

    //------------------------------------------------------------------------------------------
    public long getHomeId()
    //------------------------------------------------------------------------------------------
    {
        return _homeId;
    }

    public void setHomeId( long home )
    {
        // Changing the id drops the cached entry, so getHome cannot return the competitor of a
        // previous id.
        _homeId = home;
        _home = null;
    }

    //------------------------------------------------------------------------------------------
    public long getGuestId()
    //------------------------------------------------------------------------------------------
    {
        return _guestId;
    }

    public void setGuestId( long guest )
    {
        _guestId = guest;
        _guest = null;
    }

    //------------------------------------------------------------------------------------------
    public int[][] getResult()
    //------------------------------------------------------------------------------------------
    {
        // Returns the live array, so a caller that writes into it changes this match's scores
        // directly.
        return _result;
    }

    public void setResult( int homeScore, int guestScore )
    {
        // Puts a single-set score into set 1 and zeroes sets 2 to 5; setResult(11, 7) gives the
        // compact string "11,7,0,0,0,0,0,0,0,0".
        _result[0][0] = homeScore;
        _result[0][1] = guestScore;
        for ( int i = 1; i < 5; i++ )
        {
            _result[i][0] = 0;
            _result[i][1] = 0;
        }
    }


    //------------------------------------------------------------------------------------------
    public int getStatus()
    //------------------------------------------------------------------------------------------
    {
        // Checked in order: a missing competitor outranks any court value, court 0 means waiting
        // for a court, a court equal to DONE (-4) marks a finished match, and any other court
        // number means it is being played there. Finishing a match is therefore recorded by
        // setting the court number to DONE.
        if ( _homeId == -1 || _guestId == -1 )
            return OPEN;
        else if ( _courtNumber == 0 )
            return READY;
        else if ( _courtNumber == DONE )
            return DONE;
        else
            return RUNNING;
    }

    //------------------------------------------------------------------------------------------
    /**
     * @return Home competitor (if already known); otherwise null
     */
    public Entry getHome()
    //------------------------------------------------------------------------------------------
    {
        // Ids below 1 cover both -1 (unset) and BYE (-88), so neither leads to a database lookup.
        if ( _homeId < 1 )
            return null;
        else if ( _home == null )
        {
            // The entry is loaded lazily and cached until setHomeId. Each getInstance is balanced
            // by releaseInstance, so the DAO's reference count ends where it started.
            EntryDAO entryDao = EntryDAO.getInstance();
            _home = entryDao.get( _homeId );
            entryDao.releaseInstance();
        }

        return _home;
    }

    //------------------------------------------------------------------------------------------
    /**
     * @return Guest competitor (if already known); otherwise null
     */
    public Entry getGuest()
    //------------------------------------------------------------------------------------------
    {
        // Same lookup and caching as getHome, for the guest side, again pairing getInstance with
        // releaseInstance.
        if ( _guestId < 1 )
            return null;
        else if ( _guest == null )
        {
            EntryDAO entryDao = EntryDAO.getInstance();
            _guest = entryDao.get( _guestId );
            entryDao.releaseInstance();
        }

        return _guest;
    }


    //------------------------------------------------------------------------------------------
    /**
     * @param nofSets number of sets to evaluate
     * @return winning team: 0 = home, 1 = guest, -1 = no decision
     */
    public int getWinner( int nofSets )
    //------------------------------------------------------------------------------------------
    {
        // A BYE side loses outright: a home BYE gives the guest the match unless the guest is BYE
        // too, which yields no decision. Sets are not looked at in these cases.
        if ( getHomeId() == BYE )
            return getGuestId() != BYE ? 1 : -1;
        else if ( getGuestId() == BYE )
            return 0;
        else
        {
            int scoreHome = 0;
            int scoreGuest = 0;
            // nofSets must lie between 0 and 5, because each set indexes a row of the five-row
            // result array. Drawn sets, including unplayed 0:0 ones, count for neither side.
            for ( int set = 0; set < nofSets; set++ )
            {
                if ( _result[set][0] > _result[set][1] )
                    scoreHome++;
                else if ( _result[set][1] > _result[set][0] )
                    scoreGuest++;
            }

            // A side needs a majority of the sets: middle is 3 for 5 sets, 2 for 3 sets, 1 for 1
            // set. E.g. 11:5, 8:11, 11:9, 0:0, 0:0 with nofSets 5 counts 2:1, neither reaches 3,
            // so -1.
            int middle = ( nofSets + 1 ) / 2;
            if ( scoreHome >= middle )
                return 0;
            else if ( scoreGuest >= middle )
                return 1;
            else
                return -1;      // keine Entscheidung möglich!
        }
    }

    public long getWinnerId( int nofSets )
    {
        // Maps the side index from getWinner onto that competitor's id, or -1 when undecided; a
        // match with a home BYE thus yields the guest id.
        return switch ( getWinner( nofSets ) )
        {
            case 0 ->  _homeId;
            case 1 ->  _guestId;
            default -> -1L;
        };
    }



    //------------------------------------------------------------------------------------------
    /**
     * Produce a result string of the played sets
     *
     * @param nofSets number of sets
     * @return Result in format "5:11 13:15 7:11 14:12 15:13"
     */
    private String getNiceResultString( int nofSets )
    //------------------------------------------------------------------------------------------
    {
        StringBuilder sb = new StringBuilder( nofSets * 6 );
        for ( int i = 0; i < nofSets; i++ )
        {
            // Set 1 is always printed; the first later set with equal scores, such as an unplayed
            // 0:0, ends the output. E.g. 11:5, 11:7, 0:0 with nofSets 5 gives "11:5 11:7".
            if ( i > 0 && _result[i][0] == _result[i][1] )
            {
                break;
            }
            sb.append( _result[i][0] );
            sb.append( ':' );
            sb.append( _result[i][1] );
            sb.append( ' ' );
        }
        // Drops the trailing space. nofSets must be at least 1; otherwise the builder is
        // empty and this call throws.
        sb.deleteCharAt( sb.length() - 1 );

        return sb.toString();
    }


    //------------------------------------------------------------------------------------------
    /**
     * Compact result string of all sets:
     * <pre>
     *     [0],[1] = erster Satz (Home, Guest)
     *     [2],[3] = zweiter Satz (Home, Guest)
     *     ...
     * </pre>
     *
     * @return e.g. "0,4,1,3,2,2,3,1,0,0"
     */
    public String getCompactResultString()
    //------------------------------------------------------------------------------------------
    {
        StringBuilder sb = new StringBuilder( 30 );

        // All five sets are written whether played or not, giving exactly ten numbers; the cursor
        // constructor parses this format back from the result column.
        for ( int[] set : _result )
        {
            sb.append( set[0] );
            sb.append( ',' );
            sb.append( set[1] );
            sb.append( ',' );
        }

        // Removes the comma after the last guest value.
        sb.deleteCharAt( sb.length() - 1 );

        return sb.toString();
    }


    private String getXmlResultString()
    //--------------------------------------------------------------------------------------------------
    {
        StringBuilder sb = new StringBuilder( 30 );

        // i counts only written sets, so attribute numbers stay consecutive; a first set of 11:5
        // becomes result11="11" result12="5".
        int i = 1;
        for ( int[] set : _result )
        {
            // the first set is always written, later sets only if scored
            if ( i > 1 && set[0] <= 0 && set[1] <= 0 )
                continue;
            sb.append( " result" ).append( i );
            sb.append( "1=\"" ).append( set[0] ).append( "\" result" );
            sb.append( i ).append( "2=\"" ).append( set[1] ).append( '\"' );
            i++;
        }

        return sb.toString();
    }


    private String getJsonResultString()
    //--------------------------------------------------------------------------------------------------
    {
        StringBuilder sb = new StringBuilder();

        // Writes one flat JSON array of home and guest points, e.g. [11,5, 11,7] for two played
        // sets.
        sb.append( "[" );
        boolean first = true;
        for ( int[] set : _result )
        {
            // the first set is always written, later sets only if scored
            if ( !first && set[0] <= 0 && set[1] <= 0 )
                continue;
            sb.append( set[0] ).append( ',' );
            sb.append( set[1] ).append( ',' ).append( ' ' );
            first = false;
        }
        // delete trailing ', '
        sb.delete( sb.length() - 2, sb.length() );

        sb.append( "]" );

        return sb.toString();
    }


    //------------------------------------------------------------------------------------------
    /**
     * @param nofSets number of sets
     * @return Result String with textual results ("4:15"), sets after the decision are omitted
     */
    public String getResultString( int nofSets )
    //------------------------------------------------------------------------------------------
    {
        // Same majority rule as getWinner; output stops at the set that decides the match, so
        // later sets are left out. E.g. nofSets 5 with 11:5, 11:7, 11:9, 0:0 gives "11:5 11:7
        // 11:9".
        int middle = ( nofSets + 1 ) / 2;
        int scoreHome = 0;
        int scoreGuest = 0;

        StringBuilder sb = new StringBuilder( nofSets * 6 );

        for ( int set = 0; set < nofSets; set++ )
        {
            sb.append( _result[set][0] ).append( ':' ).append( _result[set][1] );
            // In a BYE match only the first set is printed.
            if ( _homeId == BYE || _guestId == BYE )
                break;
            else
            {
                if ( _result[set][0] > _result[set][1] )
                    scoreHome++;
                else if ( _result[set][1] > _result[set][0] )
                    scoreGuest++;
                if ( Math.max( scoreHome, scoreGuest ) >= middle )
                    break;
                sb.append( " " );

            }
        }

        return sb.toString();
    }

    //------------------------------------------------------------------------------------------
    /**
     * Return the score of won sets (e.g. "3:0"); with less than 2 sets or a BYE match
     * the score of the first set is returned.
     *
     * @param nofSets number of sets
     * @param turnaround    if true then the guest score is put first
     * @return score string, empty if the match is not done
     */
    public String getResultString( int nofSets, boolean turnaround )
    //------------------------------------------------------------------------------------------
    {
        int i;
        int middle;
        int scoreHome;
        int scoreGuest;

        // Only finished matches, whose court equals DONE, get a score.
        if ( getStatus() != Match.DONE )
            return "";

        // With fewer than two sets or a BYE side, the first set's points are reported instead of a
        // count of won sets.
        if ( nofSets < 2 || _homeId == Match.BYE || _guestId == Match.BYE )
        {
            scoreHome = _result[0][0];
            scoreGuest = _result[0][1];
        } else
        {
            middle = ( nofSets + 1 ) / 2;
            scoreHome = scoreGuest = 0;

            // Counts won sets until one side has the majority; e.g. 11:5, 8:11, 11:9, 11:3 with
            // nofSets 5 gives 3:1 and the fifth set is never read.
            for ( i = 0; i < nofSets; i++ )
            {
                if ( _result[i][0] > _result[i][1] )
                    scoreHome++;
                else if ( _result[i][1] > _result[i][0] )
                    scoreGuest++;
                if ( Math.max( scoreHome, scoreGuest ) >= middle )
                    break;
            }
        }

        // turnaround swaps the order, so the same 3:1 reads 1:3 from the guest's side.
        return turnaround ?
                String.valueOf( scoreGuest ) + ":" + String.valueOf( scoreHome ) :
                String.valueOf( scoreHome ) + ":" + String.valueOf( scoreGuest );
    }


    public int getWalkover()
    {
        return _walkover;
    }

    public void setWalkover( int walkover )
    {
        _walkover = walkover;
    }


    //------------------------------------------------------------------------------------------
    public String getRemark()
    //------------------------------------------------------------------------------------------
    {
        return _remark;
    }

    public void setRemark( String remark )
    //------------------------------------------------------------------------------------------
    {
        _remark = remark;
    }



    //------------------------------------------------------------------------------------------
    @Override
    //------------------------------------------------------------------------------------------
    public String toString()
    {
        // Only the two competitor ids, e.g. "12:-1" while the guest is unset.
        return _homeId + ":" + _guestId;
    }

    //------------------------------------------------------------------------------------------
    @Override
    //------------------------------------------------------------------------------------------
    public String toStringAll()
    {
        return "Match: " + super.toStringAll() +
                " tournamentId=" + _tournamentId +
                " round=" + _roundNumber +
                " number=" + _matchNumber +
                " court=" + _courtNumber +
                " homeId=" + _homeId + " guestId=" + _guestId +
                " result=[" + getCompactResultString() + "]" +
                " walkover=" + _walkover +
                " winner=" + _winner +
                " remark={" + _remark + "}\n";
    }


    //------------------------------------------------------------------------------------------
    @Override
    //------------------------------------------------------------------------------------------
    public String csvHeader( char sep )
    {
        return CSV_COLS.replace( ';', sep ) + '\n';
    }


    //------------------------------------------------------------------------------------------
    @Override
    //------------------------------------------------------------------------------------------
    public String toHtml( int number )
    {
        // Loading the entries may query the database through EntryDAO; either is null when its id
        // is below 1, and its cell is then left empty.
        Entry homeEntry = getHome();
        Entry guestEntry = getGuest();

        StringBuilder borderBuilder = new StringBuilder();
        // The last cell joins the remark and a walkover marker with " / " when both are present,
        // e.g. "late start / walkover", and is HTML-encoded once as a whole.
        if ( _remark != null && !_remark.isEmpty() )
        {
            borderBuilder.append( _remark );
            if ( _walkover > 0 )
                borderBuilder.append( " / " );
        }
        if ( _walkover > 0 )
            borderBuilder.append( "walkover" );

        // Round and match numbers are stored from 0 and shown from 1, so round 0 match 2 appears
        // as 1.3. Scores appear only for finished matches, using up to all five sets.
        return "<tr>\n" +
                "  <td>" + number + "</td>\n" +
                "  <td>" + ( _roundNumber + 1 ) + "." + ( _matchNumber + 1 ) + "</td>\n" +
                "  <td>" + ( homeEntry == null ? "" : TextUtils.htmlEncode( homeEntry.toString() ) ) + "</td>\n" +
                "  <td>" + ( guestEntry == null ? "" : TextUtils.htmlEncode( guestEntry.toString() ) ) + "</td>\n" +
                "  <td>" + ( getStatus() != Match.DONE ? "" : getNiceResultString( 5 ) )
                + "</td>\n" +
                "  <td>" + TextUtils.htmlEncode( borderBuilder.toString() ) + "</td>\n" +
                "</tr>\n";
    }


    //------------------------------------------------------------------------------------------
    @Override
    //------------------------------------------------------------------------------------------
    public String toXml()
    {
        // Home and guest attributes are left out for ids below 1, so unset and BYE competitors
        // produce none; walkover appears only when positive and the remark only when not blank,
        // HTML-encoded so quotes cannot end the attribute.
        return "<match id=\"" + getId() + '\"' +
                " group=\"" + getRoundNumber() + '\"' +
                " nr=\"" + getMatchNumber() + '\"' +
                ( _homeId < 1 ? "" :
                        " home=\"" + _homeId + "\"" ) +
                ( _guestId < 1 ? "" :
                        " guest=\"" + _guestId + "\"" ) +
                getXmlResultString() +
                ( _walkover < 1 ? "" : " walkover=\"" + _walkover + "\"" ) +
                ( StringUtils.isBlank( _remark ) ? "" : " remark=\"" + TextUtils.htmlEncode( _remark ) + "\"" ) +
                " />";
    }


    //------------------------------------------------------------------------------------------
    @Override
    //------------------------------------------------------------------------------------------
    public String toJson()
    {
        // Each optional field ends with a comma and the id comes last without one, so the object
        // stays valid whichever fields are skipped. JSONObject.quote escapes the remark and adds
        // its quotes.
        return "  {\n" +
                "    \"group\": " + getRoundNumber() + ",\n" +
                "    \"nr\": " + getMatchNumber() + ",\n" +
                ( _homeId < 1 ? "" :
                        "    \"home\": " + _homeId + ",\n" ) +
                ( _guestId < 1 ? "" :
                        "    \"guest\": " + _guestId + ",\n" ) +
                "    \"result\": " + getJsonResultString() + ",\n" +
                ( _walkover < 1 ? "" :
                        "    \"walkover\": " + _walkover + ",\n" ) +
                ( StringUtils.isBlank( _remark ) ? "" :
                        "    \"remark\": " + JSONObject.quote( _remark ) + ",\n" ) +
                "    \"id\": " + getId() + "\n" +
                "  }";
    }

}
