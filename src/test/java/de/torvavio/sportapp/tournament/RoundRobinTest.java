package de.torvavio.sportapp.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.match.MatchDetailActivity;
import de.torvavio.sportapp.plan.PlanRRActivity;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Round robin in groups (mode 3) from the overview's start button to the chart.
 */
public class RoundRobinTest extends AppTest {

    private long _id;

    /** Stores a mode-3 tournament with the entries (seed per entry) and opens its overview. */
    private ActivityController<OptionsActivity> store(int groups, int... seeds) {
        final Tournament tournament = new Tournament("RR");
        tournament.setMode(3);
        tournament.setSize(groups);
        tournament.setWinnerPoints(3);
        final TournamentDAO tournaments = TournamentDAO.getInstance(app);
        tournaments.persist(tournament);
        tournaments.releaseInstance();
        _id = tournament.getId();
        final PlayerDAO players = PlayerDAO.getInstance(app);
        final EntryDAO entries = EntryDAO.getInstance(app);
        for (int i = 0; i < seeds.length; i++) {
            final Player player = new Player("P" + i, "N" + i);
            players.persist(app, player);
            final Entry entry = new Entry(_id);
            entry.setPlayerId(0, player.getId());
            entry.setSeed(seeds[i]);
            entries.persist(entry);
        }
        entries.releaseInstance();
        players.releaseInstance();
        return Robolectric.buildActivity(OptionsActivity.class,
                new Intent(app, OptionsActivity.class).putExtra("tournament_id", _id)).setup();
    }

    private static void start(ActivityController<OptionsActivity> options) {
        click(options.get().findViewById(R.id.start));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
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
        start(store(2, 1, 2, 0, 0, 3, 0, 0));
        assertEquals(Tournament.RUNNING, status());
        final List<Entry> entries = entries();
        final int[] sizes = new int[2];
        for (Entry entry : entries) {
            sizes[entry.getGroupNumber()]++;
            // snake order: seed 1 in group 1, seeds 2 and 3 in group 2
            if (entry.getSeed() > 0) assertEquals(entry.getSeed() == 1 ? 0 : 1, entry.getGroupNumber());
        }
        assertEquals(3, sizes[0]);
        assertEquals(4, sizes[1]);
        final List<Match> matches = matches();
        assertEquals(3 + 6, matches.size());
        final Set<String> pairs = new HashSet<>();
        for (Match match : matches) {
            final Entry home = match.getHome();
            final Entry guest = match.getGuest();
            assertEquals(home.getGroupNumber(), guest.getGroupNumber());
            assertEquals(home.getGroupNumber(), match.getRoundNumber());
            pairs.add(Math.min(home.getId(), guest.getId()) + "-" + Math.max(home.getId(), guest.getId()));
        }
        assertEquals(9, pairs.size());

        // 5 entries cannot fill 3 groups of two
        start(store(3, 0, 0, 0, 0, 0));
        assertEquals("Too many groups: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(Tournament.BOARDING, status());
        assertEquals(0, matches().size());
    }

    @Test
    public void everyEntrySeededWithASharedSeedStillStarts() {
        // two seeds 1: the draw placed the last entry, then searched for a free group for ever
        start(store(2, 1, 1, 2, 3, 4, 5));
        assertEquals(Tournament.RUNNING, status());
        assertEquals(6, matches().size());
    }
}
