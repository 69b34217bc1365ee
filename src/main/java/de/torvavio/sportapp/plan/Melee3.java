/*
 * Draws one melee round: active single-player entries are split into teams, the teams are paired
 * into matches and persisted, and leftover players get byes. draw() selects the active players and
 * lays out team slots, two per match with teamSize seats each and optionally one extra seat per
 * team. Surplus players go to setByes, then the slot list is shuffled and improved by twoOptBest
 * against a penalty matrix from computePenalties. _indexList, _team and _penalty share one
 * position numbering over the remaining players, so byes must be removed before the matrix is
 * built and the slots are searched. Finally each match gets new team entries, filled from the slot
 * list.
 */
package de.torvavio.sportapp.plan;

import android.content.Context;
import android.util.Log;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.util.Array;
import de.torvavio.sportapp.util.SymmetricMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Melee3 {

    private static final String TAG = "# Melee3";

    /**
     * Penalties are packed into one number per player pair: the seed part in multiples of
     * PENALTY_SEED, partner meetings in hundreds, opponent meetings in units. costBetweenTeams
     * decodes this, which holds while the partner and opponent parts together stay below 10000 and
     * the opponent part stays below 100.
     */
    private static final int PENALTY_SEED = 1000 * 10;
    private static final int PENALTY_PARTNER = 100;
    private static final int PENALTY_OPPONENT = 1;

    private final Context _context;
    private final Tournament _tournament;
    private final List<Match> _matchList;
    private final List<PersistenceObject> _entryList;

    /**
     * _team.get(i) is the team slot of active player i, a position in _indexList; slots 2k and
     * 2k+1 play each other in match k, with the even slot at home.
     */
    private ArrayList<Integer> _team;
    /**
     * Indices into _entryList of the players still in the draw; setByes removes players from it.
     */
    private ArrayList<Integer> _indexList;
    private ArrayList<Entry> _byes;
    private int _nofMatches;
    private int _nofPlayers;

    private SymmetricMatrix _penalty;

    Melee3(Context context, Tournament tournament, List<Match> matchList, List<PersistenceObject> entryList) {
        _context = context;
        _tournament = tournament;
        _matchList = matchList;
        _entryList = entryList;
    }

    public void draw() {
        EntryDAO entryDAO = EntryDAO.getInstance(_context);
        List<PersistenceObject> allEntryList = entryDAO.getAll(_tournament.getId());

        MatchDAO matchDAO = MatchDAO.getInstance(_context);
        List allMatchList = matchDAO.getAll(_tournament.getId());
        matchDAO.releaseInstance();

        _indexList = new ArrayList<>(allEntryList.size());
        int i = 0;
        // Keeps entries whose getLastRound() is below 1 and that hold a player id in seat 0; the
        // value stored is the entry's index in _entryList.
        for (PersistenceObject persistence : _entryList) {
            Entry entry = (Entry) persistence;
            if (entry.getLastRound() < 1 && entry.getPlayerId(0) >= 0) {
                _indexList.add(i);
            }
            i++;
        }
        _nofPlayers = _indexList.size();

        final int teamSize = _tournament.getTeamSize();
        // Example: 11 players with teamSize 2 give 11 / 4 = 2 matches, and 3 players are left
        // over.
        _nofMatches = _nofPlayers / (2 * teamSize);
        _tournament.setSize(_nofMatches);

        _team = new ArrayList<>(_nofPlayers);
        // Each match k gets teamSize seats for slot 2k and teamSize seats for slot 2k+1, so the
        // list holds 2 * teamSize * _nofMatches entries.
        for (i = 0; i < _nofMatches; i++) {
            for (int j = 0; j < teamSize; j++) {
                _team.add(i * 2);
                _team.add(i * 2 + 1);
            }
        }
        // In distribution mode, surplus players join slots 0, 1, ... as an extra seat, at most one
        // per team; in the example nByes = min(11 - 8, 4) = 3, so slots 0, 1 and 2 get a third
        // player and nobody sits out.
        if (_tournament.getByeMode() == Tournament.DISTRIBUTION_MODE && teamSize < Definitions.MAX_NOF_PLAYERS_PER_TEAM) {
            int nByes = Math.min(_nofPlayers - _team.size(), 2 * _nofMatches);
            for (i = 0; i < nByes; i++) {
                _team.add(i);
            }

        }

        // Anyone still without a seat gets a bye; afterwards _nofPlayers equals _team.size().
        final int nofByes = _nofPlayers - _team.size();
        if (nofByes > 0) {
            setByes(nofByes);
        }
        // The layout above is ordered, so shuffling gives the local search a random start.
        Collections.shuffle(_team);

        // Must follow setByes, because the matrix size and its indices come from the reduced
        // _indexList.
        _penalty = computePenalties(allMatchList);
        Log.i(TAG, "Active Players: " + _indexList);
        Log.i(TAG, "Teams before:   " + _team);

        twoOptBest();

        long cid = _tournament.getId();
        // The new round number follows the round of the last match in the tournament's full match
        // list.
        int roundNumber = ((Match) allMatchList.get(allMatchList.size() - 1)).getRoundNumber() + 1;
        Swiss.createMatches(_context, _nofMatches, roundNumber, cid, _matchList);
        // Each match gets two fresh entries, which are persisted first so their ids can be stored
        // as home and guest.
        for (Match match : _matchList) {
            Entry home = new Entry(cid, 1);
            Entry guest = new Entry(cid, 1);
            entryDAO.persist(home);
            entryDAO.persist(guest);
            match.setHomeId(home.getId());
            match.setGuestId(guest.getId());

        }
        // Slot t maps to match t / 2, home when t is even and guest when it is odd; slot 5, for
        // example, puts the player into match 2 as guest. The team entry is persisted again after
        // each added player.
        for (i = 0; i < _nofPlayers; i++) {
            Entry e = (Entry) _entryList.get(_indexList.get(i));
            long pid = e.getPlayerId(0);
            int t = _team.get(i);
            Match m = _matchList.get(t / 2);
            Entry a = (t % 2 < 1) ? m.getHome() : m.getGuest();
            a.addPlayer(pid);
            entryDAO.persist(a);
        }

        // Bye matches are appended after the played ones and numbered by the current list size;
        // their remark is built from the round string and roundNumber + 1.
        if (_byes != null && !_byes.isEmpty()) {
            String s = _context.getString(R.string.Round) + " " + String.valueOf(roundNumber + 1);
            for (Entry entry : _byes) {
                Match match = new Match(_tournament.getId(), roundNumber, _matchList.size(), entry.getId(), Match.BYE);
                match.setRemark(s);
                _matchList.add(match);
            }
        }
        entryDAO.releaseInstance();

        Log.i(TAG, "nofMatch=" + _matchList.size());
        for (Match match : _matchList) {
            Log.i(TAG, match.getHome() + " : " + match.getGuest());
        }
    }

    /**
     * Sorts the active players so that those with the fewest byes so far come first, then higher
     * getRank() values, then unseeded before seeded. The first nofByes players are then moved into
     * _byes. The shuffle before the stable sort makes the choice random among players the
     * comparator treats as equal.
     */
    private void setByes(int nofByes) {
        Collections.shuffle(_indexList);
        Collections.sort(_indexList, new Comparator<Integer>() {
            @Override
            public int compare(Integer index0, Integer index1) {
                Entry entry0 = (Entry) _entryList.get(index0);
                Entry entry1 = (Entry) _entryList.get(index1);

                int nByes0 = entry0.getNofByes();
                int nByes1 = entry1.getNofByes();
                if (nByes0 < nByes1) {
                    return -1;
                } else if (nByes0 > nByes1) {
                    return 1;
                }

                int rank0 = entry0.getRank();
                int rank1 = entry1.getRank();
                if (rank0 > rank1) {
                    return -1;
                } else if (rank0 < rank1) {
                    return 1;
                }

                int seed0 = entry0.getSeed();
                int seed1 = entry1.getSeed();
                if (seed0 < 1 && seed1 > 0) {
                    return -1;
                } else if (seed0 > 0 && seed1 < 1) {
                    return 1;
                }

                return 0;
            }
        });

        _byes = new ArrayList<>(nofByes);
        for (int i = 0; i < nofByes; i++) {
            int index = _indexList.get(0);
            Entry entry = (Entry) _entryList.get(index);
            _byes.add(entry);
            // Removing from the front keeps _indexList and _nofPlayers in step for the penalty
            // matrix and the slot list built afterwards.
            _indexList.remove(0);
            _nofPlayers--;
        }
    }

    @SuppressWarnings("unused")
    private void twoOpt() {
        final int teams = 2 * _nofMatches;
        int[] cost = new int[teams];
        SymmetricMatrix costBetween = new SymmetricMatrix(teams);

        for (int i = 0; i < teams; i++) {
            cost[i] = costInTeam(i);
            for (int j = i + 1; j < teams; j++) {
                costBetween.put(i, j, costBetweenTeams(i, j));
            }
        }

        int costT = 0;
        for (int i = 0; i < teams; i += 2) {
            int j = i + 1;
            int cii = cost[i];
            int cjj = cost[j];
            int cij = costBetweenTeams(i, j);
            costT += cii + cjj + cij;
            Log.i(TAG, "    " + i + ":" + j + ") " + cii + " + " + cjj + " + " + cij);
        }
        Log.i(TAG, "  COST=" + costT);

        int i = 0;
        int j = 1;
        // last is the number of unordered player pairs, n(n-1)/2.
        final int last = _nofPlayers * (_nofPlayers - 1) / 2;
        for (int t = 0; t < last; t++) {
            int ti = _team.get(i);
            int tj;
            long costInTeamI = pow2(cost[ti]);
            int opponentI = (ti % 2 < 1) ? ti + 1 : ti - 1;
            long costAgainstOpponentI = pow2(costBetween.get(ti, opponentI));
            if ((tj = _team.get(j)) == ti) {
                // nothing
            } else {
                int opponentJ = (tj % 2 < 1) ? tj + 1 : tj - 1;
                long costBefore;
                costBefore = costInTeamI + costAgainstOpponentI + pow2(cost[tj]) + pow2(costBetween.get(tj, opponentJ));
                Array.exchange(_team, i, j);
                long costAfter = pow2(costInTeam(ti)) + pow2(costBetweenTeams(ti, opponentI));
                costAfter += pow2(costInTeam(tj)) + pow2(costBetweenTeams(tj, opponentJ));
                long improve = costAfter - costBefore;
                Log.i(TAG, "      try " + improve + ": " + i + "<->" + j);
                if (costBefore > costAfter) {
                    Log.i(TAG, "    Improvement " + improve + ": " + i + "<->" + j);
                    t = 0;
                } else {
                    Array.exchange(_team, i, j);
                }
            }
            j++;
            // Advances to the next pair (i, j) with i < j, wrapping i back to 0 after the last
            // row.
            if (j >= _nofPlayers) {
                i++;
                if (i >= _nofPlayers - 1) {
                    i = 0;
                }
                j = i + 1;
            }
        }
    }

    /**
     * Best-improvement local search. Each pass recomputes every team's inner cost and all
     * between-team costs, then tries every swap of two players on different teams. It applies only
     * the single swap with the largest gain and repeats, returning when no swap gains anything.
     */
    private void twoOptBest() {
        final int teams = 2 * _nofMatches;
        int[] cost = new int[teams];
        SymmetricMatrix costBetween = new SymmetricMatrix(teams);
        while (true) {
            for (int ti = 0; ti < teams; ti++) {
                cost[ti] = costInTeam(ti);
                for (int tj = ti + 1; tj < teams; tj++) {
                    costBetween.put(ti, tj, costBetweenTeams(ti, tj));
                }
            }

            // costT is only logged; the search itself compares squared costs.
            int costT = 0;
            for (int ti = 0; ti < teams; ti += 2) {
                int tj = ti + 1;
                int cii = cost[ti];
                int cjj = cost[tj];
                int cij = costBetweenTeams(ti, tj);
                costT += cii + cjj + cij;
                Log.i(TAG, "    " + ti + ":" + tj + ") " + cii + " + " + cjj + " + " + cij);
            }
            Log.i(TAG, "  COST=" + costT);

            long maxImprovement = 0;
            int mi = -1;
            int mj = -1;
            for (int i = 0; i < _nofPlayers; i++) {
                int ti = _team.get(i);
                long costInTeamI = pow2(cost[ti]);
                // A slot's opponent is the other slot of its match: t + 1 for even t and t - 1 for
                // odd t, so 4 plays 5.
                int opponentI = (ti % 2 < 1) ? ti + 1 : ti - 1;
                long costAgainstOpponentI = pow2(costBetween.get(ti, opponentI));
                for (int j = i + 1; j < _nofPlayers; j++) {
                    int tj = _team.get(j);
                    // Swapping two players of the same team changes nothing, so such pairs are
                    // skipped.
                    if (tj == ti) {
                        continue;
                    }

                    // squared costs of both teams and against their opponents, before and after the exchange
                    int opponentJ = (tj % 2 < 1) ? tj + 1 : tj - 1;
                    long costBefore;
                    // Squaring makes one expensive team weigh more than the same penalty spread
                    // out: 2 squared is 4, while 1 squared plus 1 squared is 2, so the search
                    // tends to even out penalties.
                    costBefore = costInTeamI + costAgainstOpponentI + pow2(cost[tj]) + pow2(costBetween.get(tj, opponentJ));
                    // The swap is made in place to measure the new costs and undone right after,
                    // so _team is unchanged when the inner loop ends.
                    Array.exchange(_team, i, j);
                    long costAfter = pow2(costInTeam(ti)) + pow2(costBetweenTeams(ti, opponentI));
                    costAfter += pow2(costInTeam(tj)) + pow2(costBetweenTeams(tj, opponentJ));
                    long improvement = costBefore - costAfter;
                    if (improvement > maxImprovement) {
                        Log.i(TAG, "    Improvement " + (-improvement) + ": " + i + "<->" + j);
                        maxImprovement = improvement;
                        mi = i;
                        mj = j;
                    }
                    Array.exchange(_team, i, j);
                }
            }
            // mi and mj are set whenever maxImprovement becomes positive, so they are valid here.
            if (maxImprovement > 0) {
                Array.exchange(_team, mi, mj);
                Log.i(TAG, "  EXCHANGE " + (-maxImprovement) + ": " + mi + "<->" + mj);
                Log.i(TAG, "Teams: " + _team);
                // ...next loop
            } else {
                return;
            }
        }
    }

    /**
     * Compute total penalty for a team.
     *
     * @param team Team number.
     * @return Penalty points for that team.
     */
    private int costInTeam(int team) {
        // Sums the full pair penalty, seed part included, over each unordered pair of players
        // sharing the slot. Seeded players and former partners placed together therefore cost far
        // more than former opponents.
        int cost = 0;
        for (int i = 0; i < _nofPlayers; i++) {
            if (_team.get(i) == team) {
                for (int j = i + 1; j < _nofPlayers; j++) {
                    if (_team.get(j) == team) {
                        cost += _penalty.get(i, j);
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Compute total penalty between two teams.
     *
     * @param teamA Team number A.
     * @param teamB Team number B.
     * @return Penalty points.
     */
    private int costBetweenTeams(int teamA, int teamB) {
        // % PENALTY_SEED drops the seed part, and partner and opponent meetings are then counted
        // equally: a stored 70203 leaves 203, giving 2 + 3 = 5. Seeding therefore plays no part
        // between opposing teams.
        int cost = 0;
        for (int i = 0; i < _nofPlayers; i++) {
            if (_team.get(i) == teamA) {
                for (int j = 0; j < _nofPlayers; j++) {
                    if (_team.get(j) == teamB) {
                        int w = _penalty.get(i, j) % PENALTY_SEED;
                        cost += w / PENALTY_PARTNER + w % PENALTY_PARTNER;
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Computes penalty points between players. If both are seeded then
     * max(1, #players - |seed_i - seed_j|) * PENALTY_SEED.
     * If previously together then PENALTY_PARTNER * #matches_ij.
     * If previously against then #matches_ij.
     *
     * @param matchList List of matches in this tournament.
     * @return Penalty points between players.
     */
    private SymmetricMatrix computePenalties(List<Match> matchList) {
        // Closer seeds give higher penalties: with 8 players, seeds 1 and 2 get 10000 * (8 - 1) =
        // 70000, while seeds 1 and 8 get 10000 * 1. Only pairs in which both seeds are at least 1
        // are filled.
        SymmetricMatrix penalty = new SymmetricMatrix(_nofPlayers);

        for (int i = 0; i < _nofPlayers; i++) {
            int index = _indexList.get(i);
            Entry entryI = (Entry) _entryList.get(index);
            int seedI = entryI.getSeed();
            if (seedI >= 1) {
                for (int j = i + 1; j < _nofPlayers; j++) {
                    index = _indexList.get(j);
                    Entry entryJ = (Entry) _entryList.get(index);
                    int seedJ = entryJ.getSeed();
                    if (seedJ >= 1) {
                        int ds = Math.abs(seedI - seedJ);
                        penalty.put(i, j, PENALTY_SEED * Math.max(1, _nofPlayers - ds));
                    }
                }
            }
        }

        // Each previous match adds PENALTY_PARTNER for every pair inside home or inside guest, and
        // PENALTY_OPPONENT for every home-guest pair. Players that getIndex does not find, such as
        // those on bye this round, are skipped.
        for (Match match : matchList) {
            // Matches that lack either side hold no pairs and are skipped.
            if (match.getHomeId() >= 0 && match.getGuestId() >= 0) {
                Entry home = match.getHome();
                Entry guest = match.getGuest();
                for (int i = 0; i < Definitions.MAX_NOF_PLAYERS_PER_TEAM; i++) {
                    long pH = home.getPlayerId(i);
                    if (pH >= 0) {
                        int id = getIndex(pH);
                        if (id >= 0) {
                            for (int j = i + 1; j < Definitions.MAX_NOF_PLAYERS_PER_TEAM; j++) {
                                // home partners
                                long pH2 = home.getPlayerId(j);
                                if (pH2 >= 1) {
                                    int id2 = getIndex(pH2);
                                    if (id2 >= 0) {
                                        penalty.add(id, id2, PENALTY_PARTNER);
                                    }
                                }
                            }
                            // Opponent pairs are counted from the home side only, once per
                            // home-guest pair.
                            for (int j = 0; j < Definitions.MAX_NOF_PLAYERS_PER_TEAM; j++) {
                                // guest opponents
                                long pG2 = guest.getPlayerId(j);
                                if (pG2 >= 1) {
                                    int id2 = getIndex(pG2);
                                    if (id2 >= 0) {
                                        penalty.add(id, id2, PENALTY_OPPONENT);
                                    }
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < Definitions.MAX_NOF_PLAYERS_PER_TEAM; i++) {
                    long pG = guest.getPlayerId(i);
                    if (pG >= 1) {
                        int id = getIndex(pG);
                        if (id >= 0) {
                            for (int j = i + 1; j < Definitions.MAX_NOF_PLAYERS_PER_TEAM; j++) {
                                long pG2 = guest.getPlayerId(j);
                                if (pG2 >= 1) {
                                    int id2 = getIndex(pG2);
                                    if (id2 >= 0) {
                                        penalty.add(id, id2, PENALTY_PARTNER);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Log.i(TAG, "Penalties:\n" + penalty.toString());

        return penalty;
    }

    /**
     * Find index of a player among the active players.
     *
     * @param pid Player id.
     * @return Index in the list of active players, -1 if not found.
     */
    private int getIndex(long pid) {
        // Linear search over the remaining entries, comparing the seat-0 player id. The result is
        // a position in _indexList, the same numbering that _team and _penalty use.
        int index = 0;
        for (int i : _indexList) {
            Entry entry = (Entry) _entryList.get(i);
            if (entry.getPlayerId(0) == pid) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private long pow2(int n) {
        // Casting before multiplying keeps the square in long range; a seed penalty such as 70000,
        // squared, is larger than an int can hold.
        return (long) n * n;
    }
}
