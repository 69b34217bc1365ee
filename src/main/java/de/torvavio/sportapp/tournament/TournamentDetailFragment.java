/*
 * Shows an editable form for one tournament's settings and saves or deletes that tournament.
 * onCreate reads the tournament id argument and the choice lists. onCreateView wires each button
 * to a dialog that writes one working field. onResume loads the tournament once, and resetUI then
 * copies it into the working fields (loadUI) and draws each button. The working fields, not the
 * Tournament object, hold the edits until onSave writes them back through storeUI. checkChanged
 * and checkInput compare those fields with the tournament to drive the options menu, and the
 * tournament must be loaded before any of these run.
 */
package de.torvavio.sportapp.tournament;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.util.MathUtil;
import de.torvavio.sportapp.view.Dialog;
import de.torvavio.sportapp.view.SportDetailFragment;

public class TournamentDetailFragment extends SportDetailFragment {

	/**
	 * Log tag; it is not used anywhere in this class.
	 */
	private static final String TAG = "# TournamentDetailF";

    /**
     * Fragment argument key; when it is absent, the id stays -1 and a blank tournament is edited.
     */
    public static final String ARG_TOURNAMENT_ID = "tournament_id";

	private long	_tournamentId;
    /**
     * Null until the first onResume; every reset, check and save method reads it without a null
     * check.
     */
    private Tournament _tournament;

    /**
     * Index into _pptValues, one less than the number of players per team, so 0 means single
     * players.
     */
    private int _playersPerTeam;
    /**
     * Mode index into _modeValues, compared directly with Tournament mode constants such as
     * ROUND_ROBIN.
     */
    private int _mode;

    /**
     * Currency symbol from the shared preferences. It picks the fee icon and is appended to the
     * fee text on the button.
     */
    private String _currency;
    private EditText _nameEdit;
    private Button _playersPerTeamButton;
    private Button _modeButton;
    private Button _gamesPerMatchButton;
    private Button _pointsPerGameButton;
    private Button _extensionButton;
    private Button _feeButton;
    private EditText _remarkEdit;
    /**
     * Odd count 1, 3 or 5, matched to dialog index (n - 1) / 2.
     */
    private int _gamesPerMatch;
    private int _pointsPerGame;
    /**
     * Score that a game may extend to; a value equal to _pointsPerGame means no extension.
     */
    private int _extension;
    /**
     * Fee kept as typed text and only parsed with MathUtil.parseFloat when it is shown, compared
     * or stored.
     */
    private String _fee;
    private Button _nofGroupsButton;
    private Button _teamSizeButton;
    private Button _winnerPointsButton;
    private Button _rankingModeButton;
    private Button _byeModeButton;
    private View _roundRobinBlock;
    private View _swissBlock;
    private View _meleeBlock;

    private Resources _resources;
    private String[] _pptValues;
    private String[] _modeValues;
    private String[] _gamesPerMatchValues;
    private String[] _winnerPointValues;
    private String[] _rankingModeValues;
    private String[] _byeModeValues;
    /**
     * Number of groups, stored through the tournament's size.
     */
    private int _nofGroups;
    /**
     * Actual team size from 2 to 4, shown in the dialog at index size - 2.
     */
    private int _teamSize;
    /**
     * Index into _winnerPointValues, two less than the points stored on the tournament.
     */
    private int _winnerPoints;
    private int _rankingMode;
    private int _byeMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _resources = getResources();

