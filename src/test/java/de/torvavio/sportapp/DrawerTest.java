/*
 * Checks the main screen's navigation drawer and its back-key handling. The help item shows a
 * dialog, and share starts a chooser wrapping an ACTION_SEND with the share message. The three web
 * items each start an ACTION_VIEW with an https address. A back press closes an open drawer, the
 * next one only shows a toast, and a third finishes the activity.
 */
package de.torvavio.sportapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The main screen's drawer items and the back key.
 */
public class DrawerTest extends AppTest {

    @Test
    public void drawerItemsAndBack() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Closes the dialog the main screen shows on the first start of a fresh database.
        dialog().dismiss();
        final Menu items = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        items.performIdentifierAction(R.id.nav_help, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        items.performIdentifierAction(R.id.nav_share, 0);
        // getNextStartedActivity takes the intent off the queue, so each later check sees only the
        // intent of its own item.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        final Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.MsgShare)));

        final int[] web = { R.id.nav_www, R.id.nav_feedback, R.id.nav_facebook };
        for (int id : web) {
            items.performIdentifierAction(id, 0);
            intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getData().toString().startsWith("https://"));
        }

        // back closes an open drawer; then it asks for a second back, which leaves
        final DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        // The drawer is open, so this press only closes it.
        main.onBackPressed();
        // Robolectric's clock starts near 0: a user spends more than the 3 s on the screen first
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        drawer.computeScroll();   // the frame that ends the closing slide
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // The first press with the drawer closed only asks for another press.
        main.onBackPressed();
        assertEquals(main.getString(R.string.MsgClickTwice), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press inside the time window leaves.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
