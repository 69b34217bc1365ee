package de.torvavio.sportapp.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDetailActivity;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.util.PrefActivity;
import de.torvavio.sportapp.view.Dialog;
import de.torvavio.sportapp.view.TabActivity;

import java.util.List;

/**
 * Displays the plan for single elimination with losers (double knockout) in two ScrollViews.
 */
public class PlanDKoActivity extends TabActivity implements View.OnClickListener {

    /**
     * The key to the argument that is passed to this activity.
     */
    public static final String ARG_TOURNAMENT_ID = "tournament_id";

    /**
     * Current scale applied to both plans. Each zoom step multiplies or divides by ZOOM_FACTOR
     * with no upper or lower bound, so two zoom-ins give 1.125 × 1.125 ≈ 1.266.
     */
    private float _zoom = 1.0f;
    private static final float ZOOM_FACTOR = 1.125f;

    /**
     * Tab that was showing when a match was opened. onResume selects it again, so returning from
     * the match details keeps the same plan in view.
     */
    private int _currentTab;
    private List<PersistenceObject> _entryList;
    private int _nofCourts;
    private View _winnerView;
    private View _loserView;
    private Tournament _tournament;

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
        _tournamentId = getIntent().getLongExtra(ARG_TOURNAMENT_ID, -1L);
        // Zero means no courts are configured. In that case clicking a ready match opens its
        // details instead of the court dialog.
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
        // With no tournament for this id, no tabs are added.
        if (_tournament == null) {
            return;
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_tournament.getName());
        }

        _entryList = _entryDao.getAll(_tournamentId);
        _matchList = _matchDao.getAll(_tournamentId);

        // Tab contents are built by the factory only when a tab is first needed. _winnerView and
        // _loserView stay null until then, which is why resize checks them.
        _tabHost.addTab(_tabHost.newTabSpec("W")
            .setIndicator(getString(R.string.Winners))
            .setContent(tabName -> {
                final ScrollView scrollView =
                    (ScrollView)getLayoutInflater().inflate(R.layout.plan, _tabHost, false);
                _winnerView = DKo.createWinnerPlan(PlanDKoActivity.this, _tournament.getSize());
                fillWinnerPlan();
                scrollView.addView(_winnerView);
                return scrollView;
            }));

        _tabHost.addTab(_tabHost.newTabSpec("L")
            .setIndicator(getString(R.string.Losers))
            .setContent(tabName -> {
                final ScrollView scrollView =
                    (ScrollView)getLayoutInflater().inflate(R.layout.plan, _tabHost, false);
                _loserView = DKo.createLoserPlan(PlanDKoActivity.this, _tournament.getSize());
                fillLoserPlan();
                scrollView.addView(_loserView);
                return scrollView;
            }));

        _tabHost.setCurrentTab(_currentTab);
    }

    /**
     * Fills the winner plan with data.
     */
    private void fillWinnerPlan() {
        final int nofGamesPerMatch = _tournament.getNofGamesPerMatch();
        // _matchList must hold at least two matches, ordered by round. The last match gives the
        // final round, and the last two matches are read again after the loop.
        final int lastRound = _matchList.get(_matchList.size() - 1).getRoundNumber();
        // Winner rounds are 0, 1, 4, 7, ...: nextRound steps from 0 to 1 and then by 3. Matches in
        // rounds below nextRound (2, 3, 5, 6, ...) belong to the loser plan and are skipped.
        int nextRound = 0;
        int index = 0;

        for (final Match match: _matchList) {
            if (match.getRoundNumber() > nextRound) {
                nextRound += nextRound < 1 ? 1 : 3;
            }
            if (match.getRoundNumber() < nextRound) {
                continue;
            }
            // index counts winner-plan matches in list order and picks the slot in SKo's view
            // lists. startMatch counts the same way to find the slot again.
            fillName(SKo._homeViews.get(index), match.getHomeId());
            fillName(SKo._guestViews.get(index), match.getGuestId());
            // Results of matches in the last round are not written here; they are filled after the
            // loop.
            if (nextRound < lastRound) {
                fillResult(SKo._resultViews.get(index), SKo._resultLines.get(index), match);
            }
            ++index;
        }
        // After the loop, index points one slot past the last filled match. That slot gets the
        // winner and result of the last match, and the slot before it gets the result of the
        // next-to-last match in the list.
        final Match lastMatch = _matchList.get(_matchList.size() - 1);
        fillName(SKo._homeViews.get(index), lastMatch.getWinnerId(nofGamesPerMatch));
        fillResult(SKo._resultViews.get(index), SKo._resultLines.get(index), lastMatch);
        --index;

        final Match semiFinal = _matchList.get(_matchList.size() - 2);
        fillResult(SKo._resultViews.get(index), SKo._resultLines.get(index), semiFinal);
    }

    /**
     * Fills the loser plan with data.
     */
    private void fillLoserPlan() {
        final int lastRound = _matchList.get(_matchList.size() - 1).getRoundNumber();
        // Loser rounds are 2, 3, 5, 6, 8, 9, ...: from a round ≡ 2 (mod 3) the next is one higher,
        // otherwise two higher (3 → 5). This skips the winner rounds 4, 7, ...
        int nextRound = 2;
        int index = 0;

        for (final Match match: _matchList) {
            if (match.getRoundNumber() > nextRound) {
                nextRound += nextRound % 3 == 2 ? 1 : 2;
            }
            if (match.getRoundNumber() < nextRound) {
                continue;
            }
            fillName(DKo._loserHomeViews.get(index), match.getHomeId());
            fillName(DKo._loserGuestViews.get(index), match.getGuestId());
            // Results are left out for the last two rounds.
            if (nextRound < lastRound - 1) {
                fillResult(DKo._loserResultViews.get(index), DKo._loserResultLines.get(index), match);
            }
            ++index;
        }
    }

    /**
     * Fills a TextView with an entry's name, as hint if the entry is already out.
     *
     * @param view     textView to be filled.
     * @param entryId  Associated entry id.
     */
    private void fillName(final TextView view, final long entryId) {
        // A null slot is skipped.
        if (view == null) {
            return;
        }
        // -88 marks a bye, which is shown as a hint rather than as a name.
        if (entryId == Match.BYE) {
            view.setHint(getString(R.string.Bye));
        } else {
            final Entry entry = (Entry)PersistenceObject.findId(_entryList, entryId);
            // An id not found in _entryList leaves the view unchanged.
            if (entry != null) {
                final String entryString = entry.getNames(_tournament.getNofPlayersPerTeam() > 1,'/', true);
                // Entries with a last round above zero appear as hint text, set apart from entries
                // still in play.
                if (entry.getLastRound() > 0) {
                    view.setHint(entryString);
                } else {
                    view.setText(entryString);
                }
            }
        }
    }

    /**
     * Fills a plan's result field with the appropriate text and sets text color and line color.
     *
     * @param view      The result view.
     * @param viewLine  The corresponding vertical separator view.
     * @param match     The associated Match object.
     */
    private void fillResult(final TextView view, final View viewLine, final Match match) {
        // Only statuses -4 (result or walkover) and -3 (assigned court) change text and colours.
        // Any other status leaves them as they are, but the view still becomes clickable below.
        switch (match.getStatus()) {
            case Match.DONE:
                if (match.getWalkover() > 0) {
                    view.setText(getString(R.string.Walkover));
                } else {
                    view.setText(match.getResultString(_tournament.getNofGamesPerMatch()));
                }
                view.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGray));
                viewLine.setBackgroundResource(R.color.colorGray);
                break;
            case Match.RUNNING:
                view.setText(Definitions.makeString(' ', new String[]{
                    getString(R.string.Court), String.valueOf(match.getCourtNumber())
                }));
                view.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                viewLine.setBackgroundResource(R.color.colorPrimaryDark);
                break;
        }
        // The view id carries the match id so that onClick can look the match up with getMatch.
        // The id is narrowed to int.
        view.setId((int)match.getId());
        view.setOnClickListener(this);
    }

    /**
     * Initializes the activity's options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.plan, menu);
        return true;
    }

    /**
     * Gets notified when a menu item is selected.
     *
     * @param item The menu item that was selected.
     * @return false Allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_zoom_in) {
            resize(_zoom * ZOOM_FACTOR);
            return true;
        } else if (item.getItemId() == R.id.action_zoom_out) {
            resize(_zoom / ZOOM_FACTOR);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changes the view's size.
     *
     * @param zoom The zoom factor.
     */
    private void resize(final float zoom) {
        _zoom = zoom;
        if (_winnerView != null) {
            _winnerView.setScaleX(zoom);
            _winnerView.setScaleY(_zoom);
        }
        if (_loserView != null) {
            _loserView.setScaleX(_zoom);
            _loserView.setScaleY(_zoom);
        }
    }

    /**
     * Called, when match field is clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(final View view) {
        final Match match = getMatch(view.getId());
        if (match == null) {
            return;
        }
        // Status -2 with courts configured opens the court dialog, and -2 without courts falls
        // through to the details. -1 ignores the click, and every other status opens the details.
        switch (match.getStatus()) {
            case Match.READY:
                if (_nofCourts > 0) {
                    handleReady(match);
                    return;
                }
                break;
            case Match.OPEN:
                return;
        }
        _currentTab = _tabHost.getCurrentTab();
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
        // The preference is read again here and capped at MAX_NUMBER_OF_COURTS. The dialog offers
        // courts 1 to maxCourts.
        final int maxCourts =
            Math.min(Definitions.MAX_NUMBER_OF_COURTS,
                PrefActivity.getIntPreference(this, "number_of_courts", "0"));
        final GridView gridView = new GridView(this);

        final AlertDialog.Builder builder =
            Dialog.createNumberDialog(this, getString(R.string.Select) + " " + getString(R.string.Court),
                1, maxCourts, gridView);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.show();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * A callback method to be invoked when an item in this AdapterView has been clicked.
             *
             * @param parent  The AdapterView where the click happened.
             * @param view    The view that was clicked.
             * @param number  The position of the view in the adapter.
             * @param id      The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int number, final long id) {
                // Grid positions start at 0 and courts at 1, so position 0 selects court 1.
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
        // Only the court number is changed and stored. The plan is not rebuilt; the matching
        // result view is updated in place below.
        match.setCourtNumber(courtNumber);
        _matchDao.persist(this, match);

        final long matchId = match.getId();
        int viewIndex;
        final int roundNumber = match.getRoundNumber();
        final int lastRound = _matchList.get(_matchList.size() - 1).getRoundNumber();

        //loser plan? (the losers' final shows in the winner plan, as in fillWinnerPlan)
        if (roundNumber >= 2 && roundNumber % 3 != 1 && roundNumber < lastRound - 1) {
            viewIndex = 0;
            // viewIndex counts the loser matches before this one in _matchList. This reproduces
            // the slot order that fillLoserPlan assigned.
            for (final Match m: _matchList) {
                final int actRound = m.getRoundNumber();
                if (actRound <= 1 || actRound % 3 == 1) {
                    continue;
                }
                if (m.getId() == matchId) {
                    break;
                }
                ++viewIndex;
            }
            final TextView resultView = DKo._loserResultViews.get(viewIndex);
            resultView.setText(Definitions.makeString(' ',
                new String[]{getString(R.string.Court), String.valueOf(match.getCourtNumber())}));
            resultView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            DKo._loserResultLines.get(viewIndex).setBackgroundResource(R.color.colorPrimaryDark);
            return;
        }

        //winner plan
        viewIndex = 0;
        TextView resultView;
        // Counts winner matches (rounds 0, 1, 4, 7, ...) and the losers' final before this one,
        // mirroring the slot order of fillWinnerPlan.
        for (final Match m: _matchList) {
            final int actRound = m.getRoundNumber();
            if (actRound >= 2 && actRound % 3 != 1 && actRound < lastRound - 1) {
                continue;
            }
            if (m.getId() == matchId) {
                break;
            }
            ++viewIndex;
        }
        resultView = SKo._resultViews.get(viewIndex);
        resultView.setText(Definitions.makeString(' ',
            new String[] {getString(R.string.Court), String.valueOf(match.getCourtNumber())}));
        resultView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        SKo._resultLines.get(viewIndex).setBackgroundResource(R.color.colorPrimaryDark);
    }
}
