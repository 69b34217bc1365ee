/*
 * Screen for entering and editing the per-game scores of one match in a tournament. onResume
 * reloads the tournament and match from the DAOs, copies the stored scores into _resultCache,
 * builds the point buttons and game rows, and activates the first game. Point-button clicks write
 * into the cache for the active game, auto-complete the opposite score and move on to the next
 * game, while the options menu offers deleting the active game's score or reverting to the stored
 * scores. onFinish writes the cache and remark back into the match, may mark the match finished,
 * and persists it.
 */
package de.torvavio.sportapp.match;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.sport.Sport;
import de.torvavio.sportapp.sport.SportManager;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.view.SportActivity;

/**
 * Activity for display and control of a Match
 *
 */
public class MatchDetailActivity2 extends SportActivity {

    private static final String TAG = "# MatchDetailActivity2";

    /**
     * The arguments
     */
    public static final String ARG_TOURNAMENT_ID = "tournament_id";
    public static final String ARG_MATCH_ID = "match_id";

    /**
     * Rows (*Games) and result TextViews
     */
    private final LinearLayout[] _gameRow = new LinearLayout[5];
    /**
     * Indexed by game number, like _gameRow and _resultCache; slot 0 is the first game, and rows
     * past the tournament's game count stay hidden.
     */
    private final TextView[] _homeResult = new TextView[5];
    private final TextView[] _guestResult = new TextView[5];

    /**
     * Activated Game
     */
    private int _actGame = -1;

    /**
     * Cache with results of all games of the match
     */
    private final int[][] _resultCache = new int[5][2];

    /**
     * Number of games
     */
    private int _nofGames;
    /**
     * MaxPoints per game including extension
     */
    private int _maxPoint;
    /**
     * Highest score selectable, which is also the highest point button shown; Definitions.range
     * receives _maxPoint as its lower bound argument.
     */
    private int _maxExtension;

    /**
     * Initial & current Points of Home & Guest in the active game
     */
    private int _homePoints = -1;
    /**
     * A value of -1 on either side means that side has not been entered yet for the active game;
     * the click handlers use this to decide whether to auto-fill the other side.
     */
    private int _guestPoints = -1;

    /**
     * Remark
     */
    private TextView _remarkText;

    /**
     * MenuItems for Reset (Discard changes) & delete current Result
     */
    private MenuItem _deleteItem;
    private MenuItem _resetItem;

