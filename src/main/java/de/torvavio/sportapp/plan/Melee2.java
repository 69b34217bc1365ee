/*
 * Draws one round of a melee tournament: the players still taking part are regrouped into new
 * teams, and the teams play each other in pairs. draw() picks the active entries and sizes the
 * round from the team size. It lays out the team slots, then either adds extra players to some
 * teams or sets players aside as byes, and shuffles the slots. It then builds a pairwise penalty
 * matrix from seeds and earlier matches and improves the assignment with best-improvement swaps.
 * Finally it stores the new team entries, the matches and the walkovers. _indexList, _team,
 * _nofPlayers and _penalty share one numbering, in which position p is the same player, so setByes
 * has to run before the matrix is built.
 */
package de.torvavio.sportapp.plan;

import android.content.Context;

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

/**
 * One instance serves one draw: draw() overwrites every working field and appends to the caller's
 * match list.
 */
class Melee2 {

    private static final String TAG = "# Melee2";

    private final Context _context;
    private final Tournament _tournament;
    private final List<Match> _matchList;
    /**
     * Entries supplied by the caller, cast to Entry throughout; _indexList holds positions into
     * this list.
     */
    private final List<PersistenceObject> _entryList;

    /**
     * Positions in _entryList of the players in this round; once setByes has run it is exactly as
     * long as _team, and its order defines the player numbers used by _team and _penalty.
     */
    private ArrayList<Integer> _indexList;

    private int _nofPlayers;
    private int _nofMatches;
    private ArrayList<Entry> _byes;
    /**
     * _team.get(p) is the team number of player p; team t plays in match t / 2, at home when t is
     * even and as guest when t is odd.
     */
    private ArrayList<Integer> _team;

    /**
     * Penalty for each pair of player positions; the higher it is, the less those two should share
     * a team.
     */
    private SymmetricMatrix _penalty;

    /**
     * The weights keep the categories apart: a seed clash outweighs any partner repeat, which
     * outweighs any opponent repeat; costBetweenTeams splits a value again with % and / by these
     * weights.
     */
    private static final int PENALTY_SEED = 10000;
    private static final int PENALTY_PARTNER = 100;
    private static final int PENALTY_OPPONENT = 1;

    Melee2(Context context, Tournament tournament, List<Match> matchList, List<PersistenceObject> entryList) {
        _context = context;
        _tournament = tournament;
        _matchList = matchList;
        _entryList = entryList;
    }

