/*
 * Runs the tournament's HTML share on a paused looper, with AsyncTask work moved onto the calling
 * thread. A stored tournament's page reaches a chooser intent with its name escaped for HTML.
 * Share and export tasks whose `_reference` was cleared before `execute` start no activity at all.
 * The tournament DAO is released at the end.
 */
package de.torvavio.sportapp.db;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.tournament.OptionsActivity;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.tournament.TournamentDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The tournament's share and export tasks, as the overview starts them in the pro edition.
 */
public class ShareTest extends AppTest {

    @Test
    public void sharedPageShowsTheNameAsTextAndTasksOfAClosedScreenEndQuietly() {
        // Each AsyncTask's background work now runs in the calling thread, so idling the main
        // looper is all it takes for the post-execute step to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final TournamentDAO tournaments = TournamentDAO.getInstance(app);
        final Tournament tournament = new Tournament("Spring \"Open\" & Cup");
        tournaments.persist(tournament);
        final OptionsActivity options = options(tournament.getId()).get();
        new ShareTournamentHtmlTask(options, tournament).execute();
        ShadowLooper.idleMainLooper();
        // The chooser wraps the share intent, so the page text is read from the inner intent's
        // EXTRA_TEXT.
        final Intent chooser = shadowOf(options).getNextStartedActivity();
        final String html = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The quotes come out as &quot; and the ampersand as &amp;, so the name cannot break the
        // heading markup.
        assertTrue(html, html.contains("<h1>Spring &quot;Open&quot; &amp; Cup</h1>"));

        // the user left the screen before the tasks ended
        final ShareTask share = new ShareTournamentHtmlTask(options, tournament);
        // With `_reference` cleared, the task has no activity to hand its result to; the null
        // check below expects neither task to start one.
        share._reference.clear();
        share.execute();
        final ExportTask export = new ExportTournamentXmlTask(options, tournament);
        export._reference.clear();
        export.execute();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(options).getNextStartedActivity());
        tournaments.releaseInstance();
    }
}
