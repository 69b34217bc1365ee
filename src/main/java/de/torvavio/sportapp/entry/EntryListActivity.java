/*
 * Lists the entries of one tournament and lets the user add entries or open one for editing. The
 * tournament is found by an id taken from the launching intent. Each onResume reloads the
 * tournament and starts a background load, whose result replaces the list adapter and refreshes
 * the options menu, so onPrepareOptionsMenu can show or hide the add button from the current item
 * count. Adding either opens the detail screen for multi-player teams or shows a multiple-choice
 * dialog of unregistered players, where each chosen player becomes a single-player entry. When no
 * players are left, a flag is set before the player editor opens, so the next onResume turns the
 * new players into entries. The export methods hand the last loaded list to background export
 * tasks.
 */
package de.torvavio.sportapp.entry;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.ExportCsvTask;
import de.torvavio.sportapp.db.ExportHtmlTask;
import de.torvavio.sportapp.db.ExportXmlTask;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDetailActivity;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.util.MathUtil;
import de.torvavio.sportapp.util.SportAdapter;
import de.torvavio.sportapp.view.SportListActivity;
import de.torvavio.sportapp.view.ViewHolder1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows all entries assigned to a specific tournament (in ranking-mode,
 * ordered by their ranking).
 */
public class EntryListActivity extends SportListActivity {

    /**
     * Rank the entries, instead of ordering them alphabetically.
     */
    public static final String ARG_RANKING = "arg_ranking";
    /**
     * Intent key for the tournament id, also forwarded to EntryDetailActivity so the detail screen
     * knows the tournament.
     */
    public static final String ARG_TOURNAMENT_ID = "tournament_id";

    /**
     * Base file name passed to all three export tasks.
     */
    private static final String FILE_NAME = "teams";

    /**
     * Set by addPlayers when no unregistered players were left; onResume consumes it once and
     * clears it.
     */
    private boolean _createEntries;
    /**
     * Written by EntryGetAllTask in doInBackground and reused by the export methods; it stays null
     * until the first load has run.
     */
    private List<PersistenceObject> _entryList;
    private boolean _ranking;
    private Tournament _tournament;
    private long _tournamentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Falls back to -1 when the extra is missing.
        _tournamentId = intent.getLongExtra(ARG_TOURNAMENT_ID, -1);
        _ranking = intent.getBooleanExtra(ARG_RANKING, false);

