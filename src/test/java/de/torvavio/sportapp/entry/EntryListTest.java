/*
 * Drives the entry screens through Robolectric the way a user would. The overview opens the entry
 * list, whose add button offers a multi-choice dialog of stored players; when none is left it
 * opens the player form instead. Each entry opens a detail screen to edit, save or delete it.
 * Tournaments come from `TournamentTest.store` with a team size and fee, plus players "FirstN
 * LastN". Singles, teams, the limit of eight entries and withdrawal from a running tournament are
 * each covered.
 */
package de.torvavio.sportapp.entry;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDAO;
import de.torvavio.sportapp.player.PlayerDetailActivity;
import de.torvavio.sportapp.tournament.OptionsActivity;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.tournament.TournamentTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Entries as a user makes them from the tournament overview.
 */
public class EntryListTest extends AppTest {

    @Before
    public void runTasksAtOnce() {
        // AsyncTask work runs in the calling thread before each test, so list loads finish before
        // the assertions read the rows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Stores a mode-0 tournament and `nofPlayers` players numbered from 0. The dialogs list them
     * in that order, so row i of a dialog is player i: `pick(0, 2)` gives "Last0, First0" and
     * "Last2, First2".
     */
    private Tournament store(int playersPerTeam, float fee, int nofPlayers) {
        final Tournament tournament = TournamentTest.store(0, playersPerTeam, fee);
        for (int i = 0; i < nofPlayers; i++) {
            PlayerDAO.getInstance(app).persist(app, new Player("First" + i, "Last" + i));
        }
        return tournament;
    }

    private static ActivityController<OptionsActivity> open(Tournament tournament) {
        // The overview reads its tournament from the "tournament_id" extra.
        final Intent intent = new Intent().putExtra("tournament_id", tournament.getId());
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup();
    }

    private static ActivityController<EntryListActivity> entries(ActivityController<OptionsActivity> options) {
        // Taps the overview's entries button and returns the entry list it started.
        click(options.get().findViewById(R.id.entries));
        return next(options, EntryListActivity.class);
    }

    /** Ticks the given rows in the player list the open dialog shows, and confirms. */
    private static void pick(int... rows) {
        // The choices are found in the dialog's own window, not in the activity's views.
        final ListView choices = find(dialog().getWindow().getDecorView(), ListView.class);
        for (int row : rows) choices.setItemChecked(row, true);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the entry at the row and deletes it in its screen, then returns to the list. */
    private static void delete(ActivityController<EntryListActivity> list, int row) {
        click(row(list.get().findViewById(R.id.item_list), row));
        final ActivityController<EntryDetailActivity> detail = next(list, EntryDetailActivity.class);
        menu(detail.get(), R.id.action_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        back(detail, list);
    }

    private static String names(Activity list) {
        final StringBuilder sb = new StringBuilder();
        // One "name detail|" piece per row, for example "Last0, First0 |" for a row with an empty
        // detail, so a whole list compares in one assertion.
        final int count = ((RecyclerView) list.findViewById(R.id.item_list)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            final View row = row(list.findViewById(R.id.item_list), i);
            sb.append(((TextView) row.findViewById(R.id.name)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.detail1)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void singlesPickStoredPlayersOrANewOneAndWithdraw() {
        final ActivityController<OptionsActivity> options = open(store(1, 0f, 3));
        final ActivityController<EntryListActivity> list = entries(options);
        click(list.get().findViewById(R.id.add));
        pick(0, 2);
        assertEquals("Last0, First0 |Last2, First2 |", names(list.get()));
        click(list.get().findViewById(R.id.add));
        // The dialog only offers players who have no entry yet: of three players, only player 1 is
        // left.
        assertEquals(1, find(dialog().getWindow().getDecorView(), ListView.class).getCount());
        pick(0);
        // no player left: a new one is made, and becomes an entry on return
        click(list.get().findViewById(R.id.add));
        final ActivityController<PlayerDetailActivity> player = next(list, PlayerDetailActivity.class);
        ((EditText) player.get().findViewById(R.id.last_name)).setText("New");
        menu(player.get(), R.id.action_save);
        // Back on the list, the saved player "New" has become the fourth entry; with no first
        // name, its row shows just "New".
        back(player, list);
        assertEquals("Last0, First0 |Last1, First1 |Last2, First2 |New |", names(list.get()));

        // Before the start, deleting row 3 removes the entry outright, and the overview's count
        // drops back to 3.
        delete(list, 3);
        assertEquals("Last0, First0 |Last1, First1 |Last2, First2 |", names(list.get()));
        back(list, options);
        assertEquals("Players  [3]", text(options.get(), R.id.entries));
    }

    @Test
    public void teamsArePickedInTheEntryScreenAndEdited() {
        // With two players per team, the add button opens the entry screen instead of the player
        // dialog.
        final Tournament tournament = store(2, 5f, 3);
        final ActivityController<OptionsActivity> options = open(tournament);
        final ActivityController<EntryListActivity> list = entries(options);
        click(list.get().findViewById(R.id.add));
        ActivityController<EntryDetailActivity> detail = next(list, EntryDetailActivity.class);
        Activity d = detail.get();
        ((EditText) d.findViewById(R.id.remark)).setText("late");
        menu(d, R.id.action_save);
        // A remark alone is not enough: saving with no players shows the missing-name toast.
        assertEquals(d.getString(R.string.MsgMissing, d.getString(R.string.Name)), ShadowToast.getTextOfLatestToast());
        click(d.findViewById(R.id.player0));
        // The two picked players fill both player slots, in row order.
        pick(0, 2);
        assertEquals("Last0, First0/Last2, First2", text(d, R.id.player0) + '/' + text(d, R.id.player1));
        // opened again before saving, the list ticks the two players picked
        click(d.findViewById(R.id.player0));
        assertEquals("{0=true, 2=true}", find(dialog().getWindow().getDecorView(), ListView.class)
                .getCheckedItemPositions().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ((EditText) d.findViewById(R.id.pseudo)).setText("Eagles");
        // Saved with the pseudo name, then closed by Up. The list row shows the pseudo name with
        // the remark "late" as its detail.
        menu(d, R.id.action_save);
        menu(d, android.R.id.home);
        back(detail, list);
        assertEquals("Eagles late|", names(list.get()));

        click(row(list.get().findViewById(R.id.item_list), 0));
        detail = next(list, EntryDetailActivity.class);
        d = detail.get();
        assertEquals("Eagles/Last0, First0/Last2, First2", text(d, R.id.pseudo) + '/' + text(d, R.id.player0) + '/' + text(d, R.id.player1));
        // Seed 1 is chosen, paid is ticked and the remark is cleared. The stored entry then reads
        // seed 1, paid true, an empty remark (hence the two spaces) and two players.
        choose(d, R.id.seed_button, 1);
        click(d.findViewById(R.id.paid));
        ((EditText) d.findViewById(R.id.remark)).setText("");
        menu(d, R.id.action_save);
        final Entry entry = (Entry) EntryDAO.getInstance(app).getAll(tournament.getId()).get(0);
        assertEquals("1 true  2", entry.getSeed() + " " + entry.getPaid() + " " + entry.getRemark() + " " + entry.getNofPlayers());
        assertEquals("Seed 1", text(d, R.id.seed_button));
        menu(d, android.R.id.home);
        back(detail, list);
        back(list, options);
        // With two players per team the button counts "Teams" rather than "Players".
        assertEquals("Teams  [1]", text(options.get(), R.id.entries));

        // the only entry withdrawn before the start: the list empties
        final ActivityController<EntryListActivity> again = entries(options);
        delete(again, 0);
        assertEquals("", names(again.get()));
        // Withdrawn before the start, the entry no longer counts for the tournament.
        assertEquals(0, EntryDAO.getInstance(app).getTournamentCount(tournament.getId()));
    }

    @Test
    public void aRotatedEntryScreenStillClosesByTheUpArrow() {
        // No players exist, and the entry screen is opened directly with only a tournament id.
        final Intent intent = new Intent().putExtra("tournament_id", store(1, 0f, 0).getId());
        rotateAndGoUp(Robolectric.buildActivity(EntryDetailActivity.class, intent).setup());
    }

    @Test
    public void freeEditionStopsAtEightEntries() {
        final ActivityController<OptionsActivity> options = open(store(1, 0f, 9));
        final ActivityController<EntryListActivity> list = entries(options);
        click(list.get().findViewById(R.id.add));
        // Picking all nine players stops at eight entries. The limit toast shows, and the add
        // button is hidden, also when the list is opened again.
        pick(0, 1, 2, 3, 4, 5, 6, 7, 8);
        assertEquals(list.get().getString(R.string.MsgLimit), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.get().findViewById(R.id.add).getVisibility());
        back(list, options);
        assertEquals("Players  [8]", text(options.get(), R.id.entries));
        assertEquals(View.GONE, entries(options).get().findViewById(R.id.add).getVisibility());
    }

    @Test
    public void withdrawnFromARunningTournamentLosesItsMatch() {
        final Tournament tournament = store(1, 0f, 4);
        final ActivityController<OptionsActivity> options = open(tournament);
        ActivityController<EntryListActivity> list = entries(options);
        click(list.get().findViewById(R.id.add));
        pick(0, 1, 2, 3);
        back(list, options);
        // Four entries, then start with the confirmation accepted, so the tournament is running
        // before the delete.
        click(options.get().findViewById(R.id.start));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        list = entries(options);
        // After the start the entry stays in the list, marked "withdrawn" and drawn in dark gray,
        // and its last round is set to 1.
        delete(list, 0);
        assertEquals("Last0, First0 withdrawn|Last1, First1 |Last2, First2 |Last3, First3 |", names(list.get()));
        assertEquals(list.get().getColor(R.color.colorDarkGray),
                ((TextView) row(list.get().findViewById(R.id.item_list), 0).findViewById(R.id.name)).getCurrentTextColor());
        final Entry withdrawn = (Entry) EntryDAO.getInstance(app).getAll(tournament.getId()).get(0);
        assertEquals(1, withdrawn.getLastRound());
        // its first-round place becomes a bye, and the match is decided for the other side
        int byes = 0;
        // Only round 0's matches are checked; none of them may still name the withdrawn entry on
        // either side.
        for (Match match : MatchDAO.getInstance(app).getAll(tournament.getId(), 0)) {
            assertTrue(match.getHomeId() != withdrawn.getId() && match.getGuestId() != withdrawn.getId());
            if (match.getHomeId() == -88 || match.getGuestId() == -88) {
                assertEquals(Match.DONE, match.getStatus());
                byes++;
            }
        }
        // Exactly one first-round match holds the -88 side, so only the withdrawn entry's place
        // was turned over.
        assertEquals(1, byes);
    }
}