    public void draw() {

        EntryDAO entryDAO = EntryDAO.getInstance(_context);
        List<PersistenceObject> list = entryDAO.getAll(_tournament.getId());

        MatchDAO matchDAO = MatchDAO.getInstance(_context);
        List oldMatches = matchDAO.getAll(_tournament.getId());
        matchDAO.releaseInstance();

        // determine all _indexList of entries which are still in the tournament
        int index = 0;
        // The size of the fetched entry list is used here only as the initial capacity.
        _indexList = new ArrayList<>(list.size());
        for (PersistenceObject entry : _entryList) {
            if (((Entry) entry).getLastRound() < 1) {   // not knocked out before
                if (((Entry) entry).getPlayerId(0) >= 0) {   // not bye
                    _indexList.add(index);
                }
            }
            index++;
        }
        _nofPlayers = _indexList.size();

        // calculate the number of matches ..
        // .. by calculating how many matches could be played with all players assigned
        int teamSize = _tournament.getTeamSize();
        // Integer division drops leftover players, e.g. 11 players with teamSize 2 give 11 / 4 = 2
        // matches and 8 slots.
        _nofMatches = _nofPlayers / (2 * teamSize);
        _tournament.setSize(_nofMatches);

        // first set of players play in the first round
        _team = new ArrayList<>(_nofPlayers);
        // Each match gets teamSize slots for home team 2m and teamSize slots for guest team 2m+1,
        // e.g. teamSize 2 gives [0,1,0,1,2,3,2,3].
        for (int m = 0; m < _nofMatches; m++) {
            for (int n = 0; n < teamSize; n++) {
                _team.add(2 * m);
                _team.add(2 * m + 1);
            }
        }

        // check if there are any "free draws" (Freilose) to fill-up the match
        if (_tournament.getByeMode() == Tournament.DISTRIBUTION_MODE && teamSize < Definitions.MAX_NOF_PLAYERS_PER_TEAM) {
            // In the example 3 players are left over and at most 4 teams may grow, so teams 0, 1
            // and 2 each take one extra player and no bye remains.
            int freeDraws = Math.min(_nofPlayers - _team.size(), 2 * _nofMatches);
            for (int m = 0; m < freeDraws; m++) {
                _team.add(m);
            }
        }

        // determine the byes for all players that could not be assigned yet
        int nofByes = _nofPlayers - _team.size();
        if (nofByes > 0) {
            setByes(nofByes);
        }

        // randomize the team assignment
        Collections.shuffle(_team);

        // compute matrix of penalties after fixing the first round _team
        _penalty = computePenalties(oldMatches);

        // start 2-opt algorithm
        twoOpt();

        // fill matches
        long tournamentId = _tournament.getId();
        // Requires at least one earlier match; the round number of the last one plus one becomes
        // the new round.
        int recentRoundNumber = ((Match) oldMatches.get(oldMatches.size() - 1)).getRoundNumber();
        recentRoundNumber++;
        Swiss.createMatches(_context, _nofMatches, recentRoundNumber, tournamentId, _matchList);
        for (Match match : _matchList) {
            Entry h = new Entry(tournamentId,1);
            Entry g = new Entry(tournamentId,1);
            // Each match gets two new, empty team entries, which are persisted first so that their
            // ids can be stored in the match.
            entryDAO.persist(h); // needed to generate ids
            entryDAO.persist(g);
            match.setHomeId(h.getId());
            match.setGuestId(g.getId());
        }

        // assign players to home and guest of all matches
        for (int p=0; p<_nofPlayers; p++) {
            Entry entry = (Entry) _entryList.get(_indexList.get(p));
            long orgId = entry.getPlayerId(0);
            int team = _team.get(p); // already randomized
            Match match = _matchList.get(team / 2);
            Entry player;
            if (team % 2 < 1) {
                player = match.getHome();
            } else {
                player = match.getGuest();
            }
            player.addPlayer(orgId);
            entryDAO.persist(player);
        }

        // create matches (only 'walkovers') for _byes
        if (_byes != null && !_byes.isEmpty()) {
            // With a last stored round of 3, the walkovers are created for round 4 and the remark
            // names round 5.
            String rem = _context.getString(R.string.Round) + " " + (recentRoundNumber + 1);
            for (Entry bye : _byes) {
                // The size is read before each add, so the walkovers take consecutive numbers
                // after the existing matches.
                int mn = _matchList.size(); // respect matches
                Match walkover = new Match(_tournament.getId(), recentRoundNumber,
                        mn, bye.getId(), Match.BYE);
                walkover.setRemark(rem);
                _matchList.add(walkover);
            }
        }
        entryDAO.releaseInstance();

    }

