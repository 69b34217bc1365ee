/*
 * Shows one tournament by hosting a TournamentDetailFragment, handing it the tournament id taken
 * from the launching intent. The activity acts as the fragment's CRUD listener. Creates and
 * updates rename the toolbar, and a delete closes the screen. The title starts as the generic
 * tournament label and is reloaded from the DAO on each resume.
 */
package de.torvavio.sportapp.tournament;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.util.ICrudListener;
import de.torvavio.sportapp.view.SportActivity;

public class TournamentDetailActivity extends SportActivity implements ICrudListener {

    private static final String TAG = "# TournamentDetailA";

    private long _tournamentId;

    private TournamentDetailFragment _fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, which onResume treats as nothing stored to load.
        _tournamentId = getIntent().getLongExtra("tournament_id", -1);

        setContentView(R.layout.activity_detail);

        initToolbar(true);
        // ActionBar konfigurieren, wenn eine zur verfügung steht
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Tournament));
        }
        initFloatingButton(false);
        // A fragment is added only on first creation, because after recreation the fragment
        // manager has already restored one and adding another would stack a second fragment in the
        // container.
        if (savedInstanceState == null) {
            _fragment = new TournamentDetailFragment();
            Bundle args = new Bundle();
            args.putLong("tournament_id", _tournamentId);
            _fragment.setArguments(args);
            _fragment.setCrudListener(this);
            getSupportFragmentManager().beginTransaction().add(R.id.detail_container, _fragment).commit();
        } else {
            // The restored fragment has lost its listener, so it is looked up and given this one again.
            _fragment = (TournamentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
            _fragment.setCrudListener(this);
        }

    }

    @Override
    protected void onFinish() {
        if (_fragment != null) {
            _fragment.onFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With -1 the lookup is skipped and the generic label stays.
        if (_tournamentId != -1) {
            refreshTitle(_tournamentDao.get(_tournamentId));
        }
    }

    /**
     * Aktualisiert den Titel der Toolbar
     *
     * @param tournament Das angezeigt Turnier
     */
    private void refreshTitle(Tournament tournament) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && tournament != null) {
            String name = tournament.getName();
            // A tournament named "" shows the generic label rather than a blank title, and a null
            // tournament leaves the title unchanged.
            actionBar.setTitle(name.isEmpty() ? getString(R.string.Tournament) : name);
        }
    }

    @Override
    public void onNew(PersistenceObject po) {
        // The cast relies on the fragment reporting only Tournament objects.
        refreshTitle((Tournament) po);
    }

    @Override
    public void onUpdate(PersistenceObject po) {
        refreshTitle((Tournament) po);
    }

    @Override
    public void onDelete(PersistenceObject po) {
        // Once its tournament is deleted there is nothing left to show, so the activity closes.
        finish();
    }

}