        _tournamentId = -1L;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_TOURNAMENT_ID)) {
            _tournamentId = args.getLong(ARG_TOURNAMENT_ID, -1L);
        }
        // Falls back to "€" when no currency preference has been saved.
        _currency = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("currency", "€");
        _pptValues = _resources.getStringArray(R.array.players_per_team_values);
        _modeValues = _resources.getStringArray(R.array.mode_values);
        // Built in code rather than taken from resources, so index i stands for 2i + 1 games: 0 →
        // 1, 1 → 3, 2 → 5.
        _gamesPerMatchValues = new String[] {
                "1 " + getString(R.string.Game),
                "3 " + getString(R.string.Games),
                "5 " + getString(R.string.Games) };
        _winnerPointValues = _resources.getStringArray(R.array.winner_points_values);
        _rankingModeValues = _resources.getStringArray(R.array.ranking_mode_values);
        _byeModeValues = _resources.getStringArray(R.array.bye_mode_values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tournament_detail, container, false);

        _nameEdit = rootView.findViewById(R.id.name);
        // The fragment itself listens to text changes in the name and remark fields.
        _nameEdit.addTextChangedListener(this);
        _playersPerTeamButton = rootView.findViewById(R.id.players_per_team_button);
        _playersPerTeamButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog dialog =
                        new AlertDialog.Builder(view.getContext())
                                .setSingleChoiceItems(_pptValues, _playersPerTeam,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The chosen index is stored as is; storeUI adds one
                                                // when writing the player count.
                                                _playersPerTeam = which;
                                                resetPlayersPerTeam();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        }).create();
                dialog.show();
            }
        });
        _modeButton = rootView.findViewById(R.id.mode_button);
        _modeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog dialog =
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.Mode))
                                .setSingleChoiceItems(_modeValues, _mode,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                _mode = which;
                                                resetMode();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        }).create();
                dialog.show();
            }
        });

        _gamesPerMatchButton = rootView.findViewById(R.id.games_per_match_button);
        _gamesPerMatchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog dialog =
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.Games) + " " + getString(R.string.per) + " " + getString(R.string.Match))
                                .setSingleChoiceItems(_gamesPerMatchValues, (_gamesPerMatch - 1) / 2,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Inverse of the row mapping: row 1 → 2·1 + 1 = 3
                                                // games.
                                                _gamesPerMatch = 2 * which + 1;
                                                resetGamesPerMatch();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        }).create();
                dialog.show();
            }
        });

        _pointsPerGameButton = rootView.findViewById(R.id.points_per_game_button);
        _pointsPerGameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Context context = view.getContext();
                // The grid is made here so a click listener can be attached after the dialog is
                // shown, and that listener can dismiss the captured dialog.
                final GridView grid = new GridView(context);
                final AlertDialog dialog =
                    Dialog.createNumberDialog(context,
                            getString(R.string.Points) + " " + getString(R.string.per) + " " + getString(R.string.Game),
                            1, Definitions.MAX_NUMBER_OF_POINTS, grid).show();
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
                        // Read before the points change. Example: with 11 points and extension 15,
                        // choosing 13 keeps 15, but choosing 21 sets the extension to 21, which
                        // shows as no extension.
                        final boolean noExtension = _extension <= _pointsPerGame;
                        // Grid position p stands for p + 1 points, matching the dialog's lower
                        // bound of 1.
                        _pointsPerGame = position + 1;
                        resetPointsPerGame();
                        // Keeps extension >= points per game. Raising the points above the
                        // extension drags the extension along, and it then reads as no extension.
                        // Without an extension, the extension follows the points either way.
                        if (noExtension || _pointsPerGame > _extension) {
                            _extension = _pointsPerGame; // default
                            resetExtension();
                        }
                        setChanged(true);
                        dialog.dismiss();
                    }
                });
            }
        });
        _extensionButton = rootView.findViewById(R.id.extension_button);
        _extensionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Context context = view.getContext();
                final GridView grid = new GridView(context);
                final AlertDialog dialog =
                        Dialog.createNumberDialog(context,
                                getString(R.string.Extension) + " " + getString(R.string.until),
                                _pointsPerGame, Definitions.MAX_NUMBER_OF_POINTS, grid).show();
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
                        // Example: with 11 points, position 4 gives an extension up to 15.
                        _extension = _pointsPerGame + position;
                        resetExtension();
                        setChanged(true);
                        dialog.dismiss();
                    }
                });
            }
        });
		_feeButton = rootView.findViewById(R.id.fee_button);
        // The euro icon is shown only for the exact symbol "€". Every other currency gets the
        // dollar icon.
        _feeButton.setCompoundDrawablesWithIntrinsicBounds(_resources.getDrawable(
                _currency.equals("€") ? R.drawable.ic_euro_symbol_black_24dp : R.drawable.ic_attach_money_black_24dp),
                null, null, null);
        _feeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final EditText feeEdit = new EditText(view.getContext());
                // The keyboard allows decimals; the text is not checked further here.
                feeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                feeEdit.setText(_fee);
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                AlertDialog dialog =
                        builder.setTitle(getString(R.string.Fee) + " " + getString(R.string.per) + " " + getString(R.string.Team))
                                .setView(feeEdit)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only OK applies the new text. Dismissing the
                                                // dialog any other way keeps the old fee.
                                                _fee = feeEdit.getText().toString().trim();
                                                resetFee();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        })
                                .create();
                dialog.show();
            }
        });
		_remarkEdit = rootView.findViewById(R.id.remark);
        _remarkEdit.addTextChangedListener(this);

        // Mode-specific blocks are looked up here so that resetMode can show or hide them.
        _roundRobinBlock = rootView.findViewById(R.id.rr_block);
        _nofGroupsButton = rootView.findViewById(R.id.rr_nof_groups_button);
        _nofGroupsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Context context = view.getContext();
                final GridView grid = new GridView(context);
                final AlertDialog dialog =
                        Dialog.createNumberDialog(context, getString(R.string.NumberOfGroups), 1, Definitions.MAX_NUMBER_OF_GROUPS, grid)
                                .show();
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
                        _nofGroups = position + 1;
                        resetNumberOfGroups();
                        setChanged(true);
                        dialog.dismiss();
                    }
                });
            }
        });
        _winnerPointsButton = rootView.findViewById(R.id.rr_winner_points_button);
        _winnerPointsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog dialog =
                        new AlertDialog.Builder(view.getContext())
                                .setSingleChoiceItems(_resources.getStringArray(R.array.winner_points_values),
                                        _winnerPoints,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                _winnerPoints = which;
                                                resetWinnerPoints();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        }).create();
                dialog.show();
            }
        });
        _swissBlock = rootView.findViewById(R.id.swiss_block);
        _rankingModeButton = rootView.findViewById(R.id.swiss_ranking_mode_button);
        _rankingModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog dialog =
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.RankingMode))
                                .setSingleChoiceItems(_resources.getStringArray(R.array.ranking_mode_values), _rankingMode,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                _rankingMode = which;
                                                resetRankingMode();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        }).create();
                dialog.show();
            }
        });
        _meleeBlock = rootView.findViewById(R.id.melee_block);
        _teamSizeButton = rootView.findViewById(R.id.melee_team_size_button);
        _teamSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String suffix = " " + getString(R.string.Players) + " " + getString(R.string.per) + " " + getString(R.string.Team);
                // Labels are rebuilt on each click; row i stands for i + 2 players.
                final String[] teamSizeValues = { "2" + suffix, "3" + suffix, "4" + suffix };
                AlertDialog dialog =
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.TeamSize))
                                .setSingleChoiceItems(teamSizeValues, _teamSize - 2,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                _teamSize = which + 2;
                                                resetTeamSize();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        }).create();
                dialog.show();
            }
        });
        _byeModeButton = rootView.findViewById(R.id.melee_bye_mode_button);
        _byeModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog dialog =
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.Bye) + " " + getString(R.string.Mode))
                                .setSingleChoiceItems(_resources.getStringArray(R.array.bye_mode_values), _byeMode,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                _byeMode = which;
                                                resetByeMode();
                                                setChanged(true);
                                                dialog.dismiss();
                                            }
                                        }).create();
                dialog.show();
            }
        });

        // Needed so onPrepareOptionsMenu runs and can toggle the save, reset and delete items.
        setHasOptionsMenu(true);
        return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Loaded on the first resume only, so that edits not yet saved survive leaving the app and
        // coming back. An id of -1, or a lookup that returns null, gives a blank new tournament.
        if (_tournament != null) {
            return;
        }
        if (_tournamentId != -1) {
            _tournament = _activity.getTournamentDao().get(_tournamentId);
        }
        if (_tournament == null) {
            _tournament = new Tournament();
        }
        resetUI();
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Both checks rerun each time the menu is prepared, so the item states follow the latest
        // edits once the menu is invalidated.
        boolean changed = checkChanged();
        boolean valid = checkInput();
        // Only stored tournaments can be deleted
        _deleteItem.setVisible(_tournament.getId() > 0);
        _resetItem.setVisible(changed);
        // Saving is offered only when something differs and the name is not blank, the same two
        // conditions that onSave tests.
        _saveItem.setVisible(changed && valid);
    }

    /**
     * Refills the form from _tournament, throwing away unsaved edits. loadUI must run first
     * because every reset method reads the working fields.
     */
    @Override
    protected void resetUI() {
        loadUI();
        _nameEdit.setText(_tournament.getName());
        // The name is set before the other fields, and each setText on it or on the remark reaches
        // the fragment's text listener.
        _nameEdit.requestFocus();
        resetPlayersPerTeam();
        resetMode();
        resetGamesPerMatch();
        resetPointsPerGame();
        resetExtension();
        resetFee();
        _remarkEdit.setText(_tournament.getRemark());
        resetNumberOfGroups();
        resetWinnerPoints();
        resetRankingMode();
        resetTeamSize();
        resetByeMode();
    }


    private void resetPlayersPerTeam() {
        // Index 0 (one player) gets the single-person icon and any larger count gets the group
        // icon.
        _playersPerTeamButton.setText(_pptValues[_playersPerTeam]);
        _playersPerTeamButton.setCompoundDrawablesWithIntrinsicBounds(_resources.getDrawable(
                _playersPerTeam < 1 ? R.drawable.ic_person_black_24dp : R.drawable.ic_people_black_24dp),
                null, null, null);
        // No changes if already used...
        _playersPerTeamButton.setEnabled(_tournament.getStatus() == Tournament.BOARDING);
    }
    private void resetMode() {
        // The mode index doubles as the position in _modeValues and as the code used to pick the
        // icon.
        _modeButton.setText(_modeValues[_mode]);
        _modeButton.setCompoundDrawablesWithIntrinsicBounds(_resources.getDrawable(
                Tournament.getModeIconId(_mode)), null, null, null);
        // No changes if already used...
        _modeButton.setEnabled(_tournament.getStatus() == Tournament.BOARDING);

        // Only round robin, Swiss and melee have extra settings. Each of them shows its own block,
        // and every other mode hides all three.
        _roundRobinBlock.setVisibility(_mode == Tournament.ROUND_ROBIN ? View.VISIBLE : View.GONE);
        _swissBlock.setVisibility(_mode == Tournament.SWISS ? View.VISIBLE : View.GONE);
        _meleeBlock.setVisibility(_mode == Tournament.MELEE ? View.VISIBLE : View.GONE);
    }
    private void resetGamesPerMatch() {
        _gamesPerMatchButton.setCompoundDrawablesWithIntrinsicBounds(_resources.getDrawable(
                Tournament.getGamesPerMatchIconId(_gamesPerMatch)), null, null, null);
        // The label only says "Game" or "Games per match"; the actual count is shown by the icon
        // chosen for it.
        _gamesPerMatchButton.setText(_gamesPerMatch < 2 ? getString(R.string.Game)
                : (getString(R.string.Games) + " " + getString(R.string.per) + " " + getString(R.string.Match)));
    }
    private void resetPointsPerGame() {
        // Uses the plural resource, so 1 and 11 points can be worded differently.
        _pointsPerGameButton.setText(Definitions.makeString(' ', new String[] {
                _resources.getQuantityString(R.plurals.Points, _pointsPerGame, _pointsPerGame),
                getString(R.string.per), getString(R.string.Game) }));
    }
    private  void resetExtension() {
        // The same test as storeUI: only an extension above the points counts, so an equal value
        // shows "No Extension".
        if (_extension > _pointsPerGame) {
            _extensionButton.setText(Definitions.makeString(' ', new String[] {
                    getString(R.string.Extension), getString(R.string.until), String.valueOf(_extension) }));
        }
        else {
            _extensionButton.setText(Definitions.makeString(' ', new String[] {
                    getString(R.string.No), getString(R.string.Extension) }));
        }
    }
	private void resetFee() {
        // Anything that parses to zero or less, including a negative amount, shows as no fee.
        float fee = MathUtil.parseFloat(_fee);
        String text = (fee > 0)
                ? (fee + " " + _currency + " " + getString(R.string.Fee) + " " + getString(R.string.per) + " " + getString(R.string.Team))
                : (getString(R.string.No) + " " + getString(R.string.Fee));
        _feeButton.setText(text);
	}
    private void resetNumberOfGroups() {
        _nofGroupsButton.setText(_resources.getQuantityString(R.plurals.groups, _nofGroups, _nofGroups));
        // Like players per team and mode, the group count is locked once the tournament has left
        // BOARDING.
        _nofGroupsButton.setEnabled(_tournament.getStatus() == Tournament.BOARDING);
    }
    private  void resetWinnerPoints() {
        _winnerPointsButton.setText(_winnerPointValues[_winnerPoints]);
    }
    private  void resetRankingMode() {
        _rankingModeButton.setText(_rankingModeValues[_rankingMode]);
    }
    private  void resetTeamSize() {
        _teamSizeButton.setText(Definitions.makeString(' ', new String[] {
                String.valueOf(_teamSize), getString(R.string.Players), getString(R.string.per), getString(R.string.Team) }));
    }
    private  void resetByeMode() {
        _byeModeButton.setText(_byeModeValues[_byeMode]);
    }

    private void loadUI() {
        // Converts stored values to dialog indices, e.g. 2 players per team → index 1.
        _playersPerTeam = _tournament.getNofPlayersPerTeam() - 1;
	    _mode = _tournament.getMode();
	    _gamesPerMatch = _tournament.getNofGamesPerMatch();
        // The points value packs two numbers: the low three digits hold the points per game, and
        // the thousands hold the extension. For example, 15011 means 11 points extended to 15.
        _pointsPerGame = Definitions.range(_tournament.getNofPointsPerGame() % 1000, 1, Definitions.MAX_NUMBER_OF_POINTS);
        // With no extension the thousands part is 0. The lower bound of _pointsPerGame then brings
        // it up to the points value, the form that means none.
        _extension = Definitions.range(_tournament.getNofPointsPerGame() / 1000, _pointsPerGame, Definitions.MAX_NUMBER_OF_POINTS);
        _fee = String.valueOf(_tournament.getFeePerEntry());
		// Pads one decimal digit to two, e.g. 5.5 becomes "5.50" and 0.0 becomes "0.00"; values
		// that already have two digits are left alone.
		if (_fee.charAt(_fee.length() - 2) == '.') {
			_fee += "0";
		}
		_nofGroups = _tournament.getSize();
        // Stored winner points of 2 become index 0.
        _winnerPoints = _tournament.getWinnerPoints() - 2;
        _rankingMode = _tournament.getRankingMode();
        _teamSize = _tournament.getTeamSize();
        _byeMode = _tournament.getByeMode();
	}

	/**
	 * Reverses loadUI's mappings; it is only called from onSave, right before persisting.
	 */
	private void storeUI() {
		String name = _nameEdit.getText().toString().trim();
		// Silently cuts the trimmed name to MAX_NAME_LENGTH characters.
		if (name.length() > Definitions.MAX_NAME_LENGTH) {
			name = name.substring(0, Definitions.MAX_NAME_LENGTH);
		}
		_tournament.setName(name);
        _tournament.setNofPlayersPerTeam(_playersPerTeam + 1);
        _tournament.setMode(_mode);
        _tournament.setNofGamesPerMatch(_gamesPerMatch);
        // Example: 11 points with extension 15 are stored as 11 + 15·1000 = 15011, while 21 points
        // with no extension are stored as plain 21.
        _tournament.setNofPointsPerGame(_extension > _pointsPerGame
                ? _pointsPerGame + _extension * 1000 : _pointsPerGame);
		// A fee text that cannot be parsed is stored as whatever MathUtil.parseFloat returns for
		// it.
		_tournament.setFeePerEntry(MathUtil.parseFloat(_fee));
		_tournament.setRemark(_remarkEdit.getText().toString().trim());
		_tournament.setSize(_nofGroups);
        _tournament.setWinnerPoints(_winnerPoints + 2);
        _tournament.setRankingMode(_rankingMode);
        _tournament.setTeamSize(_teamSize);
        _tournament.setByeMode(_byeMode);
	}

	@Override
	protected String onSave() {
	    if (!checkChanged() ) {
            return null;
        }
		if (!checkInput()) {
			return getString(R.string.MsgMissing, getString(R.string.Name));
		}

		// Fields must be copied into the tournament before persist, or the old values would be
		// written.
		storeUI();
		TournamentDAO dao = TournamentDAO.getInstance(getContext());
		dao.persist(_tournament);
		// Each DAO instance is released right after use, the same pattern deleteTournament
		// follows.
		dao.releaseInstance();

        // Rebuilding the menu reruns onPrepareOptionsMenu, which now sees no changes and hides
        // save and reset.
        _activity.invalidateOptionsMenu();
		// Toast
        String text = getString(R.string.saved, _tournament.toString());
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        if (_listener != null) {
            // The listener gets the same tournament object, with its saved values.
            _listener.onUpdate(_tournament);
        }
	    return null;
	}

	/**
	 * Asks for confirmation first. The negative button has no listener, so cancelling only closes
	 * the dialog.
	 */
	@Override
	protected void onDelete() {
		new AlertDialog.Builder(getContext())
			.setTitle(getString(R.string.Delete) + " " + getString(R.string.Tournament))
			.setMessage(getString(R.string.AskToDelete, _tournament.getName()))
			.setPositiveButton(getString(R.string.Delete), (dialog, whichButton) -> deleteTournament())
			.setNegativeButton(getString(android.R.string.cancel), null)
			.create().show();
	}

	/**
	 * Deletes matches first, then entries, then the tournament itself, so rows keyed by the
	 * tournament id go before the tournament row. The id is read from the object each time and is
	 * still available after the row is gone.
	 */
	private void deleteTournament() {
        Context context = getContext();
        MatchDAO mdao = MatchDAO.getInstance(context);
        mdao.deleteAllEntries(_tournament.getId());
        mdao.releaseInstance();

        EntryDAO edao = EntryDAO.getInstance(context);
		edao.delete(_tournament.getId());
        edao.releaseInstance();

		TournamentDAO tdao = TournamentDAO.getInstance(context);
		tdao.delete(_tournament);
        tdao.releaseInstance();
        // Toast
        String text = getString(R.string.deleted, _tournament.toString());
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        if (_listener != null) {
            _listener.onDelete(_tournament);
        }
        // Removes this form from its fragment manager, because there is nothing left to edit.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

	@Override
	protected boolean checkInput() {
		return !_nameEdit.getText().toString().trim().isEmpty();
	}

	@Override
	protected boolean checkChanged() {
		return !_nameEdit.getText().toString().trim().equals(_tournament.getName())
		 || _playersPerTeam != _tournament.getNofPlayersPerTeam() - 1
		 || _mode != _tournament.getMode()
		 || _gamesPerMatch != _tournament.getNofGamesPerMatch()
		 || _pointsPerGame != _tournament.getNofPointsPerGame() % 1000
		 || _extension != Definitions.range(_tournament.getNofPointsPerGame() / 1000, _pointsPerGame, Definitions.MAX_NUMBER_OF_POINTS)
		 || MathUtil.parseFloat(_fee) != _tournament.getFeePerEntry()
		 || !_remarkEdit.getText().toString().trim().equals(_tournament.getRemark())
		 || _nofGroups != _tournament.getSize()
         || _winnerPoints + 2 != _tournament.getWinnerPoints()
         || _rankingMode != _tournament.getRankingMode()
         || _teamSize != _tournament.getTeamSize()
         || _byeMode != _tournament.getByeMode()
        ;
	}

} // TournamentDetailFragment
