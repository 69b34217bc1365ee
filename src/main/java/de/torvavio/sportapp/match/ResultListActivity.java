/*
 * Shows the finished matches of one tournament, one tab per round, and opens a match's detail
 * screen when a row is tapped. The tournament id arrives in the intent in onCreate. Each time the
 * screen resumes, onResume reloads the tournament, its entries and its matches and rebuilds every
 * tab from scratch. Entries sit in an id-keyed map that each tab's adapter reads when binding
 * rows. The last tapped row is held in one activity field, so only one row is highlighted across
 * all tabs.
 */
package de.torvavio.sportapp.match;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.view.TabActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * _tabHost, the DAOs and _matchList used below are not declared here, so they come from
 * TabActivity.
 */
public class ResultListActivity extends TabActivity {
    /**
     * Intent extra key for the tournament id; select() passes the id on to MatchDetailActivity
     * under this same key.
     */
    public static final String ARG_TOURNAMENT_ID = "tournament_id";

    /**
     * Entries by id, refilled on every onResume and read by MatchAdapter to turn a home or guest
     * id into names.
     */
    private final LongSparseArray<Entry> _entryMap = new LongSparseArray<>();

    private Tournament _tournament;
    private long _tournamentId;
    /**
     * Row that carries the selection background; one field for the adapters of all tabs, so a tap
     * in one tab clears a highlight left in another.
     */
    private View _selectedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar(true);
        initFloatingButton(false);

