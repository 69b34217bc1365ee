/*
 * Shows a round-robin tournament as one tab per group, each tab a cross table of the group's
 * entries ordered by rank, with match results in the cells. onResume reloads the tournament and
 * its matches, computes every group's chart rows and registers one tab per group whose table
 * createTable builds when the tab's content is requested. Every result cell carries its match id
 * as view id, so onClick can look the match up and either open the match detail screen or, for a
 * ready match with courts configured, ask for a court. startMatch then stores the court and
 * updates the two mirrored cells in place, relying on _chartList and _matchView filled earlier.
 */
package de.torvavio.sportapp.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.ChartRow;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDetailActivity;
import de.torvavio.sportapp.sport.Sport;
import de.torvavio.sportapp.sport.SportManager;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.util.PrefActivity;
import de.torvavio.sportapp.view.Dialog;
import de.torvavio.sportapp.view.TabActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Displays a plan for round robin tournaments.
 */
public class PlanRRActivity extends TabActivity implements View.OnClickListener {

    private static final String TAG = "# PlanRRA";

    /**
     * The key to the argument that is passed to this activity.
     */
    public static final String ARG_TOURNAMENT_ID = "tournament_id";

    /**
     * Tab reselected on resume; onClick sets it to the clicked match's round number, which serves
     * as the group index here, so returning from the detail screen shows the same group.
     */
    private int _actTab;
    /**
     * Court count read once in onCreate; zero means ready matches open the detail screen instead
     * of the court dialog.
     */
    private int _nofCourts;
    private Tournament _tournament;
    /**
     * Chart rows per group, indexed by group; each row's _rank is its position and also its row
     * and column index in _matchView.
     */
    private List<List<ChartRow>> _chartList;
    /**
     * Result cells as [group][row rank][column rank]; a match appears twice, at [a][b] and [b][a],
     * and a group's cells stay null until its table is built.
     */
    private TextView[][][] _matchView;
    /**
     * Entries in a match that already has a court (status -3); ready matches involving them cannot
     * be started. Filled while tables are built and when a court is assigned, and cleared on every
     * resume.
     */
    private final Set<Long> _blockedEntries = new HashSet<>();

