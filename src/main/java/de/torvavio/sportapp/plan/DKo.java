/*
 * Builds, advances and draws a double-elimination plan. After a first round, each halving of the
 * match count gets three rounds: a winner-bracket round where round % 3 == 1, then two
 * loser-bracket rounds, with one final at the end. startTournament creates all matches, and
 * matchFinished routes each result to its next match or hands out ranks. createWinnerPlan and
 * createLoserPlan build the bracket views. createLoserPlan collects its views into the static
 * lists in creation order and relies on sizes that createWinnerPlan sets.
 */
package de.torvavio.sportapp.plan;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.sport.SportManager;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.List;

public abstract class DKo extends SKo {
    /**
     * Filled by createLoserMatch in creation order and cleared by createLoserPlan; as static state
     * they hold only the views of the latest loser plan.
     */
    static final List<TextView> _loserHomeViews = new ArrayList<>();
    static final List<TextView> _loserGuestViews = new ArrayList<>();
    static final List<TextView> _loserResultViews = new ArrayList<>();
    static final List<View> _loserResultLines = new ArrayList<>();

    private DKo() {}

    public static void startTournament(Context context, Tournament tournament, List<Match> matchList, List<PersistenceObject> entryList) {
        final long tournamentId = tournament.getId();
        // elimination becomes the smallest power of two, at least 2, that fits all entries.
        int elimination = 2;
        while (elimination < entryList.size()) {
            elimination *= 2;
        }
        tournament.setSize(elimination);
        // With 8 slots, round 0 has 4 matches, rounds 1 to 3 have 2, rounds 4 to 6 have 1, and
        // round 7 is the final: 14 matches in all.
        int round = 0;
        int matches = elimination / 2;
        while (matches > 0) {
            // Round 0 stands alone; every later match count is used by three rounds in a row.
            final int rep = ((round < 1) ? 1 : 3);
            for (int r = 0; r < rep; ++r) {
                int match = 0;
                while (match < matches) {
                    final Match mObject = new Match(tournamentId, round, match);
                    ++match;
                    if (round < 1) {
                        mObject.setRemark("1");
                    } else {
                        // The remark is the 1-based round, with a leading '-' outside rounds where
                        // round % 3 == 1, giving 2, -3, -4, 5 and so on.
                        mObject.setRemark(((round % 3 == 1) ? "" : "-") + String.valueOf(round + 1));
                    }
                    matchList.add(mObject);
                }
                ++round;
            }
            matches /= 2;
        }
        // After the loops round is one past the last triple, and that round holds the final.
        final Match match = new Match(tournamentId, round, 0);
        match.setRemark(context.getString(R.string.Final));
        matchList.add(match);
        // The match just before the final, the last loser-bracket match, is labelled Semifinal.
        matchList.get(matchList.size() - 2).setRemark(context.getString(R.string.Semifinal));
        drawElimination(tournament, matchList, entryList);
    }

