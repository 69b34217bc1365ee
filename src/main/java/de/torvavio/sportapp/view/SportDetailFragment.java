/*
 * Base fragment for editing one object: it tracks whether the user changed anything, supplies the
 * delete, reset and save menu, and on leaving offers to save. Edits are detected by acting as
 * TextWatcher for text fields and as item-selected listener for spinners, and both paths call
 * setChanged, which also refreshes the options menu. Subclasses provide checkInput and
 * checkChanged and override the onDelete, resetUI and onSave hooks that the menu items call. The
 * host activity has to be a SportActivity, because onCreate casts it.
 */
package de.torvavio.sportapp.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.util.ICrudListener;

/**
 * The base fragment for a detail view of an object.
 */
public abstract class SportDetailFragment extends Fragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    private static final String TAG = "# SportDetailFragment";
    /**
     * Host activity, cast in onCreate; used to finish the screen and as the context for toasts and
     * dialogs.
     */
    protected SportActivity _activity;
    private boolean _dataChanged;
    protected ICrudListener _listener;
    protected MenuItem _deleteItem;
    protected MenuItem _resetItem;
    protected MenuItem _saveItem;
    /**
     * Counts spinner selection callbacks that should not mark the data as changed; while it is
     * above zero, onItemSelected decrements it instead.
     */
    private int _nofSpinnersToInitialize;

    public void setCrudListener(ICrudListener listener) {

        _listener = listener;
    }

    protected abstract boolean checkInput();

    protected void onDelete() {}
    protected void resetUI() {}
    /**
     * Returns an error text to show as a toast, or null when saving succeeded.
     */
    protected String onSave() { return null; }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        _activity = (SportActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // The items are kept in fields so subclasses can enable or hide them later.
        inflater.inflate(R.menu.detail, menu);
        _deleteItem = menu.findItem(R.id.action_delete);
        _resetItem = menu.findItem(R.id.action_reset);
        _saveItem = menu.findItem(R.id.action_save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_delete) {
            onDelete();
            return true;
        }
        if (item.getItemId() == R.id.action_reset) {
            resetUI();
            return true;
        }
        if (item.getItemId() == R.id.action_save) {
            // A non-null result is shown as a long toast; the screen stays open either way.
            String error = onSave();
            if (error != null) {
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when leaving the screen. Without changes it finishes at once; with changes that fail
     * checkInput it warns that nothing is saved and finishes. Otherwise a dialog asks: Save calls
     * onSave, ignoring its return value, and finishes; Discard warns and finishes; Cancel only
     * closes the dialog.
     */
    public void onFinish() {

        if (!checkChanged()) {
            _activity.finish();
            return;
        }
        if (!checkInput()) {
            Toast.makeText(_activity, getString(R.string.MsgNoSave), Toast.LENGTH_LONG).show();
            _activity.finish();
            return;
        }
        // create alert dialog for saving changes made ...
        new AlertDialog.Builder(_activity)
                .setTitle(getString(R.string.AskSaveChanges))
                .setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onSave();
                        _activity.finish();
                    }})
                .setNegativeButton(getString(R.string.Discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(_activity, getString(R.string.MsgNoSave), Toast.LENGTH_LONG).show();
                        _activity.finish();
                    }})
                .setNeutralButton(getString(android.R.string.cancel), null)
                .create()
                .show();
    }

    protected abstract boolean checkChanged();

    protected void setChanged(boolean changed) {

        _dataChanged = changed;
        // Makes the activity rebuild its options menu so item states can follow the change;
        // getActivity() must not be null, so this needs an attached fragment.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // With 2 pending, for example, the first two selections only decrement the counter and the
        // third marks the data changed.
        if (_nofSpinnersToInitialize > 0) {
            --_nofSpinnersToInitialize;
        }
        else {
           setChanged(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        // A cleared selection counts as an edit too.
        setChanged(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {

        // Any text change while the watcher is attached marks the data changed, including text set
        // by code.
        setChanged(true);
    }
}
