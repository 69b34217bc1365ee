/*
 * Lets the user enter the per-game scores and a remark for one match of a tournament, then saves
 * them and updates the match status when the screen finishes. onResume loads the tournament and
 * match, builds one row of point buttons per side, and copies the stored results into
 * _resultCache. Point taps edit only that cache for the selected game, filling in a likely
 * opposing score and moving on to the next game. onFinish writes the cache and remark back into
 * the match and persists it, but only if something was marked changed. setChanged and
 * invalidateOptionsMenu keep the delete and reset menu items in step with the cache.
 */
package de.torvavio.sportapp.match;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.sport.Sport;
import de.torvavio.sportapp.sport.SportManager;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.view.SportActivity;

public class MatchDetailActivity extends SportActivity {

    private static final String TAG = "# MatchDetailA";

    public static final String ARG_TOURNAMENT_ID = "tournament_id";
    public static final String ARG_MATCH_ID = "match_id";

    private Tournament _tournament;
    private Match _match;
    private long _matchId;

    /**
     * The layout has a fixed maximum of five games, so all per-game arrays have length 5 and only
     * the first _nofGames entries are used.
     */
    private final LinearLayout[] _gameRow = new LinearLayout[5];
    private final TextView[] _homeResult = new TextView[5];
    private final TextView[] _guestResult = new TextView[5];
    private TextView _remarkText;
    private int _nofGames;
    private int _maxPoint;
    private int _maxExtension;
    /**
     * Index of the game being edited; -1 until selectGame first runs, which tells selectGame there
     * is no earlier row to recolour.
     */
    private int _actGame = -1;
    /**
     * Working copy of the scores: [game][0] is home and [game][1] is guest; 0:0 means the game has
     * no result yet.
     */
    private final int[][] _resultCache = new int[5][2];
    /**
     * Points entered so far for the current game; -1 means that side has not been entered, which
     * enables the auto-fill in onClickHome and onClickGuest.
     */
    private int _homePoints = -1;
    private int _guestPoints = -1;
    private MenuItem _resetItem;
    private MenuItem _deleteItem;
    private boolean _dataChanged;
    private Sport _sport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match);
        initToolbar(true);
        initFloatingButton(false);
        Intent intent = getIntent();
        _tournamentId = intent.getLongExtra(ARG_TOURNAMENT_ID, -1L);
        _matchId = intent.getLongExtra(ARG_MATCH_ID,-1L);
        _sport = SportManager.getSport(SportManager.DEFAULT_SPORT);

        _remarkText = findViewById(R.id.remark);
        _remarkText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setChanged(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading happens in onResume rather than onCreate, so data changed elsewhere is reread
        // each time the screen returns.
        _tournament = _tournamentDao.get(_tournamentId);
        if (_tournament == null) {
            throw new AssertionError("Unknown Tournament");
        }
        _match = _matchDao.get(_matchId);
        if (_match == null) {
            throw new AssertionError("Unknown Match");
        }
        _nofGames = _tournament.getNofGamesPerMatch();
        // Points per game: lower three digits hold the game point, the thousands the extension limit
        _maxPoint = Definitions.range(_tournament.getNofPointsPerGame() % 1000, 1, 30);
        // Example: a stored value of 30021 gives 21 as the game point and 30 as the extension
        // limit before Definitions.range is applied.
        _maxExtension = Definitions.range(_tournament.getNofPointsPerGame() / 1000, _maxPoint, 30);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(_tournament.toString());
        }
        Entry teamHome = _match.getHomeId() < 1 ? null : _entryDao.get(_match.getHomeId());
        Entry teamGuest = _match.getGuestId() < 1 ? null : _entryDao.get(_match.getGuestId());
        TextView homeText = findViewById(R.id.home);
        homeText.setText(teamHome == null ? "" : teamHome.getNames(_tournament.getNofPlayersPerTeam() > 1, '/', false));
        TextView guestText = findViewById(R.id.guest);
        guestText.setText(teamGuest == null ? "" : teamGuest.getNames(_tournament.getNofPlayersPerTeam() > 1, '/', false));

        // Home points
        Button[] home = new Button[31];
        home[0] = findViewById(R.id.home00);
        home[1] = findViewById(R.id.home01);
        home[2] = findViewById(R.id.home02);
        home[3] = findViewById(R.id.home03);
        home[4] = findViewById(R.id.home04);
        home[5] = findViewById(R.id.home05);
        home[6] = findViewById(R.id.home06);
        home[7] = findViewById(R.id.home07);
        home[8] = findViewById(R.id.home08);
        home[9] = findViewById(R.id.home09);
        home[10] = findViewById(R.id.home10);
        home[11] = findViewById(R.id.home11);
        home[12] = findViewById(R.id.home12);
        home[13] = findViewById(R.id.home13);
        home[14] = findViewById(R.id.home14);
        home[15] = findViewById(R.id.home15);
        home[16] = findViewById(R.id.home16);
        home[17] = findViewById(R.id.home17);
        home[18] = findViewById(R.id.home18);
        home[19] = findViewById(R.id.home19);
        home[20] = findViewById(R.id.home20);
        home[21] = findViewById(R.id.home21);
        home[22] = findViewById(R.id.home22);
        home[23] = findViewById(R.id.home23);
        home[24] = findViewById(R.id.home24);
        home[25] = findViewById(R.id.home25);
        home[26] = findViewById(R.id.home26);
        home[27] = findViewById(R.id.home27);
        home[28] = findViewById(R.id.home28);
        home[29] = findViewById(R.id.home29);
        home[30] = findViewById(R.id.home30);
        // Only buttons up to the extension limit are shown and wired. Each lambda captures its own
        // copy of hp in points.
        for (int hp = 0; hp <= _maxExtension; ++hp) {
            home[hp].setVisibility(View.VISIBLE);
            final int points = hp;
            home[hp].setOnClickListener(v -> onClickHome(points));
        }
        for (int i = _maxExtension + 1; i <= 30; ++i)
            home[i].setVisibility(View.INVISIBLE);

        // Guest points
        Button[] guest = new Button[31];
        guest[0] = findViewById(R.id.guest00);
        guest[1] = findViewById(R.id.guest01);
        guest[2] = findViewById(R.id.guest02);
        guest[3] = findViewById(R.id.guest03);
        guest[4] = findViewById(R.id.guest04);
        guest[5] = findViewById(R.id.guest05);
        guest[6] = findViewById(R.id.guest06);
        guest[7] = findViewById(R.id.guest07);
        guest[8] = findViewById(R.id.guest08);
        guest[9] = findViewById(R.id.guest09);
        guest[10] = findViewById(R.id.guest10);
        guest[11] = findViewById(R.id.guest11);
        guest[12] = findViewById(R.id.guest12);
        guest[13] = findViewById(R.id.guest13);
        guest[14] = findViewById(R.id.guest14);
        guest[15] = findViewById(R.id.guest15);
        guest[16] = findViewById(R.id.guest16);
        guest[17] = findViewById(R.id.guest17);
        guest[18] = findViewById(R.id.guest18);
        guest[19] = findViewById(R.id.guest19);
        guest[20] = findViewById(R.id.guest20);
        guest[21] = findViewById(R.id.guest21);
        guest[22] = findViewById(R.id.guest22);
        guest[23] = findViewById(R.id.guest23);
        guest[24] = findViewById(R.id.guest24);
        guest[25] = findViewById(R.id.guest25);
        guest[26] = findViewById(R.id.guest26);
        guest[27] = findViewById(R.id.guest27);
        guest[28] = findViewById(R.id.guest28);
        guest[29] = findViewById(R.id.guest29);
        guest[30] = findViewById(R.id.guest30);
        for (int hp = 0; hp <= _maxExtension; ++hp) {
            guest[hp].setVisibility(View.VISIBLE);
            final int points = hp;
            guest[hp].setOnClickListener(v -> onClickGuest(points));
        }
        for (int i = _maxExtension + 1; i <= 30; ++i)
            guest[i].setVisibility(View.INVISIBLE);

        // Results
        _gameRow[0] = findViewById(R.id.row0);
        _gameRow[1] = findViewById(R.id.row1);
        _gameRow[2] = findViewById(R.id.row2);
        _gameRow[3] = findViewById(R.id.row3);
        _gameRow[4] = findViewById(R.id.row4);
        // Each row's listener finds its own index by comparing the clicked view. Only the first
        // _nofGames rows are searched, and resetUI hides the others.
        for (int gameId = 0; gameId < 5; ++gameId) {
            _gameRow[gameId].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int g = 0; g < _nofGames; ++g) {
                        if (view.equals(_gameRow[g])) {
                            selectGame(g);
                            break;
                        }
                    }
                }
            });
        }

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
        // The cache must be filled before resetUI paints it, and selectGame(0) must run last so
        // its highlight is not overwritten by colorGameByWinner.
        getResultFromMatch();
        resetUI();

        selectGame(0);
    }

    /**
     * Records the home score for the current game. If the guest score is still unset, a winning
     * guest score is guessed and the game is completed by setResult.
     */
    private void onClickHome(int hp) {
        _homePoints = hp;
        _resultCache[_actGame][0] = _homePoints;
        _homeResult[_actGame].setText(String.valueOf(_homePoints));
        // Example with game point 21 and extension 30: home 15 gives guest 21, home 22 gives guest
        // 24, and home 29 gives 31, which is capped to 30. Home 30 fills nothing.
        if (_homePoints < _maxExtension && _guestPoints < 0) {
            int gp = Math.max(_maxPoint, _homePoints + 2);
            gp = Math.min(gp, _maxExtension);
            _guestPoints = gp;
            _resultCache[_actGame][1] = _guestPoints;
            _guestResult[_actGame].setText(String.valueOf(_guestPoints));
        }
        if (_guestPoints >= 0) {
            setResult(_homePoints, _guestPoints);
        }
        setChanged(true);
    }

    /**
     * Mirror of onClickHome with the roles of home and guest swapped.
     */
    private void onClickGuest(int gp) {
        _guestPoints = gp;
        _resultCache[_actGame][1] = _guestPoints;
        _guestResult[_actGame].setText(String.valueOf(_guestPoints));
        if (_guestPoints < _maxExtension && _homePoints < 0) {
            int hp = Math.max(_maxPoint, _guestPoints + 2);
            hp = Math.min(hp, _maxExtension);
            _homePoints = hp;
            _resultCache[_actGame][0] = _homePoints;
            _homeResult[_actGame].setText(String.valueOf(_homePoints));
        }
        if (_homePoints >= 0) {
            setResult(_homePoints, _guestPoints);
        }
        setChanged(true);
    }

    /**
     * Stores a complete game result. With more than one game, it clears the pending points and
     * selects the next game, wrapping from the last game back to 0.
     */
    private void setResult(int homePoints, int guestPoints) {
        _resultCache[_actGame][0] = homePoints;
        _resultCache[_actGame][1] = guestPoints;
        _homeResult[_actGame].setText(String.valueOf(homePoints));
        _guestResult[_actGame].setText(String.valueOf(guestPoints));
        if (_nofGames > 1) {
            _guestPoints = -1;
            _homePoints = -1;
            int nextGame = _actGame + 1 < _nofGames ? _actGame + 1 : 0;
            selectGame(nextGame);
        }
    }

    /**
     * Copies only the first _nofGames games from the match into the cache; any other cache rows
     * keep their earlier values.
     */
    private void getResultFromMatch() {
        int[][] results = _match.getResult();
        for (int game = 0; game < _nofGames; ++game) {
            _resultCache[game][0] = results[game][0];
            _resultCache[game][1] = results[game][1];
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.match_detail, menu);
        _deleteItem = menu.findItem(R.id.action_delete);
        _resetItem = menu.findItem(R.id.action_reset);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Delete is offered only when the selected game has a non-zero score on either side.
        _deleteItem.setVisible(_resultCache[_actGame][0] != 0 || _resultCache[_actGame][1] != 0);
        // Reset is offered only when the cache differs from the stored match results.
        _resetItem.setVisible(checkChanged());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            // The changed flag is raised only if a score was actually non-zero. Clearing the
            // pending points afterwards lets the next tap auto-fill again.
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
            _guestPoints = -1;
            _homePoints = -1;
            return true;
        }
        if (id == R.id.action_reset) {
            // Discards all edits by reloading from the match. resetUI also restores the remark and
            // clears the changed flag.
            getResultFromMatch();
            resetUI();
            _guestPoints = -1;
            _homePoints = -1;
            selectGame(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recreates the menu so onPrepareOptionsMenu recomputes which items are visible.
     */
    private void setChanged(boolean changed) {
        _dataChanged = changed;
        invalidateOptionsMenu();
    }

    private void resetUI() {
        for (int game = 0; game < _nofGames; ++game) {
            _gameRow[game].setVisibility(View.VISIBLE);
            // A 0:0 game shows empty fields, the same way delete leaves it.
            if (_resultCache[game][0] == 0 && _resultCache[game][1] == 0) {
                _homeResult[game].setText("");
                _guestResult[game].setText("");
            } else {
                _homeResult[game].setText(String.valueOf(_resultCache[game][0]));
                _guestResult[game].setText(String.valueOf(_resultCache[game][1]));
            }
            colorGameByWinner(game);
        }
        for (int game = _nofGames; game < 5; ++game) {
            _gameRow[game].setVisibility(View.GONE);
        }
        _remarkText.setText(_match.getRemark());
        setChanged(false);
    }

    @Override
    protected void onFinish() {
        // The flag can be set by remark edits alone, so this may save an unchanged score.
        if (_dataChanged) {
            // Writes into the array returned by getResult, so the cached scores reach the match
            // object before persist.
            int[][] results = _match.getResult();
            for (int game = 0; game < _nofGames; ++game) {
                results[game][0] = _resultCache[game][0];
                results[game][1] = _resultCache[game][1];
            }
            _match.setRemark(_remarkText.getText().toString());
            setStatus();
            if (_matchDao != null)
                _matchDao.persist(this, _match);
        }
        super.onFinish();
    }

    /**
     * Home wins colour the row with colorHome, guest wins with colorGuest, and ties or unplayed
     * games are transparent.
     */
    private void colorGameByWinner(int game) {
        if (_resultCache[game][0] > _resultCache[game][1]) {
            _gameRow[game].setBackgroundResource(R.color.colorHome);
        }
        else if (_resultCache[game][0] < _resultCache[game][1]) {
            _gameRow[game].setBackgroundResource(R.color.colorGuest);
        } else {
            _gameRow[game].setBackgroundResource(android.R.color.transparent);
        }
    }

    private void setStatus() {

        // In a round-robin tournament whose points-per-game value is exactly 30, and whose sport
        // allows a draw, every saved match counts as finished regardless of the scores.
        if (_tournament.getMode() == Tournament.ROUND_ROBIN && _tournament.getNofPointsPerGame() == 30
                && _sport.isRemisPossible())
        {
            setStatusFinished();
            return;
        }

        int homeWins = 0;
        int guestWins = 0;
        for (int game = 0; game < _nofGames; ++game) {
            int hp = _resultCache[game][0];
            int gp = _resultCache[game][1];
            if (hp > gp) { ++homeWins; }
            else if (gp > hp) { ++guestWins; }
        }
        // Majority of games: 1 game needs 1 win, 3 need 2, and 5 need 3. Drawn games count for
        // neither side.
        final int winGames = (_nofGames + 1) / 2;
        if (Math.max(homeWins, guestWins) >= winGames) {
            setStatusFinished();
        }
    }

    private void setStatusFinished() {
        // The status is read before finishMatch so the message appears only when this match moves
        // the tournament from RUNNING to FINISHED.
        final int oldTournStatus = _tournament.getStatus();
        _tournament.finishMatch(this, _match);
        if (oldTournStatus == Tournament.RUNNING && _tournament.getStatus() == Tournament.FINISHED) {
            String msg;
            final int mode = _tournament.getMode();
            // For melee and Swiss modes the message names the finished round, using the zero-based
            // round number plus one, and asks to start the next round.
            if (mode != Tournament.MELEE && mode != Tournament.SWISS) {
                msg = _tournament.toString() + " " + getString(R.string.Finished);
            } else {
                msg = getString(R.string.Round) + " " + (_match.getRoundNumber() + 1) + " " + getString(
                                R.string.Finished) +
                        "\n\n" + getString(R.string.StartRound);
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the winner colour of the previous game, highlights the new one, and loads its
     * scores as the pending points.
     */
    private void selectGame(int game) {
        if (_actGame != -1) {
            colorGameByWinner(_actGame);
        }
        _actGame = game;
        _gameRow[_actGame].setBackgroundResource(R.drawable.match_game_shape);
        _homePoints = _resultCache[_actGame][0];
        _guestPoints = _resultCache[_actGame][1];
        // An unplayed 0:0 game is treated as empty so the first tap auto-fills the other side. A
        // game such as 0:21 keeps both values, so no auto-fill happens.
        if (_homePoints < 1 && _guestPoints < 1) {
            _guestPoints = -1;
            _homePoints = -1;
        }
        invalidateOptionsMenu();
    }

    /**
     * Returns true when any of the first _nofGames games in the cache differs from the match's
     * stored result. The remark is not compared.
     */
    private boolean checkChanged() {
        int[][] results = _match.getResult();
        for (int game = 0; game < _nofGames; ++game) {
            if (results[game][0] != _resultCache[game][0] ||
                    results[game][1] != _resultCache[game][1]) {
                return true;
            }
        }
        return false;
    }
}
