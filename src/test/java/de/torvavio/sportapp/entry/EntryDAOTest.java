/*
 * Runs EntryDAO and EntrySQLiteHelper against the app's database. A version 1 file is upgraded to
 * version 2, and a knock-out start draws the stored entries into matches. Entries built with a
 * second constructor argument stay out of `getAll` and the count, and ranks and paid flags are
 * sorted and counted. A team's names are formatted three ways. The four DAO singletons are taken
 * in `open` and released in reverse order in `close`, and each test builds its tournament through
 * `storeTournament`.
 */
package de.torvavio.sportapp.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.player.PlayerDAO;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.tournament.TournamentDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/**
 * The data layer as the app joins it: players, a tournament and its entries stored with the real
 * DAOs, the tournament started with Tournament.start.
 */
public class EntryDAOTest extends AppTest {

    private Context _ctx;
    private PlayerDAO _players;
    private TournamentDAO _tournaments;
    private EntryDAO _entries;
    private MatchDAO _matches;

    @Before
    public void open() {
        // Every DAO below is obtained from this one context, the app under test.
        _ctx = app;
        _players = PlayerDAO.getInstance(_ctx);
        _tournaments = TournamentDAO.getInstance(_ctx);
        _entries = EntryDAO.getInstance(_ctx);
        _matches = MatchDAO.getInstance(_ctx);
    }

    @After
    public void close() {
        _matches.releaseInstance();
        _entries.releaseInstance();
        _tournaments.releaseInstance();
        _players.releaseInstance();
    }

