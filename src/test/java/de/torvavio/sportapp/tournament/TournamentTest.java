/*
 * Takes a tournament through the main screen and the settings screen, checking stored fields,
 * shown labels, deletion with its entries and matches, and escaping in XML and JSON export. store
 * is a static helper that RoundsTest also uses to create tournaments directly in the database.
 */
package de.torvavio.sportapp.tournament;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.MainActivity;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Tournaments as a user keeps them from the main screen: add, list, edit again, delete.
 */
public class TournamentTest extends AppTest {

    /** Stores a tournament named "Cup" + mode, as the settings screen would. */
    public static Tournament store(int mode, int playersPerTeam, float fee) {
        final Tournament tournament = new Tournament("Cup" + mode);
        tournament.setMode(mode);
        tournament.setNofPlayersPerTeam(playersPerTeam);
        tournament.setFeePerEntry(fee);
        // Uses the Robolectric application directly, because a static method cannot reach the
        // test's app field.
        TournamentDAO.getInstance(RuntimeEnvironment.getApplication()).persist(tournament);
        return tournament;
    }

    @Test
    public void addListEditAndDeleteTournament() {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Closes the dialog shown when the main screen starts.
        dialog().dismiss();
        click(main.get().findViewById(R.id.add));
        final ActivityController<TournamentDetailActivity> add = next(main, TournamentDetailActivity.class);
        final Activity a = add.get();
        ((EditText) a.findViewById(R.id.remark)).setText("spring");
        choose(a, R.id.mode_button, 3);
        choose(a, R.id.players_per_team_button, 1);
        choose(a, R.id.games_per_match_button, 1);
        choose(a, R.id.points_per_game_button, 10);
        choose(a, R.id.extension_button, 2);
        choose(a, R.id.rr_nof_groups_button, 1);
        choose(a, R.id.rr_winner_points_button, 1);
        click(a.findViewById(R.id.fee_button));
        final EditText fee = find(dialog().getWindow().getDecorView(), EditText.class);
        // The fee field accepts a decimal number such as 2.5.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, fee.getInputType());
        fee.setText("2.5");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Saving without a name shows the missing-name toast; the save is then repeated after the
        // name is filled in.
        menu(a, R.id.action_save);
        assertEquals(a.getString(R.string.MsgMissing, a.getString(R.string.Name)), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.name)).setText("Cup");
        menu(a, R.id.action_save);
        back(add, main);

        final RecyclerView list = (RecyclerView) ((TabHost) main.get().findViewById(R.id.tab_host)).getCurrentView();
        // Only one tournament is listed, so the first save did not store a row.
        assertEquals(1, list.getAdapter().getItemCount());
        final View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cup", ((TextView) row.findViewById(R.id.name)).getText().toString());
        click(row);
        final ActivityController<OptionsActivity> options = next(main, OptionsActivity.class);
        click(options.get().findViewById(R.id.settings));
        final ActivityController<TournamentDetailActivity> edit = next(options, TournamentDetailActivity.class);
        final Activity e = edit.get();
        assertEquals("Cup", text(e, R.id.name));
        assertEquals("spring", text(e, R.id.remark));
        // Each label shows the choice made above, read back after reopening the tournament from
        // the list.
        assertEquals("Round Robin", text(e, R.id.mode_button));
        assertEquals("2 Players per Team", text(e, R.id.players_per_team_button));
        assertEquals("Extension until 13", text(e, R.id.extension_button));
        assertEquals("11 Points per Game", text(e, R.id.points_per_game_button));
        assertEquals("Games per Match", text(e, R.id.games_per_match_button));
        assertEquals("2.5 € Fee per Team", text(e, R.id.fee_button));
        assertEquals("2 Groups", text(e, R.id.rr_nof_groups_button));
        assertEquals("3 Points per Win", text(e, R.id.rr_winner_points_button));
        // Switching to Swiss brings up its ranking-mode choice, and that choice must survive the
        // stop and restart.
        choose(e, R.id.mode_button, 4);
        choose(e, R.id.swiss_ranking_mode_button, 2);
        edit.pause().stop().restart().resume();   // the user leaves the app and comes back
        assertEquals("Swiss System", text(e, R.id.mode_button));
        assertEquals("Schoch", text(e, R.id.swiss_ranking_mode_button));
        choose(e, R.id.mode_button, 5);
        choose(e, R.id.melee_team_size_button, 1);
        choose(e, R.id.melee_bye_mode_button, 1);
        menu(e, R.id.action_save);
        final TournamentDAO dao = TournamentDAO.getInstance(app);
        final Tournament stored = (Tournament) dao.getAll().get(0);
        // All stored fields are joined into one string, so a failure shows every value at once.
        assertEquals("Cup|spring|5|2|3|13011|2.5|2|3|2|3|1", stored.getName() + '|' + stored.getRemark() + '|'
                + stored.getMode() + '|' + stored.getNofPlayersPerTeam() + '|' + stored.getNofGamesPerMatch() + '|'
                + stored.getNofPointsPerGame() + '|' + stored.getFeePerEntry() + '|' + stored.getSize() + '|'
                + stored.getWinnerPoints() + '|' + stored.getRankingMode() + '|' + stored.getTeamSize() + '|'
                + stored.getByeMode());
        final Entry entry = new Entry(stored.getId());
        EntryDAO.getInstance(app).persist(entry);
        // An entry and a match are stored under the tournament, so the delete below can be checked
        // for removing them too.
        MatchDAO.getInstance(app).add(app, Collections.singletonList(new Match(stored.getId(), 0, 0, entry.getId(), -88)));

