/*
 * Builds and maintains single-elimination draws. drawElimination has setSeedsAndByes put seeded
 * entries onto the draw positions the default sport gives for each seed, and setByes then puts
 * byes next to the top slots. The remaining entries are shuffled into the free first-round sides,
 * and any side still free becomes a bye. A side id of -1 marks a free position throughout, and a
 * first-round match is found at index draw position divided by two. moveEntry, setRank and
 * deleteEntry update single matches or entries later on.
 */
package de.torvavio.sportapp.plan;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.sport.Sport;
import de.torvavio.sportapp.sport.SportManager;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Ko {
    /**
     * Log tag for the warning written by showInconsistency.
     */
    private static final String TAG = "# Ko";

    /**
     * Set participants in first round of elimination tournament.
     * Entries without a valid seed are shuffled.
     * Remaining free slots are filled-up with shuffled list, free slots (if any) are filled with "bye".
     * @param tourn the tournament
     * @param matchList all planned matches of the tournament
     * @param entryList all participating entries
     */
    static void drawElimination (Tournament tourn, List<Match> matchList, List<PersistenceObject> entryList ) {
        // Seeds and byes go in first; the loop below only fills sides still holding -1, so it
        // leaves them untouched.
        setSeedsAndByes (tourn, matchList, entryList);
        //--- add (unseeded) entries with invalid seeds
        int nofEntries = entryList.size();
        List<Entry> entryToShuffle = new ArrayList<>( );
        for (PersistenceObject po : entryList) {
            Entry entry = (Entry) po;
            int seed = entry.getSeed();
            // Seeds from 1 to nofEntries were placed by setSeedsAndByes; any other value, such as
            // 0 or a seed above the entry count, counts as unseeded here.
            if ((seed >= 1)  &&  (seed <= nofEntries)) {}
            else {
                entryToShuffle.add(entry);
            }
        }
        Collections.shuffle(entryToShuffle);
        // seedTo is the next shuffled entry to place, or null once the pool is used up, after
        // which every remaining free side gets a bye.
        Entry seedTo;
        if (entryToShuffle.isEmpty()) {
            seedTo = null;
        } else {
            seedTo = entryToShuffle.remove(0);
        }
        // Stops at the first match of a later round, so first-round matches must come first in
        // matchList.
        for (Match match : matchList) {
            if (match.getRoundNumber() > 0) {
                break;
            }
            if (match.getHomeId() == -1) {
                if (seedTo == null) {
                    match.setHomeId(Match.BYE);
                } else {
                    match.setHomeId(seedTo.getId());
                    if (entryToShuffle.isEmpty()) {
                        seedTo = null;
                    } else {
                        seedTo = entryToShuffle.remove(0);
                    }
                }
            }
            if (match.getGuestId() == -1) {
                if (seedTo == null) {
                    match.setGuestId(Match.BYE);
                } else {
                    match.setGuestId(seedTo.getId());
                    if (entryToShuffle.isEmpty()) {
                        seedTo = null;
                    } else {
                        seedTo = entryToShuffle.remove(0);
                    }
                }
            }
        } // for all matches of first round
    } // drawElimination

    /**
     * seeded[i-1] is the 1-based draw position of slot i. Entries are taken seed by seed, ties in
     * random order, and each takes the next slot. Position p goes to match (p-1)/2, home when p-1
     * is even and guest when odd; e.g. position 6 gives pos 5, match 2, guest side.
     */
    private static void setSeedsAndByes (Tournament tourn, List<Match> matchList, List<PersistenceObject> entryList ) {
        Sport sport = SportManager.getSport( SportManager.DEFAULT_SPORT );
        int tournSize = tourn.getSize(); // draw size
        int[] seeded = new int[tournSize];
        for (int i = 1; i <= tournSize; i++) {
            seeded[i-1] = sport.getKoSeedPosition(tournSize, i);
        }
        int nofEntries = entryList.size();
        List<Entry> seedList = new ArrayList<>(nofEntries); // entries with given seed
        int slot = 0; // next unused slot
        for (int seed = 1; seed <= nofEntries; seed++) {
            seedList.clear();
            for (PersistenceObject po : entryList) {
                Entry entryFromSlot = (Entry) po;
                if (entryFromSlot.getSeed() == seed) {
                    seedList.add (entryFromSlot);
                }
            }
            if (seedList.size() > 0) {
                Collections.shuffle(seedList); // equal seeds in random order
                // If the side is already taken, the entry goes back to the front and the next slot
                // is tried; each pass uses up one slot, filled or not.
                while (! seedList.isEmpty()) {
                    Entry entryToSlot = seedList.remove( 0 );
                    ++slot;
                    int pos = seeded[slot-1] - 1; // draw position of this slot
                    Match match = matchList.get (pos/2);
                    if ((pos % 2) == 0) { // even: home/top
                        if (match.getHomeId() == -1) {
                            match.setHomeId (entryToSlot.getId());
                        } else {
                            seedList.add (0, entryToSlot); // try a free slot again
                        }
                    } else { // odd: guest/bottom
                        if (match.getGuestId() == -1) {
                            match.setGuestId (entryToSlot.getId());
                        } else {
                            seedList.add (0, entryToSlot); // try a free slot again
                        }
                    }
                } // while entries with same seed
            } // if entries for this seed found
        } // for all seeds

        setByes (tournSize, matchList, entryList, seeded);
    }

    /**
     * Places draw size minus entry count byes, walking slots in seed order from slot 1 while slot
     * stays below half. For an even 0-based position the bye takes the guest side if free, else
     * home; odd positions try home first, so the bye normally faces the seeded entry. A slot whose
     * match is full is skipped without using up a bye. Example: draw size 8 with 6 entries needs 2
     * byes and looks at slots 1 to 3.
     */
    private static void setByes (int tournSize, List<Match> matchList, List<PersistenceObject> entryList, int[] seeded) {
        int half = tournSize / 2;
        int byesNeeded = tournSize - entryList.size();
        int slot = 0; // next unused slot
        outer: while ( (byesNeeded > 0)  &&  (++slot < half) ) {
            int pos = seeded[slot-1] - 1; // draw position of this slot
            Match match = matchList.get (pos/2);
            if ((pos % 2) == 0) { // even: home/top
                if (match.getGuestId() == -1) {
                    match.setGuestId(Match.BYE);
                } else if (match.getHomeId() == -1) {
                    match.setHomeId(Match.BYE);
                } else {
                   continue outer; // next slot
                }
            } else { // odd: guest/bottom
                if (match.getHomeId() == -1) {
                    match.setHomeId(Match.BYE);
                } else if (match.getGuestId() == -1) {
                    match.setGuestId(Match.BYE);
                } else {
                    continue outer; // next slot
                }
            }
            --byesNeeded;
        }
    } // setByes

    /**
     * Puts pId on the chosen side of match mNo in the given round, persists the match and lets the
     * tournament check whether it is finished. Replacing a side that held an entry other than -1
     * or pId triggers showInconsistency.
     */
    static void moveEntry (Context context, Tournament tourn, MatchDAO matchDao, long pId, int round, int mNo, boolean home) {
        Match match = matchDao.get (tourn.getId(), round, mNo);
        if (home) {
            long was = match.getHomeId();
            match.setHomeId (pId);
            if ((was != -1)  &&  (was != pId)) {
                showInconsistency (context, round, match);
            }
        } else {
            long was = match.getGuestId();
            match.setGuestId (pId);
            if ((was != -1)  &&  (was != pId)) {
                showInconsistency (context, round, match);
            }
        }
        matchDao.persist (context, match);
        tourn.checkFinished (context, match);
    }

    /**
     * Warns by log and toast only when the match is already DONE; the round is shown 1-based, so
     * round 0 appears as 1.
     */
    private static void showInconsistency (Context context, int round, Match match) {
        if (match.getStatus() == Match.DONE) {
            String message = context.getString(R.string.MsgCheckMatch,
                    match.getHome().getNames(true, '/', false),
                    match.getGuest().getNames(true, '/', false),
                    round + 1);
            Log.w (TAG, message);
            Toast.makeText (context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the rank of the given entry; byes are ignored.
     */
    static void setRank (EntryDAO dao, long pId, int rank) {
        // Byes have no entry record to rank.
        if (pId == Match.BYE) {
            return;
        }
        // An id with no stored entry is skipped silently.
        Entry entry = dao.get (pId);
        if (entry != null) {
            entry.setRank(rank);
            dao.persist(entry);
        }
    }

    /**
     * Skips matches already DONE and matches without the entry. Only in the first round is the
     * entry's side replaced by a bye; in later rounds it stays, but each affected match is still
     * passed to checkFinished.
     */
    public static void deleteEntry (Context context, Tournament tourn, Entry entry) {
        MatchDAO matchDao = MatchDAO.getInstance( context );
        List<Match> matchList = matchDao.getAll( tourn.getId() );
        matchDao.releaseInstance();
        long entryId = entry.getId();
        for (Match match : matchList) {
            if (match.getStatus() == Match.DONE) {
                continue;
            }
            if ( (match.getHomeId() == entryId)  ||  (match.getGuestId() == entryId)) {}
            else {
                continue;
            }
            if (match.getRoundNumber() == 0) {
                if (match.getHomeId() == entryId) {
                    match.setHomeId(Match.BYE);
                } else if (match.getGuestId() == entryId) {
                    match.setGuestId(Match.BYE);
                }
            }
            tourn.checkFinished(context, match);
        } // for matches
    } // deleteEntry
} // Ko
