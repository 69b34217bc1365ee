/*
 * Builds and advances an elimination plan in which every place is played out. Each round keeps the
 * match count of the first, and each result sends winner and loser on into separate place ranges.
 * startTournament creates and labels all matches up front. matchFinished, called per result,
 * routes both players to the next round or, in the last round, gives both their final ranks.
 */
package de.torvavio.sportapp.plan;

import android.content.Context;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.List;

public abstract class CKo extends Ko {
    public static void startTournament(Context context, Tournament tournament, List<Match> matchList, List<PersistenceObject> entryList) {
        final long tournamentId = tournament.getId();
        // elimination becomes the smallest power of two, at least 2, that fits all entries, and
        // rounds its log2: 5 entries give 8 slots and 3 rounds.
        int elimination = 2;
        int rounds = 1;
        while (elimination < entryList.size()) {
            elimination *= 2;
            ++rounds;
        }
        tournament.setSize(elimination);
        // Every round keeps this match count, so 8 slots make 3 rounds of 4 matches; offset halves
        // each round as the place ranges shrink.
        int matchRound = elimination / 2;
        int offset = matchRound;
        for (int i = 0; i < rounds; ++i) {
            // Two-place ranges use '/', wider ones '-': with 8 slots round 1 reads 1-4 and 5-8,
            // round 2 reads 1/2, 3/4, 5/6 and 7/8.
            final char separator = (offset < 2) ? '/' : '-';
            for (int j = 0; j < matchRound; ++j) {
                final Match match = new Match(tournamentId, i, j);
                if (i > 0) {
                    // Remark names the range of places played out in this match
                    final int first = ((j / offset) * 2 * offset) + 1;
                    match.setRemark(String.valueOf(first) + separator + String.valueOf(first + 2 * offset - 1));
                }
                matchList.add(match);
            }
            offset /= 2;
        }
        // Counted from the list end: match 0 of the last round becomes the final and matches 0 and
        // 1 of the round before become semifinals, replacing their range remarks; with 2 slots the
        // single match is only the final.
        final int last = matchList.size();
        matchList.get(last - matchRound).setRemark(context.getString(R.string.Final));
        if (last > 1) {
            matchList.get(last - 2 * matchRound).setRemark(context.getString(R.string.Semifinal));
            matchList.get(last - 2 * matchRound + 1).setRemark(context.getString(R.string.Semifinal));
        }
        drawElimination(tournament, matchList, entryList);
    }

    public static void matchFinished(Context context, Tournament tournament, MatchDAO matchDao, Match match, long winnerId, long looserId) {
        final int phase = tournament.getSize();
        final long tournamentId = tournament.getId();
        final int round = match.getRoundNumber();
        final int matchNum = match.getMatchNumber();
        final EntryDAO entryDao = EntryDAO.getInstance(context);
        // numberOfTrailingZeros of a power of two is its log2, so with 8 slots round 2 is the last
        // round.
        if (round >= Integer.numberOfTrailingZeros(phase) - 1) {
            // In the last round match m decides places 2m+1 and 2m+2: match 2 gives ranks 5 and 6.
            final int rank = 2 * matchNum;
            setRank(entryDao, winnerId, rank + 1);
            setRank(entryDao, looserId, rank + 2);
            // The tournament finishes once the ranked entries reach the count from
            // getTournamentCount.
            if (entryDao.getRankCount(tournamentId) >= entryDao.getTournamentCount(tournamentId)) {
                tournament.finish(context);
            }
        } else {
            final int nextRound = round + 1;
            // blockSize is the number of matches that share a place range. With 8 slots in
            // round 0, match 3 sends its winner to round 1 match 1 and its loser to match 3.
            final int blockSize = phase / (2 << round);
            final int winnerMatch = matchNum - matchNum % blockSize + matchNum % blockSize / 2;
            // The flag is true for even match numbers, telling apart the two matches that feed one
            // next-round match.
            moveEntry(context, tournament, matchDao, winnerId, nextRound, winnerMatch, (matchNum % 2 == 0));
            moveEntry(context, tournament, matchDao, looserId, nextRound, winnerMatch + blockSize / 2, (matchNum % 2 == 0));
        }
        // Releases the DAO taken above on both branches.
        entryDao.releaseInstance();
    }
}
