/*
 * Builds a ranked standings table for a tournament from its stored entries and finished matches,
 * with one ChartRow per entry. getChartData tallies each entry's matches, games and points from
 * the match results and writes each decided winner into the Match's _winner. In Swiss tournaments
 * with a non-standard ranking mode, it then reuses those winners to add opponents' scores into
 * _buchholzSchoch. getMeleeChartData instead credits an entry with the results of matches played
 * by any entry that lists the same first player. Both builders sort with compareTo, reverse the
 * list to put the best row first, and number the rows from 0 in _rank.
 */
package de.torvavio.sportapp.entry;

import android.content.Context;
import android.util.LongSparseArray;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartRow implements Comparable<ChartRow> {
    public final Entry _entry;
    public int _opponent = -1;
    /**
     * Sum of pointsWin for each match won and pointsDraw for each drawn one; a lost match adds
     * nothing.
     */
    public int _score;
    /**
     * Zero-based position after sorting, so the leader has rank 0.
     */
    public int _rank;
    /**
     * Matches won, lost and drawn, counted from this entry's side.
     */
    int _matchesPlus;
    int _matchesMinus;
    int _matchesRemis;
    /**
     * Games won and lost, counted only over the game slots actually read from each match.
     */
    int _gamesPlus;
    int _gamesMinus;
    int _gamesRemis;
    /**
     * Points scored and conceded, summed over the same game slots as the game counts.
     */
    int _pointsPlus;
    int _pointsMinus;
    /**
     * Sum of opponents' scores; it stays 0 unless getChartData runs for a Swiss tournament with a
     * non-standard ranking mode.
     */
    int _buchholzSchoch;

    /**
     * Rows are created only by the static builders, so every counter starts at zero.
     */
    private ChartRow(Entry entry) {
        this._entry = entry;
    }

    @Override
    public String toString() {
        // Match and game tallies are printed as won:drawn:lost and points as scored:conceded.
        return Definitions.makeString(new String[]{
                "entry=", String.valueOf(_entry.getId()), " / ", _entry.toString(),
                " score=", String.valueOf(_score),
                " match=", String.valueOf(_matchesPlus), ":", String.valueOf(_matchesRemis), ":", String.valueOf(_matchesMinus),
                " game=", String.valueOf(_gamesPlus), ":", String.valueOf(_gamesRemis), ":", String.valueOf(_gamesMinus),
                " points=", String.valueOf(_pointsPlus), ":", String.valueOf(_pointsMinus),
                " buchholz=", String.valueOf(_buchholzSchoch),
                " rank=", String.valueOf(_rank),
                " opponent=", String.valueOf(_opponent)
        });
    }

    /**
     * Orders rows ascending by score, then Buchholz, match difference, matches won, game
     * difference, games won, point difference and points won. For example, with equal score and
     * Buchholz, records 3:1 and 2:0 both differ by 2, so the row with 3 match wins is greater.
     */
    @Override
    public int compareTo(ChartRow another) {
        int result = 0;
        if (this._score > another._score) {
            return 1;
        } else if (this._score < another._score) {
            return -1;
        } else if (this._buchholzSchoch > another._buchholzSchoch) {
            return 1;
        } else if (this._buchholzSchoch < another._buchholzSchoch) {
            return -1;
        } else {
            if ((this._matchesPlus - this._matchesMinus) > (another._matchesPlus - another._matchesMinus)) {
                return 1;
            } else if ((this._matchesPlus - this._matchesMinus) < (another._matchesPlus - another._matchesMinus)) {
                return -1;
            } else if (this._matchesPlus > another._matchesPlus) {
                return 1;
            } else if (this._matchesPlus < another._matchesPlus) {
                return -1;
            } else if ((this._gamesPlus - this._gamesMinus) > (another._gamesPlus - another._gamesMinus)) {
                return 1;
            } else if ((this._gamesPlus - this._gamesMinus) < (another._gamesPlus - another._gamesMinus)) {
                return -1;
            } else if (this._gamesPlus > another._gamesPlus) {
                return 1;
            } else if (this._gamesPlus < another._gamesPlus) {
                return -1;
            } else if ((this._pointsPlus - this._pointsMinus) > (another._pointsPlus - another._pointsMinus)) {
                return 1;
            } else if ((this._pointsPlus - this._pointsMinus) < (another._pointsPlus - another._pointsMinus)) {
                return -1;
            } else {
                // This is the last tie-breaker; 0 means the rows are equal on every criterion.
                // Collections.sort is stable, so such rows keep list order and then appear
                // reversed after Collections.reverse.
                result = Integer.compare(this._pointsPlus, another._pointsPlus);
            }
        }
        return result;
    }

    /**
     * A negative group takes every entry, and any other value keeps only that group. A round of -1
     * counts every match, and any other value stops at the first match past it. pointsWin and
     * pointsDraw are the score values added per match.
     */
    public static List<ChartRow> getChartData(Context context, Tournament tournament, int group, int round, int pointsWin, int pointsDraw) {
        long tournamentId = tournament.getId();
        int ngp = tournament.getNofGamesPerMatch();
        // Games needed to decide a match: 3 per match gives 2, 5 gives 3, 1 gives 1, and 4 gives
        // 2.
        int requiredWins = (ngp + 1) / 2;

        MatchDAO matchDao = MatchDAO.getInstance(context);
        List<PersistenceObject> matches = matchDao.getAll(tournamentId);
        // Both lists are loaded up front, so each DAO is released right after its single read.
        matchDao.releaseInstance();

        EntryDAO entryDao = EntryDAO.getInstance(context);
        List<PersistenceObject> entries = entryDao.getAll(tournamentId);
        entryDao.releaseInstance();

        List<ChartRow> result = new ArrayList<>(entries.size());
        // Maps entry id to row so the Buchholz passes can find a match's rows by id.
        LongSparseArray<ChartRow> dictionary = new LongSparseArray<>(entries.size());

        for (PersistenceObject pOEntry : entries) {
            Entry entry = (Entry)pOEntry;
            // Entries outside the requested group get no row and no dictionary slot.
            if ((group >= 0) && (entry.getGroupNumber() != group)) {
                continue;
            }
            ChartRow chartRow = new ChartRow(entry);
            long entryId = entry.getId();

            // loop through all matches for this entry
            for (PersistenceObject pOMatch : matches) {
                Match match = (Match)pOMatch;
                // The loop breaks instead of skipping, so only matches before the first
                // later-round match in list order are counted; this equals "rounds up to round"
                // when the list is ordered by round.
                if ((round != -1) && (match.getRoundNumber() > round)) {
                    break;
                }
                // Only finished matches count; unfinished ones add nothing and get no _winner
                // here.
                if (match.getStatus() == Match.DONE) {
                    long home = match.getHomeId();
                    long guest = match.getGuestId();
                    int[][] points = match.getResult();
                    int homeGames = 0;
                    int guestGames = 0;
                    if (home == entryId) {
                        // Reads games until one side reaches requiredWins. With 3 games, results
                        // 11:5 and 11:7 give homeGames 2 after the second game, so the third slot
                        // is never read.
                        for (int i = 0; i < ngp; ++i) {
                            int pHome = points[i][0];
                            int pGuest = points[i][1];
                            chartRow._pointsPlus += pHome;
                            chartRow._pointsMinus += pGuest;
                            if (pHome > pGuest) {
                                ++homeGames;
                                ++chartRow._gamesPlus;
                            } else if (pHome < pGuest) {
                                ++guestGames;
                                ++chartRow._gamesMinus;
                            }
                            // -88 marks a bye
                            if (guest == Match.BYE) {
                                // Against a bye only the first game slot is read, so that one
                                // result decides the match.
                                break;
                            }
                            if (Math.max(homeGames, guestGames) >= requiredWins) {
                                break;
                            }
                        }
                        // The match goes to whoever won more of the games read, and equal counts
                        // are a draw. Setting _winner changes the loaded Match object, and the
                        // Buchholz pass relies on it; a draw leaves _winner unchanged.
                        if (homeGames > guestGames) {
                            match._winner = home;
                            ++chartRow._matchesPlus;
                            chartRow._score += pointsWin;
                        } else if (homeGames < guestGames) {
                            match._winner = guest;
                            ++chartRow._matchesMinus;
                        } else {
                            ++chartRow._matchesRemis;
                            chartRow._score += pointsDraw;
                        }
                    }
                    // Mirror of the home case, with scored and conceded points and games taken
                    // from the guest's side.
                    if (guest == entryId) {
                        for (int i = 0; i < ngp; ++i) {
                            int pHome = points[i][0];
                            int pGuest = points[i][1];
                            chartRow._pointsPlus += pGuest;
                            chartRow._pointsMinus += pHome;
                            if (pHome > pGuest) {
                                ++homeGames;
                                ++chartRow._gamesMinus;
                            } else if (pHome < pGuest) {
                                ++guestGames;
                                ++chartRow._gamesPlus;
                            }
                            if (home == Match.BYE) {
                                break;
                            }
                            if (Math.max(homeGames, guestGames) >= requiredWins) {
                                break;
                            }
                        }
                        if (homeGames > guestGames) {
                            match._winner = home;
                            ++chartRow._matchesMinus;
                        } else if (homeGames < guestGames) {
                            match._winner = guest;
                            ++chartRow._matchesPlus;
                            chartRow._score += pointsWin;
                        } else {
                            ++chartRow._matchesRemis;
                            chartRow._score += pointsDraw;
                        }
                    }
                }
            }

            result.add(chartRow);
            dictionary.put(entryId, chartRow);
        }

        // Buchholz runs only after every row's score is final, because it reads opponents' _score
        // values.
        if ((tournament.getMode() == Tournament.SWISS) &&
                (tournament.getRankingMode() != Tournament.RANKING_STANDARD)) {
            // In RANKING_BUCHHOLZ mode both sides collect the other's score; in other non-standard
            // modes only the winner collects the loser's.
            boolean subtractOwn = (tournament.getRankingMode() == Tournament.RANKING_BUCHHOLZ);

            // accumulate opponent scores into the buchholz value
            for (PersistenceObject pOMatch : matches) {
                Match match = (Match)pOMatch;
                if ((round != -1) && (match.getRoundNumber() > round)) {
                    break;
                }
                if (match.getStatus() == Match.DONE) {
                    long home = match.getHomeId();
                    long guest = match.getGuestId();
                    // Bye matches and matches whose _winner is not positive add nothing in this
                    // pass.
                    if ((home > 0) && (guest > 0) && (match._winner > 0)) {
                        ChartRow chartRowWinner = dictionary.get(match._winner);
                        // The sum minus the winner yields the other side: home 7, guest 12, winner
                        // 12 gives 7 + 12 - 12 = 7.
                        ChartRow chartRowLoser = dictionary.get(home + guest - match._winner);
                        chartRowWinner._buchholzSchoch += chartRowLoser._score;
                        if (subtractOwn) {
                            chartRowLoser._buchholzSchoch += chartRowWinner._score;
                        }
                    }
                }
            }

            // estimate buchholz score for bye entry, use lowest score
            int lowestScore = Integer.MAX_VALUE;
            // Lowest score among the charted rows stands in for a bye opponent's score. For
            // example, scores 4, 2 and 1 give 1.
            for (ChartRow chartRow : result) {
                lowestScore = Math.min(lowestScore, chartRow._score);
            }
            for (PersistenceObject pOMatch : matches) {
                Match match = (Match)pOMatch;
                if ((round != -1) && (match.getRoundNumber() > round)) {
                    break;
                }
                if (match.getStatus() == Match.DONE) {
                    long home = match.getHomeId();
                    long guest = match.getGuestId();
                    // Each finished bye match adds that lowest score to the real entry's Buchholz
                    // value.
                    if (home == Match.BYE) {
                        dictionary.get(guest)._buchholzSchoch += lowestScore;
                    } else if (guest == Match.BYE) {
                        dictionary.get(home)._buchholzSchoch += lowestScore;
                    }
                }
            }
        }

        // Sorting ascending and then reversing yields descending order, best row first.
        Collections.sort(result);
        Collections.reverse(result);
        int rank = 0;
        for (ChartRow cr : result) {
            // Ranks follow list position, so rows that compare equal still get different ranks.
            cr._rank = rank++;
        }

        return result;
    }

    /**
     * Every entry gets a row, with no group filter. round follows the same list-order rule as
     * getChartData, and no _winner values are written.
     */
    public static List<ChartRow> getMeleeChartData(Context context, Tournament tournament, int round, int pointsWin, int pointsDraw) {
        long tournamentId = tournament.getId();
        int ngp = tournament.getNofGamesPerMatch();
        int requiredWins = (ngp + 1) / 2;

        MatchDAO matchDao = MatchDAO.getInstance(context);
        List<PersistenceObject> matches = matchDao.getAll(tournamentId);
        matchDao.releaseInstance();

        EntryDAO entryDao = EntryDAO.getInstance(context);
        // This DAO stays open until after the entry loop because entryDao.get is called for each
        // match.
        List<PersistenceObject> entries = entryDao.getAll(tournamentId);

        List<ChartRow> result = new ArrayList<>(entries.size());

        for (PersistenceObject pOEntry : entries) {
            Entry entry = (Entry)pOEntry;
            long entryId = entry.getId();
            // An entry is matched to other entries through its first player's id only.
            long psnId = entry.getPlayerId(0);
            ChartRow chartRow = new ChartRow(entry);

            // loop through all matches for this entry
            for (PersistenceObject pOMatch : matches) {
                Match match = (Match) pOMatch;
                if ((round != -1) && (match.getRoundNumber() > round)) {
                    break;
                }
                if (match.getStatus() != Match.DONE) {
                    continue;
                }
                int[][] points = match.getResult();
                long home = match.getHomeId();
                long guest = match.getGuestId();
                int homeGames = 0;
                int guestGames = 0;
                // A match hosted by this entry counts as a won match and a won game with game 0's
                // points, without comparing scores.
                if (home == entryId) {
                    chartRow._pointsPlus += points[0][0];
                    chartRow._pointsMinus += points[0][1];
                    ++chartRow._gamesPlus;
                    ++chartRow._matchesPlus;
                    chartRow._score += pointsWin;
                } else {
                    // Matches without a positive guest id are skipped for everyone except the
                    // host.
                    if (guest <= 0) {
                        continue;
                    }

                    Entry entryHome = entryDao.get(home);
                    boolean containsPsn = false;
                    // Scans the four player slots of the home entry for this entry's first player.
                    for (int i = 0; i < 4; ++i) {
                        if (entryHome.getPlayerId(i) == psnId) {
                            containsPsn = true;
                            break;
                        }
                    }
                    if (containsPsn) {
                        // Counters are reset so the guest-side check below starts fresh.
                        homeGames = 0;
                        guestGames = 0;
                        // Credits the home side's result using the same early-stop rule as
                        // getChartData.
                        for (int i = 0; i < ngp; ++i) {
                            int pHome = points[i][0];
                            int pGuest = points[i][1];
                            chartRow._pointsPlus += pHome;
                            chartRow._pointsMinus += pGuest;
                            if (pHome > pGuest) {
                                ++homeGames;
                                ++chartRow._gamesPlus;
                            } else if (pHome < pGuest) {
                                ++guestGames;
                                ++chartRow._gamesMinus;
                            }
                            if (Math.max(homeGames, guestGames) >= requiredWins) {
                                break;
                            }
                        }
                        if (homeGames > guestGames) {
                            ++chartRow._matchesPlus;
                            chartRow._score += pointsWin;
                        } else if (homeGames < guestGames) {
                            ++chartRow._matchesMinus;
                        } else {
                            ++chartRow._matchesRemis;
                            chartRow._score += pointsDraw;
                        }
                    }

                    // Runs independently of the home check, so a player listed in both entries is
                    // credited from both sides.
                    Entry entryGuest = entryDao.get(guest);
                    containsPsn = false;
                    for (int i = 0; i < 4; ++i) {
                        if (entryGuest.getPlayerId(i) == psnId) {
                            containsPsn = true;
                            break;
                        }
                    }
                    if (containsPsn) {
                        homeGames = 0;
                        guestGames = 0;
                        for (int i = 0; i < ngp; ++i) {
                            int pHome = points[i][0];
                            int pGuest = points[i][1];
                            chartRow._pointsPlus += pGuest;
                            chartRow._pointsMinus += pHome;
                            if (pHome > pGuest) {
                                ++homeGames;
                                ++chartRow._gamesMinus;
                            } else if (pHome < pGuest) {
                                ++guestGames;
                                ++chartRow._gamesPlus;
                            }
                            if (Math.max(homeGames, guestGames) >= requiredWins) {
                                break;
                            }
                        }
                        if (homeGames > guestGames) {
                            ++chartRow._matchesMinus;
                        } else if (homeGames < guestGames) {
                            ++chartRow._matchesPlus;
                            chartRow._score += pointsWin;
                        } else {
                            ++chartRow._matchesRemis;
                            chartRow._score += pointsDraw;
                        }
                    }
                }
            }

            result.add(chartRow);
        }
        // Released only now, because the entry loop above still reads entries by id.
        entryDao.releaseInstance();

        // Same best-first ordering and zero-based ranking as getChartData.
        Collections.sort(result);
        Collections.reverse(result);
        int rank = 0;
        for (ChartRow cr : result) {
            cr._rank = rank++;
        }

        return result;
    }

}
