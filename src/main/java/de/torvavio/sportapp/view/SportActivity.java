/*
 * Base activity for the app's screens: it applies a light or dark theme from the default shared
 * preferences, binds the toolbar and the add button from the subclass's layout, and routes the
 * toolbar's home button to onFinish. Subclasses call initToolbar and initFloatingButton after
 * setContentView, since both look views up by id. _tournamentId and _matchList are filled by
 * subclasses, and getMatch searches the latter.
 */
package de.torvavio.sportapp.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.DbActivity;
import de.torvavio.sportapp.match.Match;

import java.util.List;

/**
 * The base activity for the sport application.
 */
public abstract class SportActivity extends DbActivity {

    private static final String TAG = "### SportA";
    protected long _tournamentId;
    protected List<Match> _matchList;
    protected Toolbar _toolbar;
    protected FloatingActionButton _addButton;

    public FloatingActionButton getAddButton() {

        return _addButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The theme is set here, before subclasses call setContentView after super.onCreate, so
        // inflated views pick it up.
        initTheme();
    }

    private void initTheme() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The "theme" key defaults to false, so the light theme is used until the preference is
        // set.
        boolean darkTheme = prefs.getBoolean("theme", false);
        if (darkTheme) {
            setTheme(R.style.DarkTheme_NoActionBar);
        }
        else {
            setTheme(R.style.AppTheme_NoActionBar);
        }
    }

    protected void initToolbar(boolean homeAsUp) {

        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        if (homeAsUp) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void initFloatingButton(boolean visible) {

        // The layout may lack this button; then nothing is shown or hidden and getAddButton
        // returns null.
        _addButton = findViewById(R.id.add);
        if (_addButton != null) {
            if (visible) {
                _addButton.show();
                return;
            }
            _addButton.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Up navigation goes through onFinish so subclasses can override it, for example to
            // ask about unsaved changes.
            onFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onFinish() {

        finish();
    }

    protected Match getMatch(long id) {

        // Linear search by id that returns null when nothing matches; _matchList has to be set
        // before this is called.
        for (Match m : _matchList) {
            if (m.getId() == id) {
                return m;
            }
        }
        return null;
    }
}