        // -1 when the extra is missing; onResume loads the tournament with whatever id this holds.
        _tournamentId = getIntent().getLongExtra(ARG_TOURNAMENT_ID, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so results saved on the detail screen appear; all
        // tabs are cleared and rebuilt below.
        _tournament = _tournamentDao.get(_tournamentId);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_tournament.getName());
        }

        _tabHost.clearAllTabs();

        final List<PersistenceObject> entries = _entryDao.getAllWithRounds(_tournamentId);
        // Cleared before refilling, so entries gone since the last resume do not stay in the map.
        _entryMap.clear();
        for (final PersistenceObject entry : entries) {
            _entryMap.put(entry.getId(), (Entry) entry);
        }

        _matchList = _matchDao.getAll(_tournamentId);
        // The round count comes from the last match, so the list must end with the highest round;
        // with 8 slots in double elimination the last match is in round 7, giving 8 rounds.
        final int rounds = _matchList.get(_matchList.size() - 1).getRoundNumber() + 1;
        boolean anyData = false;
        for (int i = 0; i < rounds; i++) {
            final List<Match> roundList = new ArrayList<>();
            for (final Match match : _matchList) {
                // Only finished matches are listed, and a round without any gets no tab, so tab
                // positions need not match round numbers.
                if ((match.getRoundNumber() == i) && (match.getStatus() == Match.DONE)) {
                    roundList.add(match);
                }
            }
            if (!roundList.isEmpty()) {
                final MatchAdapter adapter = new MatchAdapter(roundList);
                final String title = getString((_tournament.getMode() == Tournament.ROUND_ROBIN) ? R.string.Group : R.string.Round);
                final StringBuilder buffer = new StringBuilder(title.length() + 4);
                // Few rounds get the full title, more rounds only its first letter, many rounds only the number
                if (rounds < 9) {
                    buffer.append((rounds < 5) ? title : title.charAt(0));
                    // Double elimination uses a hyphen from round index 2 on, except where i % 3
                    // == 1, the same split as the remarks DKo.startTournament writes; with 8
                    // rounds the 1-based tabs 3, 4, 6 and 7 get a hyphen and 1, 2, 5 and 8 a
                    // space.
                    if (_tournament.getMode() == Tournament.DOUBLE_ELIMINATION) {
                        if ((i >= 2) && (i % 3 != 1)) {
                            buffer.append('-');
                        } else {
                            buffer.append(' ');
                        }
                    } else {
                        buffer.append(' ');
                    }
                }
                // Numbers are 1-based; with 9 or more rounds this number is the whole title.
                buffer.append(i + 1);
                // The factory builds the RecyclerView when the tab content is requested; each tab
                // captures its own adapter that holds only that round's matches.
                addTab(buffer.toString(), ContextCompat.getDrawable(this, R.drawable.ic_format_list_numbered_black_24dp), new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        final RecyclerView view = new RecyclerView(ResultListActivity.this);
                        view.setLayoutManager(new LinearLayoutManager(ResultListActivity.this));
                        view.addItemDecoration(new DividerItemDecoration(ResultListActivity.this, DividerItemDecoration.VERTICAL));
                        view.setAdapter(adapter);
                        return view;
                    }
                });
                anyData = true;
            }
        }
        // No finished match in any round: no tabs are added, only this message is shown.
        if (!anyData) {
            Toast.makeText(this, getString(R.string.MsgNoData, getString(R.string.Result)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds one round's finished matches to list_content_match rows; its own _matchList hides the
     * activity's list of all matches.
     */
    private class MatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Match> _matchList;

        MatchAdapter(List<Match> matchList) {
            _matchList = matchList;
        }

        @Override
        public int getItemCount() {
            return _matchList.size();
        }

        @NonNull
        @Override
        public MatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_match, parent, false);
            return new MatchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            final Match match = _matchList.get(viewHolder.getAdapterPosition());
            // Winner 0 is the home side and 1 the guest side, as the bold checks below use it; any
            // other value bolds neither name.
            final int winner = match.getWinner(_tournament.getNofGamesPerMatch());
            // Passed to getNames for both names in this row.
            final boolean teams = _tournament.getNofPlayersPerTeam() > 1;
            final MatchViewHolder theViewHolder = (MatchViewHolder) viewHolder;
            theViewHolder._object = match;

            // The court is hidden for every row in this list.
            theViewHolder._courtView.setVisibility(View.GONE);

            // Entry id -1 means no entry yet, -88 marks a bye
            if (theViewHolder._homeView != null) {
                final long homeId = match.getHomeId();
                // A reused row still shows its last match: clear the name, hint and bold first.
                theViewHolder._homeView.setText(null);
                theViewHolder._homeView.setHint(null);
                theViewHolder._homeView.setTypeface(null, Typeface.NORMAL);
                if (homeId == -1) {
                    theViewHolder._homeView.setText(null);
                } else if (homeId == Match.BYE) {
                    theViewHolder._homeView.setHint(getString(R.string.Bye));
                } else {
                    // Looked up by id in the map filled in onResume.
                    final Entry entry = _entryMap.get(match.getHomeId());
                    theViewHolder._homeView.setText(entry.getNames(teams, '\n', true));
                    if (winner == 0) {
                        theViewHolder._homeView.setTypeface(null, Typeface.BOLD);
                    }
                }
            }
            if (theViewHolder._guestView != null) {
                final long guestId = match.getGuestId();
                theViewHolder._guestView.setText(null);
                theViewHolder._guestView.setHint(null);
                theViewHolder._guestView.setTypeface(null, Typeface.NORMAL);
                if (guestId == -1) {
                    theViewHolder._guestView.setText(null);
                } else if (guestId == Match.BYE) {
                    theViewHolder._guestView.setHint(getString(R.string.Bye));
                } else {
                    final Entry entry = _entryMap.get(match.getGuestId());
                    theViewHolder._guestView.setText(entry.getNames(teams, '\n', true));
                    if (winner == 1) {
                        theViewHolder._guestView.setTypeface(null, Typeface.BOLD);
                    }
                }
            }
            if (theViewHolder._resultView != null) {
                theViewHolder._resultView.setVisibility(View.VISIBLE);
                theViewHolder._resultView.setGravity(Gravity.CENTER_HORIZONTAL);
                theViewHolder._resultView.setText(null);
                theViewHolder._resultView.setHint(null);
                // A walkover shows its hint in place of a score; a match with a bye on either side
                // shows neither.
                if (match.getWalkover() > 0) {
                    theViewHolder._resultView.setHint(getString(R.string.Walkover));
                } else if ((match.getHomeId() != Match.BYE) && (match.getGuestId() != Match.BYE)) {
                    theViewHolder._resultView.setText(match.getResultString(_tournament.getNofGamesPerMatch()));
                }
            }
            if (theViewHolder._remarkView != null) {
                // The remark given when the plan was built, such as a place range, Final or
                // Semifinal, shows as hint text.
                theViewHolder._remarkView.setHint(match.getRemark());
            }

            // A new listener on every bind captures this row's match, so a recycled row opens the
            // match it now shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view);
                    select(match);
                }
            });
        }

        /**
         * Moves the highlight: the previous row goes back to transparent, then the new one is
         * coloured; null only clears it.
         */
        void selectView(View view) {
            if (_selectedView != null) {
                _selectedView.setBackgroundResource(android.R.color.transparent);
            }
            _selectedView = view;
            if (_selectedView != null) {
                _selectedView.setBackgroundResource(R.color.colorSelected);
            }
        }

        /**
         * Opens the detail screen for the tapped match, passing both the match id and the
         * tournament id.
         */
        void select(Match match) {
            final Intent intent = new Intent(ResultListActivity.this, MatchDetailActivity.class);
            intent.putExtra(MatchDetailActivity.ARG_MATCH_ID, match.getId());
            intent.putExtra(ARG_TOURNAMENT_ID, _tournamentId);
            startActivity(intent);
        }
    }
}