    public static void matchFinished(Context context, Tournament tournament, MatchDAO matchDao, Match match, long winnerId, long looserId) {
        final int phase = tournament.getSize();
        final int round = match.getRoundNumber();
        final int matchNum = match.getMatchNumber();
        final EntryDAO entryDao = EntryDAO.getInstance(context);
        // finalRound is the round count, 3·log2(size) − 1, so the final sits at finalRound − 1: 8
        // slots give 8, with the final in round 7.
        final int finalRound = 3 * Integer.numberOfTrailingZeros(phase) - 1;
        if (round < 1) {
            // Each round-0 pair feeds match m/2: winners go to round 1, losers to loser round 2.
            moveEntry(context, tournament, matchDao, winnerId, 1, matchNum / 2, (matchNum % 2 == 0));
            moveEntry(context, tournament, matchDao, looserId, 2, matchNum / 2, (matchNum % 2 == 0));
        } else if (round == finalRound - 1) {
            setRank(entryDao, winnerId, 1);
            setRank(entryDao, looserId, 2);
            tournament.finish(context);
        } else {
            if (round % 3 == 1) {
                // Winner bracket: the loser drops into the loser bracket
                moveEntry(context, tournament, matchDao, winnerId, round + 3, matchNum / 2, (matchNum % 2 == 0));
                // Division binds tighter than the shift, so this is phase >> ((round + 5) / 3);
                // with 8 slots round 1 gives 2 and round 4 gives 1, and it is kept at 1 or more.
                int distance = phase >> (round + 5) / 3;
                if (distance < 1) {
                    distance = 1;
                }
                // dkoCross of the default sport picks the loser-bracket match from the round, the
                // distance and the match number.
                moveEntry(context, tournament, matchDao, looserId, round + 2, SportManager.getSport(SportManager.DEFAULT_SPORT).dkoCross(round, distance, matchNum), false);
            } else if (round == finalRound - 2) {
                // Last loser-bracket round: the winner goes to the final, the loser takes third
                // place.
                moveEntry(context, tournament, matchDao, winnerId, round + 1, 0, false);
                setRank(entryDao, looserId, 3);
            } else {
                // Rounds with round % 3 == 2 keep the match number into the next round, where
                // winner-bracket losers arrive; the other loser rounds halve into round + 2.
                if (round % 3 == 2) {
                    moveEntry(context, tournament, matchDao, winnerId, round + 1, matchNum, true);
                } else {
                    moveEntry(context, tournament, matchDao, winnerId, round + 2, matchNum / 2, (matchNum % 2 == 0));
                }
                // A loser here is out and gets a rank shared with the other losers of this round.
                setRank(entryDao, looserId, loserRank(finalRound, round));
            }
        }
        entryDao.releaseInstance();
    }

    /**
     * Rank for a loser of the given round in a plan of rounds rounds; 0 for round 0 and
     * winner-bracket rounds, whose losers play on. Starting from 3, it walks the later loser
     * rounds downwards and adds their losers: with 8 rounds, round 5 gives 4, round 3 gives 5 and
     * round 2 gives 7.
     */
    private static int loserRank(int rounds, int round) {
        if (round >= rounds - 1) {
            return 2;
        }
        if ((round < 1) || (round % 3 == 1)) {
            return 0;
        }
        int realround = rounds;
        int rank = 3;
        int add = 1;
        while (--realround > round) {
            if (realround % 3 == 1) {
                continue;
            }
            rank += add;
            // add doubles after each round where round % 3 == 2, as the loser rounds below hold
            // twice the matches.
            if ((realround % 3 == 2)) {
                add *= 2;
            }
        }
        return rank;
    }

    /**
     * Sets the shared _density and _textSize that createLoserPlan reads, so this must run first;
     * it adds one column per winner-bracket round and then a narrow final column.
     */
    static View createWinnerPlan(Activity activity, int elimination) {
        _density = activity.getResources().getDisplayMetrics().density;
        _textSize = new TextView(activity).getTextSize();
        _homeViews.clear();
        _guestViews.clear();
        _resultViews.clear();
        _resultLines.clear();
        final LinearLayout planLayout = new LinearLayout(activity);
        planLayout.setOrientation(LinearLayout.HORIZONTAL);
        int matches = elimination / 2;
        int tree = 0;
        int round = 0;
        while (matches >= 1) {
            planLayout.addView(createRound(activity, activity.getString(R.string.Round) + " " + String.valueOf(round + 1), tree, round, matches, 1.0f, false));
            ++tree;
            // Winner-bracket rounds are 0 and then every third round: with 8 slots, columns for
            // rounds 0, 1 and 4, then the final at round 7.
            round += ((round < 1) ? 1 : 3);
            matches /= 2;
        }
        planLayout.addView(createRound(activity, activity.getString(R.string.Final), tree, round, 1, 0.29f, true));
        return planLayout;
    }

