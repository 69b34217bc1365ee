/*
 * Plays knock-out tournaments through the real screens under Robolectric. `overview` writes the
 * court count to the default preferences, stores a tournament of a given mode and games per match,
 * and opens its overview. The start, plan screens, match list and match screen are then driven by
 * clicks, and results are read back through the three DAOs, which `open` and `close` take and
 * release around each test. `_id` holds the tournament of the latest `overview` call, so
 * `matches`, `match`, `nextOpen`, `entryId` and `name` all refer to it. `playToRanks` plays every
 * open match until none is left, then compares the stored ranks.
 */
package de.torvavio.sportapp.tournament;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.entry.EntryListActivity;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.match.MatchDetailActivity;
import de.torvavio.sportapp.match.MatchDetailActivity2;
import de.torvavio.sportapp.match.MatchListActivity;
import de.torvavio.sportapp.match.ResultListActivity;
import de.torvavio.sportapp.plan.PlanDKoActivity;
import de.torvavio.sportapp.plan.PlanSKoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.List;

/**
 * Knock-out tournaments (modes 0, 1 and 2) from the overview's start button through plans, match
 * lists and the match screen to the ranking, as a user runs them.
 */
public class KoTournamentTest extends AppTest {

    /**
     * Game rows of the match screen. `enter` indexes this array by game number, so it takes at
     * most five games per match.
     */
    private static final int[] ROWS = { R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4 };

    private TournamentDAO _tournaments;
    private EntryDAO _entries;
    private MatchDAO _matches;
    /**
     * Set by each `overview` call; a second call within one test points every helper at the new
     * tournament.
     */
    private long _id;

    @Before
    public void open() {
        _tournaments = TournamentDAO.getInstance(app);
        _entries = EntryDAO.getInstance(app);
        _matches = MatchDAO.getInstance(app);
    }

    @After
    public void close() {
        _matches.releaseInstance();
        _entries.releaseInstance();
        _tournaments.releaseInstance();
    }

    /** Stores a tournament with one entry per seed (0: unseeded) and opens its overview. */
    private ActivityController<OptionsActivity> overview(int mode, int games, int courts, int... seeds) {
        // The court count is stored as a string. `commit` writes it synchronously, before the
        // overview reads it; 0 means no courts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("number_of_courts", String.valueOf(courts)).commit();
        final Tournament tournament = new Tournament("Cup");
        tournament.setMode(mode);
        tournament.setNofGamesPerMatch(games);
        _tournaments.persist(tournament);
        _id = tournament.getId();
        // One entry per value in `seeds`, so the number of seeds is the number of entries.
        addEntries(_id, seeds);
        return options(_id);
    }

    private List<Match> matches() {
        return _matches.getAll(_id);
    }

    private Match match(int round, int number) {
        return _matches.get(_id, round, number);
    }

    /** The first match still to be played, in stored order. */
    private Match nextOpen() {
        // Returns the first READY or RUNNING match. A null return, once all are done, ends the
        // play loops.
        for (Match match : matches()) {
            if (match.getStatus() == Match.READY || match.getStatus() == Match.RUNNING) {
                return match;
            }
        }
        return null;
    }

    private long entryId(int index) {
        // The index follows the order of `getAll`.
        return _entries.getAll(_id).get(index).getId();
    }

    private String name(long entryId) {
        return _entries.get(entryId).getNames(false, '/', true);
    }

    private <T extends Activity> ActivityController<T> screen(Class<T> type, long matchId) {
        // The tournament and match ids travel as the "tournament_id" and "match_id" extras.
        return Robolectric.buildActivity(type, new Intent(app, type)
                .putExtra("tournament_id", _id).putExtra("match_id", matchId)).setup();
    }

