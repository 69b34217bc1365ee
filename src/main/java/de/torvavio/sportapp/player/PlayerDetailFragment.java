/*
 * Shows the edit form for one player and saves or deletes it through PlayerDAO. The player id
 * arrives as a fragment argument. onResume loads that player, or a new empty one, and copies its
 * fields into three text boxes. checkChanged and checkInput compare the trimmed box texts with the
 * loaded player. onPrepareOptionsMenu uses them to show or hide the delete, reset and save items
 * and the add button. Saving copies the boxes back into the player and persists it. Deleting asks
 * for confirmation, removes the row and closes the activity.
 */
package de.torvavio.sportapp.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.view.SportDetailFragment;

/**
 * A fragment representing a single player detail screen.
 */
public class PlayerDetailFragment extends SportDetailFragment
{
  private static final String TAG = "# PlayerDetailFragment";

  /**
   * The fragment argument representing the item ID that this fragment
   * represents.
   */
  public static final String ARG_PLAYER_ID = "player_id";

  private Player _player;
  private long _playerId;

  private FloatingActionButton _addButton;

  private EditText _firstNameEdit;
  private EditText _lastNameEdit;
  private EditText _remarkEdit;

  /**
   * Mandatory empty constructor for the fragment manager
   * to instantiate the fragment (e.g. upon screen orientation changes).
   */
  public PlayerDetailFragment() { }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // -1 means a new player; it stays so when the argument is missing.
    _playerId = -1L;
    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey(ARG_PLAYER_ID)) {
      _playerId = arguments.getLong(ARG_PLAYER_ID, -1L);
    }
    _addButton = _activity.getAddButton();
    if (_addButton != null) {
      _addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Unsaved edits block starting a new player and show a hint instead. The add button does
          // nothing while the current player has no stored id.
          if (checkChanged()) {
            Toast.makeText(view.getContext(),
                PlayerDetailFragment.this.getString(R.string.MsgFirstSave),
                Toast.LENGTH_LONG).show();
          } else if (_player.getId() > 0) {
            addPlayer();
          }
        }
      });
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.player_detail, container, false);

    _firstNameEdit = rootView.findViewById(R.id.first_name);
    // The fragment itself listens to each box, so every edit goes through its text-change
    // handling.
    _firstNameEdit.addTextChangedListener(this);
    _lastNameEdit = rootView.findViewById(R.id.last_name);
    _lastNameEdit.addTextChangedListener(this);
    _remarkEdit = rootView.findViewById(R.id.remark);
    _remarkEdit.addTextChangedListener(this);

    setHasOptionsMenu(true);

    return rootView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The player is reloaded on every resume, so edits that were never saved are replaced by the
    // stored values.
    if (_playerId != -1L) {
      _player = _activity.getPlayerDao().get(_playerId);
    }
    // Covers both a new player and an id that no longer has a row.
    if (_player == null) {
      _player = new Player();
    }
    resetUI();
  }

  // -----------------------------------------------------------------------

  private void addPlayer()
  {
    // Gives a blank player with an unsaved id, so the next save inserts a new row.
    _player = new Player();
    resetUI();
  }

  // -----------------------------------------------------------------------

  @Override
  public void onPrepareOptionsMenu(@NonNull Menu menu)
  {
    final boolean changed = checkChanged();
    // Delete is offered only for a player with a stored id above 0. Save also needs valid input.
    // The add button shows only for a stored player with no pending edits.
    _deleteItem.setVisible(_player.getId() > 0);
    _resetItem.setVisible(changed);
    _saveItem.setVisible(changed && checkInput());
    if (_addButton != null) {
      if (_player.getId() > 0 && !changed) _addButton.show();
      else _addButton.hide();
    }
  }

  // -----------------------------------------------------------------------

  @Override
  protected void resetUI()
  {
    _firstNameEdit.setText(_player.getFirstName());
    _firstNameEdit.requestFocus();
    _lastNameEdit.setText(_player.getLastName());
    _remarkEdit.setText(_player.getRemark());
  }

  private void storeUI()
  {
    _player.setFirstName(_firstNameEdit.getText().toString().trim());
    _player.setLastName(_lastNameEdit.getText().toString().trim());
    _player.setRemark(_remarkEdit.getText().toString().trim());
  }

  // -----------------------------------------------------------------------

  @Override
  protected String onSave()
  {
    // Returns null both when nothing changed and after a save. A message is returned only for
    // missing input.
    if (!checkChanged()) return null;

    if (!checkInput())
    {
      return getString(R.string.MsgMissing,
          getString(R.string.FirstName) + " | " + getString(R.string.LastName));
    }

    // The boxes must be copied into the player before persist, or the old values would be written.
    storeUI();

    // The id is read before persist. persist gives a new player its id, and this saved value tells
    // whether the player was new.
    final long objectId = _player.getId();
    PlayerDAO database = PlayerDAO.getInstance(getContext());
    database.persist(getContext(), _player);
    // Pairs with the getInstance above so the shared database count goes back down.
    database.releaseInstance();
    _activity.invalidateOptionsMenu();

    final String msg = getString(R.string.saved, _player.toString());

    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();

    if (_listener != null) _listener.onUpdate(_player);

    // After a new player is inserted, the form clears for the next entry; an existing player stays
    // shown.
    if (objectId < 1) {
      addPlayer();
    }

    return null;
  }

  // -----------------------------------------------------------------------

  @Override
  protected void onDelete()
  {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
        .setTitle(getString(R.string.Delete) + " " + getString(R.string.Player))
        .setMessage(getString(R.string.AskToDelete, _player.toString()))
        .setPositiveButton(getString(R.string.Delete), (dialog, which) -> deletePlayer())
        .setNegativeButton(getString(android.R.string.cancel), null);

    alertDialog.create().show();
  }

  // -----------------------------------------------------------------------

  private void deletePlayer()
  {
    PlayerDAO database = PlayerDAO.getInstance(getContext());
    database.delete(_player);
    database.releaseInstance();

    Toast.makeText(getContext(), getString(R.string.deleted, _player.toString()),
        Toast.LENGTH_LONG).show();

    // The listener is told first; the activity closes right after, so the form never shows a
    // deleted player.
    if (_listener != null) _listener.onDelete(_player);
    _activity.finish();
  }

  // -----------------------------------------------------------------------

  @Override
  protected boolean checkInput()
  {
    // Valid when at least one name has non-space text: a first name of "  " and a last name of
    // "Doe" passes.
    if (_firstNameEdit.getText().toString().trim().isEmpty() &&
        _lastNameEdit.getText().toString().trim().isEmpty()) return false;

    return true;
  }

  // -----------------------------------------------------------------------

  @Override
  protected boolean checkChanged()
  {
    // Texts are trimmed before comparing, as storeUI trims them before storing, so spaces alone do
    // not count as a change.
    if ( !_firstNameEdit.getText().toString().trim().equals(_player.getFirstName()) ) return true;
    if ( !_lastNameEdit.getText().toString().trim().equals(_player.getLastName()) )   return true;
    if ( !_remarkEdit.getText().toString().trim().equals(_player.getRemark()) ) return true;

    return false;
  }

}