    @Test
    public void oldFileWithTheRoundColumnOpens() {
        // Releases the DAOs first, so no open handle holds the file while it is deleted and
        // recreated by hand.
        close();
        _ctx.deleteDatabase("sport.db");
        final SQLiteDatabase old = _ctx.openOrCreateDatabase("sport.db", Context.MODE_PRIVATE, null);
        // Builds the version 1 layout, with the `round_entry` column, which the helper has to open
        // and upgrade.
        old.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY, event_id INTEGER, round_entry INTEGER)");
        old.setVersion(1);
        old.close();
        final EntrySQLiteHelper helper = new EntrySQLiteHelper(_ctx);
        // Opening a writable database runs the helper's upgrade from version 1, after which the
        // version reads 2.
        assertEquals(2, helper.getWritableDatabase().getVersion());
        helper.close();
    }

    /**
     * Persists a tournament of the given mode with `nofEntries` entries. Only the first is seeded
     * (seed 1); the others keep the array's default 0, meaning unseeded. `nofEntries` must be at
     * least 1, or `seeds[0]` throws ArrayIndexOutOfBoundsException.
     */
    private Tournament storeTournament(int mode, int nofEntries) {
        final Tournament tournament = new Tournament("Cup");
        tournament.setMode(mode);
        _tournaments.persist(tournament);
        final int[] seeds = new int[nofEntries];
        seeds[0] = 1;
        addEntries(tournament.getId(), seeds);
        return tournament;
    }

    @Test
    public void startDrawsTheStoredEntries() {
        final Tournament tournament = storeTournament(0, 5);

        assertTrue(tournament.start(_ctx));
        // The status below is read back through the DAO, so the started tournament is persisted
        // first.
        _tournaments.persist(tournament);

        assertEquals(Tournament.RUNNING, _tournaments.get(tournament.getId()).getStatus());
        final List<Match> matches = _matches.getAll(tournament.getId());
        // 5 entries fill a bracket of 8: 4 + 2 + 1 matches, 3 first-round byes decided at once
        assertEquals(7, matches.size());
        int finished = 0;
        for (Match match : matches) {
            // Only round 0 holds the draw, and each of its matches has at least one side with a
            // positive entry id: no first-round match pairs two non-entries.
            if (match.getRoundNumber() == 0) {
                assertTrue(match.getHomeId() > 0 || match.getGuestId() > 0);
                if (match.getStatus() == Match.DONE) finished++;
            }
        }
        assertEquals(3, finished);
        final List<PersistenceObject> stored = _entries.getAll(tournament.getId());
        assertEquals(5, stored.size());
        // The first stored entry belongs to the first player and shows as "last, first".
        assertEquals("Last0, First0", stored.get(0).toString());
    }

    @Test
    public void registrationsLeaveOutMeleeTeamsAndCountOnlyThemselves() {
        // Mode 5 with three single entries; the extra entry, built with the second argument 1,
        // takes the players of the first two entries.
        final Tournament tournament = storeTournament(5, 3);
        final Entry team = new Entry(tournament.getId(), 1);
        team.addPlayer(((Entry) _entries.getAll(tournament.getId()).get(0)).getPlayerId(0));
        team.addPlayer(((Entry) _entries.getAll(tournament.getId()).get(1)).getPlayerId(0));
        _entries.persist(team);

        // `getAll` and `getTournamentCount` leave the two-player entry out (3), while
        // `getAllWithRounds` includes it (4).
        assertEquals(3, _entries.getAll(tournament.getId()).size());
        assertEquals(3, _entries.getTournamentCount(tournament.getId()));
        assertEquals(4, _entries.getAllWithRounds(tournament.getId()).size());
        final Entry read = _entries.get(team.getId());
        assertEquals(2, read.getNofPlayers());
        assertEquals("Last0, First0/Last1, First1", read.getNames(false, '/', true));

        // Deleting by tournament id removes every entry of it, the two-player one included, so
        // `get` then returns null.
        _entries.delete(tournament.getId());
        assertEquals(0, _entries.getAllWithRounds(tournament.getId()).size());
        assertNull(_entries.get(team.getId()));
    }

    @Test
    public void rankingPutsUnrankedLastAndCountsRanksAndPaid() {
        // Entry 2 gets rank 1 and entry 0 rank 2, while entry 1 stays unranked. The expected order
        // is therefore 2, 0, 1, with the unranked entry last.
        final Tournament tournament = storeTournament(0, 3);
        final List<PersistenceObject> all = _entries.getAll(tournament.getId());
        ((Entry) all.get(0)).setRank(2);
        ((Entry) all.get(2)).setRank(1);
        ((Entry) all.get(2)).setPaid(true);
        _entries.persist(all);

        final List<PersistenceObject> ranking = _entries.getRanking(tournament.getId());
        assertEquals(all.get(2).getId(), ranking.get(0).getId());
        assertEquals(all.get(0).getId(), ranking.get(1).getId());
        assertEquals(all.get(1).getId(), ranking.get(2).getId());
        // Only the two ranked entries are counted, and only entry 2 is paid.
        assertEquals(2, _entries.getRankCount(tournament.getId()));
        assertEquals(1, _entries.getPaidCount(tournament.getId()));

        // Clears every rank of the tournament, so the rank count drops to 0.
        _entries.resetRanking(tournament.getId());
        assertEquals(0, _entries.getRankCount(tournament.getId()));
    }

    @Test
    public void teamShowsItsPseudoNameInTheCompactForm() {
        final Tournament tournament = storeTournament(0, 1);
        final Entry entry = (Entry) _entries.getAll(tournament.getId()).get(0);
        // With a pseudo name, the first flag true shows that name: alone when the third flag is
        // true, and followed by the players in parentheses when it is false. With the first flag
        // false the players show, until player slot 0 is set to 0, after which only the pseudo
        // name remains.
        entry.setPseudoName("Eagles");
        assertEquals("Eagles", entry.getNames(true, '/', true));
        assertEquals("Eagles (Last0, First0)", entry.getNames(true, '/', false));
        assertEquals("Last0, First0", entry.getNames(false, '/', true));
        entry.setPlayerId(0, 0);
        assertEquals("Eagles", entry.getNames(false, '/', false));
    }
}