        initToolbar(true);
        initFloatingButton(true);
        _addButton.setOnClickListener(v -> addEntries());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume so that name, mode and status changes made in other screens are
        // picked up.
        _tournament = _tournamentDao.get(_tournamentId);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_tournament.getName());
        }

        // This runs before the load task starts, so entries created here are part of the list it
        // loads.
        if (_createEntries) {
            _createEntries = false;
            // Players created in the player editor meanwhile are unregistered, and each becomes
            // its own single-player entry.
            List<Player> playerList = EntryDetailFragment.getUnregisteredPlayers(this, _tournament.getId(), null);
            if (!playerList.isEmpty()) {
                for (Player player : playerList) {
                    createEntry(player);
                }
            }
        }

        // The task's result replaces the adapter, which also refreshes the options menu.
        new EntryGetAllTask(this).execute(_tournamentId);
    }

    /**
     * Disables/enables the 'floating button' depending on the entire number of
     * entries.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SportAdapter adapter = (SportAdapter) _recyclerView.getAdapter();
        // The adapter is null until the first load has finished, which counts as zero items.
        int nofItems = adapter == null ? 0 : adapter.getItemCount();
        // Adding is allowed while the tournament is boarding, or at any status in MELEE or SWISS
        // mode, and then only with PRO_VERSION or while the count is below LIMIT; e.g. with a
        // limit of ten, nine items show the button and ten hide it.
        int mode = _tournament.getMode();
        boolean isActionEnabled = _tournament.getStatus() == Tournament.BOARDING
                || mode == Tournament.MELEE
                || mode == Tournament.SWISS;

        if (isActionEnabled && (Definitions.PRO_VERSION || nofItems < Definitions.LIMIT)) {
            _addButton.show();
        } else {
            _addButton.hide();
        }
        return true;
    }

    /**
     * Replaces the list's adapter with one holding the given entries.
     */
    private void fillAdapter(List<PersistenceObject> entryList) {
        // Passing true removes and recycles the old views, so every row is bound again from the
        // new list.
        _recyclerView.swapAdapter(new EntryAdapter(entryList), true);
        selectView(null);
        // Makes onPrepareOptionsMenu run again, so the add button follows the new item count.
        invalidateOptionsMenu();
    }

    @Override
    protected void select(long entryId) {
        Intent intent = new Intent(this, EntryDetailActivity.class);
        // An id of -1 means a new entry: no entry id is put, and the detail screen gets only the
        // tournament id.
        if (entryId != -1) {
            intent.putExtra("entry_id", entryId);
        }
        intent.putExtra(ARG_TOURNAMENT_ID, _tournamentId);
        startActivity(intent);
    }

    /**
     * Opens the {@link EntryDetailActivity} for teams of two or more players,
     * otherwise lets the user pick players to add as entries.
     */
    private void addEntries() {
        // In MELEE mode the player picker is always used, whatever the team size.
        if (_tournament.getMode() != Tournament.MELEE
                && _tournament.getNofPlayersPerTeam() >= 2) {
            Intent intent = new Intent(this, EntryDetailActivity.class);
            intent.putExtra(ARG_TOURNAMENT_ID, _tournament.getId());
            startActivity(intent);
        } else {
            addPlayers();
        }
    }

    private void addPlayers() {
        ArrayList<Player> playerList = EntryDetailFragment.getUnregisteredPlayers(this, _tournament.getId(), null);

        // In case no players are still available.
        if (playerList.size() < 1) {
            // Remembered so that onResume adds the players created in the player editor as
            // entries.
            _createEntries = true;
            Intent intent = new Intent(this, PlayerDetailActivity.class);
            startActivity(intent);
            return;
        }
        // ------------------------------------------
        // Select player(s) to create entry/entries
        // ------------------------------------------
        ArrayAdapter<Player> adapter = new ArrayAdapter<Player>(this,
                R.layout.list_item_multiple_choice, playerList);
        final Resources res = getResources();
        final ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);

        new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.Select) + " " + res.getString(R.string.Players))
                .setView(listView)
                .setPositiveButton(res.getString(R.string.Add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keys are list positions; a position can be present with a false value,
                        // so each value is checked below.
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        if (_recyclerView.getAdapter() == null) {
                            // There is no adapter before the first load has finished, so an empty
                            // one is created for the count check below.
                            _recyclerView.setAdapter(new EntryAdapter());
                        }
                        SportAdapter adapter = (SportAdapter) _recyclerView.getAdapter();
                        for (int i = 0; i < checked.size(); i++) {
                            if (checked.valueAt(i)) {
                                int index = checked.keyAt(i);
                                Player player = playerList.get(index);
                                Entry entry = createEntry(player);
                                onUpdate(entry);
                                // Checked after each created entry, so the loop stops once the
                                // adapter count reaches the limit and the remaining selections are
                                // not created.
                                if (adapter.getItemCount() >= Definitions.LIMIT) {
                                    Toast.makeText(EntryListActivity.this, res.getString(R.string.MsgLimit), Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                        }
                        dialog.dismiss();
                        // Re-evaluates the add button against the new count.
                        invalidateOptionsMenu();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    /**
     * Builds a single-player entry for the current tournament, with the player in slot 0 and the
     * player's remark copied, and persists it before returning it.
     */
    private Entry createEntry(Player player) {
        Entry entry = new Entry(_tournament.getId());
        entry.setPlayerId(0, player.getId());
        entry.setRemark(player.getRemark());
        // An entry added after boarding gets one bye to start with.
        if (_tournament.getStatus() != Tournament.BOARDING) {
            entry.setNofByes(1);
        }
        _entryDao.persist(entry);
        return entry;
    }

    @Override
    protected void exportListCsv() {
        // Without PRO_VERSION the export does nothing.
        if (Definitions.PRO_VERSION) {
            new ExportCsvTask(this, _entryList, _tournament.getName(), FILE_NAME).execute((Void) null);
        }
    }

    @Override
    protected void exportListHtml() {
        if (Definitions.PRO_VERSION) {
            // Besides the list and file names, the task gets a title built from the tournament and
            // the Teams string, plus five labels: rank, team, pseudo name, seed and remark.
            new ExportHtmlTask(this, _entryList,
                    _tournament.getName(), FILE_NAME,
                    _tournament.toString() + " - " + getString(R.string.Teams),
                    new String[]{getString(R.string.Rank), getString(R.string.Team),
                            getString(R.string.PseudoName), getString(R.string.Seed), getString(R.string.Remark)}
            ).execute((Void) null);
        }
    }

    @Override
    protected void exportListXml() {
        if (Definitions.PRO_VERSION) {
            new ExportXmlTask(this, _entryList, _tournament.getName(), FILE_NAME).execute((Void) null);
        }
    }

    /**
     * Binds each entry row; every bind reads the activity's _ranking and _tournament fields and,
     * in ranking mode, queries the matches.
     */
    private class EntryAdapter extends SportAdapter {

        private EntryAdapter(List<PersistenceObject> entryList) {
            super(entryList);
        }

        /**
         * Used for the empty placeholder that the add dialog installs before the first load.
         */
        private EntryAdapter() {
            super();
        }

        @Override
        public ViewHolder1 onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_content1, viewGroup, false);
            return new ViewHolder1(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final Entry entry = (Entry) _objectList.get(position);
            ViewHolder1 h = (ViewHolder1) viewHolder;
            h.setObject(entry);

            TextView tv = h.getPosView();
            if (tv != null) {
                // In ranking mode the stored rank is shown, otherwise the 1-based row position;
                // e.g. the third row shows 3.
                tv.setText(String.valueOf(_ranking ? entry.getRank() : position + 1));
            }

            tv = h.getNameView();
            if (tv != null) {
                // The first argument is true only for tournaments with more than one player per
                // team.
                tv.setText(entry.getNames(_tournament.getNofPlayersPerTeam() > 1, '/', true));
                tv.setTextColor(h.getNameColors());
                // Entries with a last round above zero are drawn in dark gray instead of the
                // holder's normal colours.
                if (entry.getLastRound() > 0) {
                    tv.setTextColor(getResources().getColor(R.color.colorDarkGray));
                }
            }

            tv = h.getDetail1View();
            if (tv != null) {
                StringBuilder detail = new StringBuilder();
                if (_ranking) {
                    long id = entry.getId();
                    // Shows Score
                    int sum = 0;
                    // A match counts only when this entry plays in it and the opponent id is not
                    // negative; for each one, the sum of its result array is added, e.g. two
                    // counted matches with sums 11 and 7 give "#18".
                    for (Match m : _matchDao.getEntryMatches(_tournamentId, id)) {
                        if ((m.getHomeId() == id && m.getGuestId() >= 0)
                                || (m.getGuestId() == id && m.getHomeId() >= 0)) {
                            sum += MathUtil.sumArray2(m.getResult());
                        }
                    }
                    // A zero sum, like a zero rank in the other branch, adds nothing, and " / " is
                    // added only when a remark follows.
                    if (sum > 0) {
                        detail.append("#").append(sum);
                        if (!entry.getRemark().isEmpty()) {
                            detail.append(" / ");
                        }
                    }
                } else {
                    int rank = entry.getRank();
                    if (rank > 0) {
                        detail.append(rank);
                        if (!entry.getRemark().isEmpty()) {
                            detail.append(" / ");
                        }
                    }
                }
                detail.append(entry.getRemark());
                tv.setText(detail.toString());
            }

            // A new listener is set on every bind, so a recycled view always opens the entry it
            // currently shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectView(v);
                    select(entry.getId());
                }
            });
        }
    }

    /**
     * Represents an asynchronous task to get all entries  for a specific
     * tournamentId.
     *
     */
    private class EntryGetAllTask extends AsyncTask<Long, Void, Void> {

        /**
         * onPostExecute updates the list only while the referenced activity still exists and is
         * not finishing.
         */
        private final WeakReference<Activity> _reference;

        EntryGetAllTask(Activity activity) {
            _reference = new WeakReference<Activity>(activity);
        }

        @Override
        protected Void doInBackground(Long... params) {
            Long tournamentId = params[0];
            // Ranking mode keeps the order the DAO returns; otherwise entries are sorted by their
            // toString with String.compareTo, which is case-sensitive, so "Zed" sorts before
            // "anna".
            if (_ranking) {
                _entryList = _entryDao.getRanking(tournamentId);
            } else {
                _entryList = _entryDao.getAll(tournamentId);
                Collections.sort(_entryList, (p1, p2) -> {
                    String name1 = p1.toString();
                    String name2 = p2.toString();
                    return name1.compareTo(name2);
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Activity activity = _reference.get();
            if (activity != null && !activity.isFinishing()) {
                // An empty result also shows the hint.
                if (_entryList.isEmpty()) {
                    Toast.makeText(activity, getString(R.string.MsgNoData, getString(R.string.Entries))
                            + "\n\n" + getString(R.string.MsgAddData), Toast.LENGTH_LONG)
                            .show();
                }
                // Called for an empty list as well, so rows from an earlier load are replaced.
                fillAdapter(_entryList);
            }
        }
    }
}
