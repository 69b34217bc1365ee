/*
 * Exercises round robin in groups end to end through Robolectric: a mode-3 tournament is stored
 * with seeded entries, started from the overview, and checked in the database and in the plan,
 * result list and chart screens. store() records the tournament id in _id, which the entries(),
 * matches() and status() lookups read back, each getting and releasing its DAO. The plan helpers
 * pick a group's tab and find a match's cell by entry row and match id. play() scores a match
 * through its detail screen before returning to the plan.
 */
package de.torvavio.sportapp.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.ChartRRActivity;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.match.MatchDetailActivity;
import de.torvavio.sportapp.match.ResultListActivity;
import de.torvavio.sportapp.plan.PlanRRActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Round robin in groups (mode 3) from the overview's start button to the chart.
 */
public class RoundRobinTest extends AppTest {

    /**
     * Id of the tournament stored last. entries(), matches() and status() all read it, so a second
     * store() in one test redirects them to the new tournament.
     */
    private long _id;
    /**
     * Games per match for the next store(), so a test must set it before storing.
     */
    private int _games = 1;

    /** Stores a mode-3 tournament with the entries (seed per entry) and opens its overview. */
    private ActivityController<OptionsActivity> store(int groups, int... seeds) {
        final Tournament tournament = new Tournament("RR");
        tournament.setMode(3);
        tournament.setSize(groups);
        // With 3 points for a win, the chart score is 3 per match won plus 1 per draw, as the
        // chart test checks.
        tournament.setWinnerPoints(3);
        tournament.setNofGamesPerMatch(_games);
        final TournamentDAO tournaments = TournamentDAO.getInstance(app);
        tournaments.persist(tournament);
        tournaments.releaseInstance();
        _id = tournament.getId();
        addEntries(_id, seeds);
        return options(_id);
    }

    private List<Entry> entries() {
        final EntryDAO dao = EntryDAO.getInstance(app);
        final List<Entry> list = new ArrayList<>();
        for (PersistenceObject po : dao.getAll(_id)) list.add((Entry) po);
        dao.releaseInstance();
        return list;
    }

    private List<Match> matches() {
        final MatchDAO dao = MatchDAO.getInstance(app);
        final List<Match> list = dao.getAll(_id);
        dao.releaseInstance();
        return list;
    }

    private int status() {
        final TournamentDAO dao = TournamentDAO.getInstance(app);
        final int status = dao.get(_id).getStatus();
        dao.releaseInstance();
        return status;
    }

