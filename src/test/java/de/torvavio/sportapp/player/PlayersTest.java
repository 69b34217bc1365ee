package de.torvavio.sportapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.MainActivity;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Players as a user keeps them from the main screen's players tab.
 */
public class PlayersTest extends AppTest {

    private static void type(PlayerDetailActivity activity, String first, String last, String remark) {
        ((EditText) activity.findViewById(R.id.first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.last_name)).setText(last);
        ((EditText) activity.findViewById(R.id.remark)).setText(remark);
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }

    private List<PersistenceObject> stored() {
        final PlayerDAO dao = PlayerDAO.getInstance(app);
        final List<PersistenceObject> players = dao.getAll();
        dao.releaseInstance();
        return players;
    }

    @Test
    public void playersAreAddedListedEditedAndDeleted() {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        dialog().dismiss();
        final TabHost tabs = main.get().findViewById(R.id.tab_host);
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
        assertTrue(detail.get().isFinishing());
        back(detail, main);

        assertEquals(2, stored().size());
        RecyclerView list = (RecyclerView) tabs.getCurrentView();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Adam, Anna", name(list, 0));
        assertEquals("Adam, Bert", name(list, 1));

        // a tapped row opens its player to edit
        click(row(list, 1));
        detail = next(main, PlayerDetailActivity.class);
        assertEquals("left-handed", ((EditText) detail.get().findViewById(R.id.remark)).getText().toString());
        ((EditText) detail.get().findViewById(R.id.first_name)).setText("Berta");
        menu(detail.get(), R.id.action_save);
        assertEquals("Adam, Berta", stored().get(1).toString());

        menu(detail.get(), R.id.action_delete);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.get().isFinishing());
        back(detail, main);
        list = (RecyclerView) tabs.getCurrentView();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Adam, Anna", stored().get(0).toString());
    }
}
