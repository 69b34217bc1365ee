package de.torvavio.sportapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDAO;
import de.torvavio.sportapp.tournament.OptionsActivity;
import de.torvavio.sportapp.tournament.TournamentDAO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: every test starts with a new, empty database, and screens are started
 * from the intents the app sends, as Android would start them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void newDatabase() throws ReflectiveOperationException {
        // The DAOs keep their helper, and with it the first test's database, in a static field.
        for (Class<?> dao : new Class<?>[] { PlayerDAO.class, TournamentDAO.class, EntryDAO.class, MatchDAO.class }) {
            final Field instance = dao.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** Stores a player "Last{i}, First{i}" and its entry with the seed, for each seed given. */
    protected void addEntries(long tournamentId, int... seeds) {
        final PlayerDAO players = PlayerDAO.getInstance(app);
        final EntryDAO entries = EntryDAO.getInstance(app);
        for (int i = 0; i < seeds.length; i++) {
            final Player player = new Player("First" + i, "Last" + i);
            players.persist(app, player);
            final Entry entry = new Entry(tournamentId);
            entry.setPlayerId(0, player.getId());
            entry.setSeed(seeds[i]);
            entries.persist(entry);
        }
        entries.releaseInstance();
        players.releaseInstance();
    }

    /** Opens the tournament's overview, as tapping it on the main screen does. */
    protected static ActivityController<OptionsActivity> options(long tournamentId) {
        return Robolectric.buildActivity(OptionsActivity.class,
                new Intent().putExtra("tournament_id", tournamentId)).setup();
    }

    /** Presses the overview's start button and the dialog's Start. */
    protected static void start(ActivityController<OptionsActivity> options) {
        click(options.get().findViewById(R.id.start));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** Starts the activity that the given one asked for last; the given one pauses. */
    protected static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        final Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        from.pause().stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Closes the top activity and brings the one below back. */
    protected static void back(ActivityController<?> top, ActivityController<?> below) {
        top.pause().stop().destroy();
        below.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Turns the screen, then presses Up, which closes it. */
    protected static void rotateAndGoUp(ActivityController<? extends Activity> screen) {
        screen.recreate();
        menu(screen.get(), android.R.id.home);
        assertTrue(screen.get().isFinishing());
    }

    protected static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Selects an item of the activity's options menu (its fragments' items too). */
    protected static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
    }

    /** The row at the position of a list, after the list is laid out as on a tall screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Binds the holder of one row to another position, as a scrolled list reuses rows; returns the row. */
    @SuppressWarnings("unchecked")
    protected static View reuse(RecyclerView list, int from, int to) {
        row(list, from);
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(from);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, to);
        return holder.itemView;
    }

    /** The first view of the type in the tree, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the button and picks the item at the position in the list or number grid it opens. */
    protected static void choose(Activity activity, int buttonId, int position) {
        click(activity.findViewById(buttonId));
        final AlertDialog dialog = dialog();
        final GridView grid = find(dialog.getWindow().getDecorView(), GridView.class);
        if (grid != null) grid.performItemClick(null, position, position);
        else dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void clickDialog(int whichButton) {
        click(dialog().getButton(whichButton));
    }
}