    @Test
    public void startDrawsSeededGroupsAndPairsEveryGroup() {
        // Seven entries with seeds 1, 2 and 3 are drawn into two groups, and the entries with seed
        // 0 fill in around them.
        start(store(2, 1, 2, 0, 0, 3, 0, 0));
        assertEquals(Tournament.RUNNING, status());
        final List<Entry> entries = entries();
        final int[] sizes = new int[2];
        for (Entry entry : entries) {
            sizes[entry.getGroupNumber()]++;
            // snake order: seed 1 in group 1, seeds 2 and 3 in group 2
            if (entry.getSeed() > 0) assertEquals(entry.getSeed() == 1 ? 0 : 1, entry.getGroupNumber());
        }
        // Group 0 gets three and group 1 four of the seven entries, giving 3 and 6 pairings, one
        // match for each pair.
        assertEquals(3, sizes[0]);
        assertEquals(4, sizes[1]);
        final List<Match> matches = matches();
        assertEquals(3 + 6, matches.size());
        final Set<String> pairs = new HashSet<>();
        for (Match match : matches) {
            final Entry home = match.getHome();
            final Entry guest = match.getGuest();
            // Both sides share a group, and the round number doubles as the group index, which the
            // plan helpers below use to choose a tab.
            assertEquals(home.getGroupNumber(), guest.getGroupNumber());
            assertEquals(home.getGroupNumber(), match.getRoundNumber());
            // The key puts the smaller id first, so a pair counts once in either home/guest order;
            // nine distinct keys for nine matches rule out a repeated pairing.
            pairs.add(Math.min(home.getId(), guest.getId()) + "-" + Math.max(home.getId(), guest.getId()));
        }
        assertEquals(9, pairs.size());

        // 5 entries cannot fill 3 groups of two
        start(store(3, 0, 0, 0, 0, 0));
        // The failed start only shows a toast and leaves the tournament boarding with no matches.
        // matches() reads the second tournament here through the updated _id.
        assertEquals("Too many groups: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(Tournament.BOARDING, status());
        assertEquals(0, matches().size());
    }

    @Test
    public void everyEntrySeededWithASharedSeedStillStarts() {
        // two seeds 1: the draw placed the last entry, then searched for a free group for ever
        start(store(2, 1, 1, 2, 3, 4, 5));
        // Six entries, all seeded, with seed 1 twice, must still start and give two groups of
        // three, which is 3 + 3 matches.
        assertEquals(Tournament.RUNNING, status());
        assertEquals(6, matches().size());
    }

    private static ActivityController<PlanRRActivity> plan(ActivityController<OptionsActivity> options) {
        click(options.get().findViewById(R.id.plan));
        return next(options, PlanRRActivity.class);
    }

    /** The cross table of the group's tab. */
    private static TableLayout table(ActivityController<PlanRRActivity> plan, int group) {
        final TabHost tabs = plan.get().findViewById(R.id.tab_host);
        // The main looper is idled after switching, so the chosen tab's view is in place before
        // the table lookup.
        tabs.setCurrentTab(group);
        ShadowLooper.idleMainLooper();
        return tabs.getCurrentView().findViewById(R.id.table);
    }

    /** The cell of the match in the row of the named entry. */
    private static TextView cell(TableLayout table, String name, long matchId) {
        // Row 0 is skipped as the header. The cell of a match carries the match id as its view id,
        // so the long id is narrowed to int for the lookup.
        for (int r = 1; r < table.getChildCount(); r++) {
            final TableRow row = (TableRow) table.getChildAt(r);
            if (name.equals(((TextView) row.findViewById(R.id.entry)).getText().toString())) {
                return row.findViewById((int) matchId);
            }
        }
        // If no row bears the name, the test fails with that name as its message.
        throw new AssertionError(name);
    }

    private Match match(long id) {
        // Reads the match again from the database so that changes made through the UI show.
        // Returns null if no match has the id.
        for (Match match : matches()) if (match.getId() == id) return match;
        return null;
    }

    @Test
    public void planShowsCrossTablesAssignsCourtsAndOpensMatches() {
        // Two courts are configured so that the court dialog offers a second court.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("number_of_courts", "2").commit();
        final ActivityController<OptionsActivity> options = store(2, 0, 1, 0, 0, 2, 0, 0, 0);
        start(options);
        final ActivityController<PlanRRActivity> plan = plan(options);
        final TabHost tabs = plan.get().findViewById(R.id.tab_host);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        for (int group = 0; group < 2; group++) {
            final TableLayout table = table(plan, group);
            final Set<String> names = new HashSet<>();
            // The rows of each tab, header excluded, must name exactly the entries whose group
            // number equals the tab index.
            for (int r = 1; r < table.getChildCount(); r++) {
                names.add(((TextView) table.getChildAt(r).findViewById(R.id.entry)).getText().toString());
            }
            final Set<String> expected = new HashSet<>();
            for (Entry entry : entries()) {
                if (entry.getGroupNumber() == group) expected.add(entry.toString());
            }
            assertEquals(expected, names);
        }

        // a waiting match of group 2 gets court 2
        Match waiting = null;
        // Keeps the last match found with round 1, so the match comes from the second group's tab.
        for (Match match : matches()) if (match.getRoundNumber() == 1) waiting = match;
        final TableLayout table = table(plan, 1);
        click(cell(table, waiting.getHome().toString(), waiting.getId()));
        final GridView courts = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // Item position 1 in the court grid picks court number 2, which the stored match and both
        // of its cells then show.
        courts.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, match(waiting.getId()).getCourtNumber());
        assertEquals("2", cell(table, waiting.getHome().toString(), waiting.getId()).getText().toString());
        assertEquals("2", cell(table, waiting.getGuest().toString(), waiting.getId()).getText().toString());

        // another ready match of the same entry stays without a court while that entry is on court
        Match other = null;
        // Finds another match of the same home entry, on either side, other than the one now on
        // court.
        for (Match match : matches()) {
            if (match.getId() != waiting.getId()
                && (match.getHomeId() == waiting.getHomeId() || match.getGuestId() == waiting.getHomeId())) other = match;
        }
        final android.app.Dialog courtDialog = ShadowDialog.getLatestDialog();
        click(cell(table, waiting.getHome().toString(), other.getId()));
        // No new dialog appears and the latest dialog is still the court dialog, so the other
        // match of the busy entry is not offered a court.
        assertEquals(courtDialog, ShadowDialog.getLatestDialog());

        // the match on court opens its details
        click(cell(table, waiting.getGuest().toString(), waiting.getId()));
        // Once a match has a court, tapping its cell starts the match detail for that id instead
        // of opening the court dialog.
        final Intent intent = shadowOf(plan.get()).getNextStartedActivity();
        assertEquals(MatchDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(waiting.getId(), intent.getLongExtra("match_id", -1));
    }

    /** Opens the match from its cell in the plan, taps the point buttons and goes Up. */
    private static void play(ActivityController<PlanRRActivity> plan, Match match, int... buttons) {
        // The round number of the match selects the tab, and the cell is taken from the home
        // entry's row.
        click(cell(table(plan, match.getRoundNumber()), match.getHome().toString(), match.getId()));
        final ActivityController<MatchDetailActivity> detail = next(plan, MatchDetailActivity.class);
        for (int button : buttons) click(detail.get().findViewById(button));
        // Goes Up from the detail and hands control back to the plan controller.
        menu(detail.get(), android.R.id.home);
        back(detail, plan);
    }

    @Test
    public void resultsFillCrossTableAndResultListAndFinishTheTournament() {
        // Six entries go into two groups, and with one game per match each match needs a single
        // point tap.
        final ActivityController<OptionsActivity> options = store(2, 1, 0, 0, 2, 0, 0);
        start(options);
        final ActivityController<PlanRRActivity> plan = plan(options);
        final List<Match> matches = matches();
        for (Match match : matches) {
            assertEquals(Tournament.RUNNING, status());
            // A tap on guest05 ends the game at 30:5 for the home side, as the cells checked below
            // show. Status stays RUNNING until the last match has been played.
            play(plan, match, R.id.guest05);
        }
        assertEquals(Tournament.FINISHED, status());
        assertEquals("RR Finished", ShadowToast.getTextOfLatestToast());
        final Match first = matches.get(0);
        final TableLayout table = table(plan, first.getRoundNumber());
        // The home row shows the score from the home side, and the guest row shows it mirrored.
        assertEquals("30:5", cell(table, first.getHome().toString(), first.getId()).getText().toString());
        assertEquals("5:30", cell(table, first.getGuest().toString(), first.getId()).getText().toString());

        menu(plan.get(), android.R.id.home);
        back(plan, options);
        click(options.get().findViewById(R.id.results));
        final ActivityController<ResultListActivity> results = next(options, ResultListActivity.class);
        final TabHost tabs = results.get().findViewById(R.id.tab_host);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        for (int group = 0; group < 2; group++) {
            tabs.setCurrentTab(group);
            ShadowLooper.idleMainLooper();
            final RecyclerView list = (RecyclerView) tabs.getCurrentView();
            // Each tab lists three matches, which matches a group of three entries, and the first
            // one shows 30:5.
            assertEquals(3, list.getAdapter().getItemCount());
            final View row = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("30:5", ((TextView) row.findViewById(R.id.result)).getText().toString());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chartListsEachGroupsEntriesWithTheirRecordInOrder() {
        // Three games per match let the match, game and point records differ. It is set before
        // store() reads it.
        _games = 3;
        final ActivityController<OptionsActivity> options = store(2, 0, 2, 0, 1, 0, 0, 0);
        start(options);
        final ActivityController<PlanRRActivity> plan = plan(options);
        // per entry: matches won, drawn, lost, games won, lost, points won, lost
        final Map<String, int[]> tally = new HashMap<>();
        // Columns per outcome: home games, guest games, home points, guest points. Outcome 0
        // (guest05, guest07) is 2:0 in games and 30+30 to 5+7 = 60:12 in points. Outcome 1 mirrors
        // it at 22:60, and outcome 2 splits one game each at 35:35.
        final int[][] games = { { 2, 0, 60, 12 }, { 0, 2, 22, 60 }, { 1, 1, 35, 35 } };
        for (Match match : matches()) {
            // The match number modulo 3 picks which of the three outcomes each match gets.
            final int outcome = match.getMatchNumber() % 3;
            if (outcome == 0) play(plan, match, R.id.guest05, R.id.guest07);
            else if (outcome == 1) play(plan, match, R.id.home10, R.id.home12);
            else play(plan, match, R.id.guest05, R.id.home05);
            for (int side = 0; side < 2; side++) {
                final int[] t = tally.computeIfAbsent((side == 0 ? match.getHome() : match.getGuest()).toString(), k -> new int[7]);
                // Side 1 reads the columns swapped. A guest in outcome 0 has 0 games won and 2
                // lost, so t[2] counts a loss, and it has 12 points won and 60 lost.
                final int won = games[outcome][side], lost = games[outcome][1 - side];
                // Index 0 is a win, 1 a draw and 2 a loss. The 1:1 of outcome 2 counts as a draw
                // for both sides.
                t[won > lost ? 0 : won == lost ? 1 : 2]++;
                t[3] += won;
                t[4] += lost;
                t[5] += games[outcome][2 + side];
                t[6] += games[outcome][3 - side];
            }
        }
        menu(plan.get(), android.R.id.home);
        back(plan, options);

        click(options.get().findViewById(R.id.ranking));
        final ActivityController<ChartRRActivity> chart = next(options, ChartRRActivity.class);
        final TabHost tabs = chart.get().findViewById(R.id.tab_host);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        int rows = 0;
        for (int group = 0; group < 2; group++) {
            tabs.setCurrentTab(group);
            ShadowLooper.idleMainLooper();
            final TableLayout table = tabs.getCurrentView().findViewById(R.id.table);
            int[] previous = null;
            for (int r = 1; r < table.getChildCount(); r++, rows++) {
                final View row = table.getChildAt(r);
                final int[] t = tally.get(text(row, R.id.entry));
                assertEquals(t[0] + ":" + t[1] + ":" + t[2], text(row, R.id.match));
                assertEquals(t[3] + ":" + t[4], text(row, R.id.game));
                assertEquals(t[5] + ":" + t[6], text(row, R.id.point));
                // The score is 3 per match won plus 1 per draw, so 2 wins and 1 draw give 7.
                assertEquals(3 * t[0] + t[1], Integer.parseInt(text(row, R.id.score)));
                // score, match difference, matches won, game difference, games won, point difference, points won
                final int[] key = { 3 * t[0] + t[1], t[0] - t[2], t[0], t[3] - t[4], t[3], t[5] - t[6], t[5] };
                // No row may compare above the row before it, so the chart is sorted descending by
                // score and uses each later key element only to break ties.
                if (previous != null) assertTrue(Arrays.compare(previous, key) >= 0);
                // The rank is the row index, 1 for the first entry since row 0 is the header. It
                // is blank when the full key equals that of the row above, so tied entries share
                // the earlier rank.
                assertEquals(previous != null && Arrays.equals(previous, key) ? "" : String.valueOf(r), text(row, R.id.rank));
                previous = key;
            }
        }
        // Both tabs together list seven rows, one for each stored entry.
        assertEquals(7, rows);
    }
}