    /** Enters every game with the point buttons (a side wins 30:5) and leaves with Up. */
    private static void enter(Activity match, boolean... homeWins) {
        // For game g, taps row g and then a point button. A true value taps guest05, which the
        // stored result shows as 30:5 for home; false taps home05 and stores 5:30.
        for (int game = 0; game < homeWins.length; game++) {
            click(match.findViewById(ROWS[game]));
            click(match.findViewById(homeWins[game] ? R.id.guest05 : R.id.home05));
        }
        // Up stores the result and closes the screen; the check confirms the screen is finishing.
        menu(match, android.R.id.home);
        assertTrue(match.isFinishing());
    }

    /**
     * The same side wins every game, so `wins(3, true)` gives a 3:0 home win.
     */
    private static boolean[] wins(int games, boolean home) {
        final boolean[] wins = new boolean[games];
        java.util.Arrays.fill(wins, home);
        return wins;
    }

    /** All names and bye hints that a screen shows. */
    private static String shown(View view) {
        // Walks the view tree depth first and appends every TextView's text and hint, so a bye
        // that shows only a "Bye" hint is caught too.
        final StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|').append(((TextView) view).getHint()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Picks court 2 in the court dialog. */
    private static void pickCourt() {
        // With 2 courts set, the grid offers two items. It is measured and laid out by hand so it
        // has child views, and clicking position 1 picks court 2.
        final GridView grid = find(dialog().getWindow().getDecorView(), GridView.class);
        assertEquals(2, grid.getCount());
        grid.measure(0, 0);
        grid.layout(0, 0, 400, 200);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Lets the dialog's pick run before the caller reads the slot or the stored match.
        ShadowLooper.idleMainLooper();
    }

    private static String tab(TabHost tabs, int index) {
        return ((TextView) tabs.getTabWidget().getChildAt(index).findViewById(android.R.id.title)).getText().toString();
    }

    /** The result slot of a match in a plan screen, on the tab that shows it. */
    private static TextView slot(Activity plan, Match match) {
        // Single KO plans have no tab host; there the slot is the view whose id is the match id,
        // inside R.id.plan.
        final TabHost tabs = plan.findViewById(R.id.tab_host);
        if (tabs == null) {
            return plan.findViewById(R.id.plan).findViewById((int) match.getId());
        }
        // Double KO plans look on tab 1 first and fall back to tab 0 when the slot is not shown
        // there.
        tabs.setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        final TextView slot = plan.findViewById(android.R.id.tabcontent).findViewById((int) match.getId());
        if (!slot.isShown()) {
            tabs.setCurrentTab(0);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(slot.isShown());
        return slot;
    }

    @Test
    public void startDrawsSeedsAndFinishesByes() {
        ActivityController<OptionsActivity> options = overview(1, 1, 0, 1, 0);
        assertFalse(options.get().findViewById(R.id.start).isEnabled());   // double KO needs 3

        // Six entries, with seeds 1 to 3 on entries 1, 4 and 3, fill a bracket of 8: 4 + 2 + 1 = 7
        // matches.
        options = overview(0, 1, 0, 0, 1, 0, 3, 2, 0);
        assertTrue(options.get().findViewById(R.id.start).isEnabled());
        click(options.get().findViewById(R.id.start));
        // The confirmation dialog names the tournament before the draw is made.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("Cup"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals(Tournament.RUNNING, _tournaments.get(_id).getStatus());
        assertEquals(View.GONE, options.get().findViewById(R.id.start).getVisibility());
        assertTrue(options.get().findViewById(R.id.plan).isEnabled());
        assertEquals(7, matches().size());
        // seed 1 at draw position 1, seed 2 at 8, seed 3 at 6; the byes go next to seeds 1 and 2
        assertEquals(entryId(1), match(0, 0).getHomeId());
        assertEquals(Match.BYE, match(0, 0).getGuestId());
        assertEquals(entryId(3), match(0, 2).getGuestId());
        assertEquals(Match.BYE, match(0, 3).getHomeId());
        assertEquals(entryId(4), match(0, 3).getGuestId());
        // The two bye matches are decided at once, while the two real pairings wait as READY.
        assertEquals(Match.DONE, match(0, 0).getStatus());
        assertEquals(Match.DONE, match(0, 3).getStatus());
        assertEquals(Match.READY, match(0, 1).getStatus());
        assertEquals(Match.READY, match(0, 2).getStatus());
        // the byes' winners are already in the next round
        assertEquals(entryId(1), match(1, 0).getHomeId());
        assertEquals(entryId(4), match(1, 1).getGuestId());
    }

    @Test
    public void plansShowSlotsAssignCourtsAndOpenMatches() {
        // Mode 0 with one game and 2 courts: five entries in a bracket of 8 leave three byes.
        ActivityController<OptionsActivity> options = overview(0, 1, 2, 1, 0, 2, 0, 0);
        start(options);
        click(options.get().findViewById(R.id.plan));
        final ActivityController<PlanSKoActivity> plan = next(options, PlanSKoActivity.class);
        final String shown = shown(plan.get().findViewById(R.id.plan));
        for (int i = 0; i < 5; i++) {
            assertTrue(shown.contains(name(entryId(i))));
        }
        // `split("Bye").length - 1` counts the occurrences. This holds because `shown` ends every
        // piece with '|', never with "Bye".
        assertEquals(3, shown.split("Bye").length - 1);
        for (Match match : matches()) {
            if (match.getStatus() == Match.DONE) {
                // Decided matches, here the byes, show their result string in their slot.
                assertEquals(match.getResultString(1), slot(plan.get(), match).getText().toString());
            }
        }
        final Match ready = nextOpen();
        final TextView slot = slot(plan.get(), ready);
        // The first tap on a ready slot asks for a court, and the slot then shows "Court 2". The
        // second tap opens the match screen.
        click(slot);
        pickCourt();
        assertEquals(app.getString(R.string.Court) + " 2", slot.getText().toString());
        assertEquals(2, _matches.get(ready.getId()).getCourtNumber());
        click(slot);
        assertEquals(ready.getId(), next(plan, MatchDetailActivity.class).getIntent().getLongExtra("match_id", 0));

        // double KO: the winners' bracket holds the draw, the losers' bracket its byes so far
        options = overview(1, 1, 0, 1, 0, 0, 2, 0, 0);
        start(options);
        click(options.get().findViewById(R.id.plan));
        final ActivityController<PlanDKoActivity> dko = next(options, PlanDKoActivity.class);
        final TabHost tabs = dko.get().findViewById(R.id.tab_host);
        assertEquals(app.getString(R.string.Losers), tab(tabs, 1));
        final String winners = shown(dko.get().findViewById(android.R.id.tabcontent));
        for (int i = 0; i < 6; i++) {
            assertTrue(winners.contains(name(entryId(i))));
        }
        tabs.setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        final String both = shown(dko.get().findViewById(android.R.id.tabcontent));
        // With the losers' tab shown, the tab content holds 4 "Bye" texts.
        assertEquals(4, both.split("Bye").length - 1);
        click(slot(dko.get(), nextOpen()));
        next(dko, MatchDetailActivity.class);
    }

    @Test
    public void matchListShowsReadyRunningAndFinishedMatches() {
        // Mode 2 with 2 courts and six entries: two matches wait in Ready, and the two byes count
        // as finished. The Running title carries no count while that tab is empty.
        ActivityController<OptionsActivity> options = overview(2, 1, 2, 1, 0, 0, 2, 0, 0);
        start(options);
        click(options.get().findViewById(R.id.matches));
        ActivityController<MatchListActivity> list = next(options, MatchListActivity.class);
        TabHost tabs = list.get().findViewById(R.id.tabHost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals("Ready [2]", tab(tabs, 0));
        assertEquals("Running", tab(tabs, 1));
        assertEquals("Finished [2]", tab(tabs, 2));
        assertEquals(0, tabs.getCurrentTab());

        final Match ready = nextOpen();
        final View first = row(list.get().findViewById(R.id.list0), 0);
        assertEquals(name(ready.getHomeId()), ((TextView) first.findViewById(R.id.home)).getText().toString());
        // Picking a court moves the match from Ready to Running, and the running row shows court
        // 2.
        click(first);
        pickCourt();
        assertEquals(2, _matches.get(ready.getId()).getCourtNumber());
        assertEquals("Ready [1]", tab(tabs, 0));
        assertEquals("Running [1]", tab(tabs, 1));
        final View running = row(list.get().findViewById(R.id.list1), 0);
        assertEquals("2", ((TextView) running.findViewById(R.id.court)).getText().toString());
        click(running);
        final ActivityController<MatchDetailActivity> detail = next(list, MatchDetailActivity.class);
        assertEquals(ready.getId(), detail.getIntent().getLongExtra("match_id", 0));
        back(detail, list);   // the lists are built again, each still with one divider
        // Reopening the list must not stack a second divider on it.
        assertEquals(1, ((RecyclerView) list.get().findViewById(R.id.list1)).getItemDecorationCount());

        // without courts there is no ready tab: waiting matches are listed as running
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("number_of_courts", "0").commit();
        list = Robolectric.buildActivity(MatchListActivity.class,
                new Intent(app, MatchListActivity.class).putExtra("tournament_id", _id)).setup();
        tabs = list.get().findViewById(R.id.tabHost);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("Running [2]", tab(tabs, 0));
        assertEquals("Finished [2]", tab(tabs, 1));
        // the row of seed 1's bye, reused for seed 2's, shows the bye and no name in bold
        final TextView home = reuse(list.get().findViewById(R.id.list2), 0, 1).findViewById(R.id.home);
        assertEquals("", home.getText().toString());
        assertEquals("Bye", home.getHint().toString());
        // The bye's hint must not keep a bold typeface left over from the reused row.
        assertFalse(home.getTypeface() != null && home.getTypeface().isBold());
        click(row(list.get().findViewById(R.id.list2), 0));
        next(list, MatchDetailActivity.class);
    }

    @Test
    public void resultIsStoredAndFinishedMatchMovesWinnerAndLoser() {
        // Mode 1 with best of 3 games, so rows 0 to 2 show and row 3 stays hidden. Of five
        // entries, match 1 of round 0 pairs two real entries.
        start(overview(1, 3, 0, 1, 0, 0, 0, 2));
        final Match match = match(0, 1);
        final long home = match.getHomeId();
        final long guest = match.getGuestId();
        assertTrue(home > 0 && guest > 0);

        ActivityController<MatchDetailActivity> detail = screen(MatchDetailActivity.class, match.getId());
        assertEquals(_entries.get(home).getNames(false, '/', false),
                ((TextView) detail.get().findViewById(R.id.home)).getText().toString());
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.row2).getVisibility());
        assertEquals(View.GONE, detail.get().findViewById(R.id.row3).getVisibility());
        enter(detail.get(), true, false);   // 1:1 in games of 3 decides nothing yet
        Match stored = _matches.get(match.getId());
        // Game 1 ended 30:5 for home and game 2 5:30.
        assertArrayEquals(new int[] { 30, 5 }, stored.getResult()[0]);
        assertArrayEquals(new int[] { 5, 30 }, stored.getResult()[1]);
        assertEquals(Match.READY, stored.getStatus());

        detail = screen(MatchDetailActivity.class, match.getId());
        assertEquals("30", ((TextView) detail.get().findViewById(R.id.home0)).getText().toString());
        // The third game, entered through row2 and guest07, makes it 2:1 and DONE.
        click(detail.get().findViewById(R.id.row2));
        click(detail.get().findViewById(R.id.guest07));
        menu(detail.get(), android.R.id.home);
        stored = _matches.get(match.getId());
        assertEquals(Match.DONE, stored.getStatus());
        assertEquals("2:1", stored.getResultString(3, false));
        // match 1 of round 0 feeds the guest side of round 1 and of the losers' round 2
        assertEquals(home, match(1, 0).getGuestId());
        assertEquals(guest, match(2, 0).getGuestId());
    }

    @Test
    public void rankingAndResultsListTheFinishedTournament() {
        // Mode 0 with one game and five entries; the ranking button is disabled until the
        // tournament ends.
        final ActivityController<OptionsActivity> options = overview(0, 1, 0, 1, 0, 0, 0, 2);
        start(options);
        assertFalse(options.get().findViewById(R.id.ranking).isEnabled());
        for (Match match = nextOpen(); match != null; match = nextOpen()) {
            // Match number 0 of each round goes to home and every other match to the guest.
            enter(screen(MatchDetailActivity.class, match.getId()).get(), match.getMatchNumber() == 0);
        }
        // Pausing and resuming lets the overview refresh its ranking button, which now reads the
        // final charts.
        options.pause().resume();
        assertEquals(app.getString(R.string.FinalCharts), ((TextView) options.get().findViewById(R.id.ranking)).getText());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the list loads in an AsyncTask
        click(options.get().findViewById(R.id.ranking));
        final ActivityController<EntryListActivity> ranking = next(options, EntryListActivity.class);
        assertTrue(ranking.getIntent().getBooleanExtra("arg_ranking", false));
        ShadowLooper.idleMainLooper();
        final List<PersistenceObject> ranked = _entries.getRanking(_id);
        final int[] ranks = new int[5];
        for (int i = 0; i < 5; i++) {
            final View item = row(ranking.get().findViewById(R.id.item_list), i);
            ranks[i] = Integer.parseInt(((TextView) item.findViewById(R.id.id)).getText().toString());
            assertEquals(name(ranked.get(i).getId()), ((TextView) item.findViewById(R.id.name)).getText().toString());
        }
        // Five entries in a bracket of 8 give ranks 1, 2, 3, 3, 5: both semi-final losers share 3,
        // and the one first-round loser gets 5.
        assertArrayEquals(new int[] { 1, 2, 3, 3, 5 }, ranks);
        // Round 2 holds the final, and with one game per match its winner ranks first.
        assertEquals(match(2, 0).getWinnerId(1), ranked.get(0).getId());
        back(ranking, options);

        click(options.get().findViewById(R.id.results));
        final ActivityController<ResultListActivity> results = next(options, ResultListActivity.class);
        final TabHost tabs = results.get().findViewById(R.id.tab_host);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        // A bracket of 8 needs three rounds, 8 → 4 → 2, so the third tab reads "Round 3".
        assertEquals("Round 3", tab(tabs, 2));
        final RecyclerView round1 = find(tabs.getTabContentView(), RecyclerView.class);
        // The first round lists all 4 of its matches, byes included.
        assertEquals(4, round1.getAdapter().getItemCount());
        // a played match's row, reused for the bye before seed 2, keeps no name and no score
        final View reused = reuse(round1, match(0, 1).getGuestId() == Match.BYE ? 2 : 1, 3);
        assertEquals("", ((TextView) reused.findViewById(R.id.home)).getText().toString());
        assertEquals("Bye", ((TextView) reused.findViewById(R.id.home)).getHint().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void olderMatchScreenStoresResult() {
        // The older match screen takes the same point buttons as the newer one.
        start(overview(0, 3, 0, 1, 0, 0, 0, 2));
        final Match match = nextOpen();
        final ActivityController<MatchDetailActivity2> detail = screen(MatchDetailActivity2.class, match.getId());
        assertEquals(_entries.get(match.getGuestId()).getNames(false, '/', false),
                ((TextView) detail.get().findViewById(R.id.guest)).getText().toString());
        // Losing, winning and losing again gives the guest the match 1:2.
        enter(detail.get(), false, true, false);
        final Match stored = _matches.get(match.getId());
        assertEquals(Match.DONE, stored.getStatus());
        assertEquals("1:2", stored.getResultString(3, false));
        // Match number n of round 0 feeds match n / 2 of round 1, for example 3 feeds 1, here on
        // its guest side.
        assertEquals(match.getGuestId(), match(1, match.getMatchNumber() / 2).getGuestId());
    }

    @Test
    public void exportsKeepRemarks() throws Exception {
        start(overview(0, 3, 0, 1, 0, 0, 0, 2));
        final Match match = nextOpen();
        final Entry entry = _entries.get(match.getHomeId());
        // The remark holds a quote, angle brackets and an ampersand. HTML shows entities, while
        // XML and JSON parse back to the raw text. Entries use the key "comment" and matches use
        // "remark".
        final String remark = "Rain \"delay\" <1h> & more";
        match.setRemark(remark);
        entry.setRemark(remark);
        final String html = match.toHtml(1);
        assertTrue(html, html.contains("<td>Rain &quot;delay&quot; &lt;1h&gt; &amp; more</td>"));
        assertTrue(entry.toHtml(1).contains("<td>Rain &quot;delay&quot; &lt;1h&gt; &amp; more</td>"));
        final XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader(match.toXml()));
        xml.nextTag();
        assertEquals(remark, xml.getAttributeValue(null, "remark"));
        xml.setInput(new StringReader(entry.toXml()));
        xml.nextTag();
        assertEquals(remark, xml.getAttributeValue(null, "comment"));
        assertEquals(remark, new JSONObject(match.toJson()).getString("remark"));
        assertEquals(remark, new JSONObject(entry.toJson()).getString("comment"));
    }

    /** Withdraws the entry from the running tournament, as the entry screen's delete does. */
    private void withdraw(long entryId) {
        // Marks the entry with last round 1 and persists it; a freshly read tournament then takes
        // the entry out of its matches.
        final Entry entry = _entries.get(entryId);
        entry.setLastRound(1);
        _entries.persist(entry);
        _tournaments.get(_id).deleteEntry(app, entry);
    }

    @Test
    public void matchOfTwoWithdrawnEntriesIsDecidedOnce() {
        // Double KO with four seeded entries and one game. The three home wins that follow leave
        // round 3's match waiting for its guest.
        start(overview(1, 1, 0, 1, 2, 3, 4));
        enter(screen(MatchDetailActivity.class, match(0, 0).getId()).get(), true);
        enter(screen(MatchDetailActivity.class, match(0, 1).getId()).get(), true);
        enter(screen(MatchDetailActivity.class, match(2, 0).getId()).get(), true);
        final long waiting = match(3, 0).getHomeId();   // the losers' final waits for its guest
        withdraw(waiting);
        final long loser = match(1, 0).getGuestId();
        withdraw(loser);   // loses the winners' final by walkover and meets the withdrawn entry
        assertEquals(loser, match(3, 0).getGuestId());
        // The losers' final is decided only once, 0:1 in the first game, and the same entry also
        // becomes the guest of round 4's match.
        assertArrayEquals(new int[] { 0, 1 }, match(3, 0).getResult()[0]);
        assertEquals(loser, match(4, 0).getGuestId());
        // The entry that was waiting in the losers' final takes rank 3, and the tournament
        // finishes.
        assertEquals(3, _entries.get(waiting).getRank());
        assertEquals(Tournament.FINISHED, _tournaments.get(_id).getStatus());
    }

    /**
     * Plays a whole tournament from the overview: through the plan screen (modes 0 and 1) or the
     * match list (mode 2), with court assignment when courts are set, and the match screen.
     */
    private void playToRanks(int mode, int games, int courts, int[] seeds, int... ranks) {
        final ActivityController<OptionsActivity> options = overview(mode, games, courts, seeds);
        start(options);
        // Modes 0 and 1 open their plan screen, and mode 2 opens the match list.
        click(options.get().findViewById(mode < 2 ? R.id.plan : R.id.matches));
        final Class<? extends Activity> type = mode == 0 ? PlanSKoActivity.class
                : mode == 1 ? PlanDKoActivity.class : MatchListActivity.class;
        final ActivityController<? extends Activity> screen = next(options, type);
        for (Match match = nextOpen(); match != null; match = nextOpen()) {
            // Plan screens tap the match's slot. The match list taps the first row of the Ready
            // list with courts, or of the Running list without them.
            View tap = mode < 2 ? slot(screen.get(), match) : row(screen.get().findViewById(courts > 0 ? R.id.list0 : R.id.list1), 0);
            click(tap);
            if (courts > 0) {
                pickCourt();
                assertEquals(2, _matches.get(match.getId()).getCourtNumber());
                if (mode < 2) {
                    assertEquals(app.getString(R.string.Court) + " 2", ((TextView) tap).getText().toString());
                } else {
                    // In the match list, picking a court moves the match to Running, so the second
                    // tap goes to the first row there.
                    tap = row(screen.get().findViewById(R.id.list1), 0);
                }
                click(tap);
            }
            final ActivityController<MatchDetailActivity> detail = next(screen, MatchDetailActivity.class);
            assertEquals(match.getId(), detail.getIntent().getLongExtra("match_id", 0));
            // Home wins unless the match id is a multiple of 3: id 6 goes to the guest and id 7 to
            // home. This spreads the winners without randomness.
            enter(detail.get(), wins(games, match.getId() % 3 != 0));
            back(detail, screen);
        }
        assertEquals(Tournament.FINISHED, _tournaments.get(_id).getStatus());
        final List<PersistenceObject> ranking = _entries.getRanking(_id);
        final int[] stored = new int[ranking.size()];
        for (int i = 0; i < stored.length; i++) {
            stored[i] = ((Entry) ranking.get(i)).getRank();
        }
        assertArrayEquals(ranks, stored);
        final Match last = matches().get(matches().size() - (mode < 2 ? 1 : 4));   // complete KO: 4 per round
        assertEquals(app.getString(R.string.Final), last.getRemark());
        // The final's winner, counted over `games` games per match, is first in the ranking.
        assertEquals(last.getWinnerId(games), ranking.get(0).getId());
    }

    @Test
    public void singleEliminationPlaysToRanks() {
        // Five entries give ranks 1, 2, 3, 3, 5. Eight entries with 3 games per match and 2 courts
        // give 1, 2, 3, 3, 5, 5, 5, 5, as the four quarter-final losers share 5.
        playToRanks(0, 1, 0, new int[] { 1, 0, 2, 0, 0 }, 1, 2, 3, 3, 5);
        playToRanks(0, 3, 2, new int[] { 0, 1, 0, 3, 0, 2, 0, 0 }, 1, 2, 3, 3, 5, 5, 5, 5);
    }

    @Test
    public void doubleEliminationPlaysToRanks() {
        // Double KO separates ranks 1 to 4; below that, six entries give 5, 5 and five entries
        // give 5.
        playToRanks(1, 1, 2, new int[] { 1, 0, 0, 2, 0, 0 }, 1, 2, 3, 4, 5, 5);
        playToRanks(1, 3, 0, new int[] { 0, 1, 0, 0, 2 }, 1, 2, 3, 4, 5);
    }

    @Test
    public void completeEliminationPlaysToRanks() {
        // Complete KO gives every entry its own rank: 1 to 7 for seven entries and 1 to 5 for
        // five.
        playToRanks(2, 1, 2, new int[] { 1, 2, 0, 0, 0, 0, 0 }, 1, 2, 3, 4, 5, 6, 7);
        playToRanks(2, 3, 0, new int[] { 0, 0, 1, 0, 2 }, 1, 2, 3, 4, 5);
    }
}