    /**
     * Initializes the toolbar and the floating action button.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied. This Bundle is empty if the activity is being started for the
     *                           first time
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to -1 when the intent carries no tournament id.
        _tournamentId = getIntent().getLongExtra(ARG_TOURNAMENT_ID, -1L);
        _nofCourts = PrefActivity.getIntPreference(this, "number_of_courts", "0");
        initToolbar(true);
        initFloatingButton(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        _tournament = _tournamentDao.get(_tournamentId);
        // The tournament size is the number of groups: one chart list, one tab and one _matchView
        // slice each.
        final int size = _tournament.getSize();
        if (size > Definitions.MAX_NUMBER_OF_GROUPS) {
            throw new AssertionError("Invalid number of groups " + size + " (1..8)");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_tournament.getName());
        }

        _matchList = _matchDao.getAll(_tournament.getId());

        // Reset because running matches are collected again while the tables are rebuilt.
        _blockedEntries.clear();
        _chartList = new ArrayList<>(size);
        // Every row gets MAX_PLAYERS_PER_GROUP cells regardless of the group's real entry count;
        // createTable hides the unused ones.
        _matchView = new TextView[size][Definitions.MAX_PLAYERS_PER_GROUP][Definitions.MAX_PLAYERS_PER_GROUP];
        final int winnerPoints = _tournament.getWinnerPoints();

        for (int group = 0; group < size; ++group) {
            final String groupName = getString(R.string.Group);
            // With four or more groups only the first letter of the group word is used, so the
            // second of five groups gets that letter followed by " 2".
            final String tabTitle = (size >= 4 ? String.valueOf(groupName.charAt(0)) : groupName)
                + " " + (group + 1);
            // Chart rows are computed for every group up front, since createTable and startMatch
            // both read them later.
            _chartList.add(ChartRow.getChartData(this, _tournament, group, -1, winnerPoints, 1));

            //effectively final copy for the lambda
            final int tableIndex = group;
            addTab(tabTitle, getResources().getDrawable(R.drawable.ic_format_align_left_black_24dp),
                tabName -> createTable(tableIndex));
        }

        // Restores the tab saved before the detail screen was opened; 0 on first start.
        _tabHost.setCurrentTab(_actTab);
    }

    /**
     * Creates a table view object and fills it with data.
     *
     * @param group The group's index.
     * @return The newly created table view object.
     */
    private View createTable(final int group) {
        final LayoutInflater inflater = getLayoutInflater();
        final View scrollView = inflater.inflate(R.layout.table_rr_header16, null);
        final TableLayout table = scrollView.findViewById(R.id.table);
        final TextView[] columnHeader = new TextView[Definitions.MAX_PLAYERS_PER_GROUP];
        // The header's column views are fetched by id into an array so they can be hidden by
        // index.
        columnHeader[0] = table.findViewById(R.id.col0);
        columnHeader[1] = table.findViewById(R.id.col1);
        columnHeader[2] = table.findViewById(R.id.col2);
        columnHeader[3] = table.findViewById(R.id.col3);
        columnHeader[4] = table.findViewById(R.id.col4);
        columnHeader[5] = table.findViewById(R.id.col5);
        columnHeader[6] = table.findViewById(R.id.col6);
        columnHeader[7] = table.findViewById(R.id.col7);
        columnHeader[8] = table.findViewById(R.id.col8);
        columnHeader[9] = table.findViewById(R.id.col9);
        columnHeader[10] = table.findViewById(R.id.col10);
        columnHeader[11] = table.findViewById(R.id.col11);
        columnHeader[12] = table.findViewById(R.id.col12);
        columnHeader[13] = table.findViewById(R.id.col13);
        columnHeader[14] = table.findViewById(R.id.col14);
        columnHeader[15] = table.findViewById(R.id.col15);

        final List<ChartRow> chartRowList = _chartList.get(group);
        final int nofEntries = chartRowList.size();
        // Columns beyond the group's entry count are hidden, e.g. with 5 entries every column from
        // index 5 up disappears.
        for (int i = nofEntries; i < Definitions.MAX_PLAYERS_PER_GROUP; ++i) {
            columnHeader[i].setVisibility(View.GONE);
        }
        final int nofGamesPerMatch = _tournament.getNofGamesPerMatch();

        for (final ChartRow chartRow: chartRowList) {
            final int rank = chartRow._rank;
            final long entryId = chartRow._entry.getId();
            // Each chart row gets its own inflated table row, whose cells are stored under that
            // row's rank.
            final TableRow row = (TableRow)inflater.inflate(R.layout.table_rr_row16, null);
            _matchView[group][rank][0] = row.findViewById(R.id.col0);
            _matchView[group][rank][1] = row.findViewById(R.id.col1);
            _matchView[group][rank][2] = row.findViewById(R.id.col2);
            _matchView[group][rank][3] = row.findViewById(R.id.col3);
            _matchView[group][rank][4] = row.findViewById(R.id.col4);
            _matchView[group][rank][5] = row.findViewById(R.id.col5);
            _matchView[group][rank][6] = row.findViewById(R.id.col6);
            _matchView[group][rank][7] = row.findViewById(R.id.col7);
            _matchView[group][rank][8] = row.findViewById(R.id.col8);
            _matchView[group][rank][9] = row.findViewById(R.id.col9);
            _matchView[group][rank][10] = row.findViewById(R.id.col10);
            _matchView[group][rank][11] = row.findViewById(R.id.col11);
            _matchView[group][rank][12] = row.findViewById(R.id.col12);
            _matchView[group][rank][13] = row.findViewById(R.id.col13);
            _matchView[group][rank][14] = row.findViewById(R.id.col14);
            _matchView[group][rank][15] = row.findViewById(R.id.col15);
            for (int i = nofEntries; i < Definitions.MAX_PLAYERS_PER_GROUP; ++i) {
                _matchView[group][rank][i].setVisibility(View.GONE);
            }

            //collect row
            ((TextView)row.findViewById(R.id.rank)).setText(String.valueOf(rank + 1));
            ((TextView)row.findViewById(R.id.score)).setText(String.valueOf(chartRow._score));
            final TextView entryName = row.findViewById(R.id.entry);
            final Entry entry = chartRow._entry;
            final String entryString = entry.getNames(_tournament.getNofPlayersPerTeam() > 1, '/', true);
            // A positive last round marks an entry that is already out; its name is then set as
            // hint rather than as text.
            if (entry.getLastRound() > 0) {
                entryName.setHint(entryString);
            } else {
                entryName.setText(entryString);
            }

            //collect result fields
            _matchView[group][rank][rank].setBackgroundResource(R.color.colorLightGray);

            // Only opponents ranked above this row are handled and each found match fills both
            // mirrored cells, so every pairing is searched once: with 4 entries, row 3 writes
            // cells [3][0..2] and [0..2][3]. Writing [i][rank] needs row i to be built already, so
            // chart rows must come in rank order.
            for (int i = 0; i < rank; ++i) {
                final long opponentId = chartRowList.get(i)._entry.getId();
                long homeId = 0;
                long guestId = 0;

                Match match = null;
                // The first match pairing the two entries in either order is taken; homeId and
                // guestId keep that match's values after the break, which decides the orientation
                // below.
                for (final Match m: _matchList) {
                    homeId = m.getHomeId();
                    guestId = m.getGuestId();
                    if (homeId == entryId && guestId == opponentId || homeId == opponentId && guestId == entryId) {
                        match = m;
                        break;
                    }
                }
                // A pair without a match leaves both cells empty and without a click listener.
                if (match != null) {
                    String resultString = "";
                    final TextView resultUpper = _matchView[group][rank][i];
                    // The match id becomes the view id so onClick can find the match again; the
                    // cast to int keeps only the low 32 bits.
                    resultUpper.setId((int)match.getId());
                    // True when this row's entry is the guest, so the result is requested reversed
                    // for this row and unreversed for the mirrored cell.
                    final boolean reversed = homeId != entryId;

                    //upper row
                    if (match.getStatus() == Match.DONE) {
                        resultString = match.getResultString(nofGamesPerMatch, reversed);
                    } else if (match.getStatus() == Match.RUNNING) {
                        // A running match shows its court number in the dark primary colour, and
                        // both of its entries are blocked from starting another match.
                        resultString = String.valueOf(match.getCourtNumber());
                        resultUpper.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                        _blockedEntries.add(homeId);
                        _blockedEntries.add(guestId);
                    }
                    resultUpper.setText(resultString);
                    resultUpper.setOnClickListener(this);

                    //lower row
                    resultString = "";
                    // Same match seen from the opponent's row, with the opposite orientation.
                    final TextView resultLower = _matchView[group][i][rank];
                    resultLower.setId((int)match.getId());
                    if (match.getStatus() == Match.DONE) {
                        resultString = match.getResultString(nofGamesPerMatch, !reversed);
                    } else if (match.getStatus() == Match.RUNNING) {
                        resultString = String.valueOf(match.getCourtNumber());
                        resultLower.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    }
                    resultLower.setText(resultString);
                    resultLower.setOnClickListener(this);
                }
            }
            table.addView(row);
        }
        return scrollView;
    }