        // Confirming the delete must remove the tournament, its entries and its matches, and empty
        // the main list.
        menu(e, R.id.action_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        back(edit, options);
        back(options, main);
        assertEquals(0, dao.getCount());
        assertEquals(0, EntryDAO.getInstance(app).getAllWithRounds(stored.getId()).size());
        assertEquals(0, MatchDAO.getInstance(app).getAll(stored.getId()).size());
        assertEquals(0, ((RecyclerView) ((TabHost) main.get().findViewById(R.id.tab_host)).getCurrentView()).getAdapter().getItemCount());
    }

    @Test
    public void aRotatedTournamentScreenStillClosesByTheUpArrow() {
        rotateAndGoUp(Robolectric.buildActivity(TournamentDetailActivity.class).setup());
    }

    @Test
    public void lowerPointsWithoutExtensionStayWithoutExtension() {
        // Stored directly in the database, then opened in the settings screen by its id.
        final Tournament tournament = store(0, 1, 0);
        final Activity edit = Robolectric.buildActivity(TournamentDetailActivity.class,
                new Intent().putExtra("tournament_id", tournament.getId())).setup().get();
        choose(edit, R.id.points_per_game_button, 10);
        menu(edit, R.id.action_save);
        // After choosing a lower points value and saving, the stored points per game must still be
        // 11.
        assertEquals(11, TournamentDAO.getInstance(app).get(tournament.getId()).getNofPointsPerGame());
    }

    @Test
    public void exportKeepsNameRemarkAndFee() throws Exception {
        final Tournament tournament = store(0, 1, 2.5f);
        // Quotes, ampersands and a less-than sign check that both exports escape their text.
        tournament.setName("Spring \"Open\" & Cup");
        tournament.setRemark("Kids < 12 & \"Pros\"");
        final Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(tournament.toXml() + "</tournament>"))).getDocumentElement();
        final JSONObject json = new JSONObject(tournament.toJson());
        // A fee of 2.5 is exact in float, so it prints as 2.5 both in XML and when read back as a
        // JSON double.
        assertEquals("Spring \"Open\" & Cup|Kids < 12 & \"Pros\"|2.5", xml.getAttribute("tournament") + '|'
                + xml.getAttribute("remark") + '|' + xml.getAttribute("feePerEntry"));
        assertEquals("Spring \"Open\" & Cup|Kids < 12 & \"Pros\"|2.5", json.getString("tournament") + '|'
                + json.getString("remark") + '|' + json.getDouble("feePerEntry"));
    }
}
