/*
 * Android fragment for editing one tournament entry: its pseudo-name, up to four players, seed,
 * paid flag and remark. onCreate reads the entry and tournament IDs from the arguments and loads
 * the tournament, and onResume loads the entry or creates a blank one. resetUI then copies the
 * entry into the working fields _playerIds and _seed and into the widgets. Edits stay in those
 * fields and widgets until onSave copies them back through storeUI and persists the entry, while
 * checkChanged compares them with the stored entry to drive the menu and add button. Withdrawing
 * deletes the entry while the tournament is boarding and otherwise marks it as withdrawn.
 */
package de.torvavio.sportapp.entry;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDAO;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.tournament.TournamentDAO;
import de.torvavio.sportapp.view.Dialog;
import de.torvavio.sportapp.view.SportDetailFragment;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the details of a single entry.
 */
public class EntryDetailFragment extends SportDetailFragment {

    private static final String TAG = "# EntryDetailFragment";

    /**
     * The fragment argument representing the item ID that this fragment represents.
     */
    public static final String ARG_ENTRY_ID = "entry_id";
    /**
     * Both arguments are read with a default of -1 in onCreate, so a missing tournament ID leads
     * to a lookup of -1.
     */
    public static final String ARG_TOURNAMENT_ID = "tournament_id";

    private Tournament _tournament;
    /**
     * Slot count used for storing and capping selections: 1 when the tournament has fewer than two
     * players per team, otherwise always 4, whatever the real team size.
     */
    private int _nofPlayersPerTeam;

    private long _entryId;
    private Entry _entry;
    private long _tournamentId = -1;
    /**
     * Working copy of the entry's seed; values below 1 are shown as unseeded.
     */
    private int _seed;
    /**
     * Number of entries in the tournament, recounted in onResume and increased on the first save
     * of a new entry; it bounds the seed dialog and the add button limit.
     */
    private int _nofEntries;

    private EditText _pseudoEdit;
    private final Button[] _playerButton = new Button[4];
    /**
     * Working copy of the four player slots; a value of 0 or less marks an empty slot.
     */
    private final long[] _playerIds = new long[4];
    private Button _seedButton;
    private CheckBox _paidCheck;
    private CheckBox _withdrawCheck;
    private EditText _remarkEdit;
    /**
     * Belongs to the host activity and may be null, so every use is guarded.
     */
    private FloatingActionButton _addButton;