    /**
     * Loser rounds are drawn as column pairs: with 8 slots, rounds 2 and 3 with 2 matches, then 5
     * and 6 with 1; 2 slots give no column.
     */
    static View createLoserPlan(Activity activity, int elimination) {
        _loserHomeViews.clear();
        _loserGuestViews.clear();
        _loserResultViews.clear();
        _loserResultLines.clear();
        final LinearLayout planLayout = new LinearLayout(activity);
        planLayout.setOrientation(LinearLayout.HORIZONTAL);
        // baseGap is one line of text plus 6 dp.
        final float baseGap = _textSize + 6 * _density;
        float gap = baseGap;
        int matches = elimination / 4;
        float decent = 0;
        int round = 2;
        float indent = 0;
        // Loser bracket rounds come in pairs with the same number of matches
        while (matches >= 1) {
            // decent pads each match above and below, and gap sets the filler height between its
            // rows; both round to whole pixels. For each pair gap doubles and decent becomes gap −
            // baseGap: 0 first, then baseGap, then 3·baseGap.
            final int gap0 = (int) (decent + 0.5f);
            final int gap1 = (int) (gap + 0.5f);
            planLayout.addView(createLoserRound(activity, round, matches, (int) (indent + 0.5), gap0, gap1));
            ++round;
            // The second column of a pair starts lower by gap, and indent keeps growing across
            // pairs.
            indent += gap;
            planLayout.addView(createLoserRound(activity, round, matches, (int) (indent + 0.5), gap0, gap1));
            // Skips the winner-bracket round: 3 goes to 5, 6 to 8.
            round += (((round % 3 == 2)) ? 1 : 2);
            gap *= 2;
            decent = gap - baseGap;
            matches /= 2;
        }
        return planLayout;
    }

    private static LinearLayout createLoserRound(Activity activity, int round, int matches, int indent, int gap0, int gap1) {
        final LinearLayout rLayout = new LinearLayout(activity);
        rLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 100 gives the loser columns equal widths.
        rLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 100.0f));
        final TextView rTitle = new TextView(activity);
        final String indexString = String.valueOf(round + 1);
        rTitle.setText(Definitions.makeString(new String[]{activity.getString(R.string.Round), " ", indexString}));
        rTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        rLayout.addView(rTitle);
        // An empty TextView serves as a spacer under the title.
        rLayout.addView(new TextView(activity));
        // Only the first match of a column carries the indent.
        rLayout.addView(createLoserMatch(activity, round, indent, gap0, gap1));
        int match = 1;
        while (match < matches) {
            rLayout.addView(createLoserMatch(activity, round, 0, gap0, gap1));
            ++match;
        }
        return rLayout;
    }

    private static LinearLayout createLoserMatch(Activity activity, int round, int indent, int gap0, int gap1) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        // inflate with a root attaches the layout to it and returns that root, so matchLayout is
        // the wrapper: the padding applies to it and findViewById searches inside it.
        final LinearLayout matchLayout = (LinearLayout) inflater.inflate(R.layout.match_ko, new LinearLayout(activity));
        matchLayout.setPadding(0, indent + gap0, 0, gap0);
        View fill = matchLayout.findViewById(R.id.middle0);
        ((LinearLayout.LayoutParams) fill.getLayoutParams()).height = gap1;
        fill.setLayoutParams(fill.getLayoutParams());
        fill = matchLayout.findViewById(R.id.middle1);
        ((LinearLayout.LayoutParams) fill.getLayoutParams()).height = gap1;
        fill.setLayoutParams(fill.getLayoutParams());
        _loserHomeViews.add(matchLayout.findViewById(R.id.home));
        _loserGuestViews.add(matchLayout.findViewById(R.id.guest));
        TextView homeResult = matchLayout.findViewById(R.id.home_result);
        // getTextSize is in pixels; dividing by the density and taking 2 off makes the result text
        // 2 units smaller than in the layout.
        homeResult.setTextSize(homeResult.getTextSize() / _density - 2);
        TextView guestResult = matchLayout.findViewById(R.id.guest_result);
        guestResult.setTextSize(guestResult.getTextSize() / _density - 2);
        // Round 2 registers no result views, later rounds add the home pair, and rounds with round
        // % 3 == 2 also add the guest pair, so list positions follow these rules rather than one
        // entry per match.
        if (round > 2) {
            _loserResultLines.add(matchLayout.findViewById(R.id.home_line));
            _loserResultViews.add(homeResult);
            if ((round % 3 == 2)) {
                _loserResultLines.add(matchLayout.findViewById(R.id.guest_line));
                _loserResultViews.add(guestResult);
            }
        }
        return matchLayout;
    }
}