    /**
     * Called, when match field is clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(final View view) {
        // The view id set in createTable is mapped back to a match; clicks on cells without one
        // end here.
        final Match match = getMatch(view.getId());
        if (match == null) {
            return;
        }
        if (match.getStatus() == Match.READY) {
            // A ready match whose home or guest entry already has a court is ignored entirely:
            // neither the dialog nor the detail screen opens.
            if (_blockedEntries.contains(match.getHomeId())
                || _blockedEntries.contains(match.getGuestId())) {
                return;
            }
            // Without configured courts a ready match falls through and opens the detail screen
            // like any other status.
            if (_nofCourts > 0) {
                handleReady(match);
                return;
            }
        }
        // Round number doubles as group index, so onResume reopens this group's tab.
        _actTab = match.getRoundNumber();
        final Intent intent = new Intent(this, MatchDetailActivity.class);
        intent.putExtra("match_id", match.getId());
        intent.putExtra(ARG_TOURNAMENT_ID, _tournamentId);
        startActivity(intent);
    }

    /**
     * Handles the case where a match is ready (both competitors are available)
     * and the corresponding field is clicked.
     *
     * @param match The match object.
     */
    private void handleReady(final Match match) {
        // The choice runs from 1 to the smaller of the app maximum and the preference, read
        // freshly here rather than taken from _nofCourts.
        final int maxCourts =
            Math.min(Definitions.MAX_NUMBER_OF_COURTS,
                PrefActivity.getIntPreference(this, "number_of_courts", "0"));
        // The dialog title uses the default sport's wording for a court.
        final Sport sport = SportManager.getSport(SportManager.DEFAULT_SPORT);
        final GridView gridView = new GridView(this);

        final AlertDialog.Builder builder =
            Dialog.createNumberDialog(this, getString(R.string.Select) + " " +
                    getString(sport.getPhraseId(R.string.Court)), 1, maxCourts, gridView);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The dialog is shown before the listener is set because the listener needs the dialog
        // reference to close it.
        final AlertDialog dialog = builder.show();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * A callback method to be invoked when an item in this AdapterView has been clicked.
             *
             * @param parent       The AdapterView where the click happened.
             * @param view         The view that was clicked.
             * @param number       The position of the view in the adapter.
             * @param id           The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int number, final long id) {
                // Grid positions start at 0 while courts start at 1, so position 2 selects court
                // 3.
                startMatch(match, number + 1);
                dialog.cancel();
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts a match with a given court number.
     *
     * @param match      The match object.
     * @param courtNumber The selected court number.
     */
    private void startMatch(final Match match, final int courtNumber) {
        // Only the court number is stored; both mirrored cells are updated in place instead of
        // rebuilding the table, so both entries are blocked here as the table build would.
        match.setCourtNumber(courtNumber);
        // Only the court is stored; the table is updated in place below rather than rebuilt.
        _matchDao.persist(this, match);
        _blockedEntries.add(match.getHomeId());
        _blockedEntries.add(match.getGuestId());

        // The round number is used as the group index into _chartList and _matchView, matching how
        // createTable was called.
        final int roundNumber = match.getRoundNumber();
        final List<ChartRow> chartRows = _chartList.get(roundNumber);
        // Ranks stay -1 if an entry is missing from the group's chart rows; both entries must be
        // present or the array access below throws.
        int homeRank = -1;
        int guestRank = -1;
        final long homeId = match.getHomeId();
        for (final ChartRow chartRow: chartRows) {
            if (chartRow._entry.getId() == homeId) {
                homeRank = chartRow._rank;
                break;
            }
        }
        final long guestId = match.getGuestId();
        for (final ChartRow chartRow: chartRows) {
            if (chartRow._entry.getId() == guestId) {
                guestRank = chartRow._rank;
                break;
            }
        }

        // Home row and guest column here, swapped indices for the mirror cell below: the same pair
        // of cells createTable filled for this match.
        final TextView matchViewUpper = _matchView[roundNumber][homeRank][guestRank];
        matchViewUpper.setText(String.valueOf(match.getCourtNumber()));
        matchViewUpper.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        final TextView matchViewBottom = _matchView[roundNumber][guestRank][homeRank];
        matchViewBottom.setText(String.valueOf(match.getCourtNumber()));
        matchViewBottom.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }
}
