/*
 * Drives player management from the main screen's second tab through the player form, plus three
 * direct checks: a recycled list row, CSV import and escaping in the XML, HTML and JSON exports.
 * `stored()` reads the table through a fresh PlayerDAO and releases it, so each call sees what the
 * screens have saved. The CSV import calls the private `parseCsvFile` by reflection, invoked on
 * the main activity.
 */
package de.torvavio.sportapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.MainActivity;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.view.ViewHolder1;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Players as a user keeps them from the main screen's players tab.
 */
public class PlayersTest extends AppTest {

    /**
     * Fills the form's three fields; a save then reads them from these views.
     */
    private static void type(PlayerDetailActivity activity, String first, String last, String remark) {
        ((EditText) activity.findViewById(R.id.first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.last_name)).setText(last);
        ((EditText) activity.findViewById(R.id.remark)).setText(remark);
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Gets the DAO, reads all players and releases the DAO again. Its order is by name: "Adam,
     * Anna" comes before "Adam, Berta" although Bert was saved first.
     */
    private List<PersistenceObject> stored() {
        final PlayerDAO dao = PlayerDAO.getInstance(app);
        final List<PersistenceObject> players = dao.getAll();
        dao.releaseInstance();
        return players;
    }

    /** Imports the lines as the list screen does with a picked file. */
    private static void importCsv(MainActivity main, String... lines) throws ReflectiveOperationException {
        // `parseCsvFile` is private, so it is looked up on PlayerListActivity and made accessible
        // before the call.
        final Method parse = PlayerListActivity.class.getDeclaredMethod("parseCsvFile", List.class);
        parse.setAccessible(true);
        // The lines go in as a resizable ArrayList rather than the fixed-size list `Arrays.asList`
        // returns.
        parse.invoke(main, new ArrayList<>(Arrays.asList(lines)));
    }

    @Test
    public void playersAreAddedListedEditedAndDeleted() {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen opens with a dialog, which is dismissed before the tabs are used.
        dialog().dismiss();
        final TabHost tabs = main.get().findViewById(R.id.tab_host);
        // Tab 1 holds the players list, whose add button opens the player form.
        tabs.setCurrentTab(1);
        click(main.get().findViewById(R.id.add));

        ActivityController<PlayerDetailActivity> detail = next(main, PlayerDetailActivity.class);
        type(detail.get(), "Bert", "Adam", "left-handed");
        menu(detail.get(), R.id.action_save);
        // after a save the form is empty for the next player
        assertEquals("", ((EditText) detail.get().findViewById(R.id.last_name)).getText().toString());
        type(detail.get(), "Anna", "Adam", "");
        menu(detail.get(), R.id.action_save);
        // both names empty: leaving does not save
        type(detail.get(), "", "", "nameless");
        menu(detail.get(), android.R.id.home);
        // Up closes the form even though nothing was saved.
        assertTrue(detail.get().isFinishing());
        back(detail, main);

        // Only Bert and Anna were saved; the nameless form was not.
        assertEquals(2, stored().size());
        RecyclerView list = (RecyclerView) tabs.getCurrentView();
        // The list is taken from the current tab, and the looper is idled so its adapter has
        // loaded the rows.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Adam, Anna", name(list, 0));
        assertEquals("Adam, Bert", name(list, 1));

        // a tapped row opens its player to edit
        click(row(list, 1));
        detail = next(main, PlayerDetailActivity.class);
        // Row 1 is Bert, and his remark is loaded into the form.
        assertEquals("left-handed", ((EditText) detail.get().findViewById(R.id.remark)).getText().toString());
        ((EditText) detail.get().findViewById(R.id.first_name)).setText("Berta");
        menu(detail.get(), R.id.action_save);
        assertEquals("Adam, Berta", stored().get(1).toString());

        // The delete asks for confirmation; once it is accepted, the form closes.
        menu(detail.get(), R.id.action_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.get().isFinishing());
        back(detail, main);
        list = (RecyclerView) tabs.getCurrentView();
        ShadowLooper.idleMainLooper();
        // One player remains, and it is Anna.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Adam, Anna", stored().get(0).toString());
    }

    @Test
    public void aRotatedPlayerScreenStillClosesByTheUpArrow() {
        rotateAndGoUp(Robolectric.buildActivity(PlayerDetailActivity.class).setup());
    }

    @Test
    public void aRecycledRowShowsNoRemarkOfAnotherPlayer() {
        final Player remarked = new Player("Bert", "Adam");
        remarked.setRemark("left-handed");
        // Two players share one adapter, and only the first has a remark. Binding the same holder
        // first to row 0 and then to row 1 must reset the detail text to empty.
        final PlayerAdapter adapter = new PlayerAdapter(Arrays.<PersistenceObject>asList(remarked, new Player("Anna", "Adam")), v -> { });
        final ViewHolder1 holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", holder.getDetail1View().getText().toString());
    }

    @Test
    public void csvImportReadsTheOtherHeaderNamesAndColumnsPastTheFourth() throws ReflectiveOperationException {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog().dismiss();
        ((TabHost) main.findViewById(R.id.tab_host)).setCurrentTab(1);
        // The first file has 4 columns, with the club in the fourth; the asserts expect that club
        // as Anna's remark.
        importCsv(main, "ID;PREFIX;NAME;CLUB", "1;Anna;Adam;TSV Nord");
        // The second file has 7 columns, with the first and last name in the sixth and seventh;
        // the second stored player reads "Berg, Bert".
        importCsv(main, "NO;TEAM;CITY;PHONE;MAIL;FIRST;LAST", "7;B;Bonn;0;-;Bert;Berg");
        final List<PersistenceObject> players = stored();
        assertEquals(2, players.size());
        assertEquals("TSV Nord", ((Player) players.get(0)).getRemark());
        assertEquals("Berg, Bert", players.get(1).toString());
    }

    @Test
    public void exportsKeepQuotesAmpersandsAndBackslashes() throws Exception {
        // A quote, an ampersand and a backslash go through every export. XML and JSON parse back
        // to the raw text, while the HTML cell shows entities; the remark is stored under the JSON
        // key "comment".
        final Player player = new Player("Anna", "O\"Neil & Sons");
        player.setRemark("plays Mon\\Thu");
        final Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(player.toXml()))).getDocumentElement();
        assertEquals("O\"Neil & Sons", xml.getAttribute("last"));
        assertTrue(player.toHtml(1).contains("<td>O&quot;Neil &amp; Sons</td>"));
        final JSONObject json = new JSONObject(player.toJson());
        assertEquals("O\"Neil & Sons", json.getString("last"));
        assertEquals("plays Mon\\Thu", json.getString("comment"));
    }
}