    /**
     * The current objects
     */
    private Tournament _tournament;
    private Match _match;
    private long _matchId;
    private Sport _sport;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);
        initToolbar(true);
        initFloatingButton(false);

        final Intent intent = getIntent();
        // A missing extra leaves -1, which the DAO lookups in onResume must resolve or they throw
        // an AssertionError.
        _tournamentId = intent.getLongExtra(ARG_TOURNAMENT_ID, -1);
        _matchId = intent.getLongExtra(ARG_MATCH_ID, -1);

        _sport = SportManager.getSport(SportManager.DEFAULT_SPORT);

        // Remark
        _remarkText = findViewById(R.id.remark);
        _remarkText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Any edit to the remark only refreshes the options menu; this also fires when
                // resetUI puts the stored remark into the field.
                setChanged(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get new values from the DAO (not from the passed)
        _tournament = _tournamentDao.get(_tournamentId);
        if (_tournament == null) {
            throw new AssertionError("Unknown Tournament");
        }
        _match = _matchDao.get(_matchId);
        if (_match == null) {
            throw new AssertionError("Unknown Match");
        }

        // Initialize global values for the active match
        _nofGames = _tournament.getNofGamesPerMatch();
        // The points setting packs two numbers: the part below 1000 is the regular game length,
        // the thousands part the extension limit; e.g. 30021 gives 21 and 30 before the range
        // call.
        _maxPoint = Definitions.range(_tournament.getNofPointsPerGame() % 1000, 1, 30);
        _maxExtension = Definitions.range(_tournament.getNofPointsPerGame() / 1000, _maxPoint, 30);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(_tournament.toString());
        }

        // Entries
        final Entry home = (_match.getHomeId() < 1) ? null : _entryDao.get(_match.getHomeId());
        final Entry guest = (_match.getGuestId() < 1) ? null : _entryDao.get(_match.getGuestId());

        ((TextView) findViewById(R.id.home)).setText((home == null) ? "" : home.toString());
        ((TextView) findViewById(R.id.guest)).setText((guest == null) ? "" : guest.toString());

        // Home Buttons
        final Button[] homeButtons = {
                findViewById(R.id.home00), findViewById(R.id.home01), findViewById(R.id.home02), findViewById(R.id.home03), findViewById(R.id.home04),
                findViewById(R.id.home05), findViewById(R.id.home06), findViewById(R.id.home07), findViewById(R.id.home08), findViewById(R.id.home09),
                findViewById(R.id.home10), findViewById(R.id.home11), findViewById(R.id.home12), findViewById(R.id.home13), findViewById(R.id.home14),
                findViewById(R.id.home15), findViewById(R.id.home16), findViewById(R.id.home17), findViewById(R.id.home18), findViewById(R.id.home19),
                findViewById(R.id.home20), findViewById(R.id.home21), findViewById(R.id.home22), findViewById(R.id.home23), findViewById(R.id.home24),
                findViewById(R.id.home25), findViewById(R.id.home26), findViewById(R.id.home27), findViewById(R.id.home28), findViewById(R.id.home29),
                findViewById(R.id.home30)};
        // The button index is the point value it submits, so buttons 0.._maxExtension are shown
        // and wired and the rest hidden; the fixed array holds indexes 0 to 30.
        for (int i = 0; i <= _maxExtension; i++) {
            homeButtons[i].setVisibility(View.VISIBLE);
            // A final copy of the loop index is needed for the anonymous listener to capture.
            final int buttonNo = i;
            homeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onClickHome(buttonNo);
                }
            });
        }
        for (int i = _maxExtension + 1; i <= 30; i++) {
            homeButtons[i].setVisibility(View.INVISIBLE);
        }

        // Guest Buttons
          final Button[] guestButtons = {
                findViewById(R.id.guest00), findViewById(R.id.guest01), findViewById(R.id.guest02), findViewById(R.id.guest03), findViewById(R.id.guest04),
                findViewById(R.id.guest05), findViewById(R.id.guest06), findViewById(R.id.guest07), findViewById(R.id.guest08), findViewById(R.id.guest09),
                findViewById(R.id.guest10), findViewById(R.id.guest11), findViewById(R.id.guest12), findViewById(R.id.guest13), findViewById(R.id.guest14),
                findViewById(R.id.guest15), findViewById(R.id.guest16), findViewById(R.id.guest17), findViewById(R.id.guest18), findViewById(R.id.guest19),
                findViewById(R.id.guest20), findViewById(R.id.guest21), findViewById(R.id.guest22), findViewById(R.id.guest23), findViewById(R.id.guest24),
                findViewById(R.id.guest25), findViewById(R.id.guest26), findViewById(R.id.guest27), findViewById(R.id.guest28), findViewById(R.id.guest29),
                findViewById(R.id.guest30)};
        for (int i = 0; i <= _maxExtension; i++) {
            guestButtons[i].setVisibility(View.VISIBLE);
            final int buttonNo = i;
            guestButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onClickGuest(buttonNo);
                }
            });
        }
        for (int i = _maxExtension + 1; i <= 30; i++) {
            guestButtons[i].setVisibility(View.INVISIBLE);
        }


        // Rows
        _gameRow[0] = findViewById(R.id.row0);
        _gameRow[1] = findViewById(R.id.row1);
        _gameRow[2] = findViewById(R.id.row2);
        _gameRow[3] = findViewById(R.id.row3);
        _gameRow[4] = findViewById(R.id.row4);
        for (int row = 0; row < _gameRow.length; row++) {
            _gameRow[row].setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // Only the first _nofGames rows are searched, so a click on a row beyond the
                    // game count selects nothing.
                    for (int row = 0; row < _nofGames; row++) {
                        if (view.equals(_gameRow[row])) {
                            selectGame(row);
                            return;
                        }
                    }
                }
            });
        }

        // Results
        _homeResult[0] = findViewById(R.id.home0);
        _homeResult[1] = findViewById(R.id.home1);
        _homeResult[2] = findViewById(R.id.home2);
        _homeResult[3] = findViewById(R.id.home3);
        _homeResult[4] = findViewById(R.id.home4);
        _guestResult[0] = findViewById(R.id.guest0);
        _guestResult[1] = findViewById(R.id.guest1);
        _guestResult[2] = findViewById(R.id.guest2);
        _guestResult[3] = findViewById(R.id.guest3);
        _guestResult[4] = findViewById(R.id.guest4);

        // Ini UI
        getResultFromMatch();
        resetUI();

        // Activate
        selectGame(0);
    }

    /**
     * Home point button are pressed by the user
     * @param points The selected points number
     */
    private void onClickHome(final int points) {
        _homePoints = points;
        _homeResult[_actGame].setText(String.valueOf(_resultCache[_actGame][0] = _homePoints));
        // Auto-fill on the first entry of a game: with _maxPoint 21 and _maxExtension 30, home 15
        // gives guest max(21,17)=21, home 25 gives 27, home 29 gives min(31,30)=30; home 30 leaves
        // guest to be entered by hand.
        if (_homePoints < _maxExtension && _guestPoints < 0) {
            _guestPoints = Math.min(Math.max(_maxPoint, _homePoints + 2), _maxExtension);
            _guestResult[_actGame].setText(String.valueOf(_resultCache[_actGame][1] = _guestPoints));
        }
        // The game is committed only when both sides are known; after auto-fill this is immediate,
        // so one click completes a game.
        if (_guestPoints >= 0) {
            setResult(_homePoints, _guestPoints);
        }
        setChanged(true);
    }

    /**
     * Guest point button are pressed by the user
     * @param points The selected points number
     */
    private void onClickGuest(final int points) {
        _guestPoints = points;
        _guestResult[_actGame].setText(String.valueOf(_resultCache[_actGame][1] = _guestPoints));
        // Mirror of onClickHome: a first guest score below the extension limit fills home with the
        // winning score computed the same way.
        if (_guestPoints < _maxExtension && _homePoints < 0) {
            _homePoints = Math.min(Math.max(_maxPoint, _guestPoints + 2), _maxExtension);
            _homeResult[_actGame].setText(String.valueOf(_resultCache[_actGame][0] = _homePoints));
        }
        if (_homePoints >= 0) {
            setResult(_homePoints, _guestPoints);
        }
        setChanged(true);
    }

    /**
     * Set the result in an active Game during Match-Input
     * @param homePts Home Points
     * @param guestPts Guest Points
     */
    private void setResult(final int homePts, final int guestPts) {
        _resultCache[_actGame][0] = homePts;
        _resultCache[_actGame][1] = guestPts;
        _homeResult[_actGame].setText(String.valueOf(homePts));
        _guestResult[_actGame].setText(String.valueOf(guestPts));

        // Activate next Game
        if (_nofGames > 1) {
            _guestPoints = -1;
            _homePoints = -1;
            selectGame((_actGame + 1 < _nofGames) ? _actGame + 1 : 0);
        }
    }

    /**
     * Get Result from the matchObject to the _resultArray
     */
    private void getResultFromMatch() {
        final int[][] result = _match.getResult();
        // Only the first _nofGames slots are copied; the remaining cache slots keep whatever they
        // held.
        for (int game = 0; game < _nofGames; game++) {
            _resultCache[game][0] = result[game][0];
            _resultCache[game][1] = result[game][1];
        }
    }

    /**
     * Menu Management
     *
     * @param menu the menu
     * @return always true
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.match_detail, menu);
        _deleteItem = menu.findItem(R.id.action_delete);
        _resetItem = menu.findItem(R.id.action_reset);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Delete is offered only when the active game holds a score other than 0:0, since 0:0 is
        // treated as no result.
        _deleteItem.setVisible(_resultCache[_actGame][0] != 0 || _resultCache[_actGame][1] != 0);
        // Reset is offered while the cached scores differ from the match's stored scores; remark
        // edits are not part of this comparison.
        _resetItem.setVisible(checkChanged());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The menu refresh only happens when a stored value actually changes, but both
                // result fields are cleared either way.
                if (_resultCache[_actGame][0] != 0) {
                    _resultCache[_actGame][0] = 0;
                    setChanged(true);
                }
                _homeResult[_actGame].setText("");
                if (_resultCache[_actGame][1] != 0) {
                    _resultCache[_actGame][1] = 0;
                    setChanged(true);
                }
                _guestResult[_actGame].setText("");
                // Clearing the points to -1 makes the next click on this game auto-fill the other
                // side again.
                _guestPoints = -1;
                _homePoints = -1;
                return true;
            case R.id.action_reset:
                // Reverting reloads the stored scores, redraws every row and the remark, then
                // reactivates game 0 with fresh points.
                getResultFromMatch();
                resetUI();
                _guestPoints = -1;
                _homePoints = -1;
                selectGame(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Managment if buttons are visible
     * @param changed if changes are not saved
     */
    private void setChanged(final boolean changed) {
        // The argument is not read; invalidating the menu makes onPrepareOptionsMenu recompute the
        // reset item's visibility from checkChanged.
        invalidateOptionsMenu();
    }

    /**
     * Create/Update the entire UI when oncreate and reset is called
     */
    private void resetUI() {
        // Rows
        for (int game = 0; game < _nofGames; game++) {
            _gameRow[game].setVisibility(View.VISIBLE);
            // A 0:0 game is shown with empty fields, matching its meaning of no result.
            if (_resultCache[game][0] == 0 && _resultCache[game][1] == 0) {
                _homeResult[game].setText("");
                _guestResult[game].setText("");
            } else {
                _homeResult[game].setText(String.valueOf(_resultCache[game][0]));
                _guestResult[game].setText(String.valueOf(_resultCache[game][1]));
            }
            colorGameByWinner(game);
        }
        // Rows past the game count are set GONE so they take no layout space.
        for (int i = _nofGames; i < 5; i++) {
            _gameRow[i].setVisibility(View.GONE);
        }

        // Remark
        _remarkText.setText(_match.getRemark());

        // Set unchanged
        setChanged(false);
    }

    /**
     * Override this Method to save the Result in the matchObject
     */
    @Override
    protected void onFinish() {
        // Set Score in the Match from _resultArray
        final int[][] result = _match.getResult();
        // Scores and remark go into the match before setStatus, which reads the cache, and before
        // persisting, so the saved match carries the edits.
        for (int game = 0; game < _nofGames; game++) {
            result[game][0] = _resultCache[game][0];
            result[game][1] = _resultCache[game][1];
        }

        // Remark
        _match.setRemark(_remarkText.getText().toString());

        // Status
        setStatus();

        // Save
        _matchDao.persist(this, _match);
        super.onFinish();
    }

    /**
     * Set the Winner of a game optimically on the results of the Object
     * @param game Number of the _row that should be colored
     */
    private void colorGameByWinner(final int game) {
        // A tie, including the unplayed 0:0, leaves the row transparent.
        if (_resultCache[game][0] > _resultCache[game][1]) {
            _gameRow[game].setBackgroundResource(R.color.colorHome);
        } else if (_resultCache[game][0] < _resultCache[game][1]) {
            _gameRow[game].setBackgroundResource(R.color.colorGuest);
        } else {
            // Color transparent
            _gameRow[game].setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Set RoundState or Finished in the Tournament after match is finishedFinish of the match
     */
    private void setStatus() {
        // Mode 3 to 30 points with remis
        if (_tournament.getMode() == Tournament.ROUND_ROBIN && _tournament.getNofPointsPerGame() == 30 && _sport.isRemisPossible()) {
            // The raw setting must equal exactly 30, so this round-robin draw-capable setup is
            // finished on every save regardless of the scores.
            setStatusFinished();
            return;
        }

        // Games count toward the side with more points; tied games count for neither.
        int homeGames = 0;
        int guestGames = 0;
        for (int game = 0; game < _nofGames; game++) {
            if (_resultCache[game][0] > _resultCache[game][1]) {
                homeGames++;
            } else if (_resultCache[game][1] > _resultCache[game][0]) {
                guestGames++;
            }
        }

        // A side needs a majority of games, e.g. 3 games need 2 wins and 5 need 3; with 2 games
        // one win suffices, and without that majority the match is left unfinished.
        final int minGames = (_nofGames + 1) / 2;
        if (Math.max(homeGames, guestGames) >= minGames) {
            setStatusFinished();
        }
    }

    /**
     * Just a wrapper for the status-setting
     */
    private void setStatusFinished() {
        // The status is captured before finishMatch so the message appears only on the transition
        // from RUNNING to FINISHED.
        final int actStatus = _tournament.getStatus();
        _tournament.finishMatch(this, _match);
        if (actStatus == Tournament.RUNNING && _tournament.getStatus() == Tournament.FINISHED) {
            final int mode = _tournament.getMode();
            // For melee and Swiss modes the message names the completed round (getRoundNumber()+1)
            // and invites starting the next round; otherwise it names the finished tournament.
            Toast.makeText(this,
                    (mode == Tournament.MELEE || mode == Tournament.SWISS) ?
                            getString(R.string.Round) + " " + (_match.getRoundNumber() + 1) + " " + getString(R.string.Finished) + "\n\n" + getString(R.string.StartRound) :
                            _tournament.toString() + " " + getString(R.string.Finished),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mark the game as active and load its points
     */
    private void selectGame(final int game) {
        // Uncolor old mark and mark new game
        if (_actGame != -1) {
            // The previously active row gets its winner colour back before the highlight moves.
            colorGameByWinner(_actGame);
        }
        _actGame = game;
        _gameRow[_actGame].setBackgroundResource(R.drawable.match_game_shape);

        // Reset points if no result is set yet
        _homePoints = _resultCache[_actGame][0];
        _guestPoints = _resultCache[_actGame][1];
        // A 0:0 game counts as not entered, so both sides become -1 and the first click
        // auto-fills; a score such as 0:5 is kept because one side is at least 1.
        if (_homePoints < 1 && _guestPoints < 1) {
            _guestPoints = -1;
            _homePoints = -1;
        }

        // Menu
        invalidateOptionsMenu();
    }

    /**
     * Check if the _result Array and matchObject is changed
     * @return true if changes
     */
    private boolean checkChanged() {
        // Only the first _nofGames games are compared, returning on the first differing side.
        final int[][] result = _match.getResult();
        for (int game = 0; game < _nofGames; game++) {
            if (result[game][0] != _resultCache[game][0] ||
                    result[game][1] != _resultCache[game][1]) {
                return true;
            }
        }
        return false;
    }
}
