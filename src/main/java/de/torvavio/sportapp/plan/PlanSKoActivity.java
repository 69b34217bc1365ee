/*
 * Shows a single-elimination bracket for one tournament and lets the user open or start its
 * matches. onResume loads the tournament and builds the bracket view once through SKo.createPlan,
 * which also fills SKo's static lists of name, result and line views. It then reloads entries and
 * matches and writes them into those views by match position. Each result view takes its match ID
 * as its view ID, so a tap can be mapped back to a match. The zoom menu scales the whole bracket.
 */
package de.torvavio.sportapp.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDetailActivity;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.util.PrefActivity;
import de.torvavio.sportapp.view.Dialog;
import de.torvavio.sportapp.view.SportActivity;

import java.util.List;

public class PlanSKoActivity extends SportActivity implements
		View.OnClickListener {

	public static final String ARG_TOURNAMENT_ID = "tournament_id";

	/**
	 * Step per zoom tap: two zoom-ins give 1.125 × 1.125 = 1.265625, and one zoom-out then returns
	 * to 1.125.
	 */
	private static final float ZOOM_FACTOR = 1.125f;

	private Tournament _tournament;
	private List<PersistenceObject> _entryList;
	private View _view;
	/**
	 * Read once at creation; zero means ready matches skip court selection and open the detail
	 * screen instead.
	 */
	private int _nofCourts;

	private float _zoom = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		_tournamentId = getIntent().getLongExtra(ARG_TOURNAMENT_ID, -1);
		_nofCourts = PrefActivity.getIntPreference(this,
				"number_of_courts", "0");

		setContentView(R.layout.activity_plan);
		initToolbar(true);
		initFloatingButton(false);
	}

	@Override
	protected void onResume() {

		super.onResume();

		_tournament = _tournamentDao.get(_tournamentId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(_tournament.getName());
		}

		// The bracket layout is built only on the first resume, so it is never added to the scroll
		// view twice; later resumes only refill its views.
		if (_view == null) {
			_view = SKo.createPlan(this, _tournament.getSize());
			ScrollView scrollView = findViewById(R.id.plan);
			scrollView.addView(_view);
		}

		_entryList = _entryDao.getAll(_tournamentId);
		_matchList = _matchDao.getAll(_tournamentId);
		fillPlan();
	}

	/**
	 * fill the contents of the plan
	 */
	private void fillPlan() {

		int nofGamesPerMatch = _tournament.getNofGamesPerMatch();
		int index = 0;
		Entry entry;
		// Match i fills the i-th home, guest and result views, so this relies on _matchList being
		// in the same order in which SKo.createPlan created those views.
		for (Match match : _matchList) {
			fillName(SKo._homeViews.get(index), match.getHomeId());
			fillName(SKo._guestViews.get(index), match.getGuestId());
			fillResult(SKo._resultViews.get(index), SKo._resultLines.get(index),
					match);
			index++;
		}

		// the winner of the final
		Match match = _matchList.get(_matchList.size() - 1);
		entry = (Entry) PersistenceObject.findId(_entryList,
				match.getWinnerId(nofGamesPerMatch));
		// After the loop, index equals the number of matches, which is the position of the extra
		// winner view in the home list; the final's result view sits one position earlier.
		if (entry != null) {
			fillName(SKo._homeViews.get(index), entry.getId());
			fillResult(SKo._resultViews.get(index - 1),
					SKo._resultLines.get(index - 1), match);
		}
	}

	/**
	 * fill a name
	 * 
	 * @param view
	 *            View to fill the name in
	 * @param id
	 *            entry ID
	 */
	private void fillName(TextView view, long id) {

		if (view == null) {
			return;
		}

		// bye
		if (id == Match.BYE) {
			// A bye shows only as a hint, so the cell has no text but is still labelled.
			view.setText(null);
			view.setHint(getString(R.string.Bye));
			return;
		}

		Entry entry = (Entry) PersistenceObject.findId(_entryList, id);
		if (entry != null) {
			String name = entry.getNames(_tournament.getNofPlayersPerTeam() > 1,
					'/', true);
			// Entries with a last round set are eliminated and show as grey hint text; an ID not
			// found in the entry list leaves the view unchanged.
			if (entry.getLastRound() > 0) {
				// eliminated
				view.setText(null);
				view.setHint(name);
			} else {
				view.setText(name);
			}
		}
	}

	/**
	 * fill result cell
	 * 
	 * @param resultView
	 *            result view
	 * @param lineView
	 *            line view below the result field
	 * @param match
	 *            match
	 */
	private void fillResult(TextView resultView, View lineView, Match match) {

		int status = match.getStatus();
		// Only running and finished matches change the cell; any other status keeps what the view
		// already shows.
		switch (status) {
		case Match.RUNNING:
			resultView.setText(Definitions.makeString(' ',
					new String[] { getString(R.string.Court),
							String.valueOf(match.getCourtNumber()) }));
			resultView.setTextColor(ContextCompat.getColor(this,
					R.color.colorPrimaryDark));
			lineView.setBackgroundResource(R.color.colorPrimaryDark);
			break;

		case Match.DONE:
			if (match.getWalkover() > 0) {
				resultView.setText(getString(R.string.Walkover));
			} else {
				resultView
						.setText(match.getResultString(_tournament
								.getNofGamesPerMatch()));
			}

			resultView.setTextColor(ContextCompat.getColor(this,
					R.color.colorDarkGray));
			lineView.setBackgroundResource(R.color.colorGray);
			break;

		default:
		}

		// The view ID carries the match ID so that onClick can find the match from the tapped
		// view.
		resultView.setId((int) match.getId());
		resultView.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.plan, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Zoom in multiplies by ZOOM_FACTOR and zoom out divides by it; any other item goes to the
		// base class.
		if (item.getItemId() == R.id.action_zoom_in) {
			resize(_zoom * ZOOM_FACTOR);
			return true;
		}

		if (item.getItemId() == R.id.action_zoom_out) {
			resize(_zoom / ZOOM_FACTOR);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * resize the view
	 * 
	 * @param zoom
	 *            zoom factor
	 */
	private void resize(float zoom) {

		_zoom = zoom;
		_view.setScaleX(_zoom);
		_view.setScaleY(_zoom);
	}

	@Override
	public void onClick(View view) {

		final Match match = getMatch(view.getId());
		if (match == null) {
			return;
		}

		// Ready matches pick a court when courts are configured, and open matches ignore the tap.
		// Every other case, including ready matches without courts, opens the match detail screen.
		switch (match.getStatus()) {
		case Match.READY:
			if (_nofCourts > 0) {
				handleReady(match);
				return;
			}
			break;

		case Match.OPEN:
			return;

		default:
		}

		Intent intent = new Intent(this, MatchDetailActivity.class);
		intent.putExtra("match_id", match.getId());
		intent.putExtra(ARG_TOURNAMENT_ID, _tournamentId);
		startActivity(intent);
	}

	/**
	 * handle match ready
	 * 
	 * @param match
	 *            match
	 */
	private void handleReady(final Match match) {

		// The court count is read again here and capped at the app maximum, so the dialog offers
		// courts 1 up to that limit.
		int nofCourtsMax = PrefActivity.getIntPreference(this,
				"number_of_courts", "0");
		nofCourtsMax = Math.min(Definitions.MAX_NUMBER_OF_COURTS,
				nofCourtsMax);
		GridView gridView = new GridView(this);
		AlertDialog.Builder builder = Dialog.createNumberDialog(this,
				getString(R.string.Select) + " " + getString(R.string.Court),
				1, nofCourtsMax, gridView);
		builder.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog dialog = builder.show();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Grid positions count from zero, so tapping the third cell starts the match on
				// court 3.
				startMatch(match, position + 1);
				dialog.cancel();
				dialog.dismiss();
			}
		});
	}

	/**
	 * start match (set court)
	 * 
	 * @param match
	 *            match
	 * @param courtNumber
	 *            court number
	 */
	private void startMatch(Match match, int courtNumber) {

		match.setCourtNumber(courtNumber);
		// The court is stored before the cell is updated, so the screen shows only what has been
		// persisted.
		_matchDao.persist(this, match);
		long id = match.getId();

		// The match's index in _matchList is also its position in SKo's result views and lines, as
		// in fillPlan.
		int index = 0;
		for (Match matchListItem : _matchList) {
			if (matchListItem.getId() == id) {
				break;
			}
			index++;
		}

		// Same display as a running match in fillResult, updated in place without reloading the
		// whole plan.
		TextView resultView = SKo._resultViews.get(index);
		resultView.setText(Definitions.makeString(' ', new String[] {
				getString(R.string.Court),
				String.valueOf(match.getCourtNumber()) }));
		resultView.setTextColor(ContextCompat.getColor(this,
				R.color.colorPrimaryDark));
		SKo._resultLines.get(index).setBackgroundResource(
				R.color.colorPrimaryDark);
	}
}
