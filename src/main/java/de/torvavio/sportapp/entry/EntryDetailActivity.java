package de.torvavio.sportapp.entry;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.view.SportActivity;

/**
 * Hosts EntryDetailFragment, handing on the extras entry_id (missing for a new entry) and
 * tournament_id.
 */
public class EntryDetailActivity extends SportActivity
{
  private static final String TAG = "# EntryDetailA";

  private EntryDetailFragment _fragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail);

    initToolbar(true);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) actionBar.setTitle(getString(R.string.Entry));
    initFloatingButton(true);

    // After a recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null)
    {
      Intent intent = getIntent();
      Bundle arguments = new Bundle();
      arguments.putLong(EntryDetailFragment.ARG_ENTRY_ID, intent.getLongExtra(EntryDetailFragment.ARG_ENTRY_ID, -1L));
      arguments.putLong(EntryDetailFragment.ARG_TOURNAMENT_ID, intent.getLongExtra(EntryDetailFragment.ARG_TOURNAMENT_ID, -1L));
      _fragment = new EntryDetailFragment();
      _fragment.setArguments(arguments);
      getSupportFragmentManager().beginTransaction().add(R.id.detail_container, _fragment).commit();
    }
    else
    {
      // The restored fragment is looked up again, so the Up arrow still reaches it.
      _fragment = (EntryDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }
  }

  @Override
  protected void onFinish() {
    // The fragment asks to save unsaved changes before the screen closes.
    if (_fragment != null) _fragment.onFinish();
  }
}
