/*
 * Drives Swiss and melee tournaments through Robolectric screens and checks both the stored draws
 * and the tables the app shows. open stores a tournament with one entry per seed and opens its
 * options screen. start draws a round, and playRound enters every open match and tallies the wins
 * in _score. chart, names and results read screens and entries back as strings, and the tests
 * compare these with expectations built from _score. open must run before any other helper,
 * because all of them read _tournament, _options or _matches.
 */
package de.torvavio.sportapp.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.ChartActivity;
import de.torvavio.sportapp.entry.ChartMeleeActivity;
import de.torvavio.sportapp.entry.ChartSwissActivity;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.entry.EntryDetailActivity;
import de.torvavio.sportapp.entry.EntryListActivity;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.match.MatchDetailActivity;
import de.torvavio.sportapp.match.MatchListActivity;
import de.torvavio.sportapp.match.ResultListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Swiss system (mode 4) and melee (mode 5) round after round from the tournament overview.
 */
public class RoundsTest extends AppTest {

    /**
     * Set by open and then read by every helper, so open has to come first in each test.
     */
    private Tournament _tournament;
    private ActivityController<OptionsActivity> _options;
    private MatchDAO _matches;
    /** Wins by entry id (Swiss) or player id (melee). */
    private final Map<Long, Integer> _score = new HashMap<>();

    /**
     * Runs each AsyncTask inline on the calling thread, so a draw or save started by a click has
     * finished before the next assertion reads the database.
     */
    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A tournament of the mode with single players "Lastn, Firstn" as entries, seeded as given, its overview open. */
    private void open(int mode, int[] seeds, int rankingMode, int byeMode) {
        // Stored with one player per entry and no fee; ranking mode, team size and bye mode are
        // set afterwards and written again below.
        _tournament = TournamentTest.store(mode, 1, 0f);
        _tournament.setRankingMode(rankingMode);
        _tournament.setTeamSize(2);
        _tournament.setByeMode(byeMode);
        TournamentDAO.getInstance(app).persist(_tournament);
        // One entry is created per element of seeds, so new int[7] gives seven unseeded entries.
        addEntries(_tournament.getId(), seeds);
        _options = options(_tournament.getId());
        _matches = MatchDAO.getInstance(app);
    }

    /**
     * The round index starts at 0, while screens and toasts call index 0 "Round 1".
     */
    private List<Match> round(int round) {
        return _matches.getAll(_tournament.getId(), round);
    }

    /**
     * Ids that never won are not in the map and count as 0.
     */
    private int score(long id) {
        return _score.getOrDefault(id, 0);
    }