    /**
     * Mandatory constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EntryDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _entryId = -1;
        Bundle args = getArguments();
        if (args != null) {
            _entryId = args.getLong(ARG_ENTRY_ID, -1);
            _tournamentId = args.getLong(ARG_TOURNAMENT_ID, -1);
        }

        // The tournament must load, because the next statement dereferences it without a null
        // check.
        TournamentDAO dao = TournamentDAO.getInstance(getContext());
        _tournament = dao.get(_tournamentId);
        dao.releaseInstance();

        // Example: a tournament with 2 players per team gets 4 slots, one with 1 player gets a
        // single slot.
        _nofPlayersPerTeam = (_tournament.getNofPlayersPerTeam() < 2) ? 1 : 4;

        _addButton = _activity.getAddButton();
        if (_addButton != null) {
            _addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unsaved edits block switching to a fresh entry; only an entry already stored
                    // (ID above 0) is replaced by a blank one.
                    if (checkChanged()) {
                        Toast.makeText(view.getContext(), getString(R.string.MsgFirstSave), Toast.LENGTH_LONG).show();
                    } else if (_entry.getId() > 0) {
                        addEntries();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.entry_detail, container, false);

        _pseudoEdit = v.findViewById(R.id.pseudo);
        // Singles entries need no pseudo-name, so the field is hidden and not watched for changes.
        if (_nofPlayersPerTeam < 2) {
            _pseudoEdit.setVisibility(View.GONE);
        } else {
            _pseudoEdit.addTextChangedListener(this);
        }

        _playerButton[0] = v.findViewById(R.id.player0);
        _playerButton[1] = v.findViewById(R.id.player1);
        _playerButton[2] = v.findViewById(R.id.player2);
        _playerButton[3] = v.findViewById(R.id.player3);
        // Every slot button opens the same dialog, which fills all slots at once.
        for (int i = 0; i < 4; i++) {
            _playerButton[i].setOnClickListener(view -> selectPlayers());
        }

        _seedButton = v.findViewById(R.id.seed_button);
        _seedButton.setOnClickListener(view -> selectSeed(view.getContext()));

        _paidCheck = v.findViewById(R.id.paid);
        _paidCheck.setOnClickListener(view -> setChanged(true));

        // Only shown or hidden in resetUI; neither storeUI nor checkChanged reads its state.
        _withdrawCheck = v.findViewById(R.id.withdrawn);

        _remarkEdit = v.findViewById(R.id.remark);
        _remarkEdit.addTextChangedListener(this);

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        EntryDAO dao = _activity.getEntryDao();
        // Counted before the entry is loaded, so a new entry is not yet included.
        _nofEntries = (int) dao.getTournamentCount(_tournament.getId());
        _entry = null;
        if (_entryId != -1) {
            _entry = dao.get(_entryId);
        }
        // Covers both a missing entry ID and an ID that no longer loads; either way a blank entry
        // for the tournament is edited.
        if (_entry == null) {
            _entry = new Entry(_tournamentId);
        }

        resetUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The inherited delete item is relabelled, as deleteEntry only removes entries while
        // boarding.
        _deleteItem.setTitle(R.string.Withdraw);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean changed = checkChanged();
        // Withdrawal is offered only for an entry with an ID other than -1 that has not already
        // left (last round below 1).
        _deleteItem.setVisible(_entry.getId() != -1 && _entry.getLastRound() < 1);
        _resetItem.setVisible(changed);
        // Save appears only when something changed and checkInput accepts the input.
        _saveItem.setVisible(changed && checkInput());

        if (_addButton != null) {
            // Example: without the pro flag, once _nofEntries reaches Definitions.LIMIT the add
            // button stays hidden.
            boolean visible = Definitions.PRO_VERSION || _nofEntries < Definitions.LIMIT;
            if (!visible || _entry.getId() <= 0 || changed) {
                _addButton.hide();
            } else {
                _addButton.show();
            }
        }
    }

    private void selectSeed(Context context) {
        GridView view = new GridView(context);
        // The dialog offers numbers from 0 to _nofEntries; the clicked position is taken directly
        // as the seed, with 0 meaning unseeded.
        AlertDialog dialog = Dialog.createNumberDialog(context,
                getString(R.string.Select) + " " + getString(R.string.Seed),
                0, _nofEntries, view).show();

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _seed = position;
                _seedButton.setText((_seed < 1) ? getString(R.string.Unseeded) : (getString(R.string.Seed) + ' ' + _seed));
                setChanged(true);
                dialog.cancel();
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void resetUI() {
        // Must run first so _seed and _playerIds come from _entry before the widgets are filled;
        // any unsaved edits are discarded.
        loadUI();

        _pseudoEdit.setText(_entry.getPseudoName());
        _pseudoEdit.requestFocus();
        showButtons();

        _seedButton.setText((_seed < 1) ? getString(R.string.Unseeded) : (getString(R.string.Seed) + ' ' + _seed));
        // Seeds can be changed only while the tournament is boarding.
        _seedButton.setEnabled(_tournament.getStatus() == Tournament.BOARDING);

        _remarkEdit.setText(_entry.getRemark());

        _paidCheck.setVisibility(_tournament.getFeePerEntry() > 0.0F ? View.VISIBLE : View.GONE);
        _paidCheck.setChecked(_entry.getPaid());
        // deleteEntry sets the last round to 1, so a withdrawn entry shows this box.
        _withdrawCheck.setVisibility(_entry.getLastRound() > 0 ? View.VISIBLE : View.GONE);

        if (_addButton != null) {
            // onPrepareOptionsMenu may hide the button again depending on limits and unsaved
            // changes.
            if (_tournament.getStatus() == Tournament.BOARDING || _tournament.getMode() == Tournament.SWISS) {
                _addButton.show();
            } else {
                _addButton.hide();
            }
        }
    }

    private void showButtons() {
        // Player names are looked up by ID; if a lookup fails, the slot keeps its previous text
        // but stays visible.
        PlayerDAO dao = PlayerDAO.getInstance(getContext());
        for (int i = 0; i < 4; i++) {
            long id = _playerIds[i];
            if (id > 0) {
                Player player = dao.get(id);
                if (player != null) {
                    _playerButton[i].setText(player.toString());
                }
                _playerButton[i].setVisibility(View.VISIBLE);
            } else {
                _playerButton[i].setText("");
                _playerButton[i].setVisibility(View.GONE);
            }
        }
        dao.releaseInstance();
        // The first slot stays visible even when empty, so a new entry still has a button that
        // opens the player dialog.
        _playerButton[0].setVisibility(View.VISIBLE);   // even if empty!
    }

    private void loadUI() {
        for (int i = 0; i < 4; i++) {
            _playerIds[i] = _entry.getPlayerId(i);
        }
        _seed = _entry.getSeed();
    }

    private void storeUI() {
        _entry.setPseudoName(_pseudoEdit.getText().toString().trim());
        // Only the first _nofPlayersPerTeam slots are written back; in singles, slots 1 to 3 of
        // the entry are left as they are.
        for (int i = 0; i < _nofPlayersPerTeam; i++) {
            _entry.setPlayerId(i, _playerIds[i]);
        }
        _entry.setSeed(_seed);

        _entry.setRemark(_remarkEdit.getText().toString().trim());

        _entry.setPaid(_paidCheck.isChecked());
    }

    @Override
    protected String onSave() {
        // Nothing to save if nothing changed.
        if (!checkChanged()) {
            return null;
        }

        if (!checkInput()) {
            // The failure text is returned to the caller, and nothing is stored.
            return getString(R.string.MsgMissing, getString(R.string.Name));
        }
        storeUI();

        // The ID is read before persisting, so the check further down still knows whether the
        // entry was new.
        if (_entry.getId() < 1) {
            _nofEntries++;
        }
        long id = _entry.getId();
        EntryDAO dao = EntryDAO.getInstance(getContext());
        dao.persist(_entry);
        dao.releaseInstance();

        _activity.invalidateOptionsMenu();
        if (_listener != null) {
            _listener.onUpdate(_entry);
        }

        // Create new entry.
        if (id < 1) {
            // After the first save of a new entry, the form switches to another blank entry so
            // several entries can be added in a row.
            addEntries();
        }

        return null;
    }

    @Override
    protected void onDelete() {
        // Asks for confirmation; deleteEntry runs only after the positive button is pressed.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.Delete) + ' ' + getString(R.string.Entry))
                .setMessage(getString(R.string.AskToDelete, _entry.toString()))
                .setPositiveButton(getString(R.string.Withdraw), (DialogInterface dialog, int which) -> deleteEntry())
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create();
        alertDialog.show();
    }

    private void deleteEntry() {
        Context context = getContext();
        Resources res = getResources();
        String msg;
        EntryDAO dao = EntryDAO.getInstance(context);
        // While boarding, the entry is deleted outright; later it is kept for the results, marked
        // as out after round 1, and the tournament is told to remove it.
        if (_tournament.getStatus() == Tournament.BOARDING) {
            dao.delete(_entry);
            msg = res.getString(R.string.deleted, _entry.toString());
        } else {
            _entry.setLastRound(1);
            // Example: a remark "late" becomes "late / " followed by the withdrawn text; an empty
            // remark gets the text alone.
            StringBuilder remark = new StringBuilder(_entry.getRemark());
            if (remark.length() > 0) {
                remark.append(" / ");
            }
            remark.append(getString(R.string.withdrawn));
            _entry.setRemark(remark.toString());
            dao.persist(_entry);
            msg = res.getString(R.string.MsgLeft, _entry.toString());
            _tournament.deleteEntry(context, _entry);
        }
        dao.releaseInstance();

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        if (_listener != null) {
            _listener.onDelete(_entry);
        }

        // The host activity is closed after either path.
        _activity.finish();
    }

    private void addEntries() {
        _entry = new Entry(_tournamentId);
        resetUI();
    }

    @Override
    protected boolean checkInput() {
        // Input is valid when the trimmed pseudo-name is not blank or the first slot holds a
        // player.
        return !_pseudoEdit.getText().toString().trim().isEmpty() || _playerIds[0] > 0;
    }

    @Override
    protected boolean checkChanged() {
        // All four slots are compared even in singles, and text fields are compared after
        // trimming, just as storeUI saves them.
        return !_pseudoEdit.getText().toString().trim().equals(_entry.getPseudoName()) ||
                _playerIds[0] != _entry.getPlayerId(0) ||
                _playerIds[1] != _entry.getPlayerId(1) ||
                _playerIds[2] != _entry.getPlayerId(2) ||
                _playerIds[3] != _entry.getPlayerId(3) ||
                _seed != _entry.getSeed() ||
                _paidCheck.isChecked() != _entry.getPaid() ||
                !_remarkEdit.getText().toString().trim().equals(_entry.getRemark());
    }

    private void selectPlayers() {
        // List order is the entry's stored players first, then every player not in any entry of
        // the tournament.
        ArrayList<Player> unregisteredPlayers = getUnregisteredPlayers(getContext(), _tournamentId, _entry);

        Context context = getContext();
        ArrayAdapter<Player> adapter = new ArrayAdapter<>(context, R.layout.list_item_multiple_choice, unregisteredPlayers);

        Resources res = getResources();
        StringBuilder sb = new StringBuilder();
        sb.append(res.getString(R.string.Select));
        sb.append(' ');

        // Only one player can be picked in singles or in melee mode, even if the tournament
        // otherwise has team slots.
        boolean singleChoice = _nofPlayersPerTeam < 2 || _tournament.getMode() == Tournament.MELEE;
        if (singleChoice) {
            sb.append(res.getString(R.string.Player));
        } else {
            sb.append(res.getString(R.string.Team));
            sb.append(" (<= ");
            sb.append(4);
            sb.append(res.getString(R.string.Players));
            sb.append(')');
        }
        ListView listView = new ListView(context);
        listView.setChoiceMode(singleChoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);

        // Pre-checks the rows of the players picked so far, saved or not. The list holds them all:
        // the entry's stored players first, then every player in no entry yet.
        for (int n = 0; n < unregisteredPlayers.size(); n++) {
            if (ArrayUtils.contains(_playerIds, unregisteredPlayers.get(n).getId())) {
                listView.setItemChecked(n, true);
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(sb.toString())
                .setView(listView)
                .setPositiveButton(res.getString(R.string.Select), null)
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();

        // The listener is set on the button after show(), which replaces the dialog's automatic
        // dismiss, so the dialog stays open when too many players are checked.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: in team mode, checking five players shows the warning and keeps the
                // dialog open; four or fewer are accepted.
                if (listView.getCheckedItemCount() > _nofPlayersPerTeam) {
                    Toast.makeText(v.getContext(), getString(R.string.MsgTooMany), Toast.LENGTH_LONG).show();
                } else {
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    int m = 0;
                    // The array can hold false values for rows that were unchecked, so only true
                    // values count; keys are in ascending order, so slots fill in list order.
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            int pos = checked.keyAt(i);
                            Player player = unregisteredPlayers.get(pos);
                            _playerIds[m++] = player.getId();
                        }
                    }
                    // Clears the slots left over from an earlier, larger selection.
                    while (m < 4) {
                        _playerIds[m++] = 0;
                    }
                    showButtons();
                    setChanged(true);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the pick list for tournament tid; the entry may be null, and then only players
     * outside every entry are returned.
     */
    public static ArrayList<Player> getUnregisteredPlayers(Context context, long tid, Entry entry) {
        PlayerDAO playerDao = PlayerDAO.getInstance(context);
        List<PersistenceObject> players = playerDao.getAll();
        playerDao.releaseInstance();

        ArrayList<Player> unregisteredPlayers = new ArrayList<>(players.size());

        // Add the players currently selected for the entry first.
        if (entry != null) {
            // Stored slots are matched against the full player list; an ID with no matching player
            // is skipped.
            for (int i = 0; i < 4; i++) {
                long playerId = entry.getPlayerId(i);
                if (playerId > 0) {
                    for (PersistenceObject player : players) {
                        if (player.getId() == playerId) {
                            unregisteredPlayers.add((Player) player);
                            break;
                        }
                    }
                }
            }
        }

        // For an entry that is already stored, its players belong to one of these entries and are
        // not added a second time below.
        EntryDAO entryDao = EntryDAO.getInstance(context);
        List<PersistenceObject> entries = entryDao.getAll(tid);
        entryDao.releaseInstance();

        // Find players not registered so far.
        for (PersistenceObject player : players) {
            long playerId = player.getId();
            boolean unregistered = true;
            // A player counts as registered when any slot of any entry of the tournament holds its
            // ID; the break only leaves the slot loop, so work grows with players times entries
            // times four.
            for (PersistenceObject pOEntry : entries) {
                Entry registeredEntry = (Entry) pOEntry;
                for (int m = 0; m < 4; m++) {
                    if (registeredEntry.getPlayerId(m) == playerId) {
                        unregistered = false;
                        break;
                    }
                }
            }
            if (unregistered) {
                unregisteredPlayers.add((Player) player);
            }
        }

        return unregisteredPlayers;
    }
}
