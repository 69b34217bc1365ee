/*
 * Hub screen for one tournament. Its buttons open the plan, matches, results, entries, ranking,
 * fee and settings screens, each passing the tournament id, and a start button confirms and starts
 * the tournament or its next round. onCreate wires the listeners only. onResume reloads the
 * tournament, closing the screen if it is gone, and calls updateUI, which queries entry counts and
 * sets each button's visibility, enabled state and label from status and mode. The start dialog
 * reads _tournament and _nofEntries as the last updateUI left them; after a successful start it
 * persists the tournament and calls updateUI again. In the pro version, menu items run export or
 * share tasks, and the ICrudListener callbacks retitle or close the screen.
 */
package de.torvavio.sportapp.tournament;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.ExportTournamentHtmlTask;
import de.torvavio.sportapp.db.ExportTournamentJsonTask;
import de.torvavio.sportapp.db.ExportTournamentXmlTask;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.db.ShareTournamentHtmlTask;
import de.torvavio.sportapp.entry.ChartMeleeActivity;
import de.torvavio.sportapp.entry.ChartRRActivity;
import de.torvavio.sportapp.entry.ChartSwissActivity;
import de.torvavio.sportapp.entry.EntryListActivity;
import de.torvavio.sportapp.match.MatchListActivity;
import de.torvavio.sportapp.match.ResultListActivity;
import de.torvavio.sportapp.plan.PlanDKoActivity;
import de.torvavio.sportapp.plan.PlanRRActivity;
import de.torvavio.sportapp.plan.PlanSKoActivity;
import de.torvavio.sportapp.util.ICrudListener;
import de.torvavio.sportapp.view.SportActivity;

public class OptionsActivity extends SportActivity implements ICrudListener {
    public static final String ARG_TOURNAMENT_ID = "tournament_id";
    private Tournament _tournament;
    private long _nofEntries;
    private Button _planButton;
    private Button _matchButton;
    private Button _resultButton;
    private Button _entryButton;
    private Button _startButton;
    private Button _rankingButton;
    private Button _feeButton;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // -1 is used when the extra is absent; every button's intent forwards this id.
        _tournamentId = intent.getLongExtra(ARG_TOURNAMENT_ID, -1);

        setContentView(R.layout.activity_options);

        initToolbar(true);
        initFloatingButton(false);

        // plan button
        _planButton = findViewById(R.id.plan);
        // Single and double elimination and round robin open a plan screen; openPlan ignores other modes.
        _planButton.setOnClickListener(v -> openPlan());

        // show matches button
        _matchButton = findViewById(R.id.matches);
        _matchButton.setOnClickListener(v -> openMatches());

        _resultButton = findViewById(R.id.results);
        // Results cannot be opened while the tournament is still boarding, because updateUI
        // disables the button.
        _resultButton.setOnClickListener(v -> openResults());

