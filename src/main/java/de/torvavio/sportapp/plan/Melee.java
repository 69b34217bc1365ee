package de.torvavio.sportapp.plan;

import android.content.Context;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.ChartRow;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.List;

/**
 * Drawing and round completion for melee tournaments, where individual players are drawn into
 * teams.
 */
public abstract class Melee {
    /**
     * Start a melee tournament.
     * In setup status, the matches of the first round are created and the players are drawn into the teams,
     * otherwise the next round is drawn.
     * @param context application context for DB access
     * @param tourn tournament to start as Melee
     * @param matchList planned matches
     * @param entryList list of participating sides
     */
    public static void startTournament (Context context, Tournament tourn, List<Match> matchList, List<PersistenceObject> entryList) {
        // Status 1 is the setup state, in which the first round is created and the teams are
        // drawn. Any other status draws the next round.
        if (tourn.getStatus() == Tournament.BOARDING) {
            // Integer division: 26 entries with team size 3 give 26/6 = 4 matches. The 2 players
            // left over are handled by Melee1.
            int nofMatches = entryList.size() / (tourn.getTeamSize() * 2);
            // For a melee, the tournament size holds the number of matches.
            tourn.setSize(nofMatches);
            Swiss.createMatches (context, nofMatches, 0, tourn.getId(), matchList);
            Melee1 melee = new Melee1(context, tourn, matchList, entryList);
            melee.draw();
        } else {
            Melee2 melee = new Melee2(context, tourn, matchList, entryList);
            melee.draw();
        }
    } // startTournament

    /**
     * Finish the round once all matches are finished.
     * @param context application context to access DB
     */
    public static void matchFinished (Context context, Tournament tourn) {
        MatchDAO matchDao = MatchDAO.getInstance( context );
        List<Match> matchList = matchDao.getAll( tourn.getId() );
        matchDao.releaseInstance();
        // With no matches at all, the loop never runs and the round counts as finished.
        boolean finished = true;
        for (Match match : matchList) {
            // A single match not at status -4 keeps the round open.
            if (match.getStatus() != Match.DONE) {
                finished = false;
                break;
            }
        }
        if (finished) {
            finishRound (context, tourn, matchList);
        }
    }

    private static void finishRound (Context context, Tournament tourn, List<Match> matchList) {
        EntryDAO entryDao = EntryDAO.getInstance (context);
        List<PersistenceObject> entryList = entryDao.getAllWithRounds(tourn.getId() );
        for (Match match : matchList) {
            // Byes of earlier rounds were counted when those rounds finished.
            if (match.getRoundNumber() < matchList.get(matchList.size() - 1).getRoundNumber()) continue;
            long homeId = match.getHomeId();
            long guestId = match.getGuestId();
            // Only a real side (id > 0) facing a bye is credited; a match between two byes credits
            // no one.
            if (homeId == Match.BYE) {
                if (guestId > 0) {
                    entryBye (guestId, entryList, entryDao);
                }
            } else if (guestId == Match.BYE) {
                if (homeId > 0) {
                    entryBye (homeId, entryList, entryDao);
                }
            }
        } // for matches
        entryDao.releaseInstance();
        // Ranks are recomputed and finish is called after every completed round.
        finishTournament(context, tourn);
    }

    private static void finishTournament (Context context, Tournament tourn) {
        List<ChartRow> entryList = ChartRow.getMeleeChartData (context, tourn, -1, 1, 0);
        EntryDAO dao = EntryDAO.getInstance( context );
        ChartRow prev = null;
        int ranking = 1, pos = 1;
        for (ChartRow other : entryList) {
            Entry entry = other._entry;
            if (prev != null) {
                // A row that compares equal to the previous one shares its rank, and the next
                // lower row takes its list position, as in 1, 1, 3.
                int compared = other.compareTo(prev);
                if (compared < 0) {
                    ranking = pos;
                }
            }
            entry.setRank ( ranking);
            dao.persist ( entry );
            ++pos;
            prev = other;
        } // for teams
        dao.releaseInstance();
        tourn.finish( context );
    } // finishTournament

    private static void entryBye (long pId, List<PersistenceObject> entryList, EntryDAO entryDao) {
        // The credit goes to the player, not the team: every round-0 entry with the same first
        // player gets one more bye.
        Entry entry = (Entry) Swiss.findId (entryList, pId);
        long id = entry.getPlayerId(0);
        for (PersistenceObject po : entryList) {
            Entry side = (Entry) po;
            if (side.getRoundEntry() == 0) {
                if (side.getPlayerId(0) == id) {
                    side.setNofByes( 1 + side.getNofByes() );
                    entryDao.persist (side);
                }
            }
        }
    }

    /**
     * Replace the given entry by a bye in unfinished first-round matches and recheck every unfinished match it plays in.
     * @param context application context to access DB
     * @param entry to be deleted
     */
    public static void deleteEntry (Context context, Tournament tourn, Entry entry) {
        MatchDAO matchDao = MatchDAO.getInstance( context );
        List<Match> matchList = matchDao.getAll( tourn.getId() );
        matchDao.releaseInstance();
        long entryId = entry.getId();
        for (Match match : matchList) {
            // Finished matches keep their players.
            if (match.getStatus() == Match.DONE) {
                continue;
            }
            if ((match.getHomeId() == entryId)  ||  (match.getGuestId() == entryId)) {}
            else {
                continue;
            }
            // Only first-round sides become byes; other matches are only rechecked.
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

} // Melee
