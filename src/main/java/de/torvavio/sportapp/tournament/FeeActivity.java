/*
 * Lists every entry of one tournament with the per-entry fee and a paid checkbox, plus a total
 * line. onCreate reads the tournament id from the intent and the currency symbol from the default
 * preferences. onResume reloads the tournament and its entries from the DAOs, hands that entry
 * list to the adapter and recomputes the total. Ticking a row flips that entry's paid flag,
 * persists it and calls updateSum, which counts the same shared list, so the total follows each
 * click.
 */
package de.torvavio.sportapp.tournament;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.util.SportAdapter;
import de.torvavio.sportapp.view.SportActivity;
import de.torvavio.sportapp.view.ViewHolderFee;

import java.util.List;
import java.util.Locale;

public class FeeActivity extends SportActivity {
    public static final String ARG_TOURNAMENT_ID = "tournament_id";
    private static final String TAG = "# FeeActivity";

    private long _tournamentId;
    private Tournament _tournament;
    private List<PersistenceObject> _entryList;
    private String _currency;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // -1 is used when the extra is absent; the id is then used for every DAO lookup in
        // onResume.
        _tournamentId = intent.getLongExtra(ARG_TOURNAMENT_ID, -1);

        setContentView(R.layout.activity_fee);

        initToolbar(true);

        initFloatingButton(false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The euro sign is the default when the user has set no currency.
        _currency = prefs.getString("currency", "\u20ac");
    }

    protected void onResume() {
        super.onResume();

        // Reloaded on every resume rather than once in onCreate, so changes made in other screens
        // are shown.
        _tournament = _tournamentDao.get(_tournamentId);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_tournament.getName());
        }

        _entryList = _entryDao.getAll(_tournamentId);   // read all entries from dB

        final RecyclerView listView = findViewById(R.id.list_content0);
        // The adapter holds this same list object, so paid flags flipped in rows are the ones
        // updateSum counts.
        listView.setAdapter(new FeeAdapter(_entryList));

        updateSum();
    }

    /**
     * Shows paid total against full total. For example, 3 of 5 entries paid at a fee of 10 gives
     * "30.00 / 50.00" followed by the currency. The device locale picks the decimal separator,
     * e.g. "30,00" in German.
     */
    private void updateSum() {
        int nofPaid = 0;
        for (final PersistenceObject po : _entryList) {
            // Every object in the list is cast to Entry, so the list must hold only entries.
            if (((Entry) po).getPaid()) {
                nofPaid++;
            }
        }

        final TextView sumView = findViewById(R.id.sum0);
        final float fee = _tournament.getFeePerEntry();
        final Locale locale = getResources().getConfiguration().locale;
        sumView.setText(Definitions.makeString(
                new String[]{
                        String.format(locale, "%.2f", nofPaid * fee),
                        " / ",
                        String.format(locale, "%.2f", _entryList.size() * fee),
                        " ",
                        _currency
                }));
    }

    private class FeeAdapter extends SportAdapter {
        private static final String TAG = "# FeeAdapter";

        FeeAdapter(List<PersistenceObject> list) {
            super(list);
        }

        @NonNull
        @Override
        public ViewHolderFee onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_fee, parent, false);
            return new ViewHolderFee(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            // The row's entry is captured here and used later by the click listener for this bind.
            final Entry entry = (Entry) _objectList.get(position);
            final ViewHolderFee entryHolderFee = (ViewHolderFee) holder;
            entryHolderFee.setObject(entry);

            final TextView numView = entryHolderFee.getPosView();
            if (numView != null) {
                // Adapter positions start at 0, so the shown number starts at 1.
                numView.setText(String.valueOf(position + 1));
            }

            final TextView textView = entryHolderFee.getNameView();
            if (textView != null) {
                textView.setText(entry.toString());
            }

            final TextView feeView = entryHolderFee.getAmountView();
            if (feeView != null) {
                // Every row shows the same amount, the tournament's fee per entry, with the
                // currency after a space.
                feeView.setText(Definitions.makeString(' ',
                        new String[]{
                                String.format(getResources().getConfiguration().locale, "%.2f",
                                        _tournament.getFeePerEntry()),
                                _currency
                        }));
            }

            final CheckBox checkView = entryHolderFee.getPaidCheck();
            if (checkView != null) {
                // setChecked does not fire the click listener, so binding never flips the paid
                // flag.
                checkView.setChecked(entry.getPaid());

                // A new listener is set on each bind because recycled holders would otherwise keep
                // the listener of an earlier entry.
                checkView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The stored flag is inverted rather than read from the box; the entry is
                        // saved at once and the total is refreshed.
                        entry.setPaid(!entry.getPaid());
                        _entryDao.persist(entry);
                        updateSum();
                    }
                });
            }
        }
    }
}
