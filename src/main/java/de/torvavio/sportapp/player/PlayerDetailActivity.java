package de.torvavio.sportapp.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.util.ICrudListener;
import de.torvavio.sportapp.view.SportActivity;

/**
 * Hosts PlayerDetailFragment and receives its CRUD events. Only a delete has an effect here: it
 * closes the screen.
 */
public class PlayerDetailActivity extends SportActivity implements ICrudListener
{
  private static final String TAG = "# PlayerDetailA";

  private PlayerDetailFragment _fragment;

  // -----------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail);

    initToolbar(true);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) actionBar.setTitle(getString(R.string.Player));
    initFloatingButton(true);

    // savedInstanceState is non-null when there is fragment state
    // saved from previous configurations of this activity
    // (e.g. when rotating the screen from portrait to landscape).
    // In this case, the fragment will automatically be re-added
    // to its container so we don't need to manually add it.
    if (savedInstanceState == null)
    {
      Intent intent = getIntent();
      // If the extra is missing, -1 is used, and the fragment then starts with a new, empty
      // player.
      long playerId = intent.getLongExtra("player_id", -1L);

      // Create the detail fragment and add it to the activity
      // using a fragment transaction.
      Bundle arguments = new Bundle();
      arguments.putLong(PlayerDetailFragment.ARG_PLAYER_ID, playerId);
      _fragment = new PlayerDetailFragment();
      // Set before the transaction so the fragment can report saves and deletes to this activity.
      _fragment.setCrudListener(this);
      _fragment.setArguments(arguments);
      getSupportFragmentManager().beginTransaction().add(R.id.detail_container, _fragment).commit();
    }
    else
    {
      // The restored fragment has lost its listener, so it is looked up and given this one again.
      _fragment = (PlayerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
      _fragment.setCrudListener(this);
    }
  }

  // -----------------------------------------------------------------------

  @Override
  protected void onFinish() {
    if (_fragment != null) _fragment.onFinish();
  }

  // -----------------------------------------------------------------------

  @Override
  public void onNew(PersistenceObject object) { }

  @Override
  public void onUpdate(PersistenceObject object) { }

  /**
   * A deleted player has nothing left to show, so the screen closes.
   */
  @Override
  public void onDelete(PersistenceObject object) { finish(); }

}