    /**
     * Plays the open matches of the match list in MatchDetailActivity, home winning 30:10 or 30:20,
     * and counts the wins of the round. Returns the list's title and open count as first shown.
     */
    private String playRound(int round) {
        click(_options.get().findViewById(R.id.matches));
        final ActivityController<MatchListActivity> list = next(_options, MatchListActivity.class);
        final RecyclerView running = list.get().findViewById(R.id.list1);
        // Title and count are read before anything is played. With seven Swiss entries this gives
        // "Cup4 (Round 1) 3": four matches are drawn, and the bye is already decided, so three are
        // open.
        final String shown = list.get().getSupportActionBar().getTitle() + " " + running.getAdapter().getItemCount();
        // A played match drops out of the list, so the loop stops once the adapter shows no rows;
        // row 0 is always the next open match.
        for (int played = 0; running.getAdapter().getItemCount() > 0; played++) {
            click(row(running, 0));
            final ActivityController<MatchDetailActivity> detail = next(list, MatchDetailActivity.class);
            click(detail.get().findViewById(R.id.row0));
            // Even-numbered plays end 30:10 and odd ones 30:20, so the results hold both scores.
            click(detail.get().findViewById(played % 2 == 0 ? R.id.guest10 : R.id.guest20));
            menu(detail.get(), android.R.id.home);
            back(detail, list);
        }
        back(list, _options);
        assertEquals("Round " + (round + 1) + " Finished\n\n" + app.getString(R.string.StartRound), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.StartNextRound), text(_options.get(), R.id.start));
        // Every match of the round is tallied, bye matches included, so a bye counts as a win
        // here.
        for (Match m : round(round)) {
            final Entry winner = m.getWinner(1) == 0 ? m.getHome() : m.getGuest();
            // Swiss entries last the whole tournament, so wins go to the entry id; melee teams are
            // redrawn each round, so each player of the winning team is credited instead.
            if (_tournament.getMode() == 4) _score.merge(winner.getId(), 1, Integer::sum);
            else for (int slot = 0; slot < winner.getNofPlayers(); slot++) _score.merge(winner.getPlayerId(slot), 1, Integer::sum);
        }
        return shown;
    }

    /** The chart's rows as "name|score|Buchholz or Schoch", best first. */
    private static List<String> chart(ActivityController<? extends ChartActivity> chart) {
        // Only the table of the tab currently shown is read.
        final TableLayout table = ((TabHost) chart.get().findViewById(R.id.tab_host)).getCurrentView().findViewById(R.id.table);
        final List<String> rows = new ArrayList<>();
        // Starts at 1 so the header row is skipped.
        for (int i = 1; i < table.getChildCount(); i++) {
            final TableRow row = (TableRow) table.getChildAt(i);
            final View extra = row.findViewById(R.id.buchholz_schoch);
            // The third column is added only when visible, which in ranking mode 0 leaves rows as
            // "name|score".
            rows.add(((TextView) row.findViewById(R.id.entry)).getText() + "|" + ((TextView) row.findViewById(R.id.score)).getText()
                    + (extra.getVisibility() == View.VISIBLE ? "|" + ((TextView) extra).getText() : ""));
        }
        return rows;
    }

    private Map<Long, String> names() {
        final Map<Long, String> names = new HashMap<>();
        for (PersistenceObject o : EntryDAO.getInstance(app).getAll(_tournament.getId())) {
            // Keys match those of _score: the entry id for Swiss, and for melee the single player
            // of each entry. The value is the entry's text, for example "Last0, First0".
            names.put(_tournament.getMode() == 4 ? o.getId() : ((Entry) o).getPlayerId(0), o.toString());
        }
        return names;
    }

    @Test
    public void swissDrawsByStandingsWithoutRepeatsAndChartsByRankingMode() {
        // Seven entries give three matches and one bye per round, four matches in all.
        open(4, new int[7], Tournament.RANKING_STANDARD, 0);
        // Pairs are stored as "smaller-larger" so home/guest order does not matter; add returning
        // false would mean a repeated pairing.
        final Set<String> pairs = new HashSet<>();
        final Set<Long> byes = new HashSet<>();
        start(_options);
        for (int round = 0; round < 3; round++) {
            final List<Match> drawn = round(round);
            assertEquals(4, drawn.size());
            for (Match m : drawn) {
                if (m.getGuestId() == Match.BYE) {
                    // a bye for an entry without one, decided at once; in round 2 for a loser
                    assertTrue(byes.add(m.getHomeId()));
                    assertEquals(Match.DONE, m.getStatus());
                    // After round 1 there are four entries on one win (three match winners plus
                    // the bye) and three on zero. The round 2 bye goes to one of the zero-win
                    // entries, which leaves two on zero and four on one, so every round 2 pair can
                    // be level.
                    if (round == 1) assertEquals(0, score(m.getHomeId()));
                } else {
                    assertTrue(pairs.add(Math.min(m.getHomeId(), m.getGuestId()) + "-" + Math.max(m.getHomeId(), m.getGuestId())));
                    if (round == 1) assertEquals(score(m.getHomeId()), score(m.getGuestId()));
                }
            }
            assertEquals("Cup4 (Round " + (round + 1) + ") 3", playRound(round));
            // No start after round 3, so the chart reflects three finished rounds.
            if (round < 2) start(_options);
        }
        // Buchholz adds every opponent's score, Schoch only the beaten ones', a bye the lowest score
        int lowest = 3;
        for (long id : names().keySet()) lowest = Math.min(lowest, score(id));
        final Map<Long, Integer> buchholz = new HashMap<>();
        final Map<Long, Integer> schoch = new HashMap<>();
        for (Object o : _matches.getAll(_tournament.getId())) {
            final Match m = (Match) o;
            final long winner = m.getWinnerId(1);
            // For a bye, home plus BYE minus the winner leaves Match.BYE as the loser.
            final long loser = m.getHomeId() + m.getGuestId() - winner;
            final int beaten = loser == Match.BYE ? lowest : score(loser);
            buchholz.merge(winner, beaten, Integer::sum);
            schoch.merge(winner, beaten, Integer::sum);
            // For a bye this adds a value under the BYE id, which is never read because names
            // holds only real entries.
            buchholz.merge(loser, score(winner), Integer::sum);
        }
        click(_options.get().findViewById(R.id.ranking));
        final ActivityController<ChartSwissActivity> chart = next(_options, ChartSwissActivity.class);
        final Map<Long, String> names = names();
        // Mode 0 shows score only, mode 1 adds Buchholz and mode 2 adds Schoch, matching how
        // expected is built below.
        for (int mode = 0; mode < 3; mode++) {
            _tournament.setRankingMode(mode);
            TournamentDAO.getInstance(app).persist(_tournament);
            // Pausing and resuming makes the open chart load again under the newly stored ranking
            // mode.
            chart.pause().resume();
            final Set<String> expected = new HashSet<>();
            for (long id : names.keySet()) {
                expected.add(names.get(id) + "|" + score(id) + (mode == 0 ? "" : "|" + (mode == 1 ? buchholz : schoch).get(id)));
            }
            final List<String> rows = chart(chart);
            // Compared as sets because entries with equal values may appear in either order.
            assertEquals(expected, new HashSet<>(rows));
            for (int i = 1; i < rows.size(); i++) {
                final String[] a = rows.get(i - 1).split("\\|"), b = rows.get(i).split("\\|");
                final int higher = Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
                // Rows must run by score descending, and ties by the third column descending,
                // except in mode 0 where ties may fall in any order.
                assertTrue(higher > 0 || higher == 0 && (mode == 0 || Integer.parseInt(a[2]) >= Integer.parseInt(b[2])));
            }
        }
        // The loop ends in mode 2, so the header of the extra column reads Schoch.
        assertEquals("Schoch", text(chart.get(), R.id.buchholz_schoch));
    }

    @Test
    public void meleeDrawsNewTeamsEachRoundAndChartsPlayers() {
        // Nine players with team size 2 give two matches of two against two plus one bye each
        // round.
        open(5, new int[9], 0, 0);
        final Set<String> partners = new HashSet<>();
        final Map<Long, Integer> byes = new HashMap<>();
        start(_options);
        for (int round = 0; round < 3; round++) {
            // two matches of two against two; the player left over plays a bye
            final List<Match> drawn = round(round);
            assertEquals(3, drawn.size());
            final Set<Long> players = new HashSet<>();
            for (Match m : drawn) {
                if (m.getGuestId() == Match.BYE) {
                    final Entry bye = m.getHome();
                    // Round entry 0 marks a player's own single entry used for the bye; teams
                    // built for a round carry 1.
                    assertEquals(0, bye.getRoundEntry());
                    assertEquals(Match.DONE, m.getStatus());
                    assertTrue(players.add(bye.getPlayerId(0)));
                    byes.merge(bye.getId(), 1, Integer::sum);
                    continue;
                }
                for (Entry team : new Entry[] { m.getHome(), m.getGuest() }) {
                    assertEquals(1, team.getRoundEntry());
                    assertEquals(2, team.getNofPlayers());
                    // The non-short-circuit & adds both players even when the first is already
                    // present, so a duplicate of either one fails the test.
                    assertTrue(players.add(team.getPlayerId(0)) & players.add(team.getPlayerId(1)));
                    // Partners are stored as "smaller-larger", and a pair seen in an earlier round
                    // would fail add.
                    assertTrue(partners.add(Math.min(team.getPlayerId(0), team.getPlayerId(1)) + "-" + Math.max(team.getPlayerId(0), team.getPlayerId(1))));
                }
            }
            assertEquals(9, players.size());
            // Two open matches, because the bye is decided when drawn.
            assertEquals("Cup5 (Round " + (round + 1) + ") 2", playRound(round));
            if (round < 2) start(_options);
        }
        // each player's bye counted once, three different players
        assertEquals(3, byes.size());
        for (PersistenceObject o : EntryDAO.getInstance(app).getAll(_tournament.getId())) {
            // The stored bye count must match what the draws showed: 1 for the three bye players
            // and 0 for the rest.
            assertEquals(byes.containsKey(o.getId()) ? 1 : 0, ((Entry) o).getNofByes());
        }
        click(_options.get().findViewById(R.id.ranking));
        final List<String> rows = chart(next(_options, ChartMeleeActivity.class));
        final Map<Long, String> names = names();
        final Set<String> expected = new HashSet<>();
        for (long id : names.keySet()) expected.add(names.get(id) + "|" + score(id));
        assertEquals(expected, new HashSet<>(rows));
        for (int i = 1; i < rows.size(); i++) {
            // The scores are compared as text, which orders correctly here because three rounds
            // keep every score a single digit.
            assertTrue(rows.get(i - 1).split("\\|")[1].compareTo(rows.get(i).split("\\|")[1]) >= 0);
        }
    }

    @Test
    public void meleeSeedsThatFillEveryTeamLeaveTheOthersByes() {
        // seeds 1 to 4 fill the one match; the second seed 4 and the unseeded player each play a bye
        open(5, new int[] { 1, 2, 3, 4, 4, 0 }, 0, 0);
        start(_options);
        final List<Match> drawn = round(0);
        assertEquals(3, drawn.size());
        final Set<Long> players = new HashSet<>();
        for (Match m : drawn) {
            // A bye match has only a home team.
            for (Entry team : m.getGuestId() == Match.BYE ? new Entry[] { m.getHome() } : new Entry[] { m.getHome(), m.getGuest() }) {
                // A bye team holds one player; a match team holds two.
                assertEquals(m.getGuestId() == Match.BYE ? 1 : 2, team.getNofPlayers());
                for (int slot = 0; slot < team.getNofPlayers(); slot++) players.add(team.getPlayerId(slot));
            }
        }
        // All six entries appear once, either in the match or on a bye.
        assertEquals(6, players.size());
    }

    @Test
    public void meleeKeepsSeededPlayersApartInTheNextRound() throws ReflectiveOperationException {
        // eight players in teams of two, three of them seeded: no team of the next round has two seeds
        open(5, new int[] { 0, 0, 0, 0, 0, 1, 2, 3 }, 0, 0);
        start(_options);
        // Round 1 is played through the screens, so the next draw has standings to work from.
        playRound(0);
        start(_options);
        final List<PersistenceObject> entries = EntryDAO.getInstance(app).getAll(_tournament.getId());
        final Map<Long, Integer> seeds = new HashMap<>();
        // Seeds are keyed by player id, because the teams drawn are new entries that hold these
        // players.
        for (PersistenceObject o : entries) seeds.put(((Entry) o).getPlayerId(0), ((Entry) o).getSeed());
        // Melee3, the other version of the next round's draw, hands its matches to the caller too
        final List<Match> other = new ArrayList<>();
        // Loaded by name and opened by reflection, with setAccessible permitting non-public
        // members.
        final Constructor<?> melee3 = Class.forName("de.torvavio.sportapp.plan.Melee3")
                .getDeclaredConstructor(Context.class, Tournament.class, List.class, List.class);
        melee3.setAccessible(true);
        // other receives the drawn matches; the stored entries are passed in as the players to
        // draw from.
        final Object draw = melee3.newInstance(app, _tournament, other, entries);
        final Method method = draw.getClass().getMethod("draw");
        method.setAccessible(true);
        method.invoke(draw);
        // Both draws must give two matches, and in each team at least one of the two players is
        // unseeded.
        for (List<Match> drawn : List.of(round(1), other)) {
            assertEquals(2, drawn.size());
            for (Match m : drawn) {
                for (Entry team : new Entry[] { m.getHome(), m.getGuest() }) {
                    assertTrue(seeds.get(team.getPlayerId(0)) == 0 || seeds.get(team.getPlayerId(1)) == 0);
                }
            }
        }
    }

    /** Withdraws the first entry, "Last0, First0", in its detail screen opened from the entry list. */
    private Entry withdraw() {
        click(_options.get().findViewById(R.id.entries));
        final ActivityController<EntryListActivity> list = next(_options, EntryListActivity.class);
        click(row(list.get().findViewById(R.id.item_list), 0));
        final ActivityController<EntryDetailActivity> detail = next(list, EntryDetailActivity.class);
        menu(detail.get(), R.id.action_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        back(detail, list);
        back(list, _options);
        // The withdrawn entry stays stored and is read back by name and last round.
        final Entry gone = (Entry) EntryDAO.getInstance(app).getAll(_tournament.getId()).get(0);
        assertEquals("Last0, First0 1", gone + " " + gone.getLastRound());
        return gone;
    }

    /** The results list's tabs, each as "label: home-result-guest, ..." with '/' between a team's names. */
    private String results() {
        click(_options.get().findViewById(R.id.results));
        final ActivityController<ResultListActivity> results = next(_options, ResultListActivity.class);
        final TabHost tabs = results.get().findViewById(R.id.tab_host);
        final StringBuilder sb = new StringBuilder();
        for (int t = 0; t < tabs.getTabWidget().getTabCount(); t++) {
            tabs.setCurrentTab(t);
            // Each tab contributes its label, a colon, and then its rows.
            sb.append(((TextView) tabs.getTabWidget().getChildTabViewAt(t).findViewById(android.R.id.title)).getText()).append(':');
            final RecyclerView rows = (RecyclerView) tabs.getCurrentView();
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                final View row = row(rows, i);
                for (int id : new int[] { R.id.home, R.id.result, R.id.guest }) {
                    final TextView view = row.findViewById(id);
                    // An empty field falls back to its hint, and a missing hint prints as "null"
                    // through String.valueOf. Line breaks inside a team name become '/'.
                    sb.append(id == R.id.home ? " " : "-").append(String.valueOf(view.length() > 0 ? view.getText() : view.getHint()).replace('\n', '/'));
                }
            }
            // '|' closes every tab, including the last.
            sb.append('|');
        }
        back(results, _options);
        return sb.toString();
    }

    @Test
    public void withdrawnEntriesLeaveTheNextRoundAndResultsListShowsRounds() {
        // Swiss, 8 entries: the withdrawn entry loses its open match by walkover and is not drawn again
        open(4, new int[8], 0, 0);
        start(_options);
        playRound(0);
        start(_options);
        final Entry gone = withdraw();
        // Round 1 shows four played matches at 30:10 or 30:20, followed by the start of the round
        // 2 tab.
        final String played = "Round 1:( Last\\d, First\\d-30:[12]0-Last\\d, First\\d){4}\\|Round 2:";
        // The withdrawn entry can stand on either side, and its match shows Walkover as the
        // result.
        final String walkover = " (Last0, First0-Walkover-Last\\d, First\\d|Last\\d, First\\d-Walkover-Last0, First0)";
        // Right after the withdrawal the round 2 tab holds only the walkover.
        assertTrue(results().matches(played + walkover + "\\|"));
        // Three open matches remain, because the walkover is already decided.
        assertEquals("Cup4 (Round 2) 3", playRound(1));
        start(_options);
        // Round 2 rows can be either played scores or the walkover. The round 3 tab then holds
        // just the bye, with an empty result that prints as null.
        assertTrue(results().matches(played + "(( Last\\d, First\\d-30:[12]0-Last\\d, First\\d)|" + walkover + "){4}\\|Round 3: Last\\d, First\\d-null-Bye\\|"));
        // Seven entries are left, which gives three matches and a bye.
        assertEquals(4, round(2).size());
        for (Match m : round(2)) assertFalse(m.getHomeId() == gone.getId() || m.getGuestId() == gone.getId());

        // Melee, 10 players, the two left over join teams (bye mode 1): the withdrawn player ends his round, then leaves
        open(5, new int[10], 0, 1);
        start(_options);
        final long player = withdraw().getPlayerId(0);
        // Ten players in bye mode 1 give two matches and no bye, and the withdrawn player still
        // plays.
        assertEquals("Cup5 (Round 1) 2", playRound(0));
        start(_options);
        final String teams = results();
        // Round 1 still includes the withdrawn player's name.
        assertTrue(teams, teams.matches("Round 1:( (Last\\d, First\\d/?)+-30:[12]0-(Last\\d, First\\d/?)+){2}\\|") && teams.contains("Last0, First0"));
        final List<Integer> sizes = new ArrayList<>();
        final Set<Long> players = new HashSet<>();
        for (Match m : round(1)) {
            for (Entry team : new Entry[] { m.getHome(), m.getGuest() }) {
                sizes.add(team.getNofPlayers());
                for (int slot = 0; slot < team.getNofPlayers(); slot++) players.add(team.getPlayerId(slot));
            }
        }
        Collections.sort(sizes);
        // Nine remaining players make teams of 2, 2, 2 and 3.
        assertEquals("[2, 2, 2, 3]", sizes.toString());
        assertEquals(9, players.size());
        assertFalse(players.contains(player));
    }
}
