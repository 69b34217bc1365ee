/*
 * Draws the first round of a melee tournament, mixing single players into newly created teams.
 * draw makes an empty team entry for every home and guest side, then seed places players group by
 * group of equal seed, and afterwards the unseeded players follow, both through addEntries.
 * addEntries keeps its zigzag position in _down, _matchNo and _playerNo, so each call continues
 * where the last stopped; seed resets them and must run first. Leftover players join teams as
 * extra members in distribution mode, and any still left get a bye match of their own.
 */
package de.torvavio.sportapp.plan;

import android.content.Context;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Melee1 {
    private static final String TAG = "# Melee1";
    private final Context _context;
    private final Tournament _tournament;
    private final List<Match> _matchList;
    private final List<PersistenceObject> _entryList;
    /**
     * True while walking home teams from the first match to the last, false while walking guest
     * teams back.
     */
    private boolean _down;
    private int _matchNo;
    private int _playerNo;

    Melee1 (Context context, Tournament tournament, List<Match> matchList, List<PersistenceObject> entryList) {
        _context = context;
        _tournament = tournament;
        _matchList = matchList;
        _entryList = entryList;
    }

    void draw() {
        EntryDAO dao = EntryDAO.getInstance (_context);
        for (Match match : _matchList) {
            // Each side is a new team entry persisted at once, so it has an id before players are
            // set on it.
            Entry homeEntry = new Entry( _tournament.getId(), 1 );
            dao.persist (homeEntry);
            match.setHomeId ( homeEntry.getId() );
            Entry guestEntry = new Entry( _tournament.getId(), 1 );
            dao.persist (guestEntry);
            match.setGuestId ( guestEntry.getId() );
        }
        List<Entry> seedsLeft = seed();

        int nofSlots = _entryList.size();
        List<Entry> entryToShuffle = new ArrayList<>( nofSlots );
        for (PersistenceObject po : _entryList) {
            Entry entry = (Entry) po;
            int seed = entry.getSeed();
            if ((seed >= 1)  &&  (seed <= nofSlots)) {}
            else {
                entryToShuffle.add( entry );
            }
        }
        // Seeded players that found no team position join the unseeded ones.
        entryToShuffle.addAll( seedsLeft );
        // Continues the zigzag after the last seeded player; whoever does not fit stays in
        // entryToShuffle.
        addEntries (entryToShuffle);

        // Leftover players go one each to home and guest teams in match order, skipping teams
        // already at MAX_NOF_PLAYERS_PER_TEAM.
        if (_tournament.getByeMode() == Tournament.DISTRIBUTION_MODE) {
            for (Match match : _matchList) {
                if (entryToShuffle.isEmpty()) {
                    break;
                }
                Entry home = match.getHome();
                if (home.getNofPlayers() < Definitions.MAX_NOF_PLAYERS_PER_TEAM) {
                    long pId = entryToShuffle.remove( 0 ).getPlayerId( 0 );
                    home.addPlayer( pId );
                }
                if (entryToShuffle.isEmpty()) {
                    break;
                }
                if (match.getGuest().getNofPlayers() < Definitions.MAX_NOF_PLAYERS_PER_TEAM ) {
                    Entry e = entryToShuffle.remove( 0 );
                    long pId = e.getPlayerId( 0 );
                    match.getGuest().addPlayer( pId );
                }
            }
        } // bye-player-up
        // Each player still left gets an extra match against Match.BYE with a preset 1:0 result,
        // remarked as round 1.
        if (! entryToShuffle.isEmpty()) {
            int roundNr = 1;
            String remark = _context.getString( R.string.Round) + " " + roundNr;
            for (Entry entry : entryToShuffle) {
                Match match = new Match ( _tournament.getId(), 0, _matchList.size(), entry.getId(), Match.BYE );
                match.setResult (1, 0);
                match.setRemark( remark );
                _matchList.add( match );
            }
        }
        // Team entries are persisted again now that players are set; guest sides only when their
        // id is positive.
        for (Match match : _matchList) {
            dao.persist (match.getHome());
            if (match.getGuestId() > 0) {
                dao.persist (match.getGuest());
            }
        }
        dao.releaseInstance();
    } // draw

    /**
     * Lower seed numbers are handed to addEntries first and so get earlier zigzag positions.
     * addEntries removes whatever it places, so entries still in seedList afterwards found no
     * position and are returned.
     */
    private List<Entry> seed() {
        int nofSeeds = _entryList.size();
        List<Entry> seedList = new ArrayList<>(nofSeeds);
        List<Entry> seedsLeft = new ArrayList<>();
        _down = true;
        _matchNo = 0;
        _playerNo = 0;
        for (int seed = 1; seed <= nofSeeds; seed++) {
            seedList.clear();
            for (PersistenceObject po : _entryList) {
                Entry entryFromSlot = (Entry) po;
                if (entryFromSlot.getSeed() == seed) {
                    seedList.add (entryFromSlot);
                }
            }
            if (! seedList.isEmpty()) {
                addEntries (seedList);
                seedsLeft.addAll (seedList);
            }
        } // for all seeds
        return seedsLeft;
    } // seed

    /**
     * Distribute the players in a zigzag over the matches: down the home teams, then up the guest teams,
     * then on with the next player position.
     */
    private void addEntries(List<Entry> list) {
        // Example with 3 matches and team size 2: position 0 goes to home 0, 1, 2, then guest 2,
        // 1, 0; position 1 repeats this, then _playerNo reaches 2 and 12 players are placed.
        if (list.isEmpty()) {
            return;
        }
        // Shuffles and empties the caller's list in place, as far as team positions are free.
        Collections.shuffle (list);
        int nofMatches = _matchList.size();
        // Stops when the list is empty or every team position is filled; in that case the rest
        // stays in the caller's list.
        while ((! list.isEmpty())  &&  (_playerNo < _tournament.getTeamSize())) {
            Entry entry = list.remove( 0 );
            long pId = entry.getPlayerId( 0);
            Match match = _matchList.get( _matchNo );
            if (_down) {
                match.getHome().setPlayerId ( _playerNo, pId );
            } else {
                match.getGuest().setPlayerId ( _playerNo, pId );
            }

            // At the last match the direction turns without moving, so its home and guest teams
            // take consecutive players; reaching match 0 on the way up starts the next player
            // position.
            if (_down) {
                if (_matchNo < (nofMatches - 1)) {
                    ++_matchNo;
                } else {
                    _down = false;
                }
            } else {
                if (_matchNo > 0) {
                    --_matchNo;
                } else {
                    _down = true;
                    ++_playerNo;
                    if (_playerNo >= _tournament.getTeamSize()) {
                        break;
                    }
                }
            }
        } // while entries
    } // addEntries
}