    private void setByes(int nofByes) {

        // The shuffle makes ties random, because Collections.sort is stable and keeps equal
        // elements in their shuffled order.
        Collections.shuffle(_indexList);
        // Order: fewer previous byes first, then a greater getRank value, then unseeded (seed < 1)
        // before seeded; the front of the list receives the byes.
        Collections.sort(_indexList, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                Entry e1 = (Entry) _entryList.get(i1);
                Entry e2 = (Entry) _entryList.get(i2);
                int nb1 = e1.getNofByes();
                int nb2 = e2.getNofByes();
                if (nb1 < nb2) {
                    return -1;
                }
                if (nb1 > nb2) {
                    return 1;
                }
                int rk1 = e1.getRank();
                int rk2 = e2.getRank();
                if (rk1 > rk2) {
                    return -1;
                }
                if (rk1 < rk2) {
                    return 1;
                }
                int s1 = e1.getSeed();
                int s2 = e2.getSeed();
                if (s1 < 1 && s2 > 0) {
                    return -1;
                }
                if (s1 > 0 && s2 < 1) {
                    return 1;
                }
                return 0;
            }
        });

        _byes = new ArrayList<>(nofByes);
        // Taking and removing from the front keeps _indexList and _nofPlayers equal to the number
        // of slots in _team.
        for (int n = 0; n < nofByes; n++) {
            int p = _indexList.get(0);
            Entry entry = (Entry) _entryList.get(p);
            _byes.add(entry);
            _indexList.remove(0);
            _nofPlayers--;
        }
    }

    /**
     * Local search: in each pass, try swapping every pair of players in different teams, apply
     * only the swap with the largest gain, and stop once no swap gains anything. Costs are
     * squared, so a swap that spreads cost evenly beats one that piles it onto a single team.
     */
    private void twoOpt() {
        int nofTeams = 2 * _nofMatches;
        int[] cost = new int[nofTeams];
        SymmetricMatrix costBetween = new SymmetricMatrix(nofTeams);
        long bestGain;
        do {
            // Team costs are cached at the start of each pass; this is valid because at most one
            // swap is applied per pass.
            for (int nt = 0; nt < nofTeams; nt++) {
                cost[nt] = costInTeam(nt);
                for (int pt = nt + 1; pt < nofTeams; pt++) {
                    costBetween.put(nt, pt, costBetweenTeams(nt, pt));
                }
            }
            bestGain = 0;
            int bestI = -1;
            int bestJ = -1;
            for (int i = 0; i < _nofPlayers; i++) {
                int pt = _team.get(i);
                long cNt = pow2(cost[pt]);
                // the opposing team of the same match is pt +/- 1
                int opponentPt;
                if (pt % 2 < 1) {
                    opponentPt = pt + 1;
                } else {
                    opponentPt = pt - 1;
                }
                long cBt = pow2(costBetween.get(pt, opponentPt));
                for (int j = i + 1; j < _nofPlayers; j++) {
                    int qt = _team.get(j);
                    int qNt;
                    if (qt != pt) {
                        if (qt % 2 < 1) {
                            qNt = qt + 1;
                        } else {
                            qNt = qt - 1;
                        }
                        // Only the two teams involved and their matches change; if qt is pt's
                        // opponent, their shared match term appears twice on both sides.
                        long costBefore = cNt + cBt
                                + pow2(cost[qt])
                                + pow2(costBetween.get(qt, qNt));
                        Array.exchange(_team, i, j);
                        long costAfter = pow2(costInTeam(pt))
                                + pow2(costBetweenTeams(pt, opponentPt))
                                + pow2(costInTeam(qt))
                                + pow2(costBetweenTeams(qt, qNt));
                        long gain = costBefore - costAfter;
                        if (gain > bestGain) {
                            bestGain = gain;
                            bestI = i;
                            bestJ = j;
                        }
                        // Undo the trial swap so the next pair is tested against the unchanged
                        // assignment.
                        Array.exchange(_team, i, j);
                    }
                }
            }
            if (bestGain > 0) {
                // apply that 2-opt swap
                Array.exchange(_team, bestI, bestJ);

            }
        } while (bestGain > 0);
    }

    /**
     * Sums the full penalty, including seed, partner and opponent parts, over every pair of
     * players in the team.
     */
    private int costInTeam(int teamNumber) {
        int cost = 0;
        for (int i = 0; i < _nofPlayers; i++) {
            int pi = _team.get(i);
            if (pi == teamNumber) {
                for (int j = i + 1; j < _nofPlayers; j++) {
                    int pj = _team.get(j);
                    if (pj == teamNumber) {
                        cost += _penalty.get(i, j);
                    }
                }
            }
        }
        return cost;
    }

    private int costBetweenTeams(int team1, int team2) {
        int cost = 0;
        for (int i = 0; i < _nofPlayers; i++) {
            int pi = _team.get(i);
            if (pi == team1) {
                for (int j = 0; j < _nofPlayers; j++) {
                    int pj = _team.get(j);
                    if (pj == team2) {
                        // ignore the seed penalty, count partner and opponent encounters alike
                        int p = _penalty.get(i, j) % PENALTY_SEED;
                        cost += p / PENALTY_PARTNER + p % PENALTY_PARTNER;
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Builds the penalty matrix over the reduced player positions: a seed term for each pair of
     * seeded players, then partner and opponent counts from earlier matches.
     */
    private SymmetricMatrix computePenalties(List<Match> matchList) {
        SymmetricMatrix penalty = new SymmetricMatrix(_nofPlayers);

        for (int n = 0; n < _nofPlayers; n++) {
            int p = _indexList.get(n);
            int seed1 = ((Entry) _entryList.get(p)).getSeed();
            if (seed1 >= 1) {
                for (int j = n + 1; j < _nofPlayers; j++) {
                    p = _indexList.get(j);
                    int seed2 = ((Entry) _entryList.get(p)).getSeed();
                    if (seed2 >= 1) {
                        int dif = Math.abs(seed1 - seed2);
                        // Closer seeds give higher penalties; with 8 players, seeds 1 and 2 give
                        // 10000 * 7 = 70000, while seeds 1 and 9 give the minimum of 10000.
                        int score = PENALTY_SEED * Math.max(1, _nofPlayers - dif);
                        penalty.put(n, j, score);
                    }
                }
            }
        }

        // Each earlier match adds PENALTY_PARTNER per pair of teammates and PENALTY_OPPONENT per
        // home-guest pair, so repeats add up across rounds.
        for (Match m : matchList) {
            if (m.getHomeId()<0 || m.getGuestId()<0) {
                continue; // skip matches with wildcards
            }
            Entry home = m.getHome();
            Entry guest = m.getGuest();
            for (int i=0; i<Definitions.MAX_NOF_PLAYERS_PER_TEAM; i++) {
                long pi = home.getPlayerId(i);
                if (pi < 0) {
                    continue; // skip wildcards
                }
                int i1 = getIndex(pi);
                if (i1 < 0) {
                    continue; // this player withdrawn from tournament
                }
                for (int j = i + 1; j < Definitions.MAX_NOF_PLAYERS_PER_TEAM; j++) {
                    long pj = home.getPlayerId(j);
                    if (pj < 1 ) {
                        continue; // skip wildcards
                    }
                    int i2 = getIndex(pj);
                    if (i2 < 0) {
                        continue; // this player withdrawn from tournament
                    }
                    penalty.add(i1, i2, PENALTY_PARTNER);
                }
                for (int j=0; j<Definitions.MAX_NOF_PLAYERS_PER_TEAM; j++) {
                    long pj = guest.getPlayerId(j);
                    if (pj < 1) {
                        continue; // skip wildcards
                    }
                    int i2 = getIndex(pj);
                    if (i2 < 0) {
                        continue; // this player withdrawn from tournament
                    }
                    penalty.add(i1, i2, PENALTY_OPPONENT);
                }
            }
            for (int i = 0; i < Definitions.MAX_NOF_PLAYERS_PER_TEAM; i++) {
                long pi = guest.getPlayerId(i);
                if (pi < 1) {
                    continue; // skip wildcards
                }
                int i1 = getIndex(pi);
                if (i1 < 0) {
                    continue; // this player withdrawn from tournament
                }
                for (int j = i + 1; j < Definitions.MAX_NOF_PLAYERS_PER_TEAM; j++) {
                    long pj = guest.getPlayerId(j);
                    if (pj < 1) {
                        continue; // skip wildcards
                    }
                    int i2 = getIndex(pj);
                    if (i2 < 0) {
                        continue; // this player withdrawn from tournament
                    }
                    penalty.add(i1, i2, PENALTY_PARTNER);
                }
            }
        }
        return penalty;
    }

    /**
     * Finds a player's position in _indexList by matching player id 0, in linear time; players
     * given a bye or left out of this round return -1 and add no penalty.
     */
    private int getIndex(long playerId) {
        int index = 0;
        for (int p : _indexList) {
            Entry entry = (Entry) _entryList.get(p);
            if (entry.getPlayerId(0) == playerId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * The cast to long comes before the multiplication, so squaring a large int cost cannot
     * overflow.
     */
    private long pow2(int n) {
        return (long) n * n;
    }
}