        // show entries button
        _entryButton = findViewById(R.id.entries);
        _entryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent intent = new Intent(OptionsActivity.this, EntryListActivity.class);
                // The literal key "tournament_id" has the same value as ARG_TOURNAMENT_ID, which
                // the fee and settings buttons use instead.
                intent.putExtra("tournament_id", _tournamentId);
                startActivity(intent);
            }
        });

        // start button
        _startButton = findViewById(R.id.start);
        // _tournament here is the object loaded by the last onResume, so the checks below see the
        // latest persisted status.
        _startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Start is ignored while the tournament is RUNNING.
                if (_tournament.getStatus() == Tournament.RUNNING) {
                    return;
                }

                // FINISHED only allows starting another round in MELEE and SWISS
                if (_tournament.getStatus() == Tournament.FINISHED &&
                        _tournament.getMode() != Tournament.MELEE &&
                        _tournament.getMode() != Tournament.SWISS) {
                    return;
                }

                final Resources r = getResources();
                final StringBuilder builder = new StringBuilder();
                // BOARDING asks to start the tournament; FINISHED asks to start a round. The mode
                // name is looked up by using the mode as an index into mode_values.
                builder.append(getString(
                        _tournament.getStatus() == Tournament.BOARDING
                                ? R.string.AskToStartTournament : R.string.AskToStartRound))
                        .append(
                        "\n\n")
                        .append(_tournament.getName())
                        .append("\n\n")
                        .append(r.getStringArray(R.array.mode_values)[_tournament.getMode()])
                        .append('\n')
                        .append(r.getQuantityString(
                                (_tournament.getNofPlayersPerTeam() > 1) ? R.plurals.teams : R.plurals.players,
                                (int) _nofEntries,
                                (int) _nofEntries));
                // Only ROUND_ROBIN adds the number of groups, taken from getSize.
                if (_tournament.getMode() == Tournament.ROUND_ROBIN) {
                    builder.append('\n');
                    final int nofGroups = _tournament.getSize();
                    builder.append(r.getQuantityString(R.plurals.groups, nofGroups,
                            nofGroups));
                }

                // The dialog title reuses the start button's label, which updateUI sets to either
                // start-tournament or start-next-round text.
                final AlertDialog dialog = new AlertDialog.Builder(v.getContext())
                        .setTitle(_startButton.getText().toString())
                        .setMessage(builder.toString())
                        .setPositiveButton(getString(R.string.Start),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        final Context context = v.getContext();
                                        // Only a successful start is saved and shown; when start
                                        // returns false, nothing is persisted and the buttons keep
                                        // their state.
                                        final boolean success = _tournament.start(context);
                                        if (success) {
                                            _tournamentDao.persist(_tournament);
                                            updateUI();
                                        }
                                    }
                                })
                        .setNegativeButton(getString(android.R.string.cancel), null)
                        .create();
                dialog.show();
            }
        });

        // ranking button
        _rankingButton = findViewById(R.id.ranking);
        _rankingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                // Round robin, Swiss and melee have their own chart screens. Every other mode shows
                // the entry list with the ranking flag set.
                switch (_tournament.getMode()) {
                    case Tournament.ROUND_ROBIN:
                        intent = new Intent(OptionsActivity.this, ChartRRActivity.class);
                        intent.putExtra("tournament_id", _tournamentId);
                        break;
                    case Tournament.SWISS:
                        intent = new Intent(OptionsActivity.this, ChartSwissActivity.class);
                        intent.putExtra("tournament_id", _tournamentId);
                        break;
                    case Tournament.MELEE:
                        intent = new Intent(OptionsActivity.this, ChartMeleeActivity.class);
                        intent.putExtra("tournament_id", _tournamentId);
                        break;
                    default:
                        intent = new Intent(OptionsActivity.this, EntryListActivity.class);
                        intent.putExtra("tournament_id", _tournamentId);
                        // With the ranking flag set, the entry list serves as the chart for
                        // elimination modes.
                        intent.putExtra("arg_ranking", true);
                        break;
                }
                startActivity(intent);
            }
        });

        // fee button
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String currency = prefs.getString("currency", "\u20ac");
        // Only the exact euro sign gets the euro icon; any other currency string gets the dollar
        // icon.
        final int currencyIconId = currency.equals("\u20ac") ? R.drawable.ic_euro_symbol_black_24dp : R.drawable.ic_attach_money_black_24dp;
        _feeButton = findViewById(R.id.fee);
        // The icon is drawn at the left of the button, at its own size.
        _feeButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, currencyIconId), null, null, null);
        _feeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent intent = new Intent(OptionsActivity.this, FeeActivity.class);
                intent.putExtra(FeeActivity.ARG_TOURNAMENT_ID, _tournamentId);
                startActivity(intent);
            }
        });

        // settings
        final Button settingsButton = findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Settings opens the tournament detail screen for the same id; onResume reloads
                // the tournament when the user comes back.
                final Intent intent = new Intent(OptionsActivity.this, TournamentDetailActivity.class);
                intent.putExtra(OptionsActivity.ARG_TOURNAMENT_ID, _tournamentId);
                startActivity(intent);
            }
        });
    }

    protected void onResume() {
        super.onResume();

        _tournament = _tournamentDao.get(_tournamentId);
        // A tournament deleted or not found closes this screen, so later code may assume
        // _tournament is non-null.
        if (_tournament == null) {
            finish();   // close activity
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_tournament.getName());
        }

        // set icon proper for mode
        final int modeIconId = _tournament.getModeIconId();
        // Set on each resume so the plan icon follows the reloaded tournament's mode.
        _planButton.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, modeIconId), null, null, null);

        updateUI();
    }

    public boolean onCreateOptionsMenu(final Menu m) {
        super.onCreateOptionsMenu(m);
        // Outside the pro version no menu is inflated. Inside it, import and CSV export are always
        // hidden and the other four items are always shown.
        if (Definitions.PRO_VERSION) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.list, m);
            m.findItem(R.id.action_import).setVisible(false);       // never
            m.findItem(R.id.action_export_csv).setVisible(false);   // never
            m.findItem(R.id.action_export_html).setVisible(Definitions.PRO_VERSION);
            m.findItem(R.id.action_export_xml).setVisible(Definitions.PRO_VERSION);
            m.findItem(R.id.action_export_json).setVisible(Definitions.PRO_VERSION);
            m.findItem(R.id.action_share).setVisible(Definitions.PRO_VERSION);
        }
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if (Definitions.PRO_VERSION) {
            final int itemId = item.getItemId();
            if (itemId == R.id.action_export_html) {
                final ExportTournamentHtmlTask task = new ExportTournamentHtmlTask(this, _tournament);
                // Each export or share runs as a background task on the current tournament; the
                // single null argument only fills the task's Void parameter.
                task.execute((Void) null);
                return true;
            }
            if (itemId == R.id.action_export_xml) {
                final ExportTournamentXmlTask task = new ExportTournamentXmlTask(this, _tournament);
                task.execute((Void) null);
                return true;
            }
            if (itemId == R.id.action_export_json) {
                final ExportTournamentJsonTask task = new ExportTournamentJsonTask(this, _tournament);
                task.execute((Void) null);
                return true;
            }
            if (itemId == R.id.action_share) {
                final ShareTournamentHtmlTask task = new ShareTournamentHtmlTask(this, _tournament);
                task.execute((Void) null);
                return true;
            }
        }
        // Items not handled above, such as toolbar navigation, fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void updateUI() {
        // is there already any ranking?
        final long nofRankings = _entryDao.getRankCount(_tournamentId);

        // how much fee has been paid
        final long nofPaids = _entryDao.getPaidCount(_tournamentId);

        // check number of entries
        _nofEntries = _entryDao.getTournamentCount(_tournamentId);

        final int status = _tournament.getStatus();
        final int mode = _tournament.getMode();

        // plan button
        if (mode == Tournament.SINGLE_ELIMINATION ||
                mode == Tournament.DOUBLE_ELIMINATION ||
                mode == Tournament.ROUND_ROBIN) {
            _planButton.setVisibility(View.VISIBLE);
            _planButton.setEnabled(status != Tournament.BOARDING);
        } else {
            _planButton.setVisibility(View.GONE);
        }

        // matches button
        if (status == Tournament.FINISHED) {
            _matchButton.setVisibility(View.GONE);
        } else {
            _matchButton.setEnabled(status == Tournament.RUNNING);
            _matchButton.setVisibility(View.VISIBLE);
        }

        // result button
        _resultButton.setEnabled(status != Tournament.BOARDING);

        // entry button/team button
        final int nofPlayersPerTeam = (_tournament.getMode() == Tournament.MELEE)
                ? 1 : _tournament.getNofPlayersPerTeam();
        final StringBuilder buf = new StringBuilder(getResources().getString(nofPlayersPerTeam > 1 ?
                R.string.Teams : R.string.Players));
        // The count is shown only when there are entries, e.g. "Players  [12]".
        if (_nofEntries > 0) {
            buf.append("  [").append(_nofEntries).append(']');
        }
        _entryButton.setText(buf.toString());
        final int entryIconId = (nofPlayersPerTeam > 1) ? R.drawable.ic_people_black_24dp : R.drawable.ic_person_black_24dp;
        _entryButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, entryIconId), null, null, null);

        // start button
        if (status == Tournament.BOARDING) {
            final int minEntries, maxEntries;
            switch (_tournament.getMode()) {
                case Tournament.SINGLE_ELIMINATION:
                    minEntries = 2;
                    maxEntries = Integer.MAX_VALUE;
                    break;
                case Tournament.DOUBLE_ELIMINATION:
                    minEntries = 3;
                    maxEntries = Integer.MAX_VALUE;
                    break;
                case Tournament.ROUND_ROBIN:
                    minEntries = 2;
                    // getSize is the number of groups here, as in the start dialog, so 4 groups
                    // allow 4 * MAX_PLAYERS_PER_GROUP entries.
                    maxEntries = _tournament.getSize() * Definitions.MAX_PLAYERS_PER_GROUP;    // max individuals within groups
                    break;
                case Tournament.SWISS:
                default:
                    minEntries = 2;
                    maxEntries = Integer.MAX_VALUE;
                    break;
                case Tournament.MELEE:
                    // Melee needs two teams' worth of players; a team size of 3 needs 6 entries.
                    minEntries = _tournament.getTeamSize() << 1;
                    maxEntries = Integer.MAX_VALUE;
                    break;
            }

            _startButton.setVisibility(View.VISIBLE);
            // Both bounds are inclusive; for example, double elimination with 2 entries stays
            // disabled and with 3 is enabled.
            _startButton.setEnabled((_nofEntries >= minEntries) && (_nofEntries <= maxEntries));
            _startButton.setText(Definitions.makeString(' ',
                    new String[]{getString(R.string.Start), getString(R.string.Tournament)}));
        } else if ((status == Tournament.FINISHED) &&
                ((mode == Tournament.MELEE) || (mode == Tournament.SWISS))) {
            _startButton.setVisibility(View.VISIBLE);
            _startButton.setEnabled(true);
            _startButton.setText(getString(R.string.StartNextRound));
        } else {
            // In every other state the button is hidden, matching the early returns in its
            // listener.
            _startButton.setVisibility(View.GONE);
        }

        // ranking button
        if ((mode == Tournament.MELEE) ||
                (mode == Tournament.ROUND_ROBIN) ||
                (mode == Tournament.SWISS)) {
            _rankingButton.setEnabled(_tournament.getStatus() != Tournament.BOARDING);
        } else {
            _rankingButton.setEnabled(nofRankings > 0);
        }

        // The label is plain "Chart" when nothing is ranked and in SWISS and MELEE. It becomes final
        // once every entry is ranked; otherwise it shows the ranked count, e.g. "Chart  [3]".
        if ((nofRankings < 1) || (mode == Tournament.MELEE) ||
                (mode == Tournament.SWISS)) {
            _rankingButton.setText(getResources().getString(R.string.Chart));
        } else if (nofRankings >= _nofEntries) {
            _rankingButton.setText(getResources().getString(R.string.FinalCharts));
        } else {
            final StringBuilder builder = new StringBuilder();
            builder.append(getResources().getString(R.string.Chart)).append("  [")
                    .append(String.valueOf(nofRankings)).append(']');

            _rankingButton.setText(builder.toString());
        }

        // fee button
        final double fee = _tournament.getFeePerEntry();
        // Fees under one cent count as no fee, and the fee button is hidden.
        if (fee < 0.01) {
            _feeButton.setVisibility(View.GONE);
        } else {
            _feeButton.setVisibility(View.VISIBLE);
            if (_nofEntries < 1) {
                // no entries --> cannot show fee
                _feeButton.setEnabled(false);
            } else {
                _feeButton.setEnabled(true);
                final StringBuilder builder = new StringBuilder();
                builder.append(getResources().getString(R.string.Fee));
                // The paid count is shown only while some entries are unpaid, e.g. "Fee  [4]";
                // when all have paid, the plain label is shown.
                if (nofPaids < _nofEntries) {
                    builder.append("  [")
                            .append(nofPaids)
                            .append(']');
                }
                _feeButton.setText(builder.toString());
            }
        }
    }

    private void openPlan() {
        Intent intent;
        final int mode = _tournament.getMode();
        // For any other mode this returns without starting an activity, though the button is
        // already hidden for those modes.
        switch (mode) {
            case Tournament.SINGLE_ELIMINATION:
                intent = new Intent(OptionsActivity.this, PlanSKoActivity.class);
                intent.putExtra("tournament_id", _tournamentId);
                break;
            case Tournament.DOUBLE_ELIMINATION:
                intent = new Intent(OptionsActivity.this, PlanDKoActivity.class);
                intent.putExtra("tournament_id", _tournamentId);
                break;
            case Tournament.ROUND_ROBIN:
                intent = new Intent(OptionsActivity.this, PlanRRActivity.class);
                intent.putExtra("tournament_id", _tournamentId);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    private void openMatches() {
        final Intent intent = new Intent(this, MatchListActivity.class);
        intent.putExtra("tournament_id", _tournamentId);
        startActivity(intent);
    }

    private void openResults() {
        final Intent intent = new Intent(this, ResultListActivity.class);
        intent.putExtra("tournament_id", _tournamentId);
        startActivity(intent);
    }

    public void onNew(final PersistenceObject po) {
        // not needed
    }

    /**
     * The object is cast to Tournament, and only the title is refreshed; the buttons wait for the
     * next updateUI.
     */
    public void onUpdate(final PersistenceObject po) {
        // update actionbar title
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(((Tournament) po).getName());
        }
    }

    public void onDelete(final PersistenceObject po) {
        // Once the tournament is deleted, this screen has nothing left to show.
        finish();     // close activity
    }

}
