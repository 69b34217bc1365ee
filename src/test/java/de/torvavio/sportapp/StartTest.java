/*
 * Starts whatever activity the manifest marks as launcher and checks that it is the main screen.
 * It checks the two tabs, the second titled Players, the add button and the toolbar, then the
 * landing dialog and the intro it leads to. It also checks the drawer header title and the
 * settings item. Native graphics mode makes writePng save real pixels of the screen to
 * target/screens as PNG files. The tab count relies on the framework's real TabHost, which
 * RealTabHost enables.
 */
package de.torvavio.sportapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the manifest's launcher activity and writes what it shows to target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    /**
     * The view must be laid out: createBitmap throws for a width or height of 0.
     */
    static void writePng(View view, String name) throws IOException {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory; mkdirs creates it when missing.
        final File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launcherShowsMainScreenLandingAndIntro() throws IOException {
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        final Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(launch), launch).setup().get();
        assertEquals(MainActivity.class, activity.getClass());

        final TabHost tabs = activity.findViewById(R.id.tab_host);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals(activity.getString(R.string.Players),
                ((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add).getVisibility());
        assertNotNull(activity.findViewById(R.id.toolbar));

        // first start: the landing dialog, and its OK shows the intro while nothing is stored
        final Dialog landing = ShadowDialog.getLatestDialog();
        assertTrue(landing.isShowing());
        // Draws the activity's own window; the dialog has a window of its own.
        writePng(activity.getWindow().getDecorView(), "main.png");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        final Dialog intro = ShadowDialog.getLatestDialog();
        // The intro must be a new dialog, not the landing one still showing.
        assertTrue(intro != landing && intro.isShowing());
        intro.dismiss();

        final DrawerLayout drawer = activity.findViewById(R.id.main_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        // Runs the queued main-thread work before the drawer's views are read.
        ShadowLooper.idleMainLooper();
        final NavigationView nav = activity.findViewById(R.id.nav_view);
        // Takes the header's second child as the title.
        final TextView title = (TextView) ((android.view.ViewGroup) nav.getHeaderView(0)).getChildAt(1);
        assertEquals(activity.getString(R.string.app_name_free), title.getText().toString());
        assertNotNull(nav.getMenu().findItem(R.id.nav_settings));
        writePng(activity.getWindow().getDecorView(), "drawer.png");
    }

    /**
     * Turns the checked exception into an AssertionError, so a missing class fails the test.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
