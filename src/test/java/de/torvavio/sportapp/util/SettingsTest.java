/*
 * Robolectric test that opens the settings screen from MainActivity's navigation drawer, changes
 * four preferences by tapping their rows and filling their edit dialogs, then starts MainActivity
 * again and opens a new tournament to check the effects. The helpers work on the
 * PreferenceFragment in detail_container and on the most recently shown dialog, so each step must
 * run right after the action that produces its view.
 */
package de.torvavio.sportapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.MainActivity;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.tournament.TournamentDetailActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The drawer's settings item opens the settings screen; what is set there changes the next
 * screens.
 */
public class SettingsTest extends AppTest {

    private static ListView list(PrefActivity activity) {
        // The cast assumes detail_container holds a PreferenceFragment, so it fails once settings
        // are shown another way.
        final PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.detail_container);
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** Taps the preference in the given row, as in preferences.xml. */
    private static void tap(PrefActivity activity, int row) {
        final ListView list = list(activity);
        // getChildAt counts only laid-out children, so a row index matches a preference only while
        // every row is visible without scrolling.
        list.performItemClick(list.getChildAt(row), row, row);
        // Idling runs the posted work, such as showing the edit dialog, before the next helper
        // looks for it.
        ShadowLooper.idleMainLooper();
    }

    private static void enter(String text) {
        // Takes the latest dialog, so it must follow the tap that opened the edit dialog.
        final android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        click(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void settingsChangeThemeLandingCourtsAndCurrency() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Dismisses the dialog shown on the first start, before the landing setting is turned off.
        dialog().dismiss();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_settings, 0);
        final ActivityController<PrefActivity> settings = next(main, PrefActivity.class);
        ShadowLooper.idleMainLooper();

        tap(settings.get(), 0);   // dark theme on
        tap(settings.get(), 1);   // landing screen off
        tap(settings.get(), 2);
        enter("3");
        tap(settings.get(), 3);
        enter("$");
        // The value is read back through a string default, so entering "3" yields 3.
        assertEquals(3, PrefActivity.getIntPreference(app, "number_of_courts", "0"));
        settings.pause().stop().destroy();
        main.destroy();

        // the next start: dark theme and no landing dialog
        final int dialogs = ShadowDialog.getShownDialogs().size();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(R.style.DarkTheme_NoActionBar, main.get().getThemeResId());

        // a new tournament shows its fee in the currency set
        click(main.get().findViewById(R.id.add));
        final ActivityController<TournamentDetailActivity> tournament = next(main, TournamentDetailActivity.class);
        click(tournament.get().findViewById(R.id.fee_button));
        find(dialog().getWindow().getDecorView(), EditText.class).setText("5");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Checks only that "$" appears in the button label, not the amount's format.
        assertTrue(((Button) tournament.get().findViewById(R.id.fee_button)).getText().toString().contains("$"));
    }
}
