/*
 * Drives the tournament overview through Robolectric and checks its seven buttons as one string
 * per state. It covers a knockout tournament with one unpaid entry, the same tournament after a
 * second, paid entry, and again after a confirmed start, then a mode-5 tournament with no fee.
 * Entries are persisted straight through the entry DAO, and the overview is paused and resumed so
 * it shows the new counts.
 */
package de.torvavio.sportapp.tournament;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tournament overview labels, shows and enables its buttons from status, mode and counts.
 */
public class OptionsTest extends AppTest {

    private Tournament store(int mode, int playersPerTeam, float fee, int nofEntries) {
        final Tournament tournament = TournamentTest.store(mode, playersPerTeam, fee);
        for (int i = 0; i < nofEntries; i++) addEntry(tournament, false);
        return tournament;
    }

    private void addEntry(Tournament tournament, boolean paid) {
        final Entry entry = new Entry(tournament.getId());
        // Names follow the count of entries already stored, so successive entries become Team0,
        // Team1 and so on and never collide.
        entry.setPseudoName("Team" + EntryDAO.getInstance(app).getTournamentCount(tournament.getId()));
        entry.setPaid(paid);
        EntryDAO.getInstance(app).persist(entry);
    }

    /** Each button as "text:visible/enabled", "-" when gone. */
    private static String buttons(Activity activity) {
        final StringBuilder sb = new StringBuilder();
        for (int id : new int[] { R.id.plan, R.id.matches, R.id.results, R.id.entries, R.id.start, R.id.ranking, R.id.fee }) {
            final Button b = activity.findViewById(id);
            // A hidden button adds only "-", and a shown one adds its text plus "+" when enabled.
            // Every button ends with '|', so the seven ids in this order always give seven fields.
            sb.append(b.getVisibility() != View.VISIBLE ? "-" : b.getText() + (b.isEnabled() ? "+" : "")).append('|');
        }
        return sb.toString();
    }

    @Test
    public void buttonsFollowStatusModeAndCounts() {
        final Tournament ko = store(0, 2, 5f, 1);
        final ActivityController<OptionsActivity> options = options(ko.getId());
        assertEquals("Cup0", options.get().getSupportActionBar().getTitle());
        // With one unpaid entry, the Teams and Fee labels show the counts 1 and 0, and Start is
        // shown but not yet enabled.
        assertEquals("Plan|Matches|Results|Teams  [1]+|Start Tournament|Chart|Fee  [0]+|", buttons(options.get()));

        addEntry(ko, true);
        // Pausing and resuming, then idling the main looper, brings the second, paid entry into
        // the labels: Teams [2], Fee [1], and Start becomes enabled.
        options.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Plan|Matches|Results|Teams  [2]+|Start Tournament+|Chart|Fee  [1]+|", buttons(options.get()));
        click(options.get().findViewById(R.id.start));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // After the confirmed start, Plan, Matches and Results are enabled and Start is gone.
        assertEquals("Plan+|Matches+|Results+|Teams  [2]+|-|Chart|Fee  [1]+|", buttons(options.get()));

        final Tournament melee = store(5, 1, 0f, 3);
        // Mode 5 with one player per team and no fee hides Plan and Fee and labels the entry
        // button Players instead of Teams.
        assertEquals("-|Matches|Results|Players  [3]+|Start Tournament|Chart|-|", buttons(options(melee.getId()).get()));
    }
}
