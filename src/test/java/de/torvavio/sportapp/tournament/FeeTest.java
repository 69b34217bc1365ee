/*
 * Sets the currency through the settings screen's preference, then stores a tournament with a fee
 * of 7.5 and two entries that have only pseudo names. The fee screen opened from the overview
 * shows each entry's number, name and fee with two decimals and the currency. Its sum line shows
 * paid over total. Ticking a row's paid box stores the flag and updates both the sum and the
 * overview's count.
 */
package de.torvavio.sportapp.tournament;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;


import de.torvavio.sportapp.AppTest;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.util.PrefActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Fees from the overview: each entry with the fee in the set currency, paid ticks stored and summed.
 */
public class FeeTest extends AppTest {

    /**
     * Joins a row's number, name and amount, for example "1 Eagles 7.50 $".
     */
    private static String rowText(FeeActivity fees, int position) {
        final View row = row(fees.findViewById(R.id.list_content0), position);
        return ((TextView) row.findViewById(R.id.id)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText()
                + " " + ((TextView) row.findViewById(R.id.amount)).getText();
    }

    @Test
    public void tickingPaidStoresItAndUpdatesTheTotals() {
        final PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        final PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.detail_container);
        ((EditTextPreference) prefs.findPreference("currency")).setText("$");
        final Tournament tournament = TournamentTest.store(0, 2, 7.5f);
        for (String name : new String[] { "Eagles", "Hawks" }) {
            final Entry entry = new Entry(tournament.getId());
            entry.setPseudoName(name);
            EntryDAO.getInstance(app).persist(entry);
        }
        final ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class,
                new Intent().putExtra("tournament_id", tournament.getId())).setup();
        // No entry has paid yet, so the overview counts 0.
        assertEquals("Fee  [0]", text(options.get(), R.id.fee));
        click(options.get().findViewById(R.id.fee));
        final ActivityController<FeeActivity> fees = next(options, FeeActivity.class);
        assertEquals("1 Eagles 7.50 $", rowText(fees.get(), 0));
        assertEquals("2 Hawks 7.50 $", rowText(fees.get(), 1));
        // Nothing is paid yet: 0.00 out of 2 × 7.50 = 15.00.
        assertEquals("0.00 / 15.00 $", text(fees.get(), R.id.sum0));

        // Ticking the second row's paid box makes it 7.50 of 15.00 and stores one paid entry.
        click(row(fees.get().findViewById(R.id.list_content0), 1).findViewById(R.id.paid));
        assertEquals("7.50 / 15.00 $", text(fees.get(), R.id.sum0));
        assertEquals(1, EntryDAO.getInstance(app).getPaidCount(tournament.getId()));
        back(fees, options);
        // Back on the overview, the fee button counts the one paid entry.
        assertEquals("Fee  [1]", text(options.get(), R.id.fee));
    }
}
